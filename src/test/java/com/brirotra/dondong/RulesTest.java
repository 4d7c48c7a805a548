/*
 * Drives one integrated game through the cloud rule, preference, magnet-circle, mode-config and
 * destroy-history requests. Each request is sent as a client packet, then one game tick lets the
 * server handle it before the assertions run. Server-side state is read through CloudStorage and
 * the player's cloud folder in the world. What reached the client is read from the recorded client
 * sink, where TestGame.last gives the arguments of the latest call with that name. The steps share
 * one player and build on each other, so the destroy-history indexes depend on the refunds made
 * before them.
 */
package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.common.cloud.AutoStoreRules;
import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.cloud.CloudMode;
import com.brirotra.dondong.common.cloud.CloudModeTicker;
import com.brirotra.dondong.common.cloud.CloudPackets;
import com.brirotra.dondong.common.cloud.CloudStorage;
import com.brirotra.dondong.common.cloud.RulesPackets;
import com.brirotra.dondong.common.io.LeiJsonIo;
import com.brirotra.dondong.core.config.LeiServerConfig;
import com.brirotra.dondong.core.config.LeiServerConfigSpec;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** Rules, prefs, magnet circle and mode config from the server config; destroy history refund one, refund all, clear. */
class RulesTest {

    @Test
    void rulesPrefsCircleModeConfigAndDestroyHistory() throws Exception {
        TestGame g = new TestGame();
        g.start();
        List<TestGame.SinkCall> client = g.recordClientSink();
        var sp = g.launcher.serverPlayer();
        Inventory inv = sp.getInventory();
        CloudStorage cs = CloudStorage.get();
        Path dir = g.world().resolve("lazy_enough_items/cloud/" + sp.getUUID());

        // Rules: stored sanitized (a tag rule that is no id is dropped), saved, and sent back as stored.
        List<AutoStoreRules.ModeRules> modes = new ArrayList<>(AutoStoreRules.RuleSet.blank().modes());
        // Only the pickup mode is replaced, with an enabled allow list holding the apple rule and
        // the kind-1 rule whose text is not a valid id; every other mode keeps its blank rules.
        modes.set(CloudMode.PICKUP.ordinal(), new AutoStoreRules.ModeRules(CloudMode.PICKUP.key, true,
                List.of(new AutoStoreRules.Rule(3, "minecraft:apple", ""), new AutoStoreRules.Rule(1, "Not A Tag!", "")), List.of()));
        RulesPackets.sendRules(new AutoStoreRules.RuleSet(modes));
        g.run("tick 1");
        AutoStoreRules.RuleSet stored = cs.getRules(sp.getUUID());
        // Sanitizing keeps only the apple rule, so the stored allow list has exactly one entry.
        assertEquals(List.of(new AutoStoreRules.Rule(3, "minecraft:apple", "")), stored.mode(CloudMode.PICKUP).white());
        // The apple matches the enabled pickup allow list; the stick has no rule.
        assertTrue(stored.shouldAutoStore(new ItemStack(Items.APPLE)) && !stored.shouldAutoStore(new ItemStack(Items.STICK)));
        assertEquals(stored, TestGame.last(client, "onRuleSet").get(0));
        assertTrue(Files.readString(dir.resolve("rules.json")).contains("minecraft:apple"));

        // Prefs: the value is clamped to its range, kept for the player and sent back; an unknown key is ignored.
        RulesPackets.sendPrefSet("feed.hungerBelow", false, 30, false);
        g.run("tick 1");
        // The value 30 was sent for this key, so the expected 20 shows the upper clamp at work.
        List<RulesPackets.PrefsSyncPayload.Entry> prefs = List.of(new RulesPackets.PrefsSyncPayload.Entry("feed.hungerBelow", false, 20, false));
        assertEquals(prefs, TestGame.last(client, "onPrefs").get(0));
        assertEquals(20, CloudModeTicker.optInt(sp, LeiServerConfigSpec.PrefKey.FEED_HUNGER_BELOW));
        RulesPackets.sendPrefSet("feed.noSuchKey", true, 0, true);
        g.run("tick 1");
        // After the unknown key, the latest onPrefs call still carries the same single-entry list.
        assertEquals(prefs, TestGame.last(client, "onPrefs").get(0));
        assertTrue(Files.readString(dir.resolve("prefs.json")).contains("feed.hungerBelow"));

        // Magnet circle: a ring of particles around the player every 40 ticks while on.
        RulesPackets.sendMagnetCircle(true);
        // Output is checked line by line, so "particles 64" must be a whole line, not part of one.
        assertTrue(g.run("tick 40").lines().anyMatch("particles 64"::equals));
        RulesPackets.sendMagnetCircle(false);
        assertFalse(g.run("tick 40").contains("particles"));

        // Mode config: the server switches reach the client as the mode mask and the value snapshot.
        LeiServerConfigSpec.DESTROY_ENABLED.set(false);
        LeiServerConfigSpec.DIRECT_STORE_ENABLED.set(false);
        LeiServerConfigSpec.SPEC.save();
        g.run("tick 1");
        int mask = (Integer) TestGame.last(client, "onCloudModesConfig").get(0);
        // Each mode is one bit at its ordinal: destroy is switched off, so its bit is clear, while
        // pickup stays on and keeps its bit.
        assertEquals(0, mask & 1 << CloudMode.DESTROY.ordinal());
        assertEquals(1 << CloudMode.PICKUP.ordinal(), mask & 1 << CloudMode.PICKUP.ordinal());
        assertFalse(LeiServerConfig.get().directStoreEnabled());
        @SuppressWarnings("unchecked")
        Map<String, Long> snapshot = (Map<String, Long>) TestGame.last(client, "onServerConfigSnapshot").get(0);
        // Boolean switches appear in the snapshot as longs, 0 meaning off.
        assertEquals(0L, snapshot.get("cloud.scan.directStore"));
        assertEquals(0L, snapshot.get("cloud.destroy.enabled"));

        // Destroy history (newest first) from a clean of three slots; refund one to the cloud, one to the inventory.
        inv.setItem(9, new ItemStack(Items.STICK, 5));
        inv.setItem(10, new ItemStack(Items.COAL, 3));
        inv.setItem(11, new ItemStack(Items.APPLE, 2));
        // Inventory slots 9 to 11 are turned into open-menu slot numbers first; the clean records
        // one history entry per stack.
        CloudPackets.sendCleanSlots(0, false, List.of(g.menuSlot(9), g.menuSlot(10), g.menuSlot(11)));
        g.run("tick 1");
        assertEquals(3, cs.destroyHistory(sp.getUUID()).size());
        // Newest first means index 0 is the apples from slot 11, refunded to the cloud here; the
        // next index 0 is then the coal, refunded to the inventory, which leaves only the five
        // sticks.
        RulesPackets.sendRefund(0, false);
        g.run("tick 1");
        assertEquals(2, cs.get(sp.getUUID()).countOf(new ItemStack(Items.APPLE)));
        RulesPackets.sendRefund(0, true);
        g.run("tick 1");
        assertEquals(3, TestGame.count(inv, Items.COAL));
        assertEquals(List.of(new CloudData.Entry("minecraft:stick", 5, null)), TestGame.last(client, "onDestroyHistory").get(0));
        // An index past the end refunds nothing.
        RulesPackets.sendRefund(4, true);
        g.run("tick 1");
        // With one entry left, index 4 is out of range: the history keeps its entry and no sticks
        // reach the inventory.
        assertEquals(1, cs.destroyHistory(sp.getUUID()).size());
        assertEquals(0, TestGame.count(inv, Items.STICK));
        // Refund all into the inventory.
        RulesPackets.sendRefundAll();
        String said = g.run("tick 1");
        assertEquals(5, TestGame.count(inv, Items.STICK));
        // Refunding all puts the five sticks back, reports on the action bar and empties the sent
        // history.
        assertTrue(said.contains("actionbar: "), said);
        assertEquals(List.of(), TestGame.last(client, "onDestroyHistory").get(0));
        // Clear.
        inv.setItem(12, new ItemStack(Items.FEATHER, 1));
        CloudPackets.sendCleanSlots(0, false, List.of(g.menuSlot(12)));
        g.run("tick 1");
        // The single feather makes a fresh one-entry history for the clear to remove.
        assertEquals(1, cs.destroyHistory(sp.getUUID()).size());
        RulesPackets.sendClearDestroyHistory();
        g.run("tick 1");
        assertEquals(List.of(), cs.destroyHistory(sp.getUUID()));
        RulesPackets.requestDestroyHistory();
        g.run("tick 1");
        assertEquals(List.of(List.of(), 20), TestGame.last(client, "onDestroyHistory"));
        Path history = dir.resolve("destroy_history.json");
        // The saved file wraps its body with a version; once that is removed, the body is an empty
        // JSON array.
        assertEquals("[]", LeiJsonIo.unwrapVersion(LeiJsonIo.read(history), history).trim());
    }
}

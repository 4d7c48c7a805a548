package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.input.LeiImeFix;
import com.brirotra.dondong.client.interact.LeiInteractEngine;
import com.brirotra.dondong.client.state.LeiInteractState;
import com.brirotra.dondong.client.state.LeiUiPrefs;
import com.brirotra.dondong.client.storage.LeiRules;
import com.brirotra.dondong.common.cloud.AutoStoreRules;
import com.brirotra.dondong.common.cloud.CloudMode;
import com.brirotra.dondong.core.config.LeiClientConfigSpec;
import java.lang.reflect.Field;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

/** A left press on a listed block starts auto-click at the configured rate or a long-press; the IME fix stays off without its platform. */
class InteractTest {
    /**
     * Counts the clicks queued on the key and leaves none pending, so each check sees only the
     * clicks from its own ticks.
     */
    static int drain(KeyMapping k) {
        int n = 0;
        while (k.consumeClick()) n++;
        return n;
    }

    @Test
    void autoClickAtTheConfiguredRateLongPressAndImeOff() throws Exception {
        TestGame g = new TestGame();
        g.start();
        Minecraft mc = Minecraft.getInstance();
        KeyMapping attack = mc.options.keyAttack;
        // A stone block in front of the player's eyes, listed for the left key; interact mode on.
        g.run("setblock 0 1 2 minecraft:stone");
        LeiRules.INTERACT_WHITE.add(new AutoStoreRules.Rule(3, "minecraft:stone", ""));
        LeiRules.setModeEnabled(CloudMode.INTERACT, true);
        LeiInteractState.setAutoSeek(false);
        LeiInteractState.setLeftKeyMode(1);
        LeiClientConfigSpec.INTERACT_CPS.set(20);
        LeiClientConfigSpec.SPEC.save();

        // Click mode: a left press starts the session; the engine clicks the attack key once 1000/20 ms have passed since the
        // press or its last click: never sooner, and on the first tick after that, however fast or slow the ticks come.
        g.run("tick 1");
        // The press happens somewhere between lastStart and lastEnd, which bound the moment the
        // next click is timed from.
        long lastStart = System.currentTimeMillis();
        g.run("click 213 120 0");
        long lastEnd = System.currentTimeMillis();
        assertTrue(LeiInteractEngine.isRunning() && LeiInteractEngine.cps() == 20);
        String hud = Component.translatable("gui.lazy_enough_items.storage.interact_cps_val", 20).getString();
        assertTrue(g.run("frame").contains(hud));
        // The loop ends only after four clicks. The 10 ms sleeps make ticks come much faster than
        // the 50 ms interval, so most ticks must produce no click.
        for (int clicks = 0; clicks < 4; Thread.sleep(10)) {
            long start = System.currentTimeMillis();
            g.run("tick 1");
            long end = System.currentTimeMillis();
            int n = drain(attack);
            assertTrue(n <= 1, n + " clicks in one tick");
            if (n == 1) {
                // end - lastStart is the longest span that can lie between the two clicks. If even
                // that is under 50 ms, the click came too soon: a tick ending at 1049 after one
                // that started at 1000 gives 49 and fails.
                assertTrue(end - lastStart >= 50, "a click " + (end - lastStart) + " ms after the last");
                // The bounds of this tick become the window for the click just seen.
                lastStart = start;
                lastEnd = end;
                clicks++;
            } else {
                // This tick started at least 50 ms after the last click's tick ended. No click
                // here means the engine let a due tick pass.
                assertTrue(start < lastEnd + 50, "no click " + (start - lastEnd) + " ms after the last");
            }
        }
        // A second press stops it; no more clicks.
        g.run("click 213 120 0", "tick 1");
        // The stopping tick may still have queued a click; it is drained before checking that the
        // ticks after it add none.
        drain(attack);
        g.run("tick 5");
        assertFalse(LeiInteractEngine.isRunning());
        assertTrue(drain(attack) == 0);

        // Long-press mode: the attack key is held while the listed block is aimed at, let go once it is gone.
        // (a press within 300 ms of a stop is ignored: pressed until one starts the session)
        LeiInteractState.setLeftKeyMode(2);
        // Presses are repeated every 20 ms for up to 5 s because a press within 300 ms of the stop
        // is ignored.
        for (long until = System.currentTimeMillis() + 5000; !LeiInteractEngine.isRunning() && System.currentTimeMillis() < until; Thread.sleep(20)) {
            g.run("click 213 120 0");
        }
        g.run("tick 2");
        assertTrue(LeiInteractEngine.runningMode() == 2 && attack.isDown());
        g.run("setblock 0 1 2 minecraft:air", "tick 1");
        assertFalse(attack.isDown());
        g.run("click 213 120 0", "tick 1");
        assertFalse(LeiInteractEngine.isRunning());

        // The IME fix (Windows only): on with a text field focused, it stays off here without a hint or an error.
        LeiUiPrefs.setSmartIme(true);
        String out = g.run("key T", "tick 1", "type hi");
        assertTrue(mc.screen instanceof ChatScreen);
        out += g.run("tick 1", "frame", "key ESCAPE", "tick 1");
        assertFalse(out.contains(Component.translatable("gui.lazy_enough_items.ime.unavailable").getString()) || out.contains("error:"), out);
        // The private static flag is read by reflection and must stay false.
        Field detached = LeiImeFix.class.getDeclaredField("detached");
        detached.setAccessible(true);
        assertFalse(detached.getBoolean(null));

        // These settings are static and outlive the test, so they are put back for the next one.
        LeiInteractState.setLeftKeyMode(0);
        LeiRules.INTERACT_WHITE.clear();
        LeiRules.setModeEnabled(CloudMode.INTERACT, false);
        g.run("quit");
    }

    @Test
    void autoClickStartsOnAPig() {
        TestGame g = new TestGame();
        g.start();
        // The pig's form is its spawn egg: listed for the left key, a press aimed at the pig starts clicking it.
        LeiRules.INTERACT_WHITE.add(new AutoStoreRules.Rule(3, "minecraft:pig_spawn_egg", ""));
        LeiRules.setModeEnabled(CloudMode.INTERACT, true);
        LeiInteractState.setAutoSeek(false);
        LeiInteractState.setLeftKeyMode(1);
        // The aim is at the pig's body, half a block up, so the press hits the entity and not the
        // ground.
        g.run("summon minecraft:pig 0 0 2", "look 0 0.5 2", "tick 1", "click 213 120 0");
        assertTrue(LeiInteractEngine.isRunning());

        g.run("click 213 120 0", "tick 1");
        LeiInteractState.setLeftKeyMode(0);
        LeiRules.INTERACT_WHITE.clear();
        LeiRules.setModeEnabled(CloudMode.INTERACT, false);
        g.run("quit");
    }

    @Test
    void longPressTakesTheFastestToolForTheBlock() throws Exception {
        TestGame g = new TestGame();
        // The tag file goes into the world's datapacks before start, so the world loads with stone
        // tagged as pickaxe-mineable.
        java.nio.file.Path tags = g.world().resolve("datapacks/lei_test/data/minecraft/tags/block/mineable");
        java.nio.file.Files.createDirectories(tags);
        java.nio.file.Files.writeString(tags.resolve("pickaxe.json"), "{\"values\":[\"minecraft:stone\"]}");
        g.start();
        Minecraft mc = Minecraft.getInstance();
        g.run("setblock 0 1 2 minecraft:stone");
        LeiRules.INTERACT_WHITE.add(new AutoStoreRules.Rule(3, "minecraft:stone", ""));
        LeiRules.INTERACT_WHITE.add(new AutoStoreRules.Rule(3, "minecraft:cobweb", ""));
        LeiRules.setModeEnabled(CloudMode.INTERACT, true);
        LeiInteractState.setAutoSeek(false);
        LeiInteractState.setLeftKeyMode(2);
        // Hotbar: an apple (held), a shovel, a wooden and an iron pickaxe, an iron sword; holding on stone swaps to the iron
        // pickaxe, on a cobweb put there to the sword (which mines cobweb), letting go swaps back.
        g.run("give minecraft:apple", "give minecraft:diamond_shovel", "give minecraft:wooden_pickaxe", "give minecraft:iron_pickaxe",
                "give minecraft:iron_sword", "key 1", "tick 1");
        g.run("click 213 120 0", "tick 2");
        assertTrue(mc.options.keyAttack.isDown() && mc.player.getInventory().selected == 3, "selected " + mc.player.getInventory().selected);
        g.run("setblock 0 1 2 minecraft:cobweb", "tick 1");
        assertTrue(mc.options.keyAttack.isDown() && mc.player.getInventory().selected == 4, "selected " + mc.player.getInventory().selected);
        g.run("click 213 120 0", "tick 1");
        assertTrue(!LeiInteractEngine.isRunning() && mc.player.getInventory().selected == 0);

        LeiInteractState.setLeftKeyMode(0);
        LeiRules.INTERACT_WHITE.clear();
        LeiRules.setModeEnabled(CloudMode.INTERACT, false);
        g.run("quit");
    }
}

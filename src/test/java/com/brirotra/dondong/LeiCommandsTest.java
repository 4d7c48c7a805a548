/*
 * Sends the mod's /lei chat commands in a started TestGame with operator rights on, then checks
 * three things. The world's lei/authority.json must hold each edit, one authority payload must
 * reach the client per edit, and the client's LeiTags look-ups must see it. The test then covers
 * reload from a hand-edited file, the doctor reports and a dictionary reset. Last, it checks that
 * the dictionary view in the inventory screen sends the same edits.
 */
package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.api.LeiTags;
import com.brirotra.dondong.common.cloud.DebugPackets;
import com.brirotra.dondong.lei.data.ItemRef;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

/** The /lei commands typed in chat, saved to the world's authority file, synced to the client; the dictionary view sends them too. */
class LeiCommandsTest {
    static final ItemRef APPLE = ItemRef.of("item:minecraft:apple");
    static final ItemRef EMERALD = ItemRef.of("item:minecraft:emerald");

    /**
     * Counts every authority payload logged so far; the total only grows, so callers compare it
     * against a baseline.
     */
    long synced(TestGame g) {
        return g.launcher.payloads().stream().filter("CLIENTBOUND lazy_enough_items:authority"::equals).count();
    }

    @Test
    void editsAreSavedSyncedAndSeenAndTheDictionaryViewSendsThem() throws Exception {
        TestGame g = new TestGame();
        g.start();
        g.run("op on");
        DebugPackets.sendToggle(true);
        g.run("tick 1");
        // Taken after a tick, so payloads sent during setup fall outside the six edits counted
        // below.
        long before = synced(g);
        g.run("chat /lei tag apple add lei:item/cmd_crisp", "chat /lei desc apple set Picked by command",
                "chat /lei dict create lei:dict/cmd_gems Gems", "chat /lei dict member lei:dict/cmd_gems add minecraft:emerald",
                "chat /lei dict note lei:dict/cmd_gems shiny stones", "chat /lei dict target lei:dict/cmd_gems add c:gems");

        // Each edit is saved to <world>/lei/authority.json and sent to the client, whose look-ups see it.
        Path file = g.world().resolve("lei/authority.json");
        String saved = Files.readString(file);
        // The member typed as minecraft:emerald is expected in the file as item:minecraft:emerald.
        for (String s : new String[] {"lei:item/cmd_crisp", "Picked by command", "lei:dict/cmd_gems", "shiny stones", "c:gems", "item:minecraft:emerald"}) {
            assertTrue(saved.contains(s), s + " not in " + saved);
        }
        // Six commands were sent above, one payload per edit, so a baseline of 4 must end at 10.
        assertEquals(before + 6, synced(g));
        assertTrue(LeiTags.hasTag(APPLE, "lei:item/cmd_crisp") && LeiTags.hasTag(EMERALD, "lei:dict/cmd_gems"));
        assertTrue(LeiTags.descriptionsOf(APPLE).contains("Picked by command"));
        String out = g.run("chat /lei tag apple", "chat /lei desc apple", "chat /lei status");
        assertTrue(out.contains("chat:   lei:item/cmd_crisp  [ITEM]") && out.contains("chat:   Picked by command"), out);
        assertTrue(out.contains(Component.translatable("gui.lazy_enough_items.lei.cmd.status_file", file.toString()).getString()), out);

        // reload reads the file again; doctor writes its reports; a dictionary reset drops its members.
        Files.writeString(file, saved.replace("Picked by command", "Edited by hand"));
        g.run("chat /lei reload");
        assertTrue(LeiTags.descriptionsOf(APPLE).contains("Edited by hand"));
        g.run("chat /lei doctor");
        // doctor writes its reports into the game directory g.dir, not into the world folder.
        assertTrue(Files.isRegularFile(g.dir.resolve("lei-doctor.md")) && Files.isRegularFile(g.dir.resolve("lei-doctor.json")));
        g.run("chat /lei dict reset lei:dict/cmd_gems");
        assertFalse(LeiTags.hasTag(EMERALD, "lei:dict/cmd_gems"));

        // The dictionary view's edits reach the server as these commands: create, then add the held item.
        g.run("give minecraft:apple", "screen inventory", "tick 1");
        String f = WorkshopTest.card(g, g.run("frame"), "enchanting_table");
        WorkshopTest.open(g, WorkshopTest.open(g, f, "book", 0), "writable_book", 0);
        // Typing the id and pressing Enter creates the dictionary, which must then appear in the
        // same authority file.
        f = g.run("type lei:dict/view_gems", "key ENTER", "frame");
        assertTrue(Files.readString(file).contains("lei:dict/view_gems"));
        // Picking the player_head card adds the held apple as a member.
        WorkshopTest.card(g, f, "player_head");
        assertTrue(LeiTags.hasTag(APPLE, "lei:dict/view_gems"));
    }
}

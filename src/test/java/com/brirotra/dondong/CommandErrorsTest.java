/*
 * Each test drives one shared game through chat commands and checks that every refused command
 * answers with its translated error line. asAdmin makes the player an operator and turns debug
 * mode on before each command, because the last test shows an operator is still refused while
 * debug mode is off. After every test, the check that lei/authority.json was never written
 * confirms that a refused command leaves nothing saved.
 */
package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.api.LeiTagKinds;
import com.brirotra.dondong.common.cloud.DebugPackets;
import com.brirotra.dondong.core.config.LeiServerConfig;
import java.nio.file.Files;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Error paths of the command parsing: each refused with its message, and nothing saved. */
class CommandErrorsTest {
    /**
     * Started once for the whole class, so the operator and debug switches carry over between
     * tests; asAdmin sets both again before every command.
     */
    static TestGame g;

    @BeforeAll
    static void start() {
        g = new TestGame();
        g.start();
    }

    /** Runs the command as an operator with debug mode on; returns what came back. */
    static String asAdmin(String command) {
        g.run("op on");
        // Operator status comes first because the debug toggle is refused without permission.
        DebugPackets.sendToggle(true);
        // The tick lets the server handle the toggle before the chat command arrives.
        return g.run("tick 1", "chat " + command);
    }

    static String said(String key, Object... args) {
        // The trailing newline makes contains match the whole chat line, not a line that merely
        // starts with the message.
        return "chat: " + Component.translatable(key, args).getString() + "\n";
    }

    @AfterEach
    void nothingSaved() {
        assertFalse(Files.exists(g.world().resolve("lei/authority.json")));
    }

    @Test
    void unknownAnchor() {
        // A bare name gets the minecraft namespace and an item: prefix in the message, as "applez"
        // shows.
        assertTrue(asAdmin("/lei tag applez add lei:item/fruit").contains(said("gui.lazy_enough_items.lei.cmd.err_no_item", "item:minecraft:applez")));
        assertTrue(asAdmin("/lei desc block:no_such_block set x").contains(said("gui.lazy_enough_items.lei.cmd.err_no_item", "block:minecraft:no_such_block")));
        // A dict member is reported by its plain id, without the item: prefix.
        assertTrue(asAdmin("/lei dict member lei:dict/gems add minecraft:no_such_item").contains(said("gui.lazy_enough_items.lei.cmd.err_no_item", "minecraft:no_such_item")));
        // An empty namespace is caught by the tag parser's own message before any anchor lookup.
        assertTrue(asAdmin("/lei tag :apple").contains(said("gui.lazy_enough_items.cmd.tags.bad")));
    }

    @Test
    void malformedTagName() {
        // A lei tag with no known kind segment lists the allowed kinds, joined with " / ".
        assertTrue(asAdmin("/lei tag apple add lei:nonsense").contains(said("gui.lazy_enough_items.lei.cmd.err_tag_keyword",
                "lei:nonsense", String.join(" / ", LeiTagKinds.kindSegments()))));
        String notLei = said("gui.lazy_enough_items.lei.cmd.err_bad_lei");
        // An uppercase name, a foreign namespace and a dict name without its kind segment all get
        // the same refusal.
        assertTrue(asAdmin("/lei tag apple add lei:Fruit").contains(notLei));
        assertTrue(asAdmin("/lei tag apple add minecraft:item/fruit").contains(notLei));
        assertTrue(asAdmin("/lei dict create lei:gems").contains(notLei));
        // A block tag on an item anchor names both, and the kinds an item may take.
        assertTrue(asAdmin("/lei tag apple add lei:block/stone").contains(said("gui.lazy_enough_items.lei.cmd.err_tag_kind",
                "lei:block/stone", "item:minecraft:apple", String.join(" / ", LeiTagKinds.allowedSegmentsFor("item")))));
    }

    @Test
    void nonOperatorRefused() {
        // The refusal carries the configured admin permission level.
        String refused = said("gui.lazy_enough_items.lei.cmd.err_permission", LeiServerConfig.get().adminPermissionLevel());
        g.run("op off");
        assertTrue(g.run("chat /lei tag apple add lei:item/fruit").contains(refused));
        assertTrue(g.run("chat /lei status").contains(refused));
        // /lei-probe is not even offered to a non-operator.
        g.run("chat /lei-probe");
        // The probe would write under the game directory, not the world, so its absence shows the
        // command never ran.
        assertFalse(Files.exists(g.dir.resolve("lei-recipe-probe.json")));
        // An operator is refused too until debug mode is on; reading stays open to all.
        g.run("op on");
        DebugPackets.sendToggle(false);
        assertTrue(g.run("chat /lei dict create lei:dict/gems").contains(refused));
        // Reading a tag still answers, with debug mode off.
        assertTrue(g.run("chat /lei tag apple").contains("chat:   lei:item/food/fruit  [ITEM]"));
    }
}

package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.event.LeiKeyMapping;
import com.brirotra.dondong.client.panel.LeiKeysView;
import com.brirotra.dondong.client.panel.LeiPanel;
import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewStack;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** O, R, U and Left Ctrl; the keys view rebinding a mapping, kept by LeiKeybindsStore across a restart. */
class KeysTest {

    /** The x, y of the first drawn string equal to the text, or of the first drawn item with that id ("item:" prefix). */
    static int[] at(String frame, String what) {
        // The frame dump has one line per drawn text or item. Pattern.quote makes regex characters
        // in the text match literally.
        Matcher m = Pattern.compile(what.startsWith("item:")
                ? "  item " + Pattern.quote(what.substring(5)) + " x\\d+ @(-?\\d+),(-?\\d+)"
                : "  text \"" + Pattern.quote(what) + "\" @(-?\\d+),(-?\\d+)").matcher(frame);
        // Only the first match counts; null when nothing matches.
        return m.find() ? new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))} : null;
    }

    @Test
    void leiKeysAndARebindKeptAcrossARestart() throws Exception {
        TestGame g = new TestGame();
        Path pack = g.world().resolve("datapacks/keys");
        MetaEngineTest.write(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"keys\"}}");
        // The datapack recipe makes a barrel from oak planks, so the barrel's recipe view shows a
        // planks item to find.
        MetaEngineTest.write(pack.resolve("data/keys/recipe/barrel.json"), "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"##\"],"
                + "\"key\":{\"#\":{\"item\":\"minecraft:oak_planks\"}},\"result\":{\"id\":\"minecraft:barrel\"}}");
        g.start();

        // Left Ctrl held in the world: the pet-descend state reaches the server (pets are an operator feature), and its release too.
        g.run("op on");
        // The private static map is keyed by the server player's UUID and is read by reflection.
        var flags = Class.forName("com.brirotra.dondong.common.cloud.CloudModeTicker").getDeclaredField("petDescendFlags");
        flags.setAccessible(true);
        Map<?, ?> descend = (Map<?, ?>) flags.get(null);
        g.run("press LEFT_CONTROL");
        g.run("tick 1");
        assertEquals(Boolean.TRUE, descend.get(g.launcher.serverPlayer().getUUID()));
        g.run("release LEFT_CONTROL");
        g.run("tick 1");
        assertEquals(Boolean.FALSE, descend.get(g.launcher.serverPlayer().getUUID()));
        assertTrue(g.launcher.payloads().contains("SERVERBOUND lazy_enough_items:pet_descend"));

        // O hides and shows the panel in a container screen.
        g.run("screen inventory", "tick 1");
        boolean shown = LeiPanel.isVisible();
        g.run("key O");
        // Compared with the state before the key, because the panel may start shown or hidden.
        assertNotEquals(shown, LeiPanel.isVisible());
        g.run("key O");
        assertTrue(LeiPanel.isVisible());

        // R and U over an item of the panel open its recipe view.
        for (String key : new String[] {"R", "U"}) {
            int[] barrel = at(g.run("frame"), "item:minecraft:barrel");
            // The +4 offsets aim inside the item's drawn area rather than at its corner.
            g.run("move " + (barrel[0] + 4) + " " + (barrel[1] + 4), "frame", "key " + key);
            assertTrue(LeiViewStack.is(LeiView.RECIPE), key);
            assertTrue(at(g.run("frame"), "item:minecraft:oak_planks") != null, key);
            // Button 1 at this point takes the view back to the hub, as the next assert checks.
            g.run("click 400 20 1");
            assertTrue(LeiViewStack.is(LeiView.HUB), key);
        }

        // The keys view, found by searching "lei:keys", lists the key mappings.
        g.run("frame", "click 40 72", "type keys");
        int[] hit = at(g.run("frame"), "item:minecraft:lever");
        g.run("click " + (hit[0] + 4) + " " + (hit[1] + 4));
        assertTrue(LeiKeysView.active);
        assertTrue(at(g.run("frame"), Component.translatable("key.attack").getString()) != null);

        // Scrolled to the panel key, a click on its row and then P rebinds it (applyRebind), saved by LeiKeybindsStore.
        String name = Component.translatable(LeiKeyMapping.TOGGLE.getName()).getString();
        int[] row = null;
        // Scrolls one step at a time, at most 80 times, until the row's text is drawn; row stays
        // null if it never is.
        for (int i = 0; i < 80 && row == null; i++) row = at(g.run("scroll 60 130 -1", "frame"), name);
        g.run("click " + (row[0] + 3) + " " + (row[1] + 2));
        assertTrue(LeiKeysView.rebindTarget == LeiKeyMapping.TOGGLE);
        g.run("key P");
        assertEquals(GLFW.GLFW_KEY_P, LeiKeyMapping.TOGGLE.getKey().getValue());
        assertTrue(Files.readString(g.dir.resolve("config/lazy_enough_items/keybinds.txt"))
                .contains("key_key.lazy_enough_items.lei:key.keyboard.p"));
        g.run("click 400 20 1");
        assertTrue(!LeiKeysView.active);

        // Restart with the mapping back on its default: at login the store binds P again, and P toggles the panel.
        g.launcher.stopServer();
        // Putting the key back on its default and rebuilding the mapping table means only the
        // saved store can make P bound after the restart.
        LeiKeyMapping.TOGGLE.setKey(LeiKeyMapping.TOGGLE.getDefaultKey());
        KeyMapping.resetMapping();
        g.start();
        assertEquals(GLFW.GLFW_KEY_P, LeiKeyMapping.TOGGLE.getKey().getValue());
        g.run("screen inventory", "tick 1");
        shown = LeiPanel.isVisible();
        g.run("key P");
        assertNotEquals(shown, LeiPanel.isVisible());
    }
}

package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.codex.LeiStructurePreview;
import com.brirotra.dondong.client.panel.LeiHints;
import com.brirotra.dondong.client.panel.LeiHudModules;
import com.brirotra.dondong.client.panel.LeiNav;
import com.brirotra.dondong.client.recipe.LeiRecipeCache;
import com.brirotra.dondong.client.workshop.LeiWorkshopModules;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** HUD modules move, scale and hide the vanilla layers; the adjust page's preset export and import; index bar; hints; structure projection. */
class HudTest {
    /**
     * Prefix of the drawn apple stack; its x,y position follows the @.
     */
    static final String APPLE_HUD = "item minecraft:apple x5 @";

    /** Whether the hotbar layer drew the apple (the HUD's bottom rows, below any screen slot). */
    static boolean hotbarShown(String frame) {
        // y from 210 to 229 covers the hotbar rows and no screen slot.
        return Pattern.compile(Pattern.quote(APPLE_HUD) + "\\d+,2[12]\\d").matcher(frame).find();
    }

    /** Clicks the adjust page's line with that translation key, where the frame drew it. */
    static void clickText(TestGame g, String frame, String key) {
        // Coordinates may be negative; the click lands 2 px inside the text.
        Matcher m = Pattern.compile("text \"" + Pattern.quote(Component.translatable(key).getString()) + "\" @(-?\\d+),(-?\\d+)").matcher(frame);
        assertTrue(m.find(), key + " not drawn:\n" + frame);
        g.run("click " + (Integer.parseInt(m.group(1)) + 2) + " " + (Integer.parseInt(m.group(2)) + 2));
    }

    @Test
    void hudModulesAdjustPageIndexBarHintsAndProjection() throws Exception {
        TestGame g = new TestGame();
        Path recipes = g.world().resolve("datapacks/sticks/data/sticks/recipe");
        Files.createDirectories(recipes);
        Files.writeString(recipes.resolve("sticks.json"), "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"#\",\"#\"],"
                + "\"key\":{\"#\":{\"item\":\"minecraft:oak_planks\"}},\"result\":{\"id\":\"minecraft:stick\",\"count\":4}}");
        g.start();
        // The hotbar layer draws the slots' items at the bottom centre.
        assertTrue(g.run("give minecraft:apple 5", "tick 1", "frame").contains(APPLE_HUD + "125,221"));

        // The adjust page on the vanilla HUD, hotbar picked: an arrow moves it 8 px, Ctrl+wheel scales it 5% about its bottom centre.
        g.run("screen inventory");
        LeiNav.openHudAdjust(LeiWorkshopModules.vanillaScope(), LeiHudModules.Mod.HOTBAR);
        // One arrow press moves the module 8 px: x 125 becomes 133.
        assertTrue(g.run("key RIGHT", "move 0 0", "frame").contains(APPLE_HUD + "133,221"));
        g.run("press LEFT_CONTROL");
        g.run("scroll 213 230 1");
        g.run("release LEFT_CONTROL");
        String frame = g.run("move 0 0", "frame");
        // Scaling by 5% about the bottom centre shifts the apple from 133,221 to 129,220.
        assertTrue(frame.contains(APPLE_HUD + "129,220"), frame);
        // Hide, copy the layout to the clipboard, reset the module, paste: the hotbar is hidden and moved again.
        clickText(g, frame, "gui.lazy_enough_items.panel_adjust.show_off");
        frame = g.run("frame");
        assertFalse(hotbarShown(frame), frame);
        clickText(g, frame, "gui.lazy_enough_items.panel_adjust.export");
        String json = Minecraft.getInstance().keyboardHandler.getClipboard();
        // The export carries the 8 px move and the hidden flag set just before.
        assertTrue(json.contains("\"id\":\"hotbar\",\"dx\":8") && json.contains("\"hidden\":true"), json);
        clickText(g, frame, "gui.lazy_enough_items.panel_adjust.reset_hud");
        frame = g.run("frame");
        assertTrue(frame.contains(APPLE_HUD + "125,221"), frame);
        clickText(g, frame, "gui.lazy_enough_items.panel_adjust.import");
        // Import reads the clipboard back, restoring both the hidden flag and the 8 px offset.
        assertTrue(LeiHudModules.isHidden(LeiHudModules.Mod.HOTBAR) && LeiHudModules.dx(LeiHudModules.Mod.HOTBAR) == 8);
        assertFalse(hotbarShown(g.run("key ESCAPE", "frame")));

        // The index bar sits in the experience bar's place while the recipe index builds, and chimes when it is done.
        LeiRecipeCache.invalidate();
        assertTrue(LeiRecipeCache.prewarmNow(Minecraft.getInstance()));
        StringBuilder building = new StringBuilder(g.run("frame"));
        // At most 20 ticks, stopping as soon as the build ends.
        for (int i = 0; i < 20 && LeiRecipeCache.indexBuilding(); i++) building.append(g.run("tick 1"));
        // No chime while building, then exactly one once it is done.
        assertFalse(building.toString().contains("sound "));
        assertEquals(List.of("sound " + SoundEvents.EXPERIENCE_ORB_PICKUP.getLocation()),
                g.run("frame").lines().filter(l -> l.startsWith("sound ")).toList());

        // A hint shows in the hint band above the status bars.
        LeiHints.show(Component.literal("Go north"));
        assertTrue(g.run("frame").contains("text \"Go north\" @126,181"));
        LeiHints.clear();

        // The structure projection layer: its status line at the projection module's box, moved with the module.
        int stone = BuiltInRegistries.BLOCK.getId(Blocks.STONE);
        // Each block is x, y, z and a block registry id; two stones side by side.
        LeiStructurePreview.start(List.of(new int[] {0, 0, 0, stone}, new int[] {1, 0, 0, stone}));
        String title = "text \"" + Component.translatable("gui.lazy_enough_items.hud.projection.title", 2, 200).getString() + "\" @";
        assertTrue(g.run("frame").contains(title + "2,217"));
        LeiHudModules.setCustomized(LeiHudModules.Mod.PROJECTION, true);
        LeiHudModules.setDx(LeiHudModules.Mod.PROJECTION, 10);
        // Moved 10 px right; once adjusted the box is also held on screen, 1 px up (it reached 241 of 240).
        assertTrue(g.run("frame").contains(title + "12,216"));
        // The toggle key ends the preview, and the layer draws nothing.
        assertFalse(g.run("key O", "tick 1", "frame").contains(title));
        // Module settings are reset so they do not carry into another test.
        LeiHudModules.resetAll();
        g.run("quit");
    }
}

package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewStack;
import com.brirotra.dondong.client.recipe.LeiRecipeView;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** R and U on a hovered panel item open the recipe page and the machine overview; back through the history; the quick-fill "+". */
class RecipeViewTest {
    /**
     * f is the last parsed frame and is refreshed only by frame(). Every helper reads it, so call
     * frame() after any input that changes the view.
     */
    private TestGame g;
    private PrintedFrame f;

    private String frame() {
        String out = g.run("frame");
        f = PrintedFrame.of(out);
        return out;
    }

    /**
     * Valid only while a container screen is open; the panel lies left of guiLeft.
     */
    private int guiLeft() { return ((AbstractContainerScreen<?>) Minecraft.getInstance().screen).getGuiLeft(); }

    /** The first drawn item with that id in the panel (left of the container), at or below y. */
    private PrintedFrame.Drawn panelItem(String id, int y) {
        // Items left of guiLeft belong to the panel; y skips any matches drawn higher up.
        return f.drawn().stream().filter(d -> id.equals(d.item()) && d.x() < guiLeft() && d.y() >= y).findFirst()
                .orElseThrow(() -> new AssertionError("no " + id + " in the panel: " + f));
    }

    private void search(String text) {
        // The search field lies just left of the "×" button: 8 px left and 2 px down lands in it.
        PrintedFrame.Drawn clear = f.drawn().stream().filter(d -> "×".equals(d.text())).findFirst().orElseThrow();
        g.run("click " + (clear.x() - 8) + " " + (clear.y() + 2), "type " + text, "key ENTER");
        frame();
    }

    /** Hovers the panel item and presses the key. */
    private void keyOn(PrintedFrame.Drawn d, String key) {
        g.run("move " + (d.x() + 4) + " " + (d.y() + 4));
        frame(); // the panel learns what is hovered while it draws
        g.run("key " + key, "move 0 0"); // then away, so no tooltip covers the page
        frame();
    }

    /** The y of the uses section's label (the page's lower half starts there). */
    private int usesLabelY() {
        String label = Component.translatable("gui.lazy_enough_items.lei.uses").getString();
        // startsWith, because the label line may carry more text after the translated label.
        return f.drawn().stream().filter(d -> d.text() != null && d.text().startsWith(label)).findFirst().orElseThrow().y();
    }

    /** The first point of the box (2 px steps) where hovering shows that tooltip line. */
    private int[] findByTooltip(String tip, int x0, int y0, int x1, int y1) {
        // Scans row by row in 2 px steps, each point costing a move and a full frame; keep the box
        // small.
        for (int y = y0; y < y1; y += 2) {
            for (int x = x0; x < x1; x += 2) {
                g.run("move " + x + " " + y);
                if (PrintedFrame.of(g.run("frame")).texts().contains(tip)) return new int[] {x, y};
            }
        }
        throw new AssertionError("no \"" + tip + "\" tooltip between " + x0 + "," + y0 + " and " + x1 + "," + y1);
    }

    /** Whether the page's title shows the item's name (cut with "…" where it is too wide). */
    private boolean titled(ItemStack s) {
        String n = s.getHoverName().getString();
        // A cut title is matched by its text minus the final "…" as a prefix of the name; && binds
        // tighter than ||.
        return f.texts().stream().anyMatch(t -> t.equals(n) || t.endsWith("…") && n.startsWith(t.substring(0, t.length() - 1)));
    }

    @Test
    void recipesUsesHistoryMachineOverviewAndQuickFill() throws Exception {
        g = new TestGame();
        Path recipes = g.world().resolve("datapacks/lei_test/data/lei_test/recipe");
        Files.createDirectories(recipes);
        Files.writeString(recipes.resolve("sticks.json"), "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"#\",\"#\"],"
                + "\"key\":{\"#\":{\"item\":\"minecraft:oak_planks\"}},\"result\":{\"id\":\"minecraft:stick\",\"count\":4}}");
        Files.writeString(recipes.resolve("pickaxe.json"), "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"###\",\" s \",\" s \"],"
                + "\"key\":{\"#\":{\"item\":\"minecraft:oak_planks\"},\"s\":{\"item\":\"minecraft:stick\"}},\"result\":{\"id\":\"minecraft:wooden_pickaxe\"}}");
        Files.writeString(recipes.resolve("iron.json"), "{\"type\":\"minecraft:smelting\",\"ingredient\":{\"item\":\"minecraft:raw_iron\"},"
                + "\"result\":{\"id\":\"minecraft:iron_ingot\"}}");
        // Bad recipes are logged and skipped: a symbol the key lacks, a key entry without an item, an unknown item.
        Files.writeString(recipes.resolve("bad_symbol.json"), "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"#X\"],"
                + "\"key\":{\"#\":{\"item\":\"minecraft:oak_planks\"}},\"result\":{\"id\":\"minecraft:iron_ingot\"}}");
        Files.writeString(recipes.resolve("bad_key.json"), "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"#\"],"
                + "\"key\":{\"#\":{\"id\":\"minecraft:oak_planks\"}},\"result\":{\"id\":\"minecraft:iron_ingot\"}}");
        Files.writeString(recipes.resolve("bad_item.json"), "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[{\"item\":\"lei_test:nothing\"}],"
                + "\"result\":{\"id\":\"minecraft:iron_ingot\"}}");
        g.start();
        g.run("give minecraft:oak_planks 8", "screen crafting", "tick 40");
        frame();

        // R on the stick: its recipe (two planks make four sticks) above, its use (the pickaxe) below.
        search("stick");
        keyOn(panelItem("minecraft:stick", 90), "R");
        assertTrue(LeiViewStack.is(LeiView.RECIPE));
        assertTrue(titled(new ItemStack(Items.STICK)), f.toString());
        int uses = usesLabelY();
        // Compass x + 10 is the page's left edge. Up to the uses label, the box holds the two
        // planks and then the stick result, in draw order.
        assertEquals(List.of("minecraft:oak_planks", "minecraft:oak_planks", "minecraft:stick"), f.itemsIn(f.item("minecraft:compass").x() + 10, 0, guiLeft(), uses));
        // The result is drawn with the recipe's count of 4.
        assertEquals(4, panelItem("minecraft:stick", 80).count());
        assertTrue(f.itemsIn(f.item("minecraft:compass").x() + 10, uses, guiLeft(), 175).contains("minecraft:wooden_pickaxe"), f.toString());

        // Clicking an ingredient opens its page; a right click on empty space goes back to the stick.
        PrintedFrame.Drawn planks = panelItem("minecraft:oak_planks", 80);
        g.run("click " + (planks.x() + 4) + " " + (planks.y() + 4), "move 0 0");
        frame();
        assertTrue(titled(new ItemStack(Items.OAK_PLANKS)), f.toString());
        g.run("click 400 20 1");
        frame();
        assertTrue(titled(new ItemStack(Items.STICK)), f.toString());

        // The quick-fill "+" of the recipe (drawn as fills, so found by its tooltip) asks for the recipe in the open crafting
        // grid; in single player the request runs on the integrated server's next tick, without a payload.
        int[] plus = findByTooltip(Component.translatable("gui.lazy_enough_items.lei.fill_quick").getString(),
                panelItem("minecraft:stick", 80).x(), f.item("minecraft:compass").y(), guiLeft(), usesLabelY());
        g.run("click " + (plus[0] + 1) + " " + (plus[1] + 1), "tick 1");
        var menu = g.launcher.serverPlayer().containerMenu;
        // The integrated server placed the planks in slots 1 and 4, as for a direct fill request.
        assertTrue(menu.getSlot(1).getItem().is(Items.OAK_PLANKS) && menu.getSlot(4).getItem().is(Items.OAK_PLANKS));
        assertTrue(menu.getSlot(0).getItem().is(Items.STICK));

        // U on the crafting table: the machine overview lists what is crafted there.
        g.run("click 400 20 1", "click 400 20 1"); // back to the hub
        frame();
        PrintedFrame.Drawn clear = f.drawn().stream().filter(d -> "×".equals(d.text())).findFirst().orElseThrow();
        // A click on the "×" itself empties the search, and ENTER applies it, so the crafting
        // table is back in the list.
        g.run("click " + (clear.x() + 1) + " " + (clear.y() + 2), "key ENTER");
        frame();
        keyOn(panelItem("minecraft:crafting_table", f.item("minecraft:compass").y() + 25), "U");
        assertTrue(LeiRecipeView.isMachineView());
        assertTrue(f.itemsIn(f.item("minecraft:compass").x() + 10, 0, guiLeft(), 175).containsAll(List.of("minecraft:wooden_pickaxe", "minecraft:stick")), f.toString());
        assertTrue(f.drawn().stream().anyMatch(d -> "minecraft:stick".equals(d.item()) && d.count() == 4)); // the sticks recipe's result
        // No iron ingot appears: smelting is not done at the crafting table, and the bad recipes,
        // all with ingot results, were skipped at load.
        assertFalse(f.has("minecraft:iron_ingot")); // the smelting recipe, and none of the bad ones
    }
}

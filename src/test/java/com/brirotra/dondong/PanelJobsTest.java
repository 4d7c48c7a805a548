package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewStack;
import com.brirotra.dondong.common.cloud.DebugPackets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import org.junit.jupiter.api.Test;

/** The item panel beyond opening it: pages, hub cards, filter dims, pins, hidden items, favourites, the tab rail and the toolbar. */
class PanelJobsTest {
    /**
     * Set at the start of the test. JUnit makes a new instance for each test method, so nothing is
     * shared.
     */
    private TestGame g;
    private PrintedFrame f;

    private void frame() { f = PrintedFrame.of(g.run("frame")); }

    /** Clicks the drawn item (a few pixels into its icon), moves the mouse away (no tooltip) and draws the next frame. */
    private String click(PrintedFrame.Drawn d, int button) {
        // Moving to 0,0 keeps a tooltip from covering the grid in the next frame.
        String out = g.run("click " + (d.x() + 2) + " " + (d.y() + 2) + " " + button, "move 0 0");
        frame();
        return out;
    }

    private String ctrlClick(PrintedFrame.Drawn d, int button) {
        // Released in the finally, so a failing click never leaves Ctrl held for later commands.
        g.run("press LEFT_CONTROL");
        try {
            return click(d, button);
        } finally {
            g.run("release LEFT_CONTROL");
        }
    }

    private AbstractContainerScreen<?> screen() { return (AbstractContainerScreen<?>) Minecraft.getInstance().screen; }

    /** The tab rail's first entry: the topmost panel item, left of the container. */
    private PrintedFrame.Drawn rail() {
        // The first panel item in print order is taken as the rail's top entry, so this relies on
        // the rail being printed before the other panel items.
        return f.drawn().stream().filter(d -> d.item() != null && d.x() < screen().getGuiLeft()).findFirst().orElseThrow();
    }

    /** The item grid: right of the tab rail, left of the container, between the card row and the toolbar. */
    private List<String> grid() {
        PrintedFrame.Drawn rail = rail();
        // The grid box runs from 10 px right of and 25 px below the rail's first entry, to the
        // container's left edge and 5 px above the command-block tool.
        return f.itemsIn(rail.x() + 10, rail.y() + 25, screen().getGuiLeft(), tool("minecraft:command_block").y() - 5);
    }

    private PrintedFrame.Drawn gridItem(String id) {
        PrintedFrame.Drawn rail = rail();
        return f.drawn().stream().filter(d -> id.equals(d.item()) && d.x() > rail.x() + 10 && d.y() >= rail.y() + 25).findFirst().orElseThrow();
    }

    /** A card of the hub's card row (just under the search bar, right of the rail). */
    private PrintedFrame.Drawn card(String id) {
        PrintedFrame.Drawn rail = rail();
        // Cards are told apart from grid items by lying within 20 px below the rail's top entry.
        return f.drawn().stream().filter(d -> id.equals(d.item()) && d.x() > rail.x() + 10 && d.y() > rail.y() && d.y() < rail.y() + 20).findFirst().orElseThrow();
    }

    /** A toolbar button: its icon is the lowest of that id in the panel. */
    private PrintedFrame.Drawn tool(String id) {
        // The lowest y wins, because the same item can also be drawn in the grid above the
        // toolbar.
        return f.drawn().stream().filter(d -> id.equals(d.item()) && d.x() < screen().getGuiLeft())
                .max(java.util.Comparator.comparingInt(PrintedFrame.Drawn::y)).orElseThrow();
    }

    /** An entry of the tab rail (the column left of the grid). */
    private PrintedFrame.Drawn railEntry(String id) {
        PrintedFrame.Drawn rail = rail();
        // Rail entries lie within 5 px of the first entry's x. Grid items lie further right.
        return f.drawn().stream().filter(d -> id.equals(d.item()) && d.x() <= rail.x() + 5).findFirst().orElseThrow();
    }

    @Test
    void pagesCardsDimsPinsHiddenFavouritesRailAndToolbar() throws Exception {
        g = new TestGame();
        Path recipes = g.world().resolve("datapacks/lei_test/data/lei_test/recipe");
        Files.createDirectories(recipes);
        Files.writeString(recipes.resolve("sticks.json"), "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"#\",\"#\"],"
                + "\"key\":{\"#\":{\"item\":\"minecraft:oak_planks\"}},\"result\":{\"id\":\"minecraft:stick\",\"count\":4}}");
        g.start();
        g.run("op on", "give minecraft:cobblestone 600", "screen chest", "tick 40");
        DebugPackets.sendStateTo(g.launcher.serverPlayer()); // the login push, now with the operator's debug right
        frame();
        List<String> page1 = grid();
        // More than 10 items, so paging, pinning and hiding all have items to work on.
        assertTrue(page1.size() > 10, f.toString());

        // Pages: the wheel over the grid moves to the next rows.
        PrintedFrame.Drawn first = gridItem(page1.get(0));
        g.run("scroll " + (first.x() + 4) + " " + (first.y() + 4) + " -1", "move 0 0"); // (away, so no tooltip covers the grid)
        frame();
        List<String> page2 = grid();
        assertNotEquals(page1, page2);
        // The last item of page 2 was not on page 1, so the wheel brought in new rows and did not
        // just shift by one.
        assertFalse(page1.contains(page2.get(page2.size() - 1)));
        g.run("scroll " + (first.x() + 4) + " " + (first.y() + 4) + " 1", "move 0 0");
        frame();
        assertEquals(page1, grid());

        // Pins: Ctrl+left click pins an item, which then leads the grid; hidden: Ctrl+right click drops it.
        String pinned = page1.get(page1.size() - 1);
        ctrlClick(gridItem(pinned), 0);
        assertEquals(pinned, grid().get(0));
        String hidden = grid().get(1);
        ctrlClick(gridItem(hidden), 1);
        assertFalse(grid().contains(hidden));

        ctrlClick(gridItem(pinned), 0); // again: unpinned
        // The hidden item was page1.get(0), which led once the pin was removed, so page1.get(1)
        // now leads.
        assertEquals(page1.get(1), grid().get(0));

        // Filter dims: the kinds card opens the dims; the crafting dim keeps only items a recipe makes.
        click(card("minecraft:crafting_table"), 0);
        // The first click opens the dims and the second picks the crafting dim. Only the stick
        // from this pack's recipe is expected.
        click(card("minecraft:crafting_table"), 0);
        assertEquals(List.of("minecraft:stick"), grid());
        click(card("minecraft:crafting_table"), 0);
        click(gridItem(page1.get(1)), 0); // a click outside the open dims folds them
        assertTrue(grid().size() > 10, grid().toString());

        // Tab rail: the collections mode lists collections; the buckets entry shows only buckets.
        click(railEntry("minecraft:bundle"), 0);
        click(railEntry("minecraft:water_bucket"), 0);
        assertFalse(grid().isEmpty());
        assertTrue(grid().stream().allMatch(id -> id.endsWith("_bucket")), grid().toString());
        // Favourites: Ctrl+left click on a rail entry; the favourites mode then lists it.
        ctrlClick(railEntry("minecraft:water_bucket"), 0);
        click(railEntry("minecraft:arrow"), 0); // back: first the selection, then the mode
        click(railEntry("minecraft:arrow"), 0);
        click(railEntry("minecraft:nether_star"), 0);
        assertEquals("minecraft:water_bucket", f.items().get(1), f.toString()); // the rail: back, then the favourite
        click(railEntry("minecraft:arrow"), 0);

        // Hub cards: the cloud card opens the storage view.
        click(card("minecraft:ender_chest"), 0);
        assertTrue(LeiViewStack.is(LeiView.STORAGE));
        click(railEntry("minecraft:compass"), 0);
        assertTrue(LeiViewStack.is(LeiView.HUB));

        // Toolbar: fill, organize, clean (pick a bag slot, then run) and debug reach the server; config opens its view.
        assertTrue(click(tool("minecraft:hopper"), 0).contains("payload SERVERBOUND lazy_enough_items:container_topup"));
        assertTrue(click(tool("minecraft:chest"), 0).contains("payload SERVERBOUND lazy_enough_items:smart_organize"));
        click(tool("minecraft:lava_bucket"), 0);
        var slot = g.launcher.serverPlayer().containerMenu.getSlot(g.menuSlot(9));
        // Slot x, y are relative to the container's top-left, and +8 aims at the middle of the 16
        // px slot.
        g.run("click " + (screen().getGuiLeft() + slot.x + 8) + " " + (screen().getGuiTop() + slot.y + 8));
        assertTrue(click(tool("minecraft:lava_bucket"), 0).contains("payload SERVERBOUND lazy_enough_items:clean_slots"));
        // The server empties the chosen slot once clean_slots is handled.
        assertTrue(slot.getItem().isEmpty());
        assertTrue(click(tool("minecraft:command_block"), 0).contains("payload SERVERBOUND lazy_enough_items:debug_toggle"));
        click(tool("minecraft:writable_book"), 0);
        assertTrue(LeiViewStack.is(LeiView.CONFIG));
    }
}

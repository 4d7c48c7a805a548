package com.brirotra.dondong;

import static com.brirotra.dondong.CodexTest.at;
import static com.brirotra.dondong.CodexTest.click;
import static com.brirotra.dondong.CodexTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.codex.LeiCodexDetailView;
import com.brirotra.dondong.client.codex.LeiCodexView;
import com.brirotra.dondong.client.codex.LeiGameplayGridView;
import com.brirotra.dondong.client.codex.LeiStructureDetailView;
import com.brirotra.dondong.client.codex.vanilla.VanillaCodexData;
import com.brirotra.dondong.client.panel.LeiNav;
import com.brirotra.dondong.client.panel.LeiPanel;
import java.util.List;
import java.util.Set;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The codex's navigation rules: details return one at a time, the wheel, brew pages, the filters and the favourites. */
class CodexNavTest {
    /**
     * One world and one pack serve the class; the pack must be written before the start.
     */
    static TestGame g;
    /** The frame of the codex grid, opened from the hub card. */
    String grid;

    @BeforeAll
    static void start() throws Exception {
        g = new TestGame();
        CodexTest.writePack(g.world());
        g.start();
    }

    @BeforeEach
    void openCodex() {
        // The filters and favourites are static, so they are cleared before each test to keep one
        // test's clicks out of the next.
        LeiCodexView.CATEGORY_FILTERS.clear();
        LeiCodexView.CORNER_FILTERS.clear();
        LeiCodexView.FAVORITES.clear();
        // Every test starts from the hub, whatever view the last test left open.
        g.capture(LeiPanel::resetToHub);
        g.run("screen inventory", "tick 1", "frame");
        grid = click(g, at(g.run("frame"), "minecraft:knowledge_book"));
    }

    /** Esc (a right click outside the screen) from a detail opened from another returns to that one, then leaves it. */
    static void back() { g.run("click 420 10 1", "tick 1", "frame"); }

    @Test
    void detailsReturnOneAtATime() {
        g.capture(() -> LeiNav.openCodexEntry("minecraft:cat"));
        // The cat spawns in the plains village (structure_spawns.json): its line opens that structure.
        click(g, at(g.run("frame"), VanillaCodexData.structureName("minecraft:village_plains")));
        // Only the structure detail is open; the cat's detail is hidden, not stacked beside it.
        assertTrue(LeiStructureDetailView.active && !LeiCodexDetailView.active);
        back();
        assertTrue(LeiCodexDetailView.active && !LeiStructureDetailView.active, "back to the cat alone");
        back();
        assertFalse(LeiCodexDetailView.active || LeiStructureDetailView.active);
        assertTrue(LeiCodexView.isActive());
    }

    @Test
    void theWheelScrollsAStructureOpenedFromTheChestPage() {
        g.capture(() -> LeiNav.openCodexEntry("gameplay:chest"));
        // Each chest loot table of the pack is a group; the village's names its structure, which a right click opens.
        int[] header = at(g.run("frame"), VanillaCodexData.lootTableDisplayName("minecraft:chests/village/village_plains"));
        // Button 1 is a right click, made 3 pixels inside the header.
        String detail = g.run("click " + (header[0] + 3) + " " + (header[1] + 3) + " 1", "tick 1", "frame");
        assertTrue(LeiStructureDetailView.active);
        int[] jump = at(detail, "minecraft:chest");
        int[] scrolled = at(g.run("scroll " + jump[0] + " " + jump[1] + " -1", "frame"), "minecraft:chest");
        // After one scroll notch the chest icon must be drawn higher.
        assertTrue(scrolled[1] < jump[1], "the detail did not scroll: " + jump[1] + " -> " + scrolled[1]);
    }

    @Test
    void aPotionOpensItsBrewingPage() {
        // An array, so the lambda passed to capture can record the result.
        boolean[] opened = new boolean[1];
        // The one potion registered (water), as the panel's potion collection lists it.
        var water = net.minecraft.client.Minecraft.getInstance().level.registryAccess()
                .lookupOrThrow(net.minecraft.core.registries.Registries.POTION).listElements().findFirst().orElseThrow();
        g.capture(() -> opened[0] = LeiNav.openRecipe(PotionContents.createItemStack(Items.POTION, water)));
        assertTrue(opened[0]);
        assertTrue(LeiCodexView.isActive() && LeiGameplayGridView.isGroupMode());
        assertTrue(g.run("frame").contains("item minecraft:potion"), "no brewing page");
    }

    @Test
    void categoryCardsAndCornerBadgesFilterTheGrid() {
        // The cards come first in the frame, above the grid: the biomes card selects, clicking it again clears.
        String biomes = click(g, at(grid, "minecraft:oak_sapling"));
        assertEquals(Set.of("biomes"), LeiCodexView.CATEGORY_FILTERS);
        // Clicking the selected card a second time clears the category filter.
        click(g, at(biomes, "minecraft:oak_sapling"));
        assertEquals(Set.of(), LeiCodexView.CATEGORY_FILTERS);
        // The zombie's corner badge (top right of its cell) keeps only the hostile creatures.
        int[] zombie = at(grid, "minecraft:zombie_spawn_egg");
        // The corner badge lies 8 pixels right of the cell's drawn position.
        String hostile = g.run("click " + (zombie[0] + 8) + " " + zombie[1], "tick 1", "move 420 10", "frame");
        assertEquals(Set.of("creature:hostile"), LeiCodexView.CORNER_FILTERS);
        assertTrue(find(hostile, "minecraft:zombie_spawn_egg") != null && find(hostile, "minecraft:cow_spawn_egg") == null, hostile);
        zombie = at(hostile, "minecraft:zombie_spawn_egg");
        // Clicking the badge again removes the corner filter.
        g.run("click " + (zombie[0] + 8) + " " + zombie[1], "tick 1");
        assertEquals(Set.of(), LeiCodexView.CORNER_FILTERS);
    }

    @Test
    void ctrlClickPinsAFavouriteFirstAndTheNewest200Stay() {
        int[] cow = at(grid, "minecraft:cow_spawn_egg");
        g.run("press LEFT_CONTROL");
        try {
            g.run("click " + (cow[0] + 3) + " " + (cow[1] + 3), "tick 1");
        } finally {
            // Released in finally, so a failed click cannot leave Control held for the other tests
            // in this world.
            g.run("release LEFT_CONTROL");
        }
        assertEquals(List.of("minecraft:cow"), LeiCodexView.FAVORITES);
        assertFalse(LeiCodexDetailView.active, "Ctrl+click opened the entry");
        // Pinned first: the first cell of the grid (below the card row, right of the tab rail) is the cow now.
        String pinned = g.run("move 420 10", "frame");
        // The y of the card row, read from the fishing rod card.
        int cards = at(pinned, "minecraft:fishing_rod")[1];
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("  item (\\S+) x\\d+ @(-?\\d+),(-?\\d+)").matcher(pinned);
        String first = null;
        while (first == null && m.find()) {
            // The first item drawn right of x 20 and more than 10 pixels below the cards is the
            // first grid cell.
            if (Integer.parseInt(m.group(2)) > 20 && Integer.parseInt(m.group(3)) > cards + 10) first = m.group(1);
        }
        assertEquals("minecraft:cow_spawn_egg", first, pinned);
        // The list keeps the newest 200: the oldest fall off.
        for (int i = 0; i < 201; i++) LeiCodexView.toggleFavorite("testmod:entry_" + i);
        assertEquals(200, LeiCodexView.FAVORITES.size());
        assertEquals("testmod:entry_200", LeiCodexView.FAVORITES.get(0));
        assertFalse(LeiCodexView.FAVORITES.contains("testmod:entry_0") || LeiCodexView.FAVORITES.contains("minecraft:cow"));
    }
}

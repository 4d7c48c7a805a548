package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.codex.LeiCodexDetailView;
import com.brirotra.dondong.client.codex.LeiCodexView;
import com.brirotra.dondong.client.codex.LeiStructureDetailView;
import com.brirotra.dondong.client.codex.LeiStructurePreviewState;
import com.brirotra.dondong.client.recipe.LeiRecipeView;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** The codex from the hub card on a data pack's biomes, structures, loot tables and advancements; the structure preview. */
class CodexTest {
    /**
     * Group 2 is an item id, group 3 a text, and groups 4 and 5 are x and y; each line of a frame
     * starts with two spaces.
     */
    private static final Pattern DRAWN = Pattern.compile("  (item (\\S+) x\\d+|text \"(.*)\") @(-?\\d+),(-?\\d+)");

    @Test
    void codexListsDataPackContentOpensDetailsAndPreviewsAStructure() throws IOException {
        TestGame g = new TestGame();
        writePack(g.world());
        g.start();
        g.run("screen inventory", "tick 1", "frame");
        // The knowledge book is the hub card that opens the codex.
        String grid = click(g, at(g.run("frame"), "minecraft:knowledge_book"));
        assertTrue(LeiCodexView.isActive());
        // One card a category, and the pack's content in the grid: the advancement (stone), the
        // biomes (grass block), the structure (map) and the creatures with its loot (cow egg).
        for (String icon : List.of("experience_bottle", "oak_sapling", "structure_block", "ocelot_spawn_egg", "fishing_rod",
                "stone", "grass_block", "map", "cow_spawn_egg", "zombie_spawn_egg")) {
            assertNotNull(find(grid, "minecraft:" + icon), icon + " not drawn: " + grid);
        }

        // Cow: its detail lists the drop from the pack's loot table; the drop opens its recipe,
        // whose "creatures that drop this" book leads back to the cow.
        String cow = click(g, at(grid, "minecraft:cow_spawn_egg"));
        assertTrue(LeiCodexDetailView.active);
        String recipe = click(g, at(cow, "minecraft:cooked_beef"));
        assertTrue(LeiRecipeView.isActive());
        click(g, at(recipe, "minecraft:book"));
        assertTrue(LeiCodexDetailView.active && LeiCodexView.isActive());
        assertNotNull(find(g.run("frame"), "minecraft:cooked_beef"));

        // Back (Esc is a right click outside) to the creatures, the card clears the filter; then
        // the stone tower's detail: the loot of its template's chest, and the preview in the world.
        String creatures = g.run("click 420 10 1", "tick 1", "frame");
        assertFalse(LeiCodexDetailView.active);
        String all = click(g, at(creatures, "minecraft:ocelot_spawn_egg"));
        String tower = click(g, at(all, "minecraft:map"));
        assertTrue(LeiStructureDetailView.active);
        assertTrue(List.of("rotten_flesh", "bread", "iron_ingot", "gold_ingot", "diamond", "apple", "wheat", "bone").stream()
                .filter(i -> find(tower, "minecraft:" + i) != null).count() >= 3, tower);
        click(g, at(tower, I18n.get("gui.lazy_enough_items.codex.structure_preview_btn")));
        assertTrue(LeiStructurePreviewState.active());
        // The preview holds exactly the template's three block types.
        assertEquals(Set.of(Blocks.STONE, Blocks.BELL, Blocks.CHEST),
                Set.copyOf(LeiStructurePreviewState.blocks().values().stream().map(s -> s.getBlock()).toList()));
        // Starting the preview closes the screen.
        assertEquals(null, Minecraft.getInstance().screen);
    }

    @Test
    void aGrantedAdvancementShowsDoneInTheProgressViewAcrossARestartUntilRevoked() throws IOException {
        TestGame g = new TestGame();
        writePack(g.world());
        g.start();
        // /advancement needs the operator level (2); an unknown id is refused.
        assertTrue(g.run("chat /advancement grant Player only testmod:root").contains("Unknown command"));
        g.run("op on");
        assertTrue(g.run("chat /advancement grant Player only testmod:nope").contains("No advancement was found by the name 'testmod:nope'"));
        // The tower's tree counts its done advancements: the root, granted, is done, again after a restart; revoked, it is not.
        assertNotNull(find(progressView(g), "0/2"));
        g.run("chat /advancement grant Player only testmod:root");
        assertNotNull(find(progressView(g), "1/2"));
        // The same world is started again.
        g.start();
        assertNotNull(find(progressView(g), "1/2"));
        g.run("chat /advancement revoke Player only testmod:root");
        assertNotNull(find(progressView(g), "0/2"));
        // The progress card sets a category filter; clearing it here keeps it out of later tests.
        LeiCodexView.CATEGORY_FILTERS.clear();
    }

    /** After a tick, the codex's progress view: the hub card, then the progress card (one row a tree: its title, done/total). */
    static String progressView(TestGame g) {
        LeiCodexView.CATEGORY_FILTERS.clear();
        g.capture(com.brirotra.dondong.client.panel.LeiPanel::resetToHub);
        g.run("screen inventory", "tick 1", "frame");
        return click(g, at(click(g, at(g.run("frame"), "minecraft:knowledge_book")), "minecraft:experience_bottle"));
    }

    // ---- frames: what was drawn where ----

    /** Position of the first item with that id, or of the first text starting with that string; null if none. */
    static int[] find(String frame, String what) {
        Matcher m = DRAWN.matcher(frame);
        while (m.find()) {
            // An item must match its id exactly. A text matches by prefix, and only when the
            // string has no colon, so an id never matches a text. && binds tighter than ||.
            if (what.equals(m.group(2)) || m.group(3) != null && !what.contains(":") && m.group(3).startsWith(what)) {
                return new int[] {Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5))};
            }
        }
        return null;
    }

    static int[] at(String frame, String what) {
        int[] p = find(frame, what);
        // Fails with the whole frame in the message.
        assertNotNull(p, what + " not drawn: " + frame);
        return p;
    }

    /** Clicks a little inside what was drawn at p, ticks, and returns the next frame (cursor moved away). */
    static String click(TestGame g, int[] p) {
        return g.run("click " + (p[0] + 3) + " " + (p[1] + 3), "tick 1", "move 420 10", "frame");
    }

    // ---- the data pack: biomes, a jigsaw structure with a chest, loot tables, advancements ----

    static void writePack(Path world) throws IOException {
        Path d = world.resolve("datapacks/codex/data");
        // The marsh's zombie spawner links the zombie to this biome.
        StructureDataTest.write(d.resolve("testmod/worldgen/biome/misty_marsh.json"), "{\"temperature\":0.8,\"downfall\":0.9,"
                + "\"spawners\":{\"monster\":[{\"type\":\"minecraft:zombie\",\"weight\":100}]}}");
        StructureDataTest.write(d.resolve("testmod/worldgen/biome/ash_plain.json"), "{\"temperature\":2.0,\"downfall\":0.0,\"has_precipitation\":false}");
        // The structure search also tries a deep-ocean biome, which every real world has.
        StructureDataTest.write(d.resolve("minecraft/worldgen/biome/deep_ocean.json"), "{\"temperature\":0.5,\"downfall\":0.5}");
        String tower = "{\"type\":\"minecraft:jigsaw\",\"start_pool\":\"testmod:stone_tower/base\",\"size\":1,\"biomes\":[\"testmod:misty_marsh\"]}";
        StructureDataTest.write(d.resolve("testmod/worldgen/structure/stone_tower.json"), tower);
        // village_plains is given the tower's definition, so the cat's spawn structure and the
        // plains chest page have something to open.
        StructureDataTest.write(d.resolve("minecraft/worldgen/structure/village_plains.json"), tower);
        StructureDataTest.write(d.resolve("testmod/worldgen/template_pool/stone_tower/base.json"), StructureDataTest.pool("testmod:stone_tower/base"));
        // A stone base, a chest with loot beside a stone column and a bell on top.
        StructureDataTest.template(d.resolve("testmod/structure/stone_tower/base.nbt"), List.of("minecraft:stone", "minecraft:bell", "minecraft:chest"), List.of(
                StructureDataTest.block(0, 0, 0, 0, null), StructureDataTest.block(1, 0, 0, 0, null), StructureDataTest.block(0, 1, 0, 0, null),
                StructureDataTest.block(0, 2, 0, 1, null), StructureDataTest.block(1, 1, 0, 2, Map.of("LootTable", "testmod:chests/stone_tower"))));
        List<String> loot = new ArrayList<>();
        for (String item : List.of("bell", "rotten_flesh", "bread", "emerald", "iron_ingot", "gold_ingot", "diamond", "apple", "wheat", "bone")) {
            loot.add("{\"type\":\"minecraft:item\",\"name\":\"minecraft:" + item + "\"}");
        }
        // Two rolls from ten possible items.
        StructureDataTest.write(d.resolve("testmod/loot_table/chests/stone_tower.json"), "{\"pools\":[{\"rolls\":2,\"entries\":[" + String.join(",", loot) + "]}]}");
        // The plains chest table whose group names its structure on the chest page.
        StructureDataTest.write(d.resolve("minecraft/loot_table/chests/village/village_plains.json"),
                "{\"pools\":[{\"rolls\":3,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:bread\"}]}]}");
        StructureDataTest.write(d.resolve("minecraft/loot_table/entities/zombie.json"),
                "{\"pools\":[{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:rotten_flesh\",\"weight\":3}]}]}");
        // The cow drops cooked beef, which the shapeless recipe below also makes, so the drop has
        // a recipe page to open.
        StructureDataTest.write(d.resolve("minecraft/loot_table/entities/cow.json"),
                "{\"pools\":[{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:cooked_beef\"}]}]}");
        StructureDataTest.write(d.resolve("testmod/recipe/flesh_roast.json"), "{\"type\":\"minecraft:crafting_shapeless\","
                + "\"ingredients\":[{\"item\":\"minecraft:rotten_flesh\"},{\"item\":\"minecraft:bone\"}],\"result\":{\"id\":\"minecraft:cooked_beef\"}}");
        // Root and its child climb form one tree of two, counted as done/total.
        StructureDataTest.write(d.resolve("testmod/advancement/root.json"), "{\"display\":{\"icon\":{\"id\":\"minecraft:stone\"},"
                + "\"title\":\"Tower Keeper\",\"description\":\"Find the stone tower\"},\"criteria\":{\"found\":{\"trigger\":\"minecraft:location\"}}}");
        StructureDataTest.write(d.resolve("testmod/advancement/climb.json"), "{\"parent\":\"testmod:root\",\"display\":{\"icon\":{\"id\":\"minecraft:bell\"},"
                + "\"title\":\"Ring the Bell\",\"description\":\"Reach the top\",\"frame\":\"goal\"},\"criteria\":{\"rang\":{\"trigger\":\"minecraft:location\"}}}");
        // Dispositions for the corner badges.
        StructureDataTest.write(d.resolve("testmod/lei_metadata/creatures.json"), "{\"entries\":["
                + "{\"target\":\"entity:minecraft:zombie\",\"tags\":[\"lei:entity/hostile\"]},{\"target\":\"entity:minecraft:ghast\",\"tags\":[\"lei:entity/hostile\"]},"
                + "{\"target\":\"entity:minecraft:cow\",\"tags\":[\"lei:entity/passive\"]}]}");
    }
}

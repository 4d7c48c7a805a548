package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.panel.LeiSearchIndex;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The search rules: how a query picks items (or codex entries), one rule a check, on the launcher's world. */
class SearchRulesTest {

    /**
     * All tests share one game and world, so a test that changes client state, such as the
     * language, must restore it.
     */
    @BeforeAll
    static void start() throws Exception {
        TestGame g = new TestGame();
        // The datapack is written before start so the world loads it. Tag lei_test:shiny holds
        // gold_ingot and diamond.
        Path tags = g.world().resolve("datapacks/lei_test/data/lei_test/tags/item");
        Files.createDirectories(tags);
        Files.writeString(tags.resolve("shiny.json"), "{\"values\":[\"minecraft:gold_ingot\",\"minecraft:diamond\"]}");
        g.start();
        g.run("screen inventory", "tick 1");
    }

    /** What the panel lists for the query: item ids, or the ids of module and codex buttons. */
    private static List<String> hits(String query) {
        // Item hits map to their registry id, and the others to their module id, e.g.
        // "cloud#magnet" or "codex#minecraft:zombie".
        return LeiSearchIndex.searchHits(query).stream()
                .map(h -> h.item() != null ? BuiltInRegistries.ITEM.getKey(h.item().stack().getItem()).toString() : h.mod().modId())
                .toList();
    }

    private static Set<String> ids(String... paths) {
        // Used where the order of hits is not pinned, so results are compared as sets.
        return java.util.Arrays.stream(paths).map(p -> "minecraft:" + p).collect(java.util.stream.Collectors.toSet());
    }

    @Test
    void andOrNotAndPhrases() {
        assertEquals(List.of("minecraft:iron_pickaxe"), hits("iron pickaxe"));
        assertEquals(List.of("minecraft:iron_pickaxe"), hits("iron&pickaxe"));
        // "|" is OR, while a space or "&" is AND.
        assertEquals(ids("iron_ingot", "gold_ingot"), Set.copyOf(hits("iron_ingot|gold_ingot")));
        List<String> notIron = hits("pickaxe -iron");
        assertTrue(notIron.contains("minecraft:diamond_pickaxe") && !notIron.contains("minecraft:iron_pickaxe"), notIron.toString());
        assertEquals(List.of("minecraft:iron_ingot"), hits("ingot iron"));
        // Plain words match in any order, but a quoted phrase must appear in that order.
        assertEquals(List.of(), hits("\"ingot iron\""));
        assertEquals(List.of("minecraft:iron_ingot"), hits("\"iron ingot\""));
    }

    @Test
    void modAndTag() {
        assertEquals(ids("apple", "golden_apple", "enchanted_golden_apple"), Set.copyOf(hits("@minecraft apple")));
        // An unknown mod filter empties the result rather than being ignored.
        assertEquals(List.of(), hits("@nosuchmod apple"));
        assertEquals(ids("gold_ingot", "diamond"), Set.copyOf(hits("#shiny")));
        // A bare tag path matches in any namespace, and the full id matches too.
        assertEquals(ids("gold_ingot", "diamond"), Set.copyOf(hits("#lei_test:shiny")));
    }

    @Test
    void leiMetaTerms() {
        // lei:<tag> inside an item query keeps items carrying that metadata tag (the built-in vanilla_base.json).
        assertEquals(ids("apple", "golden_apple"), Set.copyOf(hits("apple lei:item/food/fruit")));
        // A query starting with lei: searches modules: items by the tag first, then module buttons.
        assertEquals(ids("iron_pickaxe", "diamond_pickaxe"), Set.copyOf(hits("lei:item/tool/pickaxe")));
        assertEquals(List.of("cloud#magnet"), hits("lei:magnet"));
    }

    @Test
    void itemPrefixes() {
        assertEquals(ids("white_wool", "white_dye", "white_banner"), Set.copyOf(hits("cl:white")));
        assertEquals(hits("cl:white"), hits("color:white"));
        assertEquals(ids("diamond_axe", "diamond_hoe", "diamond_pickaxe", "diamond_shovel"), Set.copyOf(hits("ti:diamond")));
        assertEquals(ids("potion", "tipped_arrow"), Set.copyOf(hits("cp:")));            // stacks carrying data components
        assertEquals(ids("iron_chestplate", "iron_leggings"), Set.copyOf(hits("ar:5")));    // armour 5 and up
        assertEquals(List.of("minecraft:enchanted_book"), hits("rr:uncommon"));
    }

    @Test
    void creaturePrefixesListCodexEntries() {
        // Each mob has its vanilla health and attack; hp, attack and drop pick creatures, never items.
        List<String> hp = hits("hp:20");
        assertTrue(hp.contains("codex#minecraft:zombie") && hp.stream().allMatch(id -> id.startsWith("codex#")), hp.toString());
        // hp:N keeps creatures with at least N health. The zombie matches hp:20 but drops out at
        // hp:21. Results come in id order.
        assertEquals(List.of("codex#minecraft:ender_dragon", "codex#minecraft:wither"), hits("hp:21"));
        assertEquals(List.of("codex#minecraft:cat", "codex#minecraft:ocelot", "codex#minecraft:wither", "codex#minecraft:zombie"), hits("attack:2"));
        // attack:N works the same way: the wither matches 2 but not 3.
        assertEquals(List.of("codex#minecraft:cat", "codex#minecraft:ocelot", "codex#minecraft:zombie"), hits("attack:3"));
        // An empty drop: value keeps every creature with drops, a superset of hp:20.
        assertTrue(hits("drop:").containsAll(hp));
    }

    @Test
    void unknownPrefixMatchesNothing() {
        // An unknown prefix is not read as plain text: no hits, while "apple" alone has some.
        assertEquals(List.of(), hits("zz:apple"));
        assertFalse(hits("apple").isEmpty());
    }

    @Test
    void chineseAliasesAndPinyinInAChineseUi() {
        Minecraft mc = Minecraft.getInstance();
        assertEquals(List.of(), hits("ti:钻石")); // a Chinese alias is off in an English UI
        mc.getLanguageManager().setSelected("zh_cn");
        // A language change applies only after the reload. The finally block restores English for
        // the other tests sharing this game.
        mc.reloadResourcePacks();
        try {
            Set<String> diamond = ids("diamond_axe", "diamond_hoe", "diamond_pickaxe", "diamond_shovel");
            assertEquals(diamond, Set.copyOf(hits("ti:钻石")));   // search_aliases.json
            assertEquals(diamond, Set.copyOf(hits("ti:zuanshi"))); // full pinyin (pinyin.txt)
            // "zs" is the initials of "zuanshi".
            assertEquals(diamond, Set.copyOf(hits("ti:zs")));      // initials
        } finally {
            mc.getLanguageManager().setSelected("en_us");
            mc.reloadResourcePacks();
        }
    }
}

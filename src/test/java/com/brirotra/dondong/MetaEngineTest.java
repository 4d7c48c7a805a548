/*
 * Writes a world data pack whose metadata file tags two items and describes one, writes a
 * tag-injection config mapping tag names to item tags, starts the game, and checks the tag index,
 * the description lookups and the item tags that result. The second test starts with a mapping
 * that matches no item, then adds and removes that tag by chat command and watches the item tag
 * follow. The file and config helpers are static so MetaRulesTest can reuse them.
 */
package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.lei.LeiMetaEngine;
import com.brirotra.dondong.api.LeiTags;
import com.brirotra.dondong.common.cloud.DebugPackets;
import com.brirotra.dondong.lei.api.LeiMetaApi;
import com.brirotra.dondong.lei.data.ItemRef;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The metadata sources build the index, and the tag-injection pack turns config lines into item tags. */
class MetaEngineTest {
    /**
     * Refs use the type:namespace:path form; MetaRulesTest reads back type "item" and path
     * "minecraft:…" from such refs.
     */
    static final ItemRef APPLE = ItemRef.of("item:minecraft:apple");
    static final ItemRef GOLDEN_APPLE = ItemRef.of("item:minecraft:golden_apple");
    static final ItemRef BREAD = ItemRef.of("item:minecraft:bread");

    static TagKey<Item> itemTag(String id) {
        // parse splits at the colon, so c:foods/fruit gives namespace c and path foods/fruit; an
        // illegal character makes it throw.
        return TagKey.create(Registries.ITEM, ResourceLocation.parse(id));
    }

    static void write(Path file, String text) throws Exception {
        // writeString does not create missing folders, so the parents are created first; existing
        // ones are left as they are.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** The server config read at pack finding: injection on with these mapping lines. */
    static void injectionConfig(Path gameDir, boolean enabled, String... lines) throws Exception {
        StringBuilder m = new StringBuilder();
        // The separator goes before every line but the first, so ("a=b", "c=d") gives "a=b",
        // "c=d", and no lines give an empty array.
        for (String l : lines) m.append(m.length() == 0 ? "" : ", ").append('"').append(l).append('"');
        write(gameDir.resolve("config/lazy_enough_items-server.toml"),
                "[tagInjection]\nenabled = " + enabled + "\nmappings = [" + m + "]\n");
    }

    @Test
    void dataPackMetadataReachesTheIndexAndTheInjectedTag() throws Exception {
        TestGame g = new TestGame();
        Path pack = g.world().resolve("datapacks/test_fruit");
        write(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"test fruit\"}}");
        // Both entries carry the same tag, but only the apple's entry carries a description.
        write(pack.resolve("data/test_fruit/lei_metadata/fruit.json"), """
                {"entries": [
                  {"target": "item:minecraft:apple", "tags": ["lei:item/test_fruit"], "lei:desc": ["Picked from the test pack"]},
                  {"target": "item:minecraft:golden_apple", "tags": ["lei:item/test_fruit"]}
                ]}""");
        // The ingot mapping needs no pack entry, yet iron ingot gets c:ingots below; the fruit
        // mapping relies on the pack's tag.
        injectionConfig(g.dir, true, "lei:dict/ingot=c:ingots", "lei:item/test_fruit=c:foods/fruit");
        // The pack and config must be on disk before start, since both are read while the server
        // starts.
        g.start();

        // At server start the engine is rebuilt from the world's packs and the injection pack refreshed.
        assertTrue(LeiTags.hasTag(APPLE, "lei:item/test_fruit"));
        assertEquals(List.of("Picked from the test pack"), LeiTags.descriptionsOf(APPLE));
        assertTrue(LeiMetaEngine.refsByTag("lei:item/test_fruit").containsAll(List.of(APPLE, GOLDEN_APPLE)));
        assertEquals(List.of("Picked from the test pack"), LeiMetaEngine.displayDesc(APPLE));
        // Both items tagged lei:item/test_fruit end up in c:foods/fruit through the second
        // mapping.
        assertTrue(new ItemStack(Items.APPLE).is(itemTag("c:foods/fruit")));
        assertTrue(new ItemStack(Items.GOLDEN_APPLE).is(itemTag("c:foods/fruit")));
        assertTrue(new ItemStack(Items.IRON_INGOT).is(itemTag("c:ingots")));

        // A description registered through the API reaches the index at the next flush.
        LeiMetaApi.setDescription(BREAD, "Registered through the API");
        // The API entry holds the description as soon as it is set; displayDesc is checked only
        // after the flush.
        assertEquals(List.of("Registered through the API"), LeiMetaApi.entryOf(BREAD).desc());
        LeiMetaEngine.flushApiChanges();
        assertEquals(List.of("Registered through the API"), LeiMetaEngine.displayDesc(BREAD));
        g.run("quit");
    }

    @Test
    void aMappingThatFindsNoItemAtStartInjectsOnceAnItemIsTaggedAndDropsItWhenUntagged() throws Exception {
        TestGame g = new TestGame();
        injectionConfig(g.dir, true, "lei:item/cmd_crisp=c:foods/crisp");
        g.start();
        // Operator status and the debug toggle are set before the /lei tag edits, and one tick is
        // run afterwards.
        g.run("op on");
        DebugPackets.sendToggle(true);
        g.run("tick 1");
        // No item carries lei:item/cmd_crisp yet, so the mapping adds nothing to c:foods/crisp.
        assertFalse(new ItemStack(Items.APPLE).is(itemTag("c:foods/crisp")));
        // The tags are rebuilt 2 s after the edit.
        g.run("chat /lei tag apple add lei:item/cmd_crisp", "tick 60");
        assertTrue(new ItemStack(Items.APPLE).is(itemTag("c:foods/crisp")));
        g.run("chat /lei tag apple remove lei:item/cmd_crisp", "tick 60");
        // With the tag removed the mapping has no source item, so after the rebuild the apple
        // leaves c:foods/crisp.
        assertFalse(new ItemStack(Items.APPLE).is(itemTag("c:foods/crisp")));
    }
}

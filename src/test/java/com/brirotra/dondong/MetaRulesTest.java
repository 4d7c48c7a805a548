/*
 * Checks which tag names validation accepts and how the API keeps good tags while warning on bad
 * ones. It then builds a metadata store from the dictionary source while an authority layer edits
 * and adds dictionaries. Finally it starts the game twice, showing that the config's enabled
 * switch turns injection off and on.
 */
package com.brirotra.dondong;

import static com.brirotra.dondong.MetaEngineTest.injectionConfig;
import static com.brirotra.dondong.MetaEngineTest.itemTag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.lei.LeiAuthorityStore;
import com.brirotra.dondong.client.lei.LeiDictionarySource;
import com.brirotra.dondong.lei.api.LeiMetaApi;
import com.brirotra.dondong.lei.authority.LeiAuthority;
import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.query.MetaValidation;
import com.brirotra.dondong.lei.store.MetaStore;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The rules the metadata engine and the tag injection rest on: tag names, dictionary members, the injection switch. */
class MetaRulesTest {

    @Test
    void onlyWellFormedTagNamesAreKept() {
        // Accepted: lei:item and lei:dict names, a lowercase namespace:path with subfolders, and
        // the tag:namespace:path form.
        for (String ok : new String[] {"lei:item/fruit", "lei:dict/ingot", "c:ingots/iron", "tag:minecraft:logs"}) {
            assertTrue(MetaValidation.isValidTagName(ok), ok);
        }
        // Rejected: an unknown lei kind, a lei kind with no name, no namespace, uppercase, a
        // space, an empty path and an empty string.
        for (String bad : new String[] {"lei:fruit/apple", "lei:item", "ingots", "c:Ingots", "c:ingots iron", "c:", ""}) {
            assertFalse(MetaValidation.isValidTagName(bad), bad);
        }
        // The API drops a malformed tag and one of another anchor's kind, keeping the rest.
        ItemRef stick = ItemRef.of("item:minecraft:stick");
        // Drained first so warnings left by earlier calls don't count in the check of exactly two
        // below.
        LeiMetaApi.drainWarnings();
        // Only the item-kind tag fits the stick's item anchor: lei:fruit is malformed and
        // lei:entity is another kind, giving the two warnings.
        LeiMetaApi.addTags(stick, "lei:item/rod", "lei:fruit/rod", "lei:entity/rod");
        assertEquals(Set.of("lei:item/rod"), LeiMetaApi.entryOf(stick).tags());
        assertEquals(2, LeiMetaApi.drainWarnings().size());
    }

    @Test
    void dictionaryMembersCarryTheirTag() {
        // Touching a static field of Items initialises that class before any item ids are resolved
        // below.
        Items.AIR.getClass();
        // The authority layer adds a member, removes one and defines a new dictionary.
        LeiAuthorityStore.setDatapackLayer(LeiAuthority.parse("""
                {"formatVersion": 2,
                 "metadata": [{"anchor": "item:minecraft:apple", "add": ["lei:dict/ingot"], "remove": []},
                              {"anchor": "item:minecraft:gold_ingot", "add": [], "remove": ["lei:dict/ingot"]}],
                 "dictionaries": [{"lei": "lei:dict/gem", "name": {"en_us": "Gems"},
                                   "members": ["#minecraft:diamond", "minecraft:emerald", "minecraft:no_such_item"], "targets": []}]}"""));
        // The layer is static state, so the finally clears it even when an assertion fails and
        // later tests don't see it.
        try {
            MetaStore store = new MetaStore();
            store.addSource(new LeiDictionarySource());
            // The store is filled only by rebuild, so byTag is read after it.
            store.rebuild();
            // The set has no gold ingot because the layer removes it from lei:dict/ingot, and it
            // has the apple because the layer adds it.
            assertEquals(Set.of("minecraft:iron_ingot", "minecraft:copper_ingot", "minecraft:netherite_ingot", "minecraft:apple"),
                    items(store, "lei:dict/ingot"));
            // The unknown id is left out, so only diamond and emerald come from the three listed
            // members.
            assertEquals(Set.of("minecraft:diamond", "minecraft:emerald"), items(store, "lei:dict/gem"));
        } finally {
            LeiAuthorityStore.setDatapackLayer(null);
        }
    }

    private static Set<String> items(MetaStore store, String tag) {
        // Only item refs are kept, and only their paths, in a set, so order and duplicates don't
        // affect the comparison.
        return store.byTag(tag).stream().filter(r -> r.type().equals("item")).map(ItemRef::path).collect(Collectors.toSet());
    }

    @Test
    void injectionFollowsTheConfigSwitch() throws Exception {
        TestGame g = new TestGame();
        // The same mapping with the switch off leaves iron ingot out of c:ingots.
        injectionConfig(g.dir, false, "lei:dict/ingot=c:ingots");
        g.start();
        assertFalse(new ItemStack(Items.IRON_INGOT).is(itemTag("c:ingots")));
        // The game is quit before the second start, which reads the rewritten config.
        g.run("quit");

        injectionConfig(g.dir, true, "lei:dict/ingot=c:ingots");
        g.start();
        assertTrue(new ItemStack(Items.IRON_INGOT).is(itemTag("c:ingots")));
        assertTrue(new ItemStack(Items.NETHERITE_INGOT).is(itemTag("c:ingots")));
        // Nothing adds the apple to lei:dict/ingot here, so it stays outside c:ingots.
        assertFalse(new ItemStack(Items.APPLE).is(itemTag("c:ingots")));
        g.run("quit");
    }
}

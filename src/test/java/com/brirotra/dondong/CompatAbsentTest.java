package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.codex.CodexContent;
import com.brirotra.dondong.client.compat.LeiAgeratumCompat;
import com.brirotra.dondong.client.compat.LeiGuideHint;
import com.brirotra.dondong.client.compat.LeiPatchouliCompat;
import com.brirotra.dondong.client.recipe.LeiWorkstationMap;
import com.brirotra.dondong.client.workshop.LeiWorkshopModules;
import com.brirotra.dondong.compat.PatchRegistry;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** With Mekanism, Create, Patchouli and Ageratum absent (no -Dlei.mods, as here), each compat part is simply off, without an error. */
class CompatAbsentTest {
    /**
     * Shared with CompatTest; orElseThrow fails the test outright if no module has that id.
     */
    static List<String> workshopItems(String moduleId) {
        return LeiWorkshopModules.all().stream().filter(m -> m.id().equals(moduleId)).findFirst().orElseThrow()
                .itemsNow().stream().map(LeiWorkshopModules.Item::id).toList();
    }

    @Test
    void compatPartsAreOffWithoutTheirMods() {
        TestGame g = new TestGame();
        // The output of start and of the first frame is kept so the final check also sees errors
        // logged while loading and drawing.
        String out = g.start();
        out += g.run("screen inventory", "tick 1", "frame");
        // Mekanism: no joule unit and no substance icon; Create: no workstation from its patch.
        assertNull(PatchRegistry.energyUnitFor("mekanism"));
        assertNull(PatchRegistry.substanceIconItem());
        assertNull(PatchRegistry.workstationFor("create:crushing"));
        LeiWorkstationMap.Hit hit = LeiWorkstationMap.resolve("create:crushing");
        // Another rule may still map the type, so only a hit from the "patch" rule would mean the
        // Create patch is active.
        assertTrue(hit == null || !hit.rule().equals("patch"), String.valueOf(hit));
        // Patchouli: no books or chapters in the codex; its workshop module shows the absent notice.
        assertFalse(LeiPatchouliCompat.isAvailable());
        // && binds tighter than ||: an entry fails if it has both a book and an entry id, or sits
        // in the "books" category.
        assertTrue(CodexContent.entries().stream().noneMatch(e -> e.bookId() != null && e.entryId() != null || "books".equals(e.category())));
        assertEquals(List.of("patchouli:absent"), workshopItems("workshop.patchouli"));
        // Ageratum: no guide pages; its workshop module shows the absent notice; no command opens its guide.
        assertFalse(LeiAgeratumCompat.isAvailable());
        assertTrue(LeiAgeratumCompat.docs().isEmpty());
        assertEquals(List.of("ageratum:absent"), workshopItems("workshop.ageratum"));
        assertTrue(g.run("chat /ageratum ageratum").contains("chat: Unknown command"));
        // Guide hints: none for an item or a creature, and nothing to jump to.
        assertNull(LeiGuideHint.forItem(new ItemStack(Items.BOOK)));
        assertNull(LeiGuideHint.forEntity("minecraft:zombie"));
        // With no hint, jump has nothing to open and must answer false rather than throw.
        assertFalse(LeiGuideHint.jump(LeiGuideHint.forItem(new ItemStack(Items.BOOK))));
        assertFalse(out.contains("error:"), out);
        g.run("quit");
    }
}

/*
 * Post-processes search hits. preciseFiltered applies LeiSearchIndex's active filters and the
 * selected-mod namespace scope, but only while preciseContext is on. truncate caps the list at 400
 * hits and records in LeiSearchIndex.truncated whether it cut anything.
 */
package com.brirotra.dondong.client.panel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

final class LeiSearchFilters {

    private LeiSearchFilters() {}

    static List<LeiSearchSession.SearchHit> preciseFiltered(List<LeiSearchSession.SearchHit> hits) {
        // Outside precise context, the same list object is returned untouched.
        if (!LeiSearchIndex.preciseContext()) return hits;
        // 只保留通过过滤、且命名空间在所选模组内的物品（未选模组时不限）。
        Collection<String> modScope = LeiSearchIndex.activeMods();
        List<LeiSearchSession.SearchHit> scoped = new ArrayList<>();
        for (LeiSearchSession.SearchHit h : hits) {
            // 模组按钮不参与过滤。
            if (h.item() == null) {
                scoped.add(h);
                continue;
            }
            ItemStack s = h.item().stack();
            if (!LeiSearchIndex.itemPassesFilters(s)) continue;
            // The namespace is the part of the item's registry key before the colon; for example,
            // minecraft:stone gives "minecraft".
            if (!modScope.isEmpty() && !modScope.contains(BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace())) continue;
            scoped.add(h);
        }
        return scoped;
    }

    static List<LeiSearchSession.SearchHit> truncate(List<LeiSearchSession.SearchHit> hits) {
        // 最多保留 400 条，并记下是否截断
        if (hits.size() > 400) {
            LeiSearchIndex.truncated = true;
            // Copies the first 400 into a new list, so the result does not stay tied to the input
            // through a subList view.
            return new ArrayList<>(hits.subList(0, 400));
        }
        LeiSearchIndex.truncated = false;
        // At 400 or fewer hits, the input list itself is returned and the flag is reset.
        return hits;
    }

}

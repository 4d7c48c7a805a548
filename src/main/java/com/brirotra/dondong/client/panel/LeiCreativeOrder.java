/*
 * Gives search results a two-part sort key: a hit group first, then the item's position in the
 * creative inventory. The position table is built lazily on the first rankOf call and kept until
 * invalidate resets it. After a reset, the next call rebuilds it from the current tabs.
 */
package com.brirotra.dondong.client.panel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * LEI 搜索结果的排序键：先按是否命中分组，
 * 再按物品在创造模式物品栏中的先后位置排序。
 */
public final class LeiCreativeOrder {

    /**
     * Maps item id strings to positions; null means the table has not been built yet.
     */
    private static Map<String, Integer> rankCache = null;

    private LeiCreativeOrder() {
    }

    public static void invalidate() {
        rankCache = null;
    }

    private static void ensure() {
        if (rankCache != null) return;
        Map<String, Integer> map = new HashMap<>();
        List<CreativeModeTab> tabs = LeiItemSource.tabs();
        // Tab contents are read only when a level is loaded and more than one tab exists;
        // otherwise the map stays empty and the registry fallback below fills it.
        if (tabs.size() > 1 && Minecraft.getInstance().level != null) {
            int seq = 0;
            // 从第二个标签页开始按顺序编号，同一物品只取首次出现的位置
            for (int i = 1; i < tabs.size(); i++) {
                CreativeModeTab t = tabs.get(i);
                List<ItemStack> items = LeiItemSource.tabItems(t);
                for (ItemStack s : items) {
                    if (s == null || s.isEmpty()) continue;
                    ResourceLocation key = BuiltInRegistries.ITEM.getKey(s.getItem());
                    if (key == null) continue;
                    map.putIfAbsent(key.toString(), seq++);
                }
            }
        }
        // 没有可用的创造栏内容时，退而用物品注册表顺序。
        if (map.isEmpty()) {
            int i = 0;
            for (Map.Entry<ResourceKey<Item>, Item> holder : BuiltInRegistries.ITEM.entrySet()) {
                ResourceLocation key = holder.getKey().location();
                map.putIfAbsent(key.toString(), i++);
            }
        }
        rankCache = map;
    }

    /** 第一层：命中为 0，未命中为 1，越小越靠前。 */
    public static int groupOf(boolean isOfficial) {
        return isOfficial ? 0 : 1;
    }

    /** 第二层：创造栏顺位；空 stack、无 id、未收录的物品依次给出靠后的值。 */
    public static int rankOf(ItemStack s) {
        // Fallback values put missing data last: unlisted items get MAX_VALUE - 2, items without
        // an id get MAX_VALUE - 1, and empty stacks get MAX_VALUE.
        if (s == null || s.isEmpty()) return Integer.MAX_VALUE;
        // The table is built here on the first call, so the first call after invalidate reads
        // every tab.
        ensure();
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(s.getItem());
        if (key == null) return Integer.MAX_VALUE - 1;
        Integer r = rankCache.get(key.toString());
        return r == null ? Integer.MAX_VALUE - 2 : r;
    }
}

/*
 * Forwards support checks, cloud quick-fill and machine opening unchanged to LeiCraftView's static
 * methods, so callers depend on this class instead of the view.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.client.recipe.LeiRecipeCache;

import net.minecraft.world.item.crafting.Recipe;

/** 合成业务入口 — 对 LeiCraftView 业务逻辑的薄封装。 */
public final class LeiCraftService {
    private LeiCraftService() {}

    public static boolean supportsRecipe(Recipe<?> recipe) { return LeiCraftView.supportsRecipe(recipe); }

    public static void quickFillFromCloud(LeiRecipeCache.Entry entry, boolean whole) {
        LeiCraftView.quickFillFromCloud(entry, whole);
    }

    public static void openMachine(Recipe<?> recipe, boolean whole) {
        LeiCraftView.openMachine(recipe, whole);
    }
}

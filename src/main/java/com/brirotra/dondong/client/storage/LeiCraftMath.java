/*
 * Converts a crafting recipe into fixed nine-slot arrays indexed row * 3 + column. There are three
 * views: raw ingredients, one representative stack per slot, and a per-slot count. perUnitCounts
 * is built on perUnitStacks, which uses firstOf to pick each slot's stack, so slot placement is
 * decided by the same loops in each view.
 */
package com.brirotra.dondong.client.storage;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;

/** 配方网格数学 — 客户端共享的九宫格解包与张数统计。
 *  有序：按宽×高摊；无序：顺序铺进前 n 格；逐格取首个 ItemStack。 */
public final class LeiCraftMath {
    private LeiCraftMath() {}

    /** 一张配方 → 九宫格逐格材料 Ingredient（仅形状解包）。 */
    public static Ingredient[] perUnitIngredients(CraftingRecipe recipe) {
        // Slots that no ingredient reaches stay null rather than Ingredient.EMPTY.
        Ingredient[] out = new Ingredient[9];
        List<Ingredient> ings = recipe.getIngredients();
        if (recipe instanceof ShapedRecipe sr) {
            int w = sr.getWidth(), h = sr.getHeight();
            for (int r = 0; r < Math.min(h, 3); r++)
                for (int c = 0; c < Math.min(w, 3); c++) {
                    // Source ingredients are row-major with the recipe's own width. With width 2,
                    // row 1 column 1 reads index 3 and writes grid slot 4. Cells beyond three rows
                    // or columns are dropped.
                    int idx = r * w + c;
                    if (idx < ings.size()) out[r * 3 + c] = ings.get(idx);
                }
        } else {
            for (int i = 0; i < Math.min(ings.size(), 9); i++) out[i] = ings.get(i);
        }
        return out;
    }

    /** 一张配方 → 九宫格逐格 1 张材料 ItemStack（空格 EMPTY 或 null）。 */
    public static ItemStack[] perUnitStacks(CraftingRecipe recipe) {
        ItemStack[] out = new ItemStack[9];
        List<Ingredient> ings = recipe.getIngredients();
        if (recipe instanceof ShapedRecipe sr) {
            int w = sr.getWidth(), h = sr.getHeight();
            for (int r = 0; r < Math.min(h, 3); r++)
                for (int c = 0; c < Math.min(w, 3); c++) {
                    int idx = r * w + c;
                    if (idx < ings.size()) out[r * 3 + c] = firstOf(ings.get(idx));
                }
        } else {
            for (int i = 0; i < Math.min(ings.size(), 9); i++) out[i] = firstOf(ings.get(i));
        }
        return out;
    }

    /** 一张配方 → 九宫格逐格每份消耗数（形状解包；0=空格）。 */
    public static int[] perUnitCounts(CraftingRecipe recipe) {
        int[] out = new int[9];
        ItemStack[] st = perUnitStacks(recipe);
        // Every non-empty slot counts as exactly 1, so each entry is only ever 0 or 1.
        for (int i = 0; i < 9; i++) if (st[i] != null && !st[i].isEmpty()) out[i] = 1;
        return out;
    }

    public static ItemStack firstOf(Ingredient ing) {
        if (ing == null) return ItemStack.EMPTY;
        // Returns the first non-empty stack from the ingredient's items. An ingredient with no
        // non-empty items yields EMPTY.
        for (ItemStack s : ing.getItems()) if (!s.isEmpty()) return s;
        return ItemStack.EMPTY;
    }
}

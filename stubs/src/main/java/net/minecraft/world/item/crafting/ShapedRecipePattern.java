// Stand-in for Minecraft's ShapedRecipePattern: a width x height grid of ingredients.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;

public record ShapedRecipePattern(int width, int height, NonNullList<Ingredient> ingredients) {
    public boolean matches(CraftingInput input) {
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirror) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Ingredient ing = ingredients.get((mirror ? width - 1 - x : x) + y * width);
                if (!ing.test(input.getItem(x, y))) return false;
            }
        }
        return true;
    }
}

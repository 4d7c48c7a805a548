// Stand-in for Minecraft's SmokingRecipe: a smoking (smoker) recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class SmokingRecipe extends AbstractCookingRecipe {
    public SmokingRecipe(String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        super(RecipeType.SMOKING, group, ingredient, result, experience, cookingTime);
    }
}

// Stand-in for Minecraft's AbstractCookingRecipe: one ingredient cooked into a result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    private final RecipeType<?> type;
    private final Ingredient ingredient;
    private final ItemStack result;
    private final int cookingTime;

    /**
     * The group and experience are dropped, unlike the game's cooking recipe, which stores both
     * and returns them from getGroup and getExperience.
     */
    public AbstractCookingRecipe(RecipeType<?> type, String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        this.type = type;
        this.ingredient = ingredient;
        this.result = result;
        this.cookingTime = cookingTime;
    }

    @Override public RecipeType<?> getType() { return type; }
    @Override public boolean matches(SingleRecipeInput input, Level level) { return ingredient.test(input.item()); }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }
    @Override public NonNullList<Ingredient> getIngredients() { NonNullList<Ingredient> l = NonNullList.create(); l.add(ingredient); return l; }
    public int getCookingTime() { return cookingTime; }
}

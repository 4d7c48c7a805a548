// Stand-in for Minecraft's Recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);
    ItemStack getResultItem(HolderLookup.Provider registries);
    RecipeType<?> getType();

    /**
     * This default copies the result, but the game's Recipe declares assemble abstract.
     */
    default ItemStack assemble(T input, HolderLookup.Provider registries) { return getResultItem(registries).copy(); }
    default NonNullList<Ingredient> getIngredients() { return NonNullList.create(); }
}

// Stand-in for Minecraft's SmithingRecipeInput: template, base and addition.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public record SmithingRecipeInput(ItemStack template, ItemStack base, ItemStack addition) implements RecipeInput {
    /**
     * Any index past 1 gives the addition, but the game throws past 2.
     */
    @Override public ItemStack getItem(int i) { return i == 0 ? template : i == 1 ? base : addition; }
    @Override public int size() { return 3; }
}

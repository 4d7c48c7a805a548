// Stand-in for Minecraft's SingleRecipeInput: one stack (furnaces, stonecutter).
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public record SingleRecipeInput(ItemStack item) implements RecipeInput {
    /**
     * Any index gives the stack, but the game throws for any index other than zero.
     */
    @Override public ItemStack getItem(int i) { return item; }
    @Override public int size() { return 1; }
}

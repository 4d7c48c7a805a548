package com.brirotra.dondong.api.recipe;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * An extension claims recipe types through handles; the other methods are only meaningful for
 * recipes whose type it has accepted.
 */
public interface IRecipeExtension {
	/** Does this extension own that {@code RecipeType}? */
	boolean handles(RecipeType<?> type);

	/** The recipe result. */
	ItemStack result(Recipe<?> recipe);

	/** All ingredients this recipe needs. */
	List<ItemStack> inputs(Recipe<?> recipe);

	/** Describe how the recipe's slots are laid out in the panel. */
	Layout layout(Recipe<?> recipe);

	/** Panel layouts. */
	enum Layout {CRAFTING, COOKING, STONECUTTING, SMITHING, GENERIC}
}

// Stand-in for Create's ProcessingRecipe: ingredients, results and processing time of one machine recipe, read from its JSON.
package com.simibubi.create.content.processing.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

public class ProcessingRecipe implements Recipe<SingleRecipeInput> {
    private final RecipeType<?> type;
    protected final NonNullList<Ingredient> ingredients = NonNullList.create();
    protected final List<ItemStack> results;
    protected final int processingDuration;

    public ProcessingRecipe(RecipeType<?> type, List<Ingredient> ingredients, List<ItemStack> results, int processingDuration) {
        this.type = type;
        this.ingredients.addAll(ingredients);
        this.results = List.copyOf(results);
        this.processingDuration = processingDuration;
    }

    /** {"ingredients": [...], "results": [{"id": ..., "count": n}], "processing_time": ticks}. */
    public static ProcessingRecipe fromJson(RecipeType<?> type, JsonObject o) {
        List<Ingredient> in = new java.util.ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("ingredients")) in.add(RecipeManager.ingredient(e));
        List<ItemStack> out = new java.util.ArrayList<>();
        // Results carry no chance here; Create reads each as a ProcessingOutput with an optional
        // chance.
        for (JsonElement e : o.getAsJsonArray("results")) out.add(RecipeManager.result(e));
        return new ProcessingRecipe(type, in, out, o.has("processing_time") ? o.get("processing_time").getAsInt() : 100);
    }

    public int getProcessingDuration() { return processingDuration; }
    @Override public NonNullList<Ingredient> getIngredients() { return ingredients; }
    @Override public boolean matches(SingleRecipeInput input, Level level) { return !ingredients.isEmpty() && ingredients.get(0).test(input.item()); }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return results.isEmpty() ? ItemStack.EMPTY : results.get(0); }
    @Override public RecipeType<?> getType() { return type; }
}

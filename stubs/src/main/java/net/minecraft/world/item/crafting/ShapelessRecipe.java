// Stand-in for Minecraft's ShapelessRecipe.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    /**
     * The group is dropped, unlike the game's ShapelessRecipe, which stores it and returns it from
     * getGroup.
     */
    public ShapelessRecipe(String group, ItemStack result, NonNullList<Ingredient> ingredients) {
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override public NonNullList<Ingredient> getIngredients() { return ingredients; }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }

    @Override public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack s : input.items()) if (!s.isEmpty()) stacks.add(s);
        if (stacks.size() != ingredients.size()) return false;
        return assign(stacks, 0, new boolean[stacks.size()]);
    }

    private boolean assign(List<ItemStack> stacks, int i, boolean[] used) {
        if (i == ingredients.size()) return true;
        for (int k = 0; k < stacks.size(); k++) {
            if (!used[k] && ingredients.get(i).test(stacks.get(k))) {
                used[k] = true;
                if (assign(stacks, i + 1, used)) return true;
                used[k] = false;
            }
        }
        return false;
    }
}

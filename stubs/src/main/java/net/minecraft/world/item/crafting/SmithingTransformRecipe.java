// Stand-in for Minecraft's SmithingTransformRecipe: template + base + addition into a result that keeps the base's components.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class SmithingTransformRecipe implements SmithingRecipe {
    final Ingredient template;
    final Ingredient base;
    final Ingredient addition;
    final ItemStack result;

    public SmithingTransformRecipe(Ingredient template, Ingredient base, Ingredient addition, ItemStack result) {
        this.template = template;
        this.base = base;
        this.addition = addition;
        this.result = result;
    }

    @Override public boolean matches(SmithingRecipeInput in, Level level) {
        return template.test(in.template()) && base.test(in.base()) && addition.test(in.addition());
    }

    @Override public ItemStack assemble(SmithingRecipeInput in, HolderLookup.Provider registries) {
        ItemStack out = result.copy();
        // The base's components are applied over the result, so on a clash the base's value wins.
        // The game applies the result's own components last, so there the result wins.
        out.applyComponents(in.base().getComponentsPatch());
        return out;
    }

    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }

    @Override public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> l = NonNullList.create();
        l.add(template);
        l.add(base);
        l.add(addition);
        return l;
    }
}

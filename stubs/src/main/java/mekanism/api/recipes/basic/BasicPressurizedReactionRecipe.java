// Stand-in for Mekanism's pressurized reaction recipe: item and chemical in, item (and chemical) out, with its energy and duration, read from its JSON.
package mekanism.api.recipes.basic;

import com.google.gson.JsonObject;
import mekanism.api.chemical.ChemicalStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;

public class BasicPressurizedReactionRecipe implements Recipe<SingleRecipeInput> {
    private final RecipeType<?> type;
    protected final Ingredient inputSolid;
    protected final ChemicalStack inputChemical;
    protected final long energyRequired;
    protected final int duration;
    protected final ItemStack outputItem;
    protected final ChemicalStack outputChemical;

    public BasicPressurizedReactionRecipe(RecipeType<?> type, Ingredient inputSolid, ChemicalStack inputChemical, long energyRequired,
            int duration, ItemStack outputItem, ChemicalStack outputChemical) {
        this.type = type;
        this.inputSolid = inputSolid;
        this.inputChemical = inputChemical;
        this.energyRequired = energyRequired;
        this.duration = duration;
        this.outputItem = outputItem;
        this.outputChemical = outputChemical;
    }

    /** item_input, chemical_input, energy_required (J), duration (ticks), item_output and an optional chemical_output. */
    public static BasicPressurizedReactionRecipe fromJson(RecipeType<?> type, JsonObject o) {
        // No fluid input is read or kept, though Mekanism's pressurized reaction also takes a
        // fluid beside the item and chemical.
        return new BasicPressurizedReactionRecipe(type, RecipeManager.ingredient(o.get("item_input")),
                ChemicalStack.fromJson(o.getAsJsonObject("chemical_input")), o.get("energy_required").getAsLong(),
                o.get("duration").getAsInt(), RecipeManager.result(o.get("item_output")),
                o.has("chemical_output") ? ChemicalStack.fromJson(o.getAsJsonObject("chemical_output")) : null);
    }

    public int getDuration() { return duration; }
    @Override public NonNullList<Ingredient> getIngredients() { NonNullList<Ingredient> l = NonNullList.create(); l.add(inputSolid); return l; }
    /**
     * Tests only the item; Mekanism's recipe test also checks the fluid and chemical inputs.
     */
    @Override public boolean matches(SingleRecipeInput input, Level level) { return inputSolid.test(input.item()); }
    @Override public ItemStack getResultItem(HolderLookup.Provider registries) { return outputItem; }
    @Override public RecipeType<?> getType() { return type; }
}

// Stand-in for Mekanism's ChemicalStack: a chemical (by id) and an amount in mB, named through its lang key.
package mekanism.api.chemical;

import com.google.gson.JsonObject;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ChemicalStack {
    private final ResourceLocation chemical;
    private final long amount;

    public ChemicalStack(ResourceLocation chemical, long amount) {
        this.chemical = chemical;
        this.amount = amount;
    }

    /** {"id": chemical id, "amount": mB}. */
    public static ChemicalStack fromJson(JsonObject o) {
        return new ChemicalStack(ResourceLocation.parse(o.get("id").getAsString()), o.get("amount").getAsLong());
    }

    public ResourceLocation getTypeRegistryName() { return chemical; }
    public long getAmount() { return amount; }
    public Component getTextComponent() { return Component.translatable(chemical.toLanguageKey("chemical")); }
}

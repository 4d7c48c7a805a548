// Stand-in for Minecraft's Fluid: a registered fluid type with its bucket.
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public class Fluid {
    private final Supplier<Item> bucket;
    private final FluidState source = new FluidState(this, true);

    public Fluid(Supplier<Item> bucket) { this.bucket = bucket; }

    public Item getBucket() { return bucket.get(); }
    public FluidState defaultFluidState() { return source; }

    private net.neoforged.neoforge.fluids.FluidType fluidType;

    /** NeoForge's fluid type, named after the fluid's block as NeoForge's vanilla types are (block.minecraft.water). */
    public net.neoforged.neoforge.fluids.FluidType getFluidType() {
        if (fluidType == null) {
            fluidType = new net.neoforged.neoforge.fluids.FluidType(net.neoforged.neoforge.fluids.FluidType.Properties.create()
                    .descriptionId(BuiltInRegistries.FLUID.getKey(this).toLanguageKey("block")));
        }
        return fluidType;
    }
    @Override public String toString() { return String.valueOf(BuiltInRegistries.FLUID.getKey(this)); }
}

// Stand-in for Minecraft's Fluids: empty, water and lava under their vanilla ids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Items;

public final class Fluids {
    private Fluids() {}

    /**
     * Unlike Minecraft, no flowing_water or flowing_lava is registered here.
     */
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, "empty", new Fluid(() -> Items.BUCKET));
    public static final Fluid WATER = Registry.register(BuiltInRegistries.FLUID, "water", new Fluid(() -> Items.WATER_BUCKET));
    public static final Fluid LAVA = Registry.register(BuiltInRegistries.FLUID, "lava", new Fluid(() -> Items.LAVA_BUCKET));
}

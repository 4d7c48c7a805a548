// Stand-in for NeoForge's IClientFluidTypeExtensions: a fluid type's client look; no type registers one here, so every type is untinted (white).
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;

public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {};

    /** The client extensions registered for the type; none are, so the defaults. */
    static IClientFluidTypeExtensions of(FluidType type) {
        return DEFAULT;
    }

    /** ARGB tint of the fluid's texture. */
    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    default int getTintColor(FluidStack stack) {
        return getTintColor();
    }

    /** The tint at a position in the world (NeoForge takes a BlockAndTintGetter; any level here). */
    default int getTintColor(FluidState state, BlockGetter getter, BlockPos pos) {
        return getTintColor();
    }
}

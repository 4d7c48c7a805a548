// Stand-in for Minecraft's VegetationPatchConfiguration: a patch of ground with vegetation on it.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Minecraft's class also holds replaceable blocks, depth and radius; only two fields exist here.
 */
public class VegetationPatchConfiguration {
    public final BlockStateProvider groundState;
    public final Holder<PlacedFeature> vegetationFeature;

    public VegetationPatchConfiguration(BlockStateProvider groundState, Holder<PlacedFeature> vegetationFeature) {
        this.groundState = groundState;
        this.vegetationFeature = vegetationFeature;
    }
}

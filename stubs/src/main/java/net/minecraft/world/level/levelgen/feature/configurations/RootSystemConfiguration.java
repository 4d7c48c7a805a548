// Stand-in for Minecraft's RootSystemConfiguration: a tree with roots below it.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/**
 * Minecraft's class also holds root and hanging-root radii, spans and placement attempts; this
 * keeps three fields.
 */
public class RootSystemConfiguration {
    public final Holder<PlacedFeature> treeFeature;
    public final BlockStateProvider rootStateProvider;
    public final BlockStateProvider hangingRootStateProvider;

    public RootSystemConfiguration(Holder<PlacedFeature> treeFeature, BlockStateProvider rootStateProvider, BlockStateProvider hangingRootStateProvider) {
        this.treeFeature = treeFeature;
        this.rootStateProvider = rootStateProvider;
        this.hangingRootStateProvider = hangingRootStateProvider;
    }
}

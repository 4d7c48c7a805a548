// Stand-in for Minecraft's BlockPileConfiguration: the block a pile is made of.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

public class BlockPileConfiguration {
    public final BlockStateProvider stateProvider;

    public BlockPileConfiguration(BlockStateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }
}

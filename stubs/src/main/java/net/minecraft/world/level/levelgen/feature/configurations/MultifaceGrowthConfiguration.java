// Stand-in for Minecraft's MultifaceGrowthConfiguration: the block a multiface growth places.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.block.Block;

public class MultifaceGrowthConfiguration {
    public final Block placeBlock;

    public MultifaceGrowthConfiguration(Block placeBlock) {
        this.placeBlock = placeBlock;
    }
}

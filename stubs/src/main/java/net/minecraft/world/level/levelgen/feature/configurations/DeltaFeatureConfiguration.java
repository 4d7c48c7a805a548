// Stand-in for Minecraft's DeltaFeatureConfiguration: a basalt delta's contents and rim.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps no size or rim size, unlike Minecraft's configuration.
 */
public class DeltaFeatureConfiguration {
    private final BlockState contents;
    private final BlockState rim;

    public DeltaFeatureConfiguration(BlockState contents, BlockState rim) {
        this.contents = contents;
        this.rim = rim;
    }

    public BlockState contents() { return contents; }
    public BlockState rim() { return rim; }
}

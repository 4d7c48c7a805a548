// Stand-in for Minecraft's LayerConfiguration: a layer of one block at a height.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.block.state.BlockState;

public class LayerConfiguration {
    public final BlockState state;

    /**
     * The height is dropped here, while Minecraft keeps it.
     */
    public LayerConfiguration(int height, BlockState state) {
        this.state = state;
    }
}

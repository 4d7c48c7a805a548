// Stand-in for Minecraft's ReplaceSphereConfiguration: replaces one block with another in a sphere.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.block.state.BlockState;

public class ReplaceSphereConfiguration {
    public final BlockState replaceState;

    /**
     * The target state is dropped here, while Minecraft keeps it.
     */
    public ReplaceSphereConfiguration(BlockState targetState, BlockState replaceState) {
        this.replaceState = replaceState;
    }
}

// Stand-in for Minecraft's OreConfiguration: the ore states placed over their targets, with a vein size.
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;

public class OreConfiguration {
    public final List<TargetBlockState> targetStates;

    /**
     * The size is dropped here, while Minecraft keeps it.
     */
    public OreConfiguration(List<TargetBlockState> targetStates, int size) {
        this.targetStates = targetStates;
    }

    /** The state placed where a target matches (target rules are not evaluated here). */
    public static class TargetBlockState {
        public final BlockState state;

        public TargetBlockState(BlockState state) { this.state = state; }
    }
}

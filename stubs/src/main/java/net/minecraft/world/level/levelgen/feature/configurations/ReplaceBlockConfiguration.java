// Stand-in for Minecraft's ReplaceBlockConfiguration: block states that replace their targets.
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.List;

public class ReplaceBlockConfiguration {
    public final List<OreConfiguration.TargetBlockState> targetStates;

    public ReplaceBlockConfiguration(List<OreConfiguration.TargetBlockState> targetStates) { this.targetStates = targetStates; }
}

// Stand-in for Minecraft's LakeFeature: a lake of one fluid with a barrier around it.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

public class LakeFeature extends Feature<LakeFeature.Configuration> {
    public record Configuration(BlockStateProvider fluid, BlockStateProvider barrier) {}
}

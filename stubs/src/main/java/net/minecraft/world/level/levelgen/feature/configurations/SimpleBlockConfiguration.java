// Stand-in for Minecraft's SimpleBlockConfiguration: a feature placing one provided block.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

public record SimpleBlockConfiguration(BlockStateProvider toPlace) {
}

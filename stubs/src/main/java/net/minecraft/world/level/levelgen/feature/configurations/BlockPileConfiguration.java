// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.BlockPileConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class BlockPileConfiguration {
}

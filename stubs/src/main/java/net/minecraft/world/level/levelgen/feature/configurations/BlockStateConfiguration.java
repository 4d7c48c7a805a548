// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class BlockStateConfiguration {
}

// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.BlockColumnConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class BlockColumnConfiguration {
}

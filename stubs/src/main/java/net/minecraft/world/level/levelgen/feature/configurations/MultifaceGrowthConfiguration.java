// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.MultifaceGrowthConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class MultifaceGrowthConfiguration {
}

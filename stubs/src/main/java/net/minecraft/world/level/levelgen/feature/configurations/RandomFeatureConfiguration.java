// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.RandomFeatureConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class RandomFeatureConfiguration {
}

// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.RandomBooleanFeatureConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class RandomBooleanFeatureConfiguration {
}

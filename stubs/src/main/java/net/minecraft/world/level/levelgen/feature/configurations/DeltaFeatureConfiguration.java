// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.DeltaFeatureConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class DeltaFeatureConfiguration {
}

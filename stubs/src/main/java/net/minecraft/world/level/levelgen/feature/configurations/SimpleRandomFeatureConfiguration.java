// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.SimpleRandomFeatureConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class SimpleRandomFeatureConfiguration {
}

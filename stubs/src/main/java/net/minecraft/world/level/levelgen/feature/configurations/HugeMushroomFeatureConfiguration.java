// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.HugeMushroomFeatureConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class HugeMushroomFeatureConfiguration {
}

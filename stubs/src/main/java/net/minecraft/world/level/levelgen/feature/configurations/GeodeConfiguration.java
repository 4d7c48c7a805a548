// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.GeodeConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class GeodeConfiguration {
}

// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.RootSystemConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class RootSystemConfiguration {
}

// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class TreeConfiguration {
}

// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.DiskConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class DiskConfiguration {
}

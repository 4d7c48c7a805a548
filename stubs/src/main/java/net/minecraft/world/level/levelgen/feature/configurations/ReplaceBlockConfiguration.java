// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.ReplaceBlockConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class ReplaceBlockConfiguration {
}

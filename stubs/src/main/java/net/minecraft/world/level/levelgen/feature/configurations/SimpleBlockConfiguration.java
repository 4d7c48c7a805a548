// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.SimpleBlockConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class SimpleBlockConfiguration {
}

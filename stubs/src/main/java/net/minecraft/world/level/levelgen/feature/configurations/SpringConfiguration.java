// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.SpringConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class SpringConfiguration {
}

// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.ReplaceSphereConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class ReplaceSphereConfiguration {
}

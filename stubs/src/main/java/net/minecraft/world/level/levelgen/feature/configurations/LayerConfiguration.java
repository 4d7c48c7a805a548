// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.LayerConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class LayerConfiguration {
}

// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.VegetationPatchConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class VegetationPatchConfiguration {
}

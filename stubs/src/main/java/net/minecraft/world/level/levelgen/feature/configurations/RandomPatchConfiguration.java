// Stand-in for net.minecraft.world.level.levelgen.feature.configurations.RandomPatchConfiguration.
package net.minecraft.world.level.levelgen.feature.configurations;

public class RandomPatchConfiguration {
}

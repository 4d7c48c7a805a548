// Stand-in for net.minecraft.world.level.levelgen.feature.WeightedPlacedFeature.
package net.minecraft.world.level.levelgen.feature;

public class WeightedPlacedFeature {
}

// Stand-in for Minecraft's WeightedPlacedFeature: a placed feature with its chance in a random selector.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class WeightedPlacedFeature {
    public final Holder<PlacedFeature> feature;

    public WeightedPlacedFeature(Holder<PlacedFeature> feature, float chance) {
        // Chance dropped, unlike Minecraft.
        this.feature = feature;
    }
}

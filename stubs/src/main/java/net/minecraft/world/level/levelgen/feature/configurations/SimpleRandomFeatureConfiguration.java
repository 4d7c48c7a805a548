// Stand-in for Minecraft's SimpleRandomFeatureConfiguration: one of several placed features.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class SimpleRandomFeatureConfiguration {
    public final HolderSet<PlacedFeature> features;

    public SimpleRandomFeatureConfiguration(HolderSet<PlacedFeature> features) {
        this.features = features;
    }
}

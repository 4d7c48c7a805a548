// Stand-in for Minecraft's GeodeConfiguration: a geode's block settings.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.levelgen.GeodeBlockSettings;

public class GeodeConfiguration {
    public final GeodeBlockSettings geodeBlockSettings;

    public GeodeConfiguration(GeodeBlockSettings geodeBlockSettings) {
        this.geodeBlockSettings = geodeBlockSettings;
    }
}

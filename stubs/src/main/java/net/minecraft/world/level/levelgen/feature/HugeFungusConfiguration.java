// Stand-in for net.minecraft.world.level.levelgen.feature.HugeFungusConfiguration.
package net.minecraft.world.level.levelgen.feature;

public class HugeFungusConfiguration {
}

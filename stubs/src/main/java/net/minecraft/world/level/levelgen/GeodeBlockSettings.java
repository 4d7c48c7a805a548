// Stand-in for net.minecraft.world.level.levelgen.GeodeBlockSettings.
package net.minecraft.world.level.levelgen;

public class GeodeBlockSettings {
}

// Stand-in for net.minecraft.world.level.levelgen.placement.HeightmapPlacement.
package net.minecraft.world.level.levelgen.placement;

public class HeightmapPlacement {
}

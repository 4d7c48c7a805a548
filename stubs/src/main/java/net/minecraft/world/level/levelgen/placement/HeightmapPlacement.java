// Stand-in for Minecraft's HeightmapPlacement: places a feature on the surface (by a heightmap).
package net.minecraft.world.level.levelgen.placement;

public class HeightmapPlacement extends PlacementModifier {
}

// Stand-in for Minecraft's BoundingBox: an integer box.
package net.minecraft.world.level.levelgen.structure;

/**
 * Bounds are kept as given; Minecraft's BoundingBox puts inverted bounds back in order.
 */
public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}

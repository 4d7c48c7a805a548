// Stand-in for Minecraft's StructurePiece: one placed part of a structure.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;

    public BoundingBox getBoundingBox() { return boundingBox; }
    /**
     * This stub gives the box's minimum corner, while Minecraft gives its center.
     */
    public BlockPos getLocatorPosition() { return new BlockPos(boundingBox.minX(), boundingBox.minY(), boundingBox.minZ()); }
}

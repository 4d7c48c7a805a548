// Stand-in for Minecraft's PoolElementStructurePiece: a jigsaw piece placed from a pool element at its position.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;

public class PoolElementStructurePiece extends StructurePiece {
    protected BlockPos position;

    public BlockPos getPosition() { return position; }
}

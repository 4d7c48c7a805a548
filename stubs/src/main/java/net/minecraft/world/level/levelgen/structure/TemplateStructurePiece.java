// Stand-in for Minecraft's TemplateStructurePiece: a piece placed from a structure template at its template position.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;

public abstract class TemplateStructurePiece extends StructurePiece {
    protected BlockPos templatePosition;

    public BlockPos templatePosition() { return templatePosition; }
}

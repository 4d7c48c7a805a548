// Stand-in for Minecraft's StructurePiecesBuilder.
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class StructurePiecesBuilder {
    private final List<StructurePiece> pieces = new ArrayList<>();

    /**
     * Nothing can add pieces, so this always gives an empty container.
     */
    public PiecesContainer build() { return new PiecesContainer(List.copyOf(pieces)); }

    public record PiecesContainer(List<StructurePiece> pieces) {}
}

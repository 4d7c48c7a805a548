// Stand-in for Minecraft's StructureTemplate: palettes of block infos.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private final List<Palette> palettes = new ArrayList<>();

    /**
     * Keeps only palettes; Minecraft's template also keeps its size and entities.
     */
    public StructureTemplate(List<Palette> palettes) { this.palettes.addAll(palettes); }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}

    public static final class Palette {
        private final List<StructureBlockInfo> blocks;

        public Palette(List<StructureBlockInfo> blocks) { this.blocks = blocks; }

        public List<StructureBlockInfo> blocks() { return blocks; }
    }
}

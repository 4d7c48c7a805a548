/*
 * A read-only facade that forwards active, blocks and scale to LeiStructurePreview and holds no
 * state of its own, so it reflects each start and stop at once.
 */
package com.brirotra.dondong.client.codex;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** 结构预览的只读状态视图; 真源 = LeiStructurePreview. */
public final class LeiStructurePreviewState {
    private LeiStructurePreviewState() {}

    public static boolean active() { return LeiStructurePreview.active; }

    public static Map<BlockPos, BlockState> blocks() { return LeiStructurePreview.blocks(); }

    public static float scale() { return LeiStructurePreview.scale(); }
}

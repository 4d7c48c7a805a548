/*
 * Holds the state of a single in-world structure preview. start takes voxels of {x, y, z, block
 * registry id} and shifts them so the bounding box's minimum corner becomes the origin. It keeps
 * at most MAX_BLOCKS non-air default states and picks a scale so the longest side spans about
 * TARGET_SIZE blocks. It anchors the preview above the block under the crosshair. The renderer
 * reads blocks, anchor and scale, plus yOffset and scaleFactor, which adjustY and adjustScale
 * tune; stop clears everything except anchor and scale.
 */
package com.brirotra.dondong.client.codex;

import com.brirotra.dondong.common.util.LeiReflect;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * 结构的世界内 3D 预览: 保存预览方块、落位锚点与缩放, 供渲染侧读取.
 */
public final class LeiStructurePreview {

    private LeiStructurePreview() {}

    /**
     * Past this many stored blocks the remaining voxels are dropped, and degradeOnce records the
     * cap.
     */
    private static final int MAX_BLOCKS = 30000;
    /** 预览目标占地(块): 按结构最大边自动缩放 */
    private static final float TARGET_SIZE = 4.0f;
    private static final float MIN_SCALE = 0.0078125f; // 1:128
    /** 缩放上限 */
    private static final float MAX_SCALE = 4.0f;

    /**
     * This is set true only at the very end of start, once blocks and anchor are in place; it
     * stays false for null or empty input.
     */
    public static boolean active = false;
    /**
     * Keys are relative to the minimum corner, so every coordinate is zero or more.
     */
    private static final Map<BlockPos, BlockState> BLOCKS = new HashMap<>();
    /**
     * The anchor is updated only when a player exists; stop leaves it unchanged.
     */
    private static BlockPos anchor = BlockPos.ZERO;
    private static float scale = 1.0f;
    /** 高度微调 (块; 限制在世界高度内, start/stop 归零) */
    private static int yOffset = 0;
    /** 额外缩放倍率 (1.0 = 跟随自动缩放; start/stop 归零) */
    private static float scaleFactor = 1.0f;

    /** 装入体素 {x, y, z, 方块 id} 并在玩家准星处落位. */
    public static void start(List<int[]> voxels) {
        // State is reset before the input is checked, so a failed start leaves no preview active.
        BLOCKS.clear();
        active = false;
        yOffset = 0;
        scaleFactor = 1.0f;
        Minecraft mc = Minecraft.getInstance();
        if (voxels == null || voxels.isEmpty()) {
            if (mc.player != null) mc.player.displayClientMessage(Component.translatable("gui.lazy_enough_items.codex.structure_preview_none"), false);
            return;
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (int[] v : voxels) {
            minX = Math.min(minX, v[0]); minY = Math.min(minY, v[1]); minZ = Math.min(minZ, v[2]);
            maxX = Math.max(maxX, v[0]); maxY = Math.max(maxY, v[1]); maxZ = Math.max(maxZ, v[2]);
        }
        int w = maxX - minX + 1, h = maxY - minY + 1, d = maxZ - minZ + 1;
        int maxDim = Math.max(1, Math.max(w, Math.max(h, d)));
        // For example, a 48x20x32 structure gives 4/48 ≈ 0.083; a single block gives 4, at
        // MAX_SCALE; a side of 1000 gives 0.004, which is raised to 1/128.
        scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, TARGET_SIZE / maxDim)); // 大结构缩小/小结构放大, 占地不变
        // truncated counts raw voxels, air included, and picks the chat message; capped is set
        // only when the loop itself reaches the limit.
        boolean truncated = voxels.size() > MAX_BLOCKS;
        boolean capped = false;
        int added = 0;
        for (int[] v : voxels) {
            if (added >= MAX_BLOCKS) { capped = true; break; }
            Block b = BuiltInRegistries.BLOCK.byId(v[3]);
            // Air and unresolved ids are skipped and do not count toward the cap.
            if (b == null || b == Blocks.AIR) continue;
            // A repeated position overwrites the earlier block, but it still counts in added.
            BLOCKS.put(new BlockPos(v[0] - minX, v[1] - minY, v[2] - minZ), b.defaultBlockState());
            added++;
        }
        if (capped) LeiReflect.degradeOnce("LeiStructurePreview.MAX_BLOCKS",
                "structure preview capped at " + MAX_BLOCKS + " blocks, total voxels " + voxels.size());
        // 落位点 = 玩家准星指向的方块, 预览放在其上一层并水平居中.
        if (mc.player != null) {
            BlockPos target = null;
            // The pick reaches up to 64 blocks and ignores fluids; a miss still returns a result,
            // which is why its type is checked next.
            HitResult hr = mc.player.pick(64.0, 1.0f, false);
            if (hr instanceof BlockHitResult bhr && hr.getType() == HitResult.Type.BLOCK) target = bhr.getBlockPos();
            if (target == null) target = mc.player.blockPosition().relative(mc.player.getDirection(), 4); // 准星脱靶 -> 退化前方 4 格
            target = target.above(); // 放在所对准方块之上
            // Half the scaled footprint; for example w=48 at scale 4/48 gives 2, so the anchor
            // sits 2 blocks toward negative X from the target.
            int halfW = Math.round(w * scale / 2.0f), halfD = Math.round(d * scale / 2.0f);
            anchor = new BlockPos(target.getX() - halfW, target.getY(), target.getZ() - halfD); // 水平居中对准所指点
            // The ratio shown to the player, for example 1/0.083 ≈ 12; scales of 1 or more give 1.
            int ratio = Math.max(1, Math.round(1f / scale));
            mc.player.displayClientMessage(Component.translatable(
                    truncated ? "gui.lazy_enough_items.codex.structure_preview_truncated"
                              : "gui.lazy_enough_items.codex.structure_preview_started", ratio), false);
        }
        active = true;
    }

    public static void stop() {
        active = false;
        BLOCKS.clear();
        yOffset = 0;
        scaleFactor = 1.0f;
    }

    public static Map<BlockPos, BlockState> blocks() {
        // A read-only view over the live map, so later start and stop calls show through it.
        return Collections.unmodifiableMap(BLOCKS);
    }

    public static BlockPos anchor() {
        return anchor;
    }

    public static float scale() {
        return scale;
    }

    /** 高度微调 delta 块 (限制在世界高度内) */
    public static void adjustY(int delta) {
        Minecraft mc = Minecraft.getInstance();
        // These defaults apply when no level is loaded.
        int min = -64, max = 320;
        if (mc.level != null) { min = mc.level.getMinBuildHeight(); max = mc.level.getMaxBuildHeight(); }
        // The clamp keeps anchor.y + yOffset within [min, max]; for example, with the anchor at 70
        // and max at 320, yOffset can reach 250.
        yOffset = Math.max(min - anchor.getY(), Math.min(max - anchor.getY(), yOffset + delta));
    }

    /** 额外缩放倍率乘以 factor (限 0.1x~16x) */
    public static void adjustScale(float factor) {
        // Factors multiply on top of each other, and the product is clamped to 0.1–16.
        scaleFactor = Math.max(0.1f, Math.min(16f, scaleFactor * factor));
    }

    public static int yOffset() { return yOffset; }

    public static float scaleFactor() { return scaleFactor; }
}

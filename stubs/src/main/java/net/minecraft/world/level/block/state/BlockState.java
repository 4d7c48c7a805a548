// Stand-in for Minecraft's BlockState: a block's single state (no properties).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public Block getBlock() { return block; }
    public boolean is(TagKey<Block> tag) { return block.builtInRegistryHolder().is(tag); }
    public boolean isAir() { return block.isAirBlock() && block != Blocks.WATER && block != Blocks.LAVA; }
    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return block.defaultDestroyTime(); }
    public boolean requiresCorrectToolForDrops() { return block.requiresCorrectToolForDrops(); }

    /**
     * Water and lava always give their fluid's default state, since there is no level property,
     * unlike Minecraft, where flowing blocks give flowing states.
     */
    public FluidState getFluidState() {
        if (block == Blocks.WATER) return Fluids.WATER.defaultFluidState();
        if (block == Blocks.LAVA) return Fluids.LAVA.defaultFluidState();
        return Fluids.EMPTY.defaultFluidState();
    }

    public net.minecraft.world.InteractionResult useWithoutItem(Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public MenuProvider getMenuProvider(Level level, BlockPos pos) { return block.getMenuProvider(this, level, pos); }

    @Override public String toString() { return block.toString(); }
}

// Stand-in for Minecraft's ChestBlockEntity: 27 slots opened as a 9x3 chest menu (chests and barrels).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BaseContainerBlockEntity {
    public ChestBlockEntity(BlockPos pos, BlockState state) { super(pos, state, 27); }

    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) { return ChestMenu.threeRows(id, inv, this); }
}

// Stand-in for Minecraft's FurnaceBlockEntity: a furnace cooking smelting recipes.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    public FurnaceBlockEntity(BlockPos pos, BlockState state) { super(pos, state, RecipeType.SMELTING); }

    /**
     * No data access is passed, unlike Minecraft, whose furnace menu also receives the burn and
     * cook timers.
     */
    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) { return new FurnaceMenu(id, inv, this); }
}

// Stand-in for Minecraft's ResultSlot: taking the result uses one of each grid stack.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ResultSlot extends Slot {
    private final CraftingContainer grid;

    public ResultSlot(Player player, CraftingContainer grid, Container result, int slot, int x, int y) {
        super(result, slot, x, y);
        this.grid = grid;
    }

    @Override public boolean mayPlace(ItemStack stack) { return false; }

    @Override public void onTake(Player player, ItemStack stack) {
        // Leaves no remainders, unlike the game, which puts back items such as empty buckets.
        for (int i = 0; i < grid.getContainerSize(); i++) if (!grid.getItem(i).isEmpty()) grid.removeItem(i, 1);
    }
}

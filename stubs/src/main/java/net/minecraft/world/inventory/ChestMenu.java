// Stand-in for Minecraft's ChestMenu: rows x 9 container slots, then the player's 36.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final int rows;

    public ChestMenu(int id, Inventory inv, Container container, int rows) {
        super(id);
        this.rows = rows;
        for (int r = 0; r < rows; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        addPlayerSlots(inv, 8, 31 + rows * 18);
    }

    public static ChestMenu threeRows(int id, Inventory inv, Container c) { return new ChestMenu(id, inv, c, 3); }

    public int getRowCount() { return rows; }

    /**
     * Moves container stacks into the player's slots from the first, where the game fills them
     * from the last.
     */
    @Override public ItemStack quickMoveStack(Player p, int index) { return quickMoveBetween(p, index, rows * 9, -1); }
}

// Stand-in for Minecraft's AbstractFurnaceMenu: ingredient 0, fuel 1, result 2, then the player's 36.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractFurnaceMenu extends AbstractContainerMenu {
    protected AbstractFurnaceMenu(int id, Inventory inv, Container container) {
        super(id);
        addSlot(new Slot(container, 0, 56, 17));
        // Takes any stack here, while the game's fuel slot takes only fuel.
        addSlot(new Slot(container, 1, 56, 53));
        addSlot(new Slot(container, 2, 116, 35) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        addPlayerSlots(inv, 8, 84);
    }

    @Override public ItemStack quickMoveStack(Player p, int index) { return quickMoveBetween(p, index, 3, 2); }
}

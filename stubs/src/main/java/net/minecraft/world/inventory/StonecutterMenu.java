// Stand-in for Minecraft's StonecutterMenu: input 0, result 1, then the player's 36.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class StonecutterMenu extends AbstractContainerMenu {
    public StonecutterMenu(int id, Inventory inv) {
        super(id);
        SimpleContainer input = new SimpleContainer(2);
        addSlot(new Slot(input, 0, 20, 33));
        // Accepts stacks and gets no recipe output, unlike the game's result slot.
        addSlot(new Slot(input, 1, 143, 33));
        addPlayerSlots(inv, 8, 84);
    }

    @Override public ItemStack quickMoveStack(Player p, int index) { return quickMoveBetween(p, index, 2, 1); }
}

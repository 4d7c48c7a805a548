// Stand-in for Minecraft's SmithingMenu: template 0, base 1, addition 2, result 3, then the player's 36.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SmithingMenu extends AbstractContainerMenu {
    public SmithingMenu(int id, Inventory inv) {
        super(id);
        SimpleContainer input = new SimpleContainer(4);
        // All four accept any stack; the game's result slot accepts none.
        for (int i = 0; i < 4; i++) addSlot(new Slot(input, i, 8 + i * 18, 48));
        addPlayerSlots(inv, 8, 84);
    }

    @Override public ItemStack quickMoveStack(Player p, int index) { return quickMoveBetween(p, index, 4, 3); }
}

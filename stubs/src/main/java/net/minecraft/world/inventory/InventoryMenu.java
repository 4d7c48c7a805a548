// Stand-in for Minecraft's InventoryMenu: result 0, 2x2 grid 1-4, armour 5-8, main 9-35, hotbar 36-44, offhand 45.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();
    private final Player owner;

    public InventoryMenu(Inventory inv, Player owner) {
        super(0);
        this.owner = owner;
        addSlot(new ResultSlot(owner, craftSlots, resultSlots, 0, 154, 28));
        for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) addSlot(new Slot(craftSlots, x + y * 2, 98 + x * 18, 18 + y * 18));
        // These take any stack; the game's armour slots take only items for their equipment slot.
        for (int i = 0; i < 4; i++) addSlot(new Slot(inv, 39 - i, 8, 8 + i * 18));
        addPlayerSlots(inv, 8, 84);
        addSlot(new Slot(inv, 40, 77, 62));
    }

    @Override public void slotsChanged(Container c) { CraftingMenu.slotChangedCraftingGrid(owner.level(), craftSlots, resultSlots); }

    @Override public void removed(Player p) {
        super.removed(p);
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack s = craftSlots.removeItemNoUpdate(i);
            if (!s.isEmpty()) p.getInventory().placeItemBackInInventory(s);
        }
    }

    @Override public ItemStack quickMoveStack(Player p, int index) { return quickMoveBetween(p, index, 9, 0); }
}

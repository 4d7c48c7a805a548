// Stand-in for Minecraft's AbstractContainerMenu: the slots of an open container plus the carried stack; clicks as the game does them (pickup, quick move, throw).
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** Adds the 27 main slots then the 9 hotbar slots of the player's inventory. */
    protected void addPlayerSlots(Inventory inv, int left, int top) {
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c + r * 9 + 9, left + c * 18, top + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, left + c * 18, top + 58));
    }

    public Slot getSlot(int i) { return slots.get(i); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack s) { carried = s; }
    /**
     * The state id is ignored here; the game's version also stores it as the menu's state id.
     */
    public void setItem(int slot, int stateId, ItemStack stack) { getSlot(slot).set(stack); }
    /**
     * Does nothing here, whereas the game's version sends changed slots and data to the menu's
     * listeners.
     */
    public void broadcastChanges() {}
    public void slotsChanged(Container container) {}

    /** The menu is closed: the carried stack goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Moves the stack in the slot to the other part of the menu; returns what was moved or EMPTY. */
    public abstract ItemStack quickMoveStack(Player player, int index);

    public void clicked(int slotId, int button, ClickType type, Player player) {
        if (slotId < 0 || slotId >= slots.size()) {
            if (slotId == -999 && !carried.isEmpty() && type == ClickType.PICKUP) {
                player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0) carried = ItemStack.EMPTY;
            }
            return;
        }
        Slot slot = slots.get(slotId);
        switch (type) {
            case QUICK_MOVE -> {
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
            }
            case THROW -> {
                if (carried.isEmpty() && slot.hasItem()) player.drop(slot.remove(button == 0 ? 1 : slot.getItem().getCount()), true);
            }
            case PICKUP -> pickup(slot, button, player);
            // Swap, clone, quick-craft and pick-up-all clicks are ignored here, though the game
            // handles each of them.
            default -> {}
        }
        slotsChanged(slot.container);
    }

    private void pickup(Slot slot, int button, Player player) {
        ItemStack in = slot.getItem();
        if (carried.isEmpty()) {
            if (!in.isEmpty() && slot.mayPickup(player)) {
                carried = slot.remove(button == 0 ? in.getCount() : (in.getCount() + 1) / 2);
                slot.onTake(player, carried);
            }
        } else if (slot.mayPlace(carried)) {
            if (in.isEmpty()) {
                int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                slot.set(carried.split(n));
            } else if (ItemStack.isSameItemSameComponents(in, carried)) {
                int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(in) - in.getCount());
                in.grow(n);
                carried.shrink(n);
                slot.setChanged();
            } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                slot.set(carried);
                carried = in;
            }
        } else if (ItemStack.isSameItemSameComponents(in, carried) && slot.mayPickup(player)) {
            int n = Math.min(in.getCount(), carried.getMaxStackSize() - carried.getCount());
            carried.grow(n);
            slot.remove(n);
            slot.onTake(player, carried);
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    /** Merges the stack into the slots [start, end), then fills empty ones; true if anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot s = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack in = s.getItem();
                if (pass == 0 && !in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                    int n = Math.min(stack.getCount(), s.getMaxStackSize(in) - in.getCount());
                    if (n > 0) {
                        in.grow(n);
                        stack.shrink(n);
                        s.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && in.isEmpty() && s.mayPlace(stack)) {
                    // Keeps filling further empty slots, whereas the game's version stops after
                    // the first empty slot it fills.
                    s.set(stack.split(Math.min(stack.getCount(), s.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Quick move between [0, split) and [split, size): the other part takes the stack. */
    protected ItemStack quickMoveBetween(Player player, int index, int split, int resultSlot) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean ok = index < split ? moveItemStackTo(stack, split, slots.size(), index == resultSlot)
                : moveItemStackTo(stack, resultSlot == 0 ? 1 : 0, split, false);
        if (!ok) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        slot.onTake(player, before);
        return before;
    }
}

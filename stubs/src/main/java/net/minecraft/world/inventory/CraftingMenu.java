// Stand-in for Minecraft's CraftingMenu: result 0, grid 1-9, inventory 10-45; the result follows the recipe manager.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class CraftingMenu extends AbstractContainerMenu {
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer resultSlots = new ResultContainer();
    private final Player player;

    public CraftingMenu(int id, Inventory inv) {
        super(id);
        this.player = inv.player;
        addSlot(new ResultSlot(player, craftSlots, resultSlots, 0, 124, 35));
        for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++) addSlot(new Slot(craftSlots, x + y * 3, 30 + x * 18, 17 + y * 18));
        addPlayerSlots(inv, 8, 84);
    }

    @Override public void slotsChanged(Container c) { slotChangedCraftingGrid(player.level(), craftSlots, resultSlots); }

    /** Puts the first matching crafting recipe's result (or nothing) into the result slot. */
    static void slotChangedCraftingGrid(Level level, CraftingContainer grid, ResultContainer result) {
        if (level == null || level.getRecipeManager() == null) return;
        CraftingInput input = CraftingInput.of(grid.getWidth(), grid.getHeight(), grid.getItems());
        ItemStack out = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
                .map(h -> h.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY);
        result.setItem(0, out);
    }

    @Override public void removed(Player p) {
        super.removed(p);
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack s = craftSlots.removeItemNoUpdate(i);
            if (!s.isEmpty()) p.getInventory().placeItemBackInInventory(s);
        }
    }

    /**
     * Player stacks go only to the grid here; the game's version falls back to moving them between
     * main inventory and hotbar.
     */
    @Override public ItemStack quickMoveStack(Player p, int index) { return quickMoveBetween(p, index, 10, 0); }
}

// Stand-in for Minecraft's CreativeModeInventoryScreen: the creative inventory; the player here is never in creative, so it only exists to be told apart.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    public CreativeModeInventoryScreen(Player player) {
        super(new ItemPickerMenu(), player.getInventory(), Component.empty());
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {}

    /** The creative menu: item slots to pick from. */
    public static class ItemPickerMenu extends AbstractContainerMenu {
        public ItemPickerMenu() { super(0); }

        @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    }
}

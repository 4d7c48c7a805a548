// Stand-in for net.minecraft.client.gui.screens.inventory.InventoryScreen.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
}

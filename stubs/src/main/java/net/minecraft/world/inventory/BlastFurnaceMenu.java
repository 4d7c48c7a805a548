// Stand-in for net.minecraft.world.inventory.BlastFurnaceMenu.
package net.minecraft.world.inventory;

public class BlastFurnaceMenu {
}

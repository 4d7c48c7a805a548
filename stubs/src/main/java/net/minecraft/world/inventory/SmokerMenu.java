// Stand-in for net.minecraft.world.inventory.SmokerMenu.
package net.minecraft.world.inventory;

public class SmokerMenu {
}

// Stand-in for Minecraft's SmokerMenu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class SmokerMenu extends AbstractFurnaceMenu {
    public SmokerMenu(int id, Inventory inv) { this(id, inv, new SimpleContainer(3)); }
    public SmokerMenu(int id, Inventory inv, Container c) { super(id, inv, c); }
}

// Stand-in for net.minecraft.world.item.InstrumentItem.
package net.minecraft.world.item;

public class InstrumentItem {
}

// Stand-in for net.minecraft.world.item.Instrument.
package net.minecraft.world.item;

public class Instrument {
}

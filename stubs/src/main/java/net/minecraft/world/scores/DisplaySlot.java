// Stand-in for net.minecraft.world.scores.DisplaySlot.
package net.minecraft.world.scores;

public class DisplaySlot {
}

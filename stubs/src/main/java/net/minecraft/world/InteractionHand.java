// Stand-in for net.minecraft.world.InteractionHand.
package net.minecraft.world;

public class InteractionHand {
}

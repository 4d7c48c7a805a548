// Stand-in for net.minecraft.world.item.alchemy.PotionBrewing.
package net.minecraft.world.item.alchemy;

public class PotionBrewing {
}

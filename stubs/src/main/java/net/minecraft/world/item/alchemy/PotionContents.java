// Stand-in for net.minecraft.world.item.alchemy.PotionContents.
package net.minecraft.world.item.alchemy;

public class PotionContents {
}

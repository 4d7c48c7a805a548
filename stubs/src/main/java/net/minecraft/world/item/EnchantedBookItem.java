// Stand-in for net.minecraft.world.item.EnchantedBookItem.
package net.minecraft.world.item;

public class EnchantedBookItem {
}

// Stand-in for net.minecraft.world.item.enchantment.ItemEnchantments.
package net.minecraft.world.item.enchantment;

public class ItemEnchantments {
}

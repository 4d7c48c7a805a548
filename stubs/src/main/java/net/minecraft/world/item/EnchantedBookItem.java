// Stand-in for Minecraft's EnchantedBookItem: a book that stores enchantments.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class EnchantedBookItem extends Item {
    public EnchantedBookItem(Properties properties) { super(properties); }

    public static ItemStack createForEnchantment(EnchantmentInstance instance) {
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        m.set(instance.enchantment, instance.level);
        book.set(DataComponents.STORED_ENCHANTMENTS, m.toImmutable());
        return book;
    }
}

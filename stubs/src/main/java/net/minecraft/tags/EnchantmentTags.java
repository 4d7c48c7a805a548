// Stand-in for Minecraft's EnchantmentTags: the enchantment tag keys the code names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Declares just four enchantment tag keys, where Minecraft's EnchantmentTags declares many more.
 */
public final class EnchantmentTags {
    private EnchantmentTags() {}

    public static final TagKey<Enchantment> IN_ENCHANTING_TABLE = create("in_enchanting_table");
    public static final TagKey<Enchantment> ON_RANDOM_LOOT = create("on_random_loot");
    public static final TagKey<Enchantment> TRADEABLE = create("tradeable");
    public static final TagKey<Enchantment> TREASURE = create("treasure");

    private static TagKey<Enchantment> create(String path) { return TagKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(path)); }
}

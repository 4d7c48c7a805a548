// Stand-in for net.minecraft.tags.EnchantmentTags.
package net.minecraft.tags;

public class EnchantmentTags {
}

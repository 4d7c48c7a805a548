// Stand-in for net.minecraft.advancements.AdvancementHolder.
package net.minecraft.advancements;

public class AdvancementHolder {
}

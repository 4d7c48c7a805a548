// Stand-in for net.minecraft.advancements.AdvancementType.
package net.minecraft.advancements;

public class AdvancementType {
}

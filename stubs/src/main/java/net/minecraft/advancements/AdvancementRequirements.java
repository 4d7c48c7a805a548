// Stand-in for net.minecraft.advancements.AdvancementRequirements.
package net.minecraft.advancements;

public class AdvancementRequirements {
}

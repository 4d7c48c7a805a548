// Stand-in for net.minecraft.advancements.AdvancementTree.
package net.minecraft.advancements;

public class AdvancementTree {
}

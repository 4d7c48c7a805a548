// Stand-in for net.minecraft.advancements.AdvancementNode.
package net.minecraft.advancements;

public class AdvancementNode {
}

// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeModifier.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
}

// Stand-in for net.minecraft.world.entity.ai.attributes.DefaultAttributes.
package net.minecraft.world.entity.ai.attributes;

public class DefaultAttributes {
}

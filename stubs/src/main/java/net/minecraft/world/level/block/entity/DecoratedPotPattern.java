// Stand-in for Minecraft's DecoratedPotPattern: a pottery pattern (texture id).
package net.minecraft.world.level.block.entity;

import net.minecraft.resources.ResourceLocation;

public record DecoratedPotPattern(ResourceLocation assetId) {
}

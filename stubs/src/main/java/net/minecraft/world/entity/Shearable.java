// Stand-in for Minecraft's Shearable: an entity shears can be used on.
package net.minecraft.world.entity;

public interface Shearable {
}

// Stand-in for Minecraft's Saddleable: an entity that can wear a saddle.
package net.minecraft.world.entity;

public interface Saddleable {
    boolean isSaddleable();
}

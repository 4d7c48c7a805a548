// Stand-in for net.minecraft.world.entity.Saddleable.
package net.minecraft.world.entity;

public class Saddleable {
}

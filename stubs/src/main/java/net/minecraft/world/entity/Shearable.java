// Stand-in for net.minecraft.world.entity.Shearable.
package net.minecraft.world.entity;

public class Shearable {
}

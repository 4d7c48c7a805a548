// Stand-in for net.minecraft.world.entity.Leashable.
package net.minecraft.world.entity;

public class Leashable {
}

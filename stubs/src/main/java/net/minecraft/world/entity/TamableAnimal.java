// Stand-in for net.minecraft.world.entity.TamableAnimal.
package net.minecraft.world.entity;

public class TamableAnimal {
}

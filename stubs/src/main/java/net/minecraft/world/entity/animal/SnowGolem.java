// Stand-in for net.minecraft.world.entity.animal.SnowGolem.
package net.minecraft.world.entity.animal;

public class SnowGolem {
}

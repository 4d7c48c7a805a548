// Stand-in for net.minecraft.world.entity.animal.IronGolem.
package net.minecraft.world.entity.animal;

public class IronGolem {
}

// Stand-in for net.minecraft.world.entity.animal.AbstractFish.
package net.minecraft.world.entity.animal;

public class AbstractFish {
}

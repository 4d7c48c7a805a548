// Stand-in for net.minecraft.world.entity.animal.Cow.
package net.minecraft.world.entity.animal;

public class Cow {
}

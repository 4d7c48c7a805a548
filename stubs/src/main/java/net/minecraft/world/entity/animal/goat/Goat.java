// Stand-in for net.minecraft.world.entity.animal.goat.Goat.
package net.minecraft.world.entity.animal.goat;

public class Goat {
}

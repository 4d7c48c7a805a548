// Stand-in for net.minecraft.world.entity.animal.frog.Tadpole.
package net.minecraft.world.entity.animal.frog;

public class Tadpole {
}

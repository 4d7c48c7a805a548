// Stand-in for net.minecraft.world.entity.ambient.Bat.
package net.minecraft.world.entity.ambient;

public class Bat {
}

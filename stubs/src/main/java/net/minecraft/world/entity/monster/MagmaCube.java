// Stand-in for net.minecraft.world.entity.monster.MagmaCube.
package net.minecraft.world.entity.monster;

public class MagmaCube {
}

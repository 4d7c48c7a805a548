// Stand-in for net.minecraft.world.entity.monster.Slime.
package net.minecraft.world.entity.monster;

public class Slime {
}

// Stand-in for net.minecraft.world.entity.monster.ElderGuardian.
package net.minecraft.world.entity.monster;

public class ElderGuardian {
}

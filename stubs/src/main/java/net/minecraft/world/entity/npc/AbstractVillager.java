// Stand-in for net.minecraft.world.entity.npc.AbstractVillager.
package net.minecraft.world.entity.npc;

public class AbstractVillager {
}

// Stand-in for net.minecraft.world.entity.npc.VillagerProfession.
package net.minecraft.world.entity.npc;

public class VillagerProfession {
}

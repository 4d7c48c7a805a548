// Stand-in for Minecraft's AbstractVillager: a mob that trades with players.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends Mob {
    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }
}

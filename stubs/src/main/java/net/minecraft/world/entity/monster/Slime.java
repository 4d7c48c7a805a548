// Stand-in for Minecraft's Slime: a hostile mob of a size; slimes cannot be leashed.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Slime extends Mob {
    public Slime(EntityType<? extends Slime> type, Level level) { super(type, level); }

    @Override public boolean canBeLeashed() { return false; }
}

// Stand-in for Minecraft's IronGolem: the village guardian.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class IronGolem extends Mob {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) { super(type, level); }
}

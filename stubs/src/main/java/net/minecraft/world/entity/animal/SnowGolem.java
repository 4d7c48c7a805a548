// Stand-in for Minecraft's SnowGolem: a golem whose pumpkin can be sheared off.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Shearable;
import net.minecraft.world.level.Level;

public class SnowGolem extends Mob implements Shearable {
    public SnowGolem(EntityType<? extends SnowGolem> type, Level level) { super(type, level); }
}

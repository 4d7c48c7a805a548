// Stand-in for Minecraft's SnowGolem: a golem whose pumpkin can be sheared off.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Shearable;
import net.minecraft.world.level.Level;

public class SnowGolem extends Mob implements Shearable {
    private boolean pumpkin = true;

    public SnowGolem(EntityType<? extends SnowGolem> type, Level level) { super(type, level); }

    public boolean hasPumpkin() { return pumpkin; }
    public void setPumpkin(boolean p) { pumpkin = p; }
    @Override public boolean readyForShearing() { return isAlive() && pumpkin; }
}

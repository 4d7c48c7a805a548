// Stand-in for Minecraft's Mob: a living entity with a target; no AI goals.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Mob extends LivingEntity implements Leashable {
    private LivingEntity target;

    public Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity t) { target = t; }

    /** Picking a mob gives its spawn egg, if it has one. */
    @Override public net.minecraft.world.item.ItemStack getPickResult() {
        net.minecraft.world.item.SpawnEggItem egg = net.minecraft.world.item.SpawnEggItem.byId(getType());
        return egg == null ? null : new net.minecraft.world.item.ItemStack(egg);
    }
}

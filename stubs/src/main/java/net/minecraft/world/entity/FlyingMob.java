// Stand-in for Minecraft's FlyingMob: a mob that flies (no gravity).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class FlyingMob extends Mob {
    public FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
        // Minecraft's FlyingMob does not set this flag; it flies by its own travel.
        setNoGravity(true);
    }
}

// Stand-in for Minecraft's AbstractHorse: a tamable, saddleable, rideable mob.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PlayerRideable;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Mob implements Saddleable, PlayerRideable {
    private UUID owner;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }

    /**
     * Nothing sets owner here, so this stays false, unlike the game.
     */
    public boolean isTamed() { return owner != null; }

    @Override public boolean isSaddleable() { return isAlive() && isTamed(); }
}

// Stand-in for Minecraft's TamableAnimal: a mob a player can tame and own.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Mob {
    private UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }

    public boolean isTame() { return owner != null; }
    public UUID getOwnerUUID() { return owner; }
    public void setOwnerUUID(UUID id) { owner = id; }
}

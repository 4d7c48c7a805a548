// Stand-in for Minecraft's EnderDragon: no dragon fight is kept here (no End dimension).
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EndDragonFight;

public class EnderDragon extends Mob {
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) { super(type, level); }

    /**
     * Always null here; Minecraft gives the fight of a dragon in the End.
     */
    public EndDragonFight getDragonFight() { return null; }
}

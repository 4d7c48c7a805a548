// Stand-in for Minecraft's EndDragonFight: the fight's killed flag.
package net.minecraft.world.level.dimension.end;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EndDragonFight {
    private boolean dragonKilled;

    public void setDragonKilled(EnderDragon dragon) { dragonKilled = true; }
}

// Stand-in for Minecraft's WorldGenLevel: the level world generation writes into.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface WorldGenLevel extends LevelHeightAccessor {
    ServerLevel getLevel();
}

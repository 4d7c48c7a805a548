// Stand-in for Minecraft's WorldGenLevel: the level world generation writes into.
package net.minecraft.world.level;

public interface WorldGenLevel extends LevelHeightAccessor {
}

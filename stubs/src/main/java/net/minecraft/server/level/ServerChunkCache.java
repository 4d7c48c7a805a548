// Stand-in for Minecraft's ServerChunkCache: the level's generator and random state; no chunks are kept.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    private final ChunkGenerator generator = new ChunkGenerator();
    private final RandomState randomState = new RandomState();

    public ChunkGenerator getGenerator() { return generator; }
    public RandomState randomState() { return randomState; }
}

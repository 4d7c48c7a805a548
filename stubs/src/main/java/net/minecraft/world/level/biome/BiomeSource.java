// Stand-in for Minecraft's BiomeSource: where biomes are placed.
package net.minecraft.world.level.biome;

public abstract class BiomeSource {
}

// Stand-in for Minecraft's FixedBiomeSource: one biome everywhere.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class FixedBiomeSource extends BiomeSource {
    /**
     * The biome is ignored here; Minecraft's source returns it everywhere.
     */
    public FixedBiomeSource(Holder<Biome> biome) { }
}

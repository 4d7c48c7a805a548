// Stand-in for Minecraft's MobSpawnSettings: the biome's creature spawn chance (spawner lists are not kept).
package net.minecraft.world.level.biome;

public class MobSpawnSettings {
    private final float creatureGenerationProbability;

    public MobSpawnSettings(float creatureGenerationProbability) { this.creatureGenerationProbability = creatureGenerationProbability; }

    public float getCreatureProbability() { return creatureGenerationProbability; }
}

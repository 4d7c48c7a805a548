// Stand-in for Minecraft's Structure: a data-driven structure with its JSON; generation places nothing here.
package net.minecraft.world.level.levelgen.structure;

import com.google.gson.JsonObject;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class Structure {
    /**
     * The JSON is ignored here, while Minecraft's Structure is abstract and built by codec.
     */
    public Structure(JsonObject json) { }

    /** A jigsaw structure for "minecraft:jigsaw" (its start pool looked up), else a plain one. */
    public static Structure fromJson(JsonObject json, HolderLookup.RegistryLookup<StructureTemplatePool> pools) {
        String type = json.has("type") ? ResourceLocation.parse(json.get("type").getAsString()).toString() : "";
        if (type.equals("minecraft:jigsaw") && json.has("start_pool")) {
            var key = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.TEMPLATE_POOL,
                    ResourceLocation.parse(json.get("start_pool").getAsString()));
            Holder<StructureTemplatePool> pool = pools.get(key).<Holder<StructureTemplatePool>>map(h -> h).orElse(null);
            // A missing start pool gives a plain Structure, which generates nothing.
            if (pool != null) return new JigsawStructure(json, pool);
        }
        return new Structure(json);
    }

    public StructureStart generate(RegistryAccess access, ChunkGenerator gen, BiomeSource biomes, RandomState random,
                                   StructureTemplateManager templates, long seed, ChunkPos pos, int references,
                                   LevelHeightAccessor height, Predicate<Holder<Biome>> validBiome) {
        // Always INVALID_START with no pieces, whatever the arguments, unlike Minecraft, which
        // builds the structure's pieces.
        return StructureStart.INVALID_START;
    }

    public record GenerationContext(RegistryAccess registryAccess, ChunkGenerator chunkGenerator, BiomeSource biomeSource,
                                    RandomState randomState, StructureTemplateManager structureTemplateManager, long seed,
                                    ChunkPos chunkPos, LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
    }
}

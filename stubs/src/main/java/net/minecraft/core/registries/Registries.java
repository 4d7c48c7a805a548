// Stand-in for Minecraft's Registries: the registry keys the code names.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Each key here only names a registry; several of them, such as biome, structure, loot table,
 * enchantment and damage type, have no registry built for them in BuiltInRegistries.
 */
public final class Registries {
    private Registries() {}

    public static final ResourceKey<Registry<Item>> ITEM = key("item");
    public static final ResourceKey<Registry<Block>> BLOCK = key("block");
    public static final ResourceKey<Registry<Fluid>> FLUID = key("fluid");
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = key("entity_type");
    public static final ResourceKey<Registry<RecipeType<?>>> RECIPE_TYPE = key("recipe_type");
    public static final ResourceKey<Registry<net.minecraft.world.item.crafting.RecipeSerializer<?>>> RECIPE_SERIALIZER = key("recipe_serializer");
    public static final ResourceKey<Registry<Biome>> BIOME = key("worldgen/biome");
    public static final ResourceKey<Registry<Structure>> STRUCTURE = key("worldgen/structure");
    public static final ResourceKey<Registry<StructureTemplatePool>> TEMPLATE_POOL = key("worldgen/template_pool");
    public static final ResourceKey<Registry<LootTable>> LOOT_TABLE = key("loot_table");
    public static final ResourceKey<Registry<Registry<?>>> REGISTRY = key("root");
    public static final ResourceKey<Registry<net.minecraft.sounds.SoundEvent>> SOUND_EVENT = key("sound_event");
    public static final ResourceKey<Registry<net.minecraft.world.effect.MobEffect>> MOB_EFFECT = key("mob_effect");
    public static final ResourceKey<Registry<net.minecraft.world.item.alchemy.Potion>> POTION = key("potion");
    public static final ResourceKey<Registry<net.minecraft.world.entity.ai.attributes.Attribute>> ATTRIBUTE = key("attribute");
    public static final ResourceKey<Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>>> BLOCK_ENTITY_TYPE = key("block_entity_type");
    public static final ResourceKey<Registry<net.minecraft.world.entity.npc.VillagerProfession>> VILLAGER_PROFESSION = key("villager_profession");
    public static final ResourceKey<Registry<net.minecraft.world.item.CreativeModeTab>> CREATIVE_MODE_TAB = key("creative_mode_tab");
    public static final ResourceKey<Registry<net.minecraft.world.item.Instrument>> INSTRUMENT = key("instrument");
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.feature.Feature<?>>> FEATURE = key("worldgen/feature");
    public static final ResourceKey<Registry<net.minecraft.world.level.block.entity.DecoratedPotPattern>> DECORATED_POT_PATTERN = key("decorated_pot_pattern");
    public static final ResourceKey<Registry<net.minecraft.world.item.enchantment.Enchantment>> ENCHANTMENT = key("enchantment");
    public static final ResourceKey<Registry<net.minecraft.world.damagesource.DamageType>> DAMAGE_TYPE = key("damage_type");
    public static final ResourceKey<Registry<net.minecraft.world.level.block.entity.BannerPattern>> BANNER_PATTERN = key("banner_pattern");
    public static final ResourceKey<Registry<net.minecraft.world.item.armortrim.TrimPattern>> TRIM_PATTERN = key("trim_pattern");
    public static final ResourceKey<Registry<net.minecraft.world.item.JukeboxSong>> JUKEBOX_SONG = key("jukebox_song");
    public static final ResourceKey<Registry<net.minecraft.world.entity.decoration.PaintingVariant>> PAINTING_VARIANT = key("painting_variant");

    private static <T> ResourceKey<Registry<T>> key(String path) {
        return ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace(path));
    }

    /** The folder name of a registry's tags under data/<ns>/tags/ (Mojang: tags/item, tags/worldgen/biome ...). */
    public static String tagsDirPath(ResourceKey<? extends Registry<?>> key) {
        return "tags/" + key.location().getPath();
    }
}

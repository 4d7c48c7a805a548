// Stand-in for Minecraft's BuiltInRegistries: the static registries the code reads.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/**
 * Builds each registry from its key and, for a defaulted one, the id of its default entry, then
 * files it both in a lookup map and in the root registry under the registry's own id; byKey and
 * all are lookups that Minecraft's class does not have.
 */
public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();
    private static final MappedRegistry<Registry<?>> ROOT = new MappedRegistry<>(Registries.REGISTRY);

    /** Every built-in registry, under its registry id. */
    public static final Registry<? extends Registry<?>> REGISTRY = ROOT;

    public static final DefaultedRegistry<Item> ITEM = make(Registries.ITEM, "air");
    public static final DefaultedRegistry<Block> BLOCK = make(Registries.BLOCK, "air");
    public static final DefaultedRegistry<Fluid> FLUID = make(Registries.FLUID, "empty");
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE, "pig");
    public static final Registry<RecipeType<?>> RECIPE_TYPE = make(Registries.RECIPE_TYPE, null);
    public static final Registry<net.minecraft.world.item.crafting.RecipeSerializer<?>> RECIPE_SERIALIZER = make(Registries.RECIPE_SERIALIZER, null);
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT, null);
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT, null);
    public static final DefaultedRegistry<net.minecraft.world.item.alchemy.Potion> POTION = make(Registries.POTION, "water");
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = make(Registries.ATTRIBUTE, null);
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = make(Registries.BLOCK_ENTITY_TYPE, null);
    public static final DefaultedRegistry<net.minecraft.world.entity.npc.VillagerProfession> VILLAGER_PROFESSION = make(Registries.VILLAGER_PROFESSION, "none");
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<net.minecraft.world.item.Instrument> INSTRUMENT = make(Registries.INSTRUMENT, null);
    public static final Registry<net.minecraft.world.level.levelgen.feature.Feature<?>> FEATURE = make(Registries.FEATURE, null);
    public static final Registry<net.minecraft.world.level.block.entity.DecoratedPotPattern> DECORATED_POT_PATTERN = make(Registries.DECORATED_POT_PATTERN, null);

    private static <T> MappedRegistry<T> make(ResourceKey<Registry<T>> key, String defaultPath) {
        MappedRegistry<T> r = new MappedRegistry<>(key, defaultPath == null ? null : ResourceLocation.withDefaultNamespace(defaultPath));
        ALL.put(key, r);
        ROOT.register(ResourceKey.create(Registries.REGISTRY, key.location()), r);
        return r;
    }

    public static Registry<?> byKey(ResourceKey<?> key) { return ALL.get(key); }

    public static java.util.Collection<Registry<?>> all() { return ALL.values(); }
}

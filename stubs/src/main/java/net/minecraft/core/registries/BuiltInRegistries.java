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

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final Map<ResourceKey<?>, Registry<?>> ALL = new LinkedHashMap<>();

    public static final DefaultedRegistry<Item> ITEM = make(Registries.ITEM, "air");
    public static final DefaultedRegistry<Block> BLOCK = make(Registries.BLOCK, "air");
    public static final DefaultedRegistry<Fluid> FLUID = make(Registries.FLUID, "empty");
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE, "pig");
    public static final Registry<RecipeType<?>> RECIPE_TYPE = make(Registries.RECIPE_TYPE, null);

    private static <T> MappedRegistry<T> make(ResourceKey<Registry<T>> key, String defaultPath) {
        MappedRegistry<T> r = new MappedRegistry<>(key, defaultPath == null ? null : ResourceLocation.withDefaultNamespace(defaultPath));
        ALL.put(key, r);
        return r;
    }

    public static Registry<?> byKey(ResourceKey<?> key) { return ALL.get(key); }

    public static java.util.Collection<Registry<?>> all() { return ALL.values(); }
}

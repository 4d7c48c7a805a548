// Stand-in for Minecraft's RegistryAccess: the set of registries a side can see.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    /** Every registry this side can see, with its key. */
    default java.util.stream.Stream<RegistryEntry<?>> registries() {
        return BuiltInRegistries.all().stream().map(RegistryEntry::of);
    }

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        static <T> RegistryEntry<T> of(Registry<T> r) { return new RegistryEntry<>(r.key(), r); }
    }

    interface Frozen extends RegistryAccess {}

    /** Built-in registries plus the given data-driven ones. */
    static Frozen of(Map<ResourceKey<?>, Registry<?>> dynamic) {
        Map<ResourceKey<?>, Registry<?>> all = new LinkedHashMap<>(dynamic);
        return new Frozen() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                Registry<?> r = all.get(key);
                if (r == null) r = BuiltInRegistries.byKey(key);
                return Optional.ofNullable((Registry<E>) r);
            }

            @Override
            public java.util.stream.Stream<RegistryEntry<?>> registries() {
                Map<ResourceKey<?>, Registry<?>> seen = new LinkedHashMap<>();
                for (Registry<?> r : BuiltInRegistries.all()) seen.put(r.key(), r);
                seen.putAll(all);
                return seen.values().stream().map(RegistryEntry::of);
            }
        };
    }
}

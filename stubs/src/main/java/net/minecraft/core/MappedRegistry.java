// Stand-in for Minecraft's MappedRegistry: the one registry implementation (insertion order, ids, tags).
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new java.util.IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    public Holder.Reference<T> register(ResourceKey<T> k, T value) {
        // Registering an id again rebinds its existing holder to the new value and keeps its
        // numeric id; Minecraft's registry throws on a duplicate key or value, and on any
        // registration once frozen, neither of which this stub checks.
        Holder.Reference<T> ref = byLocation.get(k.location());
        if (ref == null) {
            ref = new Holder.Reference<>(k, value);
            byLocation.put(k.location(), ref);
            byId.add(ref);
        } else {
            byValue.remove(ref.value());
            ref.bindValue(value);
        }
        byValue.put(value, ref);
        return ref;
    }

    /** Replaces all tags with the given ones (the tag loader's result). */
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> loaded) {
        for (Holder.Reference<T> ref : byId) ref.bindTags(Set.of());
        tags.clear();
        Map<Holder.Reference<T>, Set<TagKey<T>>> perHolder = new java.util.IdentityHashMap<>();
        for (Map.Entry<TagKey<T>, List<Holder<T>>> e : loaded.entrySet()) {
            tags.put(e.getKey(), new HolderSet.Named<>(e.getKey(), List.copyOf(e.getValue())));
            for (Holder<T> h : e.getValue()) {
                if (h instanceof Holder.Reference<T> r) perHolder.computeIfAbsent(r, x -> new java.util.LinkedHashSet<>()).add(e.getKey());
            }
        }
        perHolder.forEach(Holder.Reference::bindTags);
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public ResourceLocation getKey(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r.key().location() : defaultKey;
    }

    @Override public int getId(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r == null ? -1 : byId.indexOf(r);
    }

    @Override public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id).value() : defaultValue();
    }

    private T defaultValue() {
        Holder.Reference<T> r = defaultKey == null ? null : byLocation.get(defaultKey);
        return r == null ? null : r.value();
    }

    @Override public T get(ResourceLocation id) {
        Holder.Reference<T> r = id == null ? null : byLocation.get(id);
        return r != null ? r.value() : defaultValue();
    }

    @Override public T get(ResourceKey<T> k) { return k == null ? defaultValue() : get(k.location()); }

    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }
    @Override public Set<ResourceLocation> keySet() { return java.util.Collections.unmodifiableSet(byLocation.keySet()); }

    @Override public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        for (Holder.Reference<T> r : byId) m.put(r.key(), r.value());
        return m.entrySet();
    }

    @Override public Stream<T> stream() { return byId.stream().map(Holder.Reference::value); }
    @Override public Iterator<T> iterator() { return stream().iterator(); }

    @Override public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }

    @Override public Stream<Pair<TagKey<T>, HolderSet.Named<T>>> getTags() {
        return new ArrayList<>(tags.entrySet()).stream().map(e -> Pair.of(e.getKey(), e.getValue()));
    }

    @Override public Stream<TagKey<T>> getTagNames() { return new ArrayList<>(tags.keySet()).stream(); }

    @Override public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }

    @Override public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)); }
    @Override public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return getHolder(k.location()); }
    @Override public Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byId).stream(); }

    @Override public HolderLookup.RegistryLookup<T> asLookup() {
        MappedRegistry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override public Stream<Holder.Reference<T>> listElements() { return self.holders(); }
            @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return self.getHolder(k); }
            @Override public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return self.getTag(tag); }
        };
    }

}

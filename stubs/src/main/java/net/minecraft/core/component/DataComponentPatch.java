// Stand-in for Minecraft's DataComponentPatch: the components an item stack sets or removes over its item's defaults.
package net.minecraft.core.component;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Codec<DataComponentPatch> CODEC = Codec.of(patch -> {
        JsonObject o = new JsonObject();
        patch.map.forEach((type, value) -> {
            if (value.isPresent()) o.add(type.id().toString(), ((Codec) type.codec()).toJson(value.get()));
            else o.add("!" + type.id(), new JsonObject());
        });
        return o;
    }, json -> {
        Map<DataComponentType<?>, Optional<?>> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
            boolean removed = e.getKey().startsWith("!");
            DataComponentType<?> type = DataComponents.byId(ResourceLocation.parse(removed ? e.getKey().substring(1) : e.getKey()));
            if (type == null) throw new IllegalArgumentException("unknown component " + e.getKey());
            m.put(type, removed ? Optional.empty() : Optional.of(type.codec().fromJson(e.getValue())));
        }
        return new DataComponentPatch(m);
    });

    private final Map<DataComponentType<?>, Optional<?>> map;

    public DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    public boolean isEmpty() { return map.isEmpty(); }
    public Map<DataComponentType<?>, Optional<?>> entries() { return map; }

    @Override public boolean equals(Object o) { return o instanceof DataComponentPatch p && p.map.equals(map); }
    @Override public int hashCode() { return map.hashCode(); }

    /** The set and removed components, e.g. {minecraft:damage=>3, !minecraft:food}. */
    @Override public String toString() {
        java.util.StringJoiner j = new java.util.StringJoiner(", ", "{", "}");
        map.forEach((type, value) -> j.add(value.isPresent() ? type.id() + "=>" + value.get() : "!" + type.id()));
        return j.toString();
    }
}

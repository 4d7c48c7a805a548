// Stand-in for Minecraft's DataComponentMap: the effective components of a stack (defaults plus patch).
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());

    private final Map<DataComponentType<?>, Object> map;

    public DataComponentMap(Map<DataComponentType<?>, Object> map) {
        this.map = Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) map.get(type); }
    public boolean has(DataComponentType<?> type) { return map.containsKey(type); }
    public Set<DataComponentType<?>> keySet() { return map.keySet(); }
    public int size() { return map.size(); }

    @Override public boolean equals(Object o) { return o instanceof DataComponentMap m && m.map.equals(map); }
    @Override public int hashCode() { return map.hashCode(); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        map.forEach((k, v) -> {
            if (sb.length() > 1) sb.append(", ");
            sb.append(k).append("=>").append(v);
        });
        return sb.append('}').toString();
    }
}

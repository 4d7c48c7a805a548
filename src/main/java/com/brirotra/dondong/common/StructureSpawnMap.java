/*
 * Maps structure ids to mob ids that they spawn, by layering a datapack map over a bundled JSON
 * table. spawnsFor() first checks the datapack layer and falls back to the builtin table. all()
 * merges both layers into one map. The builtin table is parsed lazily the first time it is needed,
 * then kept for the rest of the run. parseAll() turns the "structureSpawns" object of a JSON
 * document into an immutable map, and it is used both for the bundled resource and for callers
 * that build a datapack layer.
 */
package com.brirotra.dondong.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirotra.dondong.LazyEnoughItems;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 结构 → 生成生物 ID 列表：内置表 {@code /assets/lazy_enough_items/lei/structure_spawns.json}
 * + 数据包层 {@link #setDatapackLayer}，数据包按结构整条覆盖内置，与 {@link StructureLootMap} 同向。
 */
public final class StructureSpawnMap {
    private static final String RESOURCE = "/assets/lazy_enough_items/lei/structure_spawns.json";

    /** 数据包层：结构 → 生物 ID 列表（缺省走内置）。 */
    private static volatile Map<String, List<String>> datapackOverride = Map.of();
    /**
     * Stays null until first use, when builtin() fills it exactly once.
     */
    private static volatile Map<String, List<String>> builtin = null;

    private StructureSpawnMap() {}

    /** 合并全量补录表（内置 ∪ 数据包，数据包同结构整条覆盖内置）。 */
    public static java.util.Map<String, List<String>> all() {
        java.util.Map<String, List<String>> base = builtin();
        // When no datapack layer is set, the builtin map is returned as is, without copying.
        if (datapackOverride.isEmpty()) {
            return base;
        }
        java.util.Map<String, List<String>> merged = new LinkedHashMap<>(base);
        // putAll lets a datapack entry replace the builtin list for the same structure. Example:
        // builtin {a:[x]} plus datapack {a:[y]} gives {a:[y]}.
        merged.putAll(datapackOverride);
        return java.util.Map.copyOf(merged);
    }

    /** 结构 ID → 生物 ID 列表（数据包优先）；无则空。 */
    public static List<String> spawnsFor(String structureId) {
        // Null and empty ids return an empty list without loading the builtin table.
        if (structureId == null || structureId.isEmpty()) {
            return List.of();
        }
        List<String> dp = datapackOverride.get(structureId);
        // A datapack entry for the structure replaces the builtin list entirely.
        if (dp != null) {
            return dp;
        }
        List<String> in = builtin().get(structureId);
        return in == null ? List.of() : in;
    }

    /** 数据包层覆盖（整表）。{@code null} 或空 = 撤销。 */
    public static void setDatapackLayer(Map<String, List<String>> layer) {
        // The snapshot ignores later edits to the caller's map. Map.copyOf throws on null keys or
        // values.
        datapackOverride = (layer == null) ? Map.of() : Map.copyOf(layer);
        if (!datapackOverride.isEmpty()) {
            LazyEnoughItems.LOGGER.info("[LEI索引] 数据包结构生成生物补录：{} 个结构", datapackOverride.size());
        }
    }

    /** 内置 json 表（不含数据包覆盖）。 */
    public static Map<String, List<String>> builtinTable() {
        return builtin();
    }

    /** 解析整个 {@code structureSpawns} 段为不可变 Map（供内置加载与数据包层共用）。 */
    public static Map<String, List<String>> parseAll(String json) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonElement section = root.get("structureSpawns");
            if (section == null || !section.isJsonObject()) {
                return Map.of();
            }
            for (Map.Entry<String, JsonElement> e : section.getAsJsonObject().entrySet()) {
                List<String> ids = new ArrayList<>();
                JsonElement v = e.getValue();
                // A value can be one string or an array of strings. Blank strings and non-string
                // array elements are skipped.
                if (isJsonString(v)) {
                    ids.add(v.getAsString());
                } else if (v.isJsonArray()) {
                    JsonArray arr = v.getAsJsonArray();
                    for (JsonElement el : arr) {
                        if (isJsonString(el)) {
                            ids.add(el.getAsString());
                        }
                    }
                }
                // Keys that are blank, or left with no ids after filtering, produce no entry.
                if (e.getKey() != null && !e.getKey().isBlank() && !ids.isEmpty()) {
                    out.put(e.getKey(), List.copyOf(ids));
                }
            }
        } catch (Throwable t) {
            // Entries parsed before a failure are kept, so malformed JSON can still return a
            // partial map.
            LazyEnoughItems.LOGGER.warn("[LEI索引] 结构生成生物补录解析失败", t);
        }
        return Map.copyOf(out);
    }

    private static boolean isJsonString(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                && !e.getAsString().isBlank();
    }

    private static Map<String, List<String>> builtin() {
        // The volatile field is read once outside the lock, so calls after the first load take no
        // lock.
        Map<String, List<String>> b = builtin;
        if (b != null) {
            return b;
        }
        synchronized (StructureSpawnMap.class) {
            // The check is repeated inside the lock so that concurrent first callers parse the
            // resource only once.
            if (builtin == null) {
                Map<String, List<String>> parsed = Map.of();
                try (InputStream in = StructureSpawnMap.class.getResourceAsStream(RESOURCE)) {
                    if (in != null) {
                        parsed = parseAll(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    } else {
                        LazyEnoughItems.LOGGER.warn("[LEI索引] 内置结构生成生物补录缺失：{}", RESOURCE);
                    }
                } catch (Throwable t) {
                    LazyEnoughItems.LOGGER.warn("[LEI索引] 内置结构生成生物补录读取失败", t);
                }
                // A missing or unreadable resource caches an empty map, and loading is not
                // attempted again.
                builtin = parsed;
            }
            return builtin;
        }
    }
}

/*
 * Maps structure ids to loot table id lists by layering a datapack map over a bundled JSON table.
 * tablesFor() first checks the datapack layer and falls back to the builtin table. The builtin
 * table is parsed lazily the first time it is needed, then kept for the rest of the run.
 * parseAll() turns the "structureLoot" object of a JSON document into an immutable map, and it is
 * used both for the bundled resource and for callers that build a datapack layer.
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
 * 结构 → 战利品表 ID 列表：内置表 {@code /assets/lazy_enough_items/lei/structure_loot.json} + 数据包层
 * {@link #setDatapackLayer}，数据包按结构整条覆盖内置，与 {@link StructureSpawnMap} 同向。
 */
public final class StructureLootMap {
    private static final String RESOURCE = "/assets/lazy_enough_items/lei/structure_loot.json";

    /** 数据包层：结构 → 战利品表 ID 列表（缺省走内置）。 */
    private static volatile Map<String, List<String>> datapackOverride = Map.of();
    /**
     * Stays null until the first lookup, when builtin() fills it exactly once.
     */
    private static volatile Map<String, List<String>> builtin = null;

    private StructureLootMap() {}

    /** 结构 ID → 战利品表 ID 列表（数据包优先）；无则空。 */
    public static List<String> tablesFor(String structureId) {
        // Null and empty ids short-circuit to an empty list without touching either table.
        if (structureId == null || structureId.isEmpty()) {
            return List.of();
        }
        List<String> dp = datapackOverride.get(structureId);
        // A datapack entry replaces the builtin list for that structure entirely. The two lists
        // are never merged.
        if (dp != null) {
            return dp;
        }
        List<String> in = builtin().get(structureId);
        return in == null ? List.of() : in;
    }

    /** 数据包层覆盖（整表）。{@code null} 或空 = 撤销。 */
    public static void setDatapackLayer(Map<String, List<String>> layer) {
        // Map.copyOf takes a snapshot, so later edits to the caller's map are not seen. It rejects
        // null keys or values with a NullPointerException.
        datapackOverride = (layer == null) ? Map.of() : Map.copyOf(layer);
        if (!datapackOverride.isEmpty()) {
            LazyEnoughItems.LOGGER.info("[LEI索引] 数据包结构战利品映射：{} 条", datapackOverride.size());
        }
    }

    /** 内置 json 表（不含数据包覆盖）。 */
    public static Map<String, List<String>> builtinTable() {
        return builtin();
    }

    /** 解析整个 {@code structureLoot} 段为不可变 Map（供内置加载与数据包层共用）。 */
    public static Map<String, List<String>> parseAll(String json) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        try {
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonElement section = root.get("structureLoot");
            if (section == null || !section.isJsonObject()) {
                return Map.of();
            }
            for (Map.Entry<String, JsonElement> e : section.getAsJsonObject().entrySet()) {
                List<String> tables = new ArrayList<>();
                JsonElement v = e.getValue();
                // A value can be one string or an array of strings. Any other shape, and any blank
                // or non-string array element, adds nothing.
                if (isJsonString(v)) {
                    tables.add(v.getAsString());
                } else if (v.isJsonArray()) {
                    JsonArray arr = v.getAsJsonArray();
                    for (JsonElement el : arr) {
                        if (isJsonString(el)) {
                            tables.add(el.getAsString());
                        }
                    }
                }
                // Keys that are blank or left with no table ids are dropped. Example: "a:x": ["",
                // 3] yields no entry.
                if (e.getKey() != null && !e.getKey().isBlank() && !tables.isEmpty()) {
                    out.put(e.getKey(), List.copyOf(tables));
                }
            }
        } catch (Throwable t) {
            // Entries parsed before a failure stay in out, so malformed JSON can still return a
            // partial map rather than an empty one.
            LazyEnoughItems.LOGGER.warn("[LEI索引] 结构战利品映射解析失败", t);
        }
        return Map.copyOf(out);
    }

    private static boolean isJsonString(JsonElement e) {
        // Blank strings count as non-strings, so they never reach a table list.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                && !e.getAsString().isBlank();
    }

    private static Map<String, List<String>> builtin() {
        // Reading the volatile field once avoids locking on every call after the table is loaded.
        Map<String, List<String>> b = builtin;
        if (b != null) {
            return b;
        }
        synchronized (StructureLootMap.class) {
            // The check is repeated under the lock so that concurrent first callers parse the
            // resource only once.
            if (builtin == null) {
                Map<String, List<String>> parsed = Map.of();
                try (InputStream in = StructureLootMap.class.getResourceAsStream(RESOURCE)) {
                    if (in != null) {
                        parsed = parseAll(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    } else {
                        LazyEnoughItems.LOGGER.warn("[LEI索引] 内置结构战利品映射缺失：{}", RESOURCE);
                    }
                } catch (Throwable t) {
                    LazyEnoughItems.LOGGER.warn("[LEI索引] 内置结构战利品映射读取失败", t);
                }
                // A missing or unreadable resource leaves an empty map cached here, and it is
                // never retried.
                builtin = parsed;
            }
            return builtin;
        }
    }
}

/*
 * Looks up the extra catalyst specs (item ids or #tag ids) for a recipe id from two layers. A
 * bundled JSON resource is parsed on first use into an immutable built-in table. A datapack layer
 * set through setDatapackLayer is checked first and replaces whole entries by recipe id. parseAll
 * turns the catalysts JSON text into an immutable map.
 */
package com.brirotra.dondong.client.recipe;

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
 * 催化剂映射：recipeId → 附加催化剂规格清单。
 *
 * <p>两层叠加：内置表从 catalysts.json 资源加载；数据包层按 recipeId 整键覆写内置表。</p>
 *
 * <p>catalysts.json 语法:{@code {"catalysts":{"&lt;recipeId&gt;":["&lt;物品id&gt;","#&lt;标签id&gt;"]}}}
 * ——值既可单串、也可数组。</p>
 */
public final class LeiCatalystMap {

    /**
     * Absolute classpath path, resolved through this class's getResourceAsStream.
     */
    private static final String RESOURCE = "/assets/lazy_enough_items/lei/catalysts.json";

    /** 内置表：首次访问时懒加载，之后只读。 */
    private static volatile Map<String, List<String>> builtin;

    /** 数据包层：优先于内置表，按 recipeId 整键覆写。 */
    private static volatile Map<String, List<String>> datapackOverride = Map.of();

    private LeiCatalystMap() {}

    /**
     * 取附加催化剂规格，无则空清单。
     * 数据包层整键覆写内置表，内置表不回补。
     */
    public static List<String> catalystsFor(String recipeId) {
        if (recipeId == null || recipeId.isEmpty()) return List.of();
        List<String> dp = datapackOverride.get(recipeId);
        // Any datapack entry, even an empty list, hides the built-in one; the two are never
        // merged.
        if (dp != null) return dp;
        List<String> in = builtin().get(recipeId);
        return in == null ? List.of() : in;
    }

    /** 替换数据包层(null 清空，等同无数据包)。 */
    public static void setDatapackLayer(Map<String, List<String>> layer) {
        // Map.copyOf takes a snapshot, so later edits to the caller's map do not show here; it
        // rejects null keys and values.
        datapackOverride = layer == null ? Map.of() : Map.copyOf(layer);
        if (!datapackOverride.isEmpty()) LazyEnoughItems.LOGGER.info(
                "[LEI] 数据包催化剂映射：{} 条", datapackOverride.size());
    }

    /** 内置表只读视图。 */
    public static Map<String, List<String>> builtinTable() {
        return builtin();
    }

    /** 解析 catalysts 段:{@code {"catalysts":{"id":"规格"|["规格",...]}}}。去空条目,值不可变。 */
    public static Map<String, List<String>> parseAll(String json) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        try {
            // A non-object root, or any other parse failure, is caught below; entries already
            // collected are still returned.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonElement c = root.get("catalysts");
            if (c != null && c.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : c.getAsJsonObject().entrySet()) {
                    List<String> specs = new ArrayList<>();
                    JsonElement v = e.getValue();
                    // Example: {"catalysts":{"a:b":"x:y","c:d":["#t:u",5,""]}} yields a:b→[x:y]
                    // and c:d→[#t:u]; numbers and blank strings are dropped.
                    if (isJsonString(v)) {
                        specs.add(v.getAsString());
                    } else if (v.isJsonArray()) {
                        JsonArray arr = v.getAsJsonArray();
                        for (JsonElement it : arr) if (isJsonString(it)) specs.add(it.getAsString());
                    }
                    // Blank keys and entries left with no valid spec are skipped, so every stored
                    // list is non-empty.
                    if (e.getKey() != null && !e.getKey().isBlank() && !specs.isEmpty())
                        out.put(e.getKey(), List.copyOf(specs));
                }
            }
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 催化剂映射解析失败：{}", t.toString());
        }
        // Map.copyOf does not keep the LinkedHashMap's insertion order.
        return Map.copyOf(out);
    }

    private static boolean isJsonString(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                && !e.getAsString().isBlank();
    }

    private static Map<String, List<String>> builtin() {
        Map<String, List<String>> t = builtin;
        // Fast path: once the volatile field is set, no lock is taken.
        if (t != null) return t;
        synchronized (LeiCatalystMap.class) {
            // Checked again under the lock so concurrent first callers load the resource only
            // once.
            if (builtin == null) {
                Map<String, List<String>> loaded = Map.of();
                try (InputStream in = LeiCatalystMap.class.getResourceAsStream(RESOURCE)) {
                    // A missing resource is only logged and leaves the empty table.
                    if (in != null) {
                        loaded = parseAll(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    } else LazyEnoughItems.LOGGER.warn("[LEI] 内置催化剂映射缺失: {}", RESOURCE);
                } catch (Throwable t2) {
                    LazyEnoughItems.LOGGER.warn("[LEI] 内置催化剂映射加载失败：{}", t2.toString());
                }
                // 只加载一次，失败时以空表定型
                builtin = loaded;
            }
            return builtin;
        }
    }
}

/*
 * Maps structure ids to an item stack used as their icon. Built-in mappings are parsed once,
 * lazily, from a bundled JSON resource. A datapack layer set through setDatapackLayer overrides or
 * adds entries by key. iconOf reads a merged table that table() builds on demand from both layers,
 * resolving item ids through the item registry and caching the immutable result until the datapack
 * layer is replaced.
 */
package com.brirotra.dondong.client.lei;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirotra.dondong.LazyEnoughItems;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 结构图标映射表：结构 id → 图标物品。
 *
 * <p>内置数据来自 {@link #FILE} 资源，数据包层映射可按键覆盖或增补。</p>
 */
public final class StructureIconMap {

    /** 内置结构图标数据的资源路径。 */
    public static final String FILE = "/assets/lazy_enough_items/lei/structure_icons.json";

    /**
     * Null until the first builtin() call; after that it holds the parsed map, or an empty map if
     * loading failed, and it is never reloaded.
     */
    private static volatile Map<String, String> builtin = null;
    /** 数据包层结构图标映射（可为空）。 */
    private static volatile Map<String, String> datapack = Map.of();
    /** 合并层。 */
    private static volatile Map<String, ItemStack> loaded = null;

    private StructureIconMap() {
    }

    /** 结构 id → 图标物品；无映射时返回 {@link ItemStack#EMPTY}。 */
    public static ItemStack iconOf(String structureId) {
        if (structureId == null || structureId.isBlank()) return ItemStack.EMPTY;
        // The id is normalized before lookup, so "Village_Plains" and "minecraft:village_plains"
        // find the same entry.
        ItemStack hit = table().get(normalize(structureId));
        return hit == null ? ItemStack.EMPTY : hit;
    }

    /**
     * 替换数据包层映射，并使合并表失效（下次查询时重建）。
     */
    public static synchronized void setDatapackLayer(Map<String, String> layer) {
        // Copies the layer, so later changes to the caller's map do not reach this class;
        // Map.copyOf rejects null keys and values.
        datapack = (layer == null || layer.isEmpty()) ? Map.of() : Map.copyOf(layer);
        // Clearing the cache after storing the new layer makes the next table() call merge it.
        loaded = null;
    }

    /** 内置结构 id 列表（只读）。 */
    public static List<String> vanillaIds() {
        // Triggers the resource load on first use and lists the keys in their normalized form.
        return List.copyOf(builtin().keySet());
    }

    // ─────────────────────────── 纯解析 ────────────────────────

    /**
     * 解析 structure_icons.json 源码为 <b>结构 id → 物品 id 串</b>（不可变）。
     *
     * <p>键归一为小写并补 {@code minecraft:}；值不是非空字符串的条目跳过。
     * 解析中途出错时返回已收集的条目。</p>
     */
    public static Map<String, String> parseAll(String json) {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            // A root that is not an object throws and is caught below, giving an empty map.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonElement c = root.get("structureIcons");
            if (c == null || !c.isJsonObject()) return Map.of();
            for (Map.Entry<String, JsonElement> e : c.getAsJsonObject().entrySet()) {
                String key = normalize(e.getKey());
                // Keys that normalize alike collapse into one: "Village" and "minecraft:village"
                // become one key holding the later value.
                if (key.isEmpty() || !isJsonString(e.getValue())) continue;
                out.put(key, e.getValue().getAsString().trim());
            }
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 结构图标数据解析失败（已跳过）: {}", String.valueOf(t));
        }
        // Returned read-only, and entries collected before a failure are kept.
        return Collections.unmodifiableMap(out);
    }

    /** 只接受非空白的 JSON 字符串原语（拒对象/数组/数字/布尔）。 */
    private static boolean isJsonString(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                && !e.getAsString().isBlank();
    }

    /** 归一化：trim + 小写；裸 id（无 {@code :}）补 {@code minecraft:}。 */
    private static String normalize(String key) {
        String s = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
        // Examples: " Igloo " becomes "minecraft:igloo", "mymod:Ruin" becomes "mymod:ruin" with no
        // prefix added, and null or blank becomes "", which parseAll skips.
        return (s.isEmpty() || s.indexOf(':') >= 0) ? s : ("minecraft:" + s);
    }

    // ─────────────────────────── 懒加载 + 合并 ──────────────────────────

    /** 合并表（数据包层覆盖内置），物品 id 解析为 stack；无法解析的条目丢弃。 */
    private static Map<String, ItemStack> table() {
        Map<String, ItemStack> cached = loaded;
        // A cached table is reused until setDatapackLayer clears it.
        if (cached != null) return cached;
        Map<String, String> base = builtin();
        Map<String, String> dp = datapack;
        Map<String, String> raw;
        // Without a datapack layer the built-in map is used directly, skipping a copy.
        if (dp.isEmpty()) {
            raw = base;
        } else {
            Map<String, String> merged = new LinkedHashMap<>(base);
            // putAll lets datapack entries replace built-in ones with the same key: built-in {a→x}
            // plus datapack {a→y, b→z} gives {a→y, b→z}.
            merged.putAll(dp);
            raw = merged;
        }
        Map<String, ItemStack> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : raw.entrySet()) {
            ItemStack stack = resolve(e.getValue());
            // Entries whose item id does not resolve are dropped, so iconOf returns EMPTY for them
            // just as for unmapped structures.
            if (!stack.isEmpty()) out.put(e.getKey(), stack);
        }
        // Map.copyOf gives an immutable snapshot that readers can use without locking; it does not
        // keep insertion order.
        Map<String, ItemStack> snapshot = Map.copyOf(out);
        loaded = snapshot;
        LeiDiag.info("[LEI诊断] 结构图标（structure_icons.json）：内置 {} 条 / 数据包层 {} 条",
                base.size(), dp.size());
        return snapshot;
    }

    private static Map<String, String> builtin() {
        Map<String, String> b = builtin;
        if (b != null) return b;
        // The volatile read above skips the lock once the map is loaded; the second null check
        // inside the lock stops two threads from both parsing the resource.
        synchronized (StructureIconMap.class) {
            if (builtin == null) {
                Map<String, String> parsed = Map.of();
                try (InputStream in = StructureIconMap.class.getResourceAsStream(FILE)) {
                    if (in == null) {
                        LazyEnoughItems.LOGGER.warn("[LEI降级] 结构图标数据加载失败（已跳过）: {}", FILE);
                    } else {
                        parsed = parseAll(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                } catch (Throwable t) {
                    LazyEnoughItems.LOGGER.warn("[LEI降级] 结构图标数据加载失败（已跳过）: {}", String.valueOf(t));
                }
                // Assigned even when loading failed, so a missing or broken resource is not
                // retried.
                builtin = parsed;
            }
            return builtin;
        }
    }

    /** 物品 id 串 → ItemStack（ITEM 注册表）；非法 id / 缺失项返回 {@link ItemStack#EMPTY}。 */
    private static ItemStack resolve(String itemId) {
        if (itemId == null || itemId.isBlank()) return ItemStack.EMPTY;
        // tryParse returns null instead of throwing on a malformed id.
        ResourceLocation rl = ResourceLocation.tryParse(itemId.trim());
        if (rl == null) return ItemStack.EMPTY;
        // The item registry returns air for unknown ids, which the next check treats as missing.
        Item item = BuiltInRegistries.ITEM.get(rl);
        if (item == null || item == Items.AIR) return ItemStack.EMPTY;
        return new ItemStack(item);
    }
}

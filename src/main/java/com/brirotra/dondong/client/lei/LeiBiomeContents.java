/*
 * Maps biome paths to the item stacks listed as that biome's contents. A bundled JSON resource is
 * parsed into id lists, and an optional datapack layer replaces entries by key. The merged ids are
 * then resolved against the item registry into a cached table. features and size build that table
 * lazily, and setDatapackLayer swaps the layer and drops the cache so the next lookup rebuilds it.
 * Read and parse failures are logged as warnings and yield empty data instead of exceptions.
 */
package com.brirotra.dondong.client.lei;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.brirotra.dondong.LazyEnoughItems;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class LeiBiomeContents {

    public static final String FILE = "/assets/lazy_enough_items/lei/biome_contents.json";

    /**
     * Holds the bundled table after its first read; setDatapackLayer never clears it, so the
     * resource is read again only while this is still null.
     */
    private static volatile Map<String, List<String>> builtin = null;
    /**
     * Immutable copy of the current datapack layer; an empty map means no override.
     */
    private static Map<String, List<String>> datapack = Map.of();
    /**
     * Resolved table; null means the next table() call merges and resolves everything again.
     */
    private static volatile Map<String, List<ItemStack>> loaded = null;

    private LeiBiomeContents() {
    }

    /**
     * Keys are trimmed and lowercased before lookup, so " Plains " finds "plains"; a null, blank
     * or unknown path gives an empty list.
     */
    public static List<ItemStack> features(String biomePath) {
        if (biomePath == null || biomePath.isBlank()) {
            return List.of();
        }
        List<ItemStack> list = table().get(normalize(biomePath));
        return list == null ? List.of() : list;
    }

    public static int size() {
        return table().size();
    }

    public static synchronized void setDatapackLayer(Map<String, List<String>> layer) {
        // Null or empty clears the layer, and resetting loaded makes the next lookup pick up the
        // change.
        datapack = layer == null || layer.isEmpty() ? Map.of() : Map.copyOf(layer);
        loaded = null;
    }

    public static Map<String, List<String>> parseAll(String json) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        try {
            JsonElement root = JsonParser.parseString(json);
            // A root that is not an object, such as a bare array, gives an empty map.
            if (root == null || !root.isJsonObject()) {
                return out;
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                JsonElement value = e.getValue();
                if (value == null || !value.isJsonArray()) {
                    continue; // 非数组值忽略
                }
                List<String> ids = new ArrayList<>();
                for (JsonElement el : value.getAsJsonArray()) {
                    // Only primitives are kept; getAsString turns a number like 5 into "5", while
                    // nested arrays or objects are skipped.
                    if (el != null && el.isJsonPrimitive()) {
                        ids.add(el.getAsString());
                    }
                }
                String key = normalize(e.getKey());
                // Entries with a blank key or no ids are dropped. Keys that normalize alike, like
                // "Plains" and "plains", overwrite each other, so the later one wins.
                if (!key.isEmpty() && !ids.isEmpty()) {
                    out.put(key, List.copyOf(ids));
                }
            }
        } catch (Throwable t) {
            // Any failure, including bad JSON syntax, still returns whatever entries were
            // collected before it.
            LazyEnoughItems.LOGGER.warn("[LEI降级] 群系内容解析失败（已跳过）: {}", String.valueOf(t));
        }
        return out;
    }

    private static String normalize(String key) {
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
    }

    private static Map<String, List<ItemStack>> table() {
        Map<String, List<ItemStack>> cached = loaded;
        if (cached != null) {
            return cached;
        }
        Map<String, List<ItemStack>> parsed = parse();
        loaded = parsed;
        return parsed;
    }

    private static Map<String, List<String>> rawTable() {
        Map<String, List<String>> base = builtin;
        if (base == null) {
            base = readBuiltin();
            builtin = base;
        }
        if (datapack.isEmpty()) {
            return base;
        }
        // The copy keeps the built-in order, and putAll replaces a whole id list per key rather
        // than appending to it.
        Map<String, List<String>> merged = new LinkedHashMap<>(base);
        merged.putAll(datapack);
        return merged;
    }

    private static Map<String, List<String>> readBuiltin() {
        // The leading slash resolves the path from the classpath root.
        try (InputStream in = LeiBiomeContents.class.getResourceAsStream(FILE)) {
            if (in == null) {
                LazyEnoughItems.LOGGER.warn("[LEI降级] 群系内容数据加载失败（已跳过）: {}", FILE);
                return Map.of();
            }
            return parseAll(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 群系内容数据加载失败（已跳过）: {}", String.valueOf(t));
            return Map.of();
        }
    }

    private static Map<String, List<ItemStack>> parse() {
        Map<String, List<ItemStack>> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : rawTable().entrySet()) {
            List<ItemStack> stacks = new ArrayList<>();
            for (String id : e.getValue()) {
                ItemStack stack = resolve(id);
                // Ids that do not resolve are dropped, and a biome left with no items is omitted
                // entirely.
                if (!stack.isEmpty()) {
                    stacks.add(stack);
                }
            }
            if (!stacks.isEmpty()) {
                out.put(e.getKey(), List.copyOf(stacks));
            }
        }
        LazyEnoughItems.LOGGER.info("[LEI] 群系内容已载入 {} 个群系（数据包层 {} 条）", out.size(), datapack.size());
        return out;
    }

    private static ItemStack resolve(String id) {
        if (id == null || id.isBlank()) {
            return ItemStack.EMPTY;
        }
        // tryParse returns null for malformed ids, and an id without a namespace falls into the
        // default "minecraft" namespace.
        ResourceLocation rl = ResourceLocation.tryParse(id.trim());
        if (rl == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.get(rl);
        // The item registry returns air for unknown ids, so air is treated the same as not found.
        if (item == null || item == Items.AIR) {
            return ItemStack.EMPTY;
        }
        return new ItemStack(item);
    }
}

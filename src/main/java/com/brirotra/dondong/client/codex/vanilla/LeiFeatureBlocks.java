/*
 * Loads a bundled JSON resource once into an immutable map from feature type id to the blocks it
 * stands for, and answers lookups from that map. blocksOf is the only public entry point; table
 * publishes the parsed map through a volatile field with double-checked locking. parse, putEntry
 * and resolveBlock turn the entries into block lists and count what had to be skipped, so a bad
 * resource degrades to an empty table rather than an exception.
 */
package com.brirotra.dondong.client.codex.vanilla;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.LoggerFactory;

/**
 * 特征种类 → 方块的查询表，数据来自内置资源 lei/feature_blocks.json。
 * 条目形 {"type":"<特征种类>","blocks":["<方块 id>",...]}。
 * 资源缺失/解析失败 → 空表。
 */
public final class LeiFeatureBlocks {
    private static final String RESOURCE = "/assets/lazy_enough_items/lei/feature_blocks.json";
    private static final String KEY_ENTRIES = "featureBlocks";
    private static final String KEY_TYPE = "type";
    private static final String KEY_BLOCKS = "blocks";

    /** 首次访问时解析并发布，之后只读。 */
    private static volatile Map<String, List<Block>> table;

    private LeiFeatureBlocks() {}

    /** type 对应的方块（不可变），缺键 = 空。 */
    public static List<Block> blocksOf(final String typeId) {
        if (typeId == null || typeId.isEmpty()) return List.of();
        final List<Block> blocks = table().get(typeId);
        // Returns the stored immutable list itself; an unknown type gets an empty list.
        return blocks == null ? List.of() : blocks;
    }

    private static Map<String, List<Block>> table() {
        // Reading the volatile field once into a local keeps the common path to a single volatile
        // read.
        final Map<String, List<Block>> cached = table;
        if (cached != null) return cached;
        synchronized (LeiFeatureBlocks.class) {
            // Rechecked under the class lock so concurrent first callers parse only once.
            if (table == null) table = parse();
            return table;
        }
    }

    /** 读取并解析内置资源；失败时记日志并返回空表。 */
    private static Map<String, List<Block>> parse() {
        final Map<String, List<Block>> out = new HashMap<>();
        try (InputStream in = LeiFeatureBlocks.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                LoggerFactory.getLogger("LEI").warn("[LEI] builtin feature blocks resource missing: {}", RESOURCE);
                return Map.of();
            }
            final JsonElement root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // The root must be an object holding a featureBlocks array; anything else logs a
            // warning and yields an empty table.
            final JsonElement entries = root.isJsonObject() ? root.getAsJsonObject().get(KEY_ENTRIES) : null;
            if (entries == null || !entries.isJsonArray()) {
                LoggerFactory.getLogger("LEI").warn("[LEI] builtin feature blocks array missing: {}", KEY_ENTRIES);
                return Map.of();
            }
            int skipped = 0;
            // Skip counts add up across entries, e.g. one malformed entry plus two unresolvable
            // ids in another entry logs 3.
            for (final JsonElement e : entries.getAsJsonArray()) skipped += putEntry(out, e);
            if (skipped > 0) LoggerFactory.getLogger("LEI").warn(
                    "[LEI] builtin feature blocks entries/ids skipped: {}", Integer.valueOf(skipped));
        } catch (final Throwable t) {
            LoggerFactory.getLogger("LEI").warn(
                    "[LEI] builtin feature blocks parse failed, empty table used: {}", t.toString());
            return Map.of();
        }
        return Collections.unmodifiableMap(out);
    }

    /** 放一条条目入表，返回跳过计数——形态坏的条目记 1，无法解析的方块 id 各记 1，不抛。 */
    private static int putEntry(final Map<String, List<Block>> out, final JsonElement e) {
        if (e == null || !e.isJsonObject()) return 1;
        final JsonObject obj = e.getAsJsonObject();
        final JsonElement typeEl = obj.get(KEY_TYPE);
        final JsonElement blocksEl = obj.get(KEY_BLOCKS);
        if (typeEl == null || !typeEl.isJsonPrimitive() || !typeEl.getAsJsonPrimitive().isString()
                || blocksEl == null || !blocksEl.isJsonArray()) return 1;
        final String typeId = typeEl.getAsString();
        final List<Block> blocks = new ArrayList<>();
        int skipped = 0;
        for (final JsonElement b : blocksEl.getAsJsonArray()) {
            final Block resolved = resolveBlock(b);
            if (resolved == null) skipped++;
            else blocks.add(resolved);
        }
        // An entry with an empty type or no resolvable blocks adds nothing, and a later entry with
        // the same type replaces an earlier one.
        if (!typeId.isEmpty() && !blocks.isEmpty()) out.put(typeId, List.copyOf(blocks));
        return skipped;
    }

    /** 解析单个方块 id（非法 id / 空气 → null）。 */
    private static Block resolveBlock(final JsonElement el) {
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) return null;
        final ResourceLocation id = ResourceLocation.tryParse(el.getAsString());
        if (id == null) return null;
        final Block block = BuiltInRegistries.BLOCK.get(id);
        // A null lookup or one equal to air counts as unresolved, so air never appears in the
        // table.
        return block == null || block == Blocks.AIR ? null : block;
    }
}

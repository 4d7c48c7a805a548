/*
 * Supplies extra per-entity data (breeding food tag, taming items, a tip and an xp value) from a
 * table that merges bundled JSON with an optional datapack layer. Every lookup normalizes the id
 * to trimmed lowercase and reads table(), which builds the merged map on first use and caches it
 * in loaded. The bundled baseline is parsed once by builtin() through parseAll. setDatapackLayer
 * replaces the override layer and clears the cache, so the next lookup rebuilds the merge. Missing
 * ids give null, empty strings or empty lists rather than exceptions.
 */
package com.brirotra.dondong.client.lei;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirotra.dondong.LazyEnoughItems;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 生物补录：以随模组交付的静态 JSON（{@code assets/lazy_enough_items/lei/entity_extra.json}）提供
 * 繁育食物标签、驯服物品、机制提示与经验值；数据包层可逐条覆盖同 id 条目。
 *
 * <p>各方法均缺省安全（未命中返 {@code null} 或空值），查询走内存表。
 */
public final class LeiEntityExtra {

    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root.
     */
    public static final String FILE = "/assets/lazy_enough_items/lei/entity_extra.json";

    /**
     * 生物补录条目：{@code tameItems} 为物品 id 列表（取名时再解析，未知 id 跳过），{@code xp} 缺省为 {@code null}。
     */
    public record Entry(String foodTag, List<String> tameItems, String tip, Integer xp) {}

    /** 内置基线表：首次访问时从 mod jar 懒加载，数据包层在其上合并。 */
    private static volatile Map<String, Entry> builtin = null;

    /** 数据包覆盖层：逐条覆盖内置表中同 id 条目。 */
    private static volatile Map<String, Entry> datapackOverride = Map.of();

    /** 合并后的缓存表（数据包层变更后失效）。 */
    private static volatile Map<String, Entry> loaded = null;

    /**
     * Middle dot placed between food item names.
     */
    private static final char FOOD_SEPARATOR = '\u00b7';

    private LeiEntityExtra() {
    }

    /** 繁育食物回显串（解析食物标签 → 物品名，· 分隔，最多 4 项）；未登记/空标签 → {@code ""}。 */
    public static String breedFood(String id) {
        // Resolves the food tag from the built-in item registry and joins the hover names of the
        // tag's first four items; an unparsable or unknown tag, or any exception, gives "". For
        // example a six-item tag gives "A·B·C·D".
        Entry e = entry(id);
        if (e == null || e.foodTag() == null) {
            return "";
        }
        try {
            ResourceLocation rl = ResourceLocation.tryParse(e.foodTag());
            if (rl == null) {
                return "";
            }
            TagKey<Item> tk = ItemTags.create(rl);
            StringBuilder sb = new StringBuilder();
            HolderSet.Named<Item> set = BuiltInRegistries.ITEM.getTag(tk).orElse(null);
            if (set != null) {
                int n = 0;
                for (Holder<Item> h : set) {
                    // n counts appended names, so at most four names are produced.
                    if (n >= 4) {
                        break;
                    }
                    if (sb.length() > 0) {
                        sb.append(FOOD_SEPARATOR);
                    }
                    sb.append(new ItemStack(h.value()).getHoverName().getString());
                    n++;
                }
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * 驯服所需物品名列表（{@code tameItems} 中的物品 id 解析为本地化名 {@link ItemStack#getHoverName()}）。
     * 未命中 / 空列表 → 空列表；无法解析或未注册的物品 id 跳过。
     */
    public static List<String> tameItems(String id) {
        Entry e = entry(id);
        if (e == null || e.tameItems().isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        for (String itemId : e.tameItems()) {
            try {
                ResourceLocation ir = ResourceLocation.tryParse(itemId);
                if (ir == null) {
                    continue;
                }
                Item it = BuiltInRegistries.ITEM.get(ir);
                // The air check also drops ids that resolve to air.
                if (it == null || it == Items.AIR) {
                    continue;
                }
                out.add(new ItemStack(it).getHoverName().getString());
            } catch (Throwable ignored) {
                // A failure on one item is logged and the remaining items are still processed.
                LazyEnoughItems.LOGGER.warn("[LEI降级] 生物补录驯服物品名解析失败（按设计忽略）", ignored);
            }
        }
        return out;
    }

    /** 机制提示；未登记 → {@code null}。 */
    public static String tip(String id) {
        Entry e = entry(id);
        return e == null ? null : e.tip();
    }

    /** 补录经验值；未登记 → {@code null}。 */
    public static Integer xp(String id) {
        Entry e = entry(id);
        return e == null ? null : e.xp();
    }

    /**
     * Calling this forces the merged table to be built.
     */
    public static int size() {
        return table().size();
    }

    /**
     * 数据包覆盖注入：id 规范为小写后逐条覆盖内置基线中的同 id 条目。传空/null → 撤销覆盖回默认。
     */
    public static synchronized void setDatapackLayer(Map<String, Entry> layer) {
        // A null or empty layer clears the override and invalidates the cache, which restores the
        // bundled baseline.
        if (layer == null || layer.isEmpty()) {
            datapackOverride = Map.of();
            loaded = null;
            return;
        }
        Map<String, Entry> normalized = new LinkedHashMap<>();
        for (Map.Entry<String, Entry> e : layer.entrySet()) {
            // Blank keys and null entries are skipped; keys differing only by case or surrounding
            // spaces collapse, and the later one wins.
            if (e.getKey() == null || e.getKey().isBlank() || e.getValue() == null) {
                continue;
            }
            normalized.put(e.getKey().trim().toLowerCase(Locale.ROOT), e.getValue());
        }
        datapackOverride = Map.copyOf(normalized);
        // Clearing the cache makes the next table() call rebuild the merge with the new layer.
        loaded = null;
        if (!datapackOverride.isEmpty()) {
            LazyEnoughItems.LOGGER.info("[LEI诊断] 数据包生物补录：{} 只", datapackOverride.size());
        }
    }

    private static Entry entry(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        // Uses the same trim and lowercase normalization as parseAll, so " Minecraft:Cow" matches
        // "minecraft:cow".
        return table().get(id.trim().toLowerCase(Locale.ROOT));
    }

    /** 合并视图（缓存）：数据包覆盖层逐条盖在内置基线之上；无覆盖时直接复用内置表。 */
    private static Map<String, Entry> table() {
        Map<String, Entry> cached = loaded;
        if (cached != null) {
            return cached;
        }
        Map<String, Entry> base = builtin();
        Map<String, Entry> dp = datapackOverride;
        Map<String, Entry> merged;
        if (dp.isEmpty()) {
            merged = base;
        } else {
            // putAll replaces whole entries, not single fields; a datapack cow with only a tip
            // replaces a bundled cow that had xp 3, leaving xp null.
            Map<String, Entry> m = new LinkedHashMap<>(base);
            m.putAll(dp);
            merged = Map.copyOf(m);
        }
        loaded = merged;
        // This logs each time the cache is rebuilt, not only on the first load.
        LazyEnoughItems.LOGGER.info("[LEI] 生物补录已载入 {} 只（数据包层 {} 条）：{}", merged.size(), dp.size(), FILE);
        return merged;
    }

    private static Map<String, Entry> builtin() {
        Map<String, Entry> b = builtin;
        if (b != null) {
            return b;
        }
        // Double-checked lazy load; a missing or broken resource stores an empty map, which is
        // non-null, so loading is not retried.
        synchronized (LeiEntityExtra.class) {
            if (builtin == null) {
                Map<String, Entry> parsed = Map.of();
                try (InputStream in = LeiEntityExtra.class.getResourceAsStream(FILE)) {
                    if (in == null) {
                        LazyEnoughItems.LOGGER.warn("[LEI降级] 生物补录数据加载失败（已跳过）: {}", FILE);
                    } else {
                        parsed = parseAll(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                } catch (Throwable t) {
                    LazyEnoughItems.LOGGER.warn("[LEI降级] 生物补录数据加载失败（已跳过）: {}", String.valueOf(t));
                }
                builtin = parsed;
            }
            return builtin;
        }
    }

    /** entity_extra 文档 → id→Entry：`entities` 为对象映射 entity id→记录对象（繁育 / 驯服 / 机制 / 经验）；id 转小写作 key，单条缺省/异常跳过。 */
    public static Map<String, Entry> parseAll(String json) {
        Map<String, Entry> out = new LinkedHashMap<>();
        try {
            JsonElement root = JsonParser.parseString(json);
            if (root == null || !root.isJsonObject()) {
                LazyEnoughItems.LOGGER.warn("[LEI降级] 生物补录数据解析失败（已跳过）");
                return Map.of();
            }
            JsonElement entities = root.getAsJsonObject().get("entities");
            if (entities == null || !entities.isJsonObject()) {
                LazyEnoughItems.LOGGER.warn("[LEI降级] 生物补录数据缺少 entities 对象（已跳过）");
                return Map.of();
            }
            for (Map.Entry<String, JsonElement> e : entities.getAsJsonObject().entrySet()) {
                // Entries whose value is not a JSON object are skipped.
                if (e.getKey() == null || !(e.getValue() instanceof JsonObject obj)) {
                    continue;
                }
                Entry entry = readEntry(obj);
                if (entry != null) {
                    // Keys that collide after lowercasing keep the later entry.
                    out.put(e.getKey().trim().toLowerCase(Locale.ROOT), entry);
                }
            }
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 生物补录数据解析失败（已跳过）: {}", String.valueOf(t));
            return Map.of();
        }
        return Map.copyOf(out);
    }

    private static Entry readEntry(JsonObject o) {
        try {
            // Any primitive is accepted and read as a string, so a numeric foodTag becomes its
            // text form.
            String foodTag = o.has("foodTag") && o.get("foodTag").isJsonPrimitive()
                    ? o.get("foodTag").getAsString().trim() : null;
            String tip = o.has("tip") && o.get("tip").isJsonPrimitive()
                    ? o.get("tip").getAsString().trim() : null;
            // xp is set only when the value is a JSON number; otherwise it stays null.
            Integer xp = o.has("xp") && o.get("xp").isJsonPrimitive()
                    && o.get("xp").getAsJsonPrimitive().isNumber() ? o.get("xp").getAsInt() : null;
            List<String> tame = new ArrayList<>();
            // Only non-empty primitive array elements are kept, trimmed; a missing or non-array
            // tameItems gives an empty list.
            JsonElement ti = o.get("tameItems");
            if (ti != null && ti.isJsonArray()) {
                for (JsonElement el : ti.getAsJsonArray()) {
                    if (el != null && el.isJsonPrimitive()) {
                        String s = el.getAsString().trim();
                        if (!s.isEmpty()) {
                            tame.add(s);
                        }
                    }
                }
            }
            // Blank foodTag or tip becomes null, and the taming list is stored as an immutable
            // copy.
            return new Entry(foodTag == null || foodTag.isEmpty() ? null : foodTag, List.copyOf(tame),
                    tip == null || tip.isEmpty() ? null : tip, xp);
        } catch (Throwable t) {
            // A failure in one entry returns null, which parseAll skips without dropping the other
            // entries.
            return null;
        }
    }
}

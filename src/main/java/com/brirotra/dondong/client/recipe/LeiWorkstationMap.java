/*
 * Maps a recipe type id to the item id of the station that runs it, and lists the extra machines
 * for a type. resolve tries the datapack layer, then the builtin JSON table read once from the
 * classpath, then PatchRegistry, and finally a heuristic over the registry item paths in the
 * type's namespace, tagging each answer with the rule that matched. The builtin tables, the
 * datapack tables and the per-namespace item index live in volatile static fields. The builtin
 * table and the index are built lazily under the class lock and never reloaded, while
 * setDatapackLayer can swap in new datapack tables at any time. suggest ranks candidate items for
 * a type by name similarity.
 */
package com.brirotra.dondong.client.recipe;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirotra.dondong.LazyEnoughItems;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * 配方类型 → 工作站物品 id 的解析。三层：
 * <ol>
 *   <li><b>数据包层</b>（最高）：由 {@link #setDatapackLayer} 设置，同名类型盖过内置。</li>
 *   <li><b>内置层</b>：{@code assets/lazy_enough_items/lei/workstations.json}。</li>
 *   <li><b>启发式兜底</b>：{@code <ns>:<type_path>} 本身是物品 → 直接用；否则前缀 {@code <path>_} →
 *       首段 token 相同的物品。只取注册表里<b>真实存在</b>的物品。</li>
 * </ol>
 * <p>额外机器 {@code extraMachines}：配方还能在哪些机器上跑（不止主工作台），同样数据包优先。
 */
public final class LeiWorkstationMap {

    /**
     * Absolute classpath path, read through getResourceAsStream when the builtin layer is first
     * needed.
     */
    private static final String RESOURCE = "/assets/lazy_enough_items/lei/workstations.json";

    private LeiWorkstationMap() {}

    // ─── 解析结果 ──────────────────────────────────────────────────────────

    /** 一次解析：命中的站点 + 命中规则。 */
    public record Hit(String itemId, String rule) {}

    // ─── 数据包层 / 内置表 ────────────────────────────────────────────────

    /** 一份映射表：{@code workstations}（主工作台）+ {@code extraMachines}（额外机器组）。 */
    public record Tables(Map<String, String> workstations, Map<String, List<String>> extraMachines) {
        /**
         * Shared empty tables, also cached as the builtin layer when the resource is missing or
         * fails to load.
         */
        public static final Tables EMPTY = new Tables(Map.of(), Map.of());

        public boolean isEmpty() {
            return workstations.isEmpty() && extraMachines.isEmpty();
        }
    }

    /** 内置层（读一次后常驻）。 */
    private static volatile Tables BUILTIN = null;
    /** 数据包层（空 = 退回内置）。 */
    private static volatile Map<String, String> DATAPACK = Map.of();
    /**
     * Datapack extraMachines layer; a key here replaces the builtin list for that type instead of
     * merging with it.
     */
    private static volatile Map<String, List<String>> DATAPACK_EXTRA = Map.of();
    /** {@code <ns>} → 该命名空间下全部物品路径（懒建一次后复用）。 */
    private static volatile Map<String, List<String>> ITEM_PATHS = null;

    // ─── 对外接口 ──────────────────────────────────────────────────────────

    /**
     * 解析 {@code typeId} 的工作站：数据包优先，其次内置、模组补丁，最后启发式。
     * @param typeId 配方类型 id（{@code <ns>:<path>}）
     * @return 命中项；id 为空或未命中时为 {@code null}
     */
    public static Hit resolve(String typeId) {
        if (typeId == null || typeId.isEmpty()) return null;
        // 数据包覆盖：最高优先级
        String dp = DATAPACK.get(typeId);
        // Blank datapack or builtin values are treated as absent and fall through to the next
        // layer; the patch layer only needs a non-null result.
        if (dp != null && !dp.isBlank()) return new Hit(dp, "datapack");
        // 内置表
        String in = builtin().workstations().get(typeId);
        if (in != null && !in.isBlank()) return new Hit(in, "builtin");
        String patched = com.brirotra.dondong.compat.PatchRegistry.workstationFor(typeId);
        if (patched != null) return new Hit(patched, "patch");
        // 启发式兜底
        return heuristic(typeId);
    }

    /**
     * 该配方类型能跑在哪些额外机器上。
     * 数据包优先，同名覆盖；无 → 空 List。
     */
    public static List<String> extraMachines(String typeId) {
        // Null or empty ids give an empty list rather than null, so callers can iterate without
        // checks.
        if (typeId == null || typeId.isEmpty()) return List.of();
        List<String> dp = DATAPACK_EXTRA.get(typeId);
        if (dp != null) return dp;
        List<String> in = builtin().extraMachines().get(typeId);
        return in == null ? List.of() : in;
    }

    /** 覆盖数据包层；传空 = 清空回退内置。 */
    public static void setDatapackLayer(Map<String, String> layer) {
        setDatapackLayer(layer, Map.of());
    }

    public static void setDatapackLayer(Map<String, String> layer, Map<String, List<String>> extraLayer) {
        // Map.copyOf takes an unmodifiable snapshot and throws NullPointerException on null keys
        // or values; a null layer clears to empty.
        DATAPACK = layer == null ? Map.of() : Map.copyOf(layer);
        DATAPACK_EXTRA = extraLayer == null ? Map.of() : Map.copyOf(extraLayer);
        // Logs only when at least one table is non-empty, so clearing both layers is silent.
        if (!DATAPACK.isEmpty() || !DATAPACK_EXTRA.isEmpty()) {
            LazyEnoughItems.LOGGER.info("[LEI] 数据包机器映射：{} 条 / 额外机器 {} 个类型", DATAPACK.size(), DATAPACK_EXTRA.size());
        }
    }

    /** 当前数据包层（不含内置兜底）。 */
    public static Map<String, String> datapackTable() { return DATAPACK; }

    public static Map<String, List<String>> datapackExtraTable() { return DATAPACK_EXTRA; }

    /** 内置层（主工作台）。 */
    public static Map<String, String> builtinTable() { return builtin().workstations(); }

    public static Map<String, List<String>> builtinExtraTable() { return builtin().extraMachines(); }

    /** 按同命名空间物品路径的相似度给出候选工作站 id。空 id / 空路径返空。 */
    public static List<String> suggest(String typeId, int limit) {
        if (typeId == null || typeId.isEmpty()) return List.of();
        int c = typeId.indexOf(':');
        // An id without a colon is treated as a path in the minecraft namespace, e.g. smithing
        // becomes minecraft:smithing.
        String ns = c > 0 ? typeId.substring(0, c) : "minecraft";
        String path = c > 0 ? typeId.substring(c + 1) : typeId;
        List<String> paths = itemsIn(ns);
        // A namespace with no items or an empty path yields no suggestions.
        if (paths.isEmpty() || path.isEmpty()) return List.of();
        // 权重：精确(100) > 前缀(80) > 含整段(60) > 首 token 相同(50) > 含首 token(30)；BlockItem(+10)
        // 同档内 path 越短越靠前
        String tok = path.contains("_") ? path.substring(0, path.indexOf('_')) : path;
        java.util.Map<String, Integer> top = new java.util.LinkedHashMap<>();
        for (String p : paths) {
            int w = 0;
            // Tiers are tested in order and the first match sets the weight; the 60 tier also
            // catches item paths contained in the type path, not just the reverse.
            if (p.equals(path)) w = 100;
            else if (p.startsWith(path + "_")) w = 80;
            else if (p.contains(path) || path.contains(p)) w = 60;
            else { String pt = p.contains("_") ? p.substring(0, p.indexOf('_')) : p;
                // Token tiers need a token of at least four characters; unlike heuristic, a path
                // with no underscore uses the whole path as its token.
                if (pt.equals(tok) && tok.length() >= 4) w = 50;
                else if (tok.length() >= 4 && p.contains(tok)) w = 30;
            }
            if (w == 0) continue;
            if (isBlock(ns, p)) w += 10;
            // Score is tier times 1000 minus path length, so length only breaks ties within a
            // tier; for minecraft:smithing the block item smithing_table scores 80 + 10 = 90,
            // giving 90000 - 14 = 89986.
            top.put(ns + ":" + p, w * 1000 - p.length());
        }
        // Equal scores keep the alphabetical order from itemsIn because sorting an ordered stream
        // is stable; a limit below 1 still allows one result.
        return top.entrySet().stream()
                .sorted(java.util.Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(Math.max(1, limit))
                .map(java.util.Map.Entry::getKey)
                .toList();
    }

    // ─── JSON 解析 ─────────────────────────────────────────────────────────

    /** 解析一段 JSON，只取 {@code type→id} 映射。 */
    public static Map<String, String> parse(String json) {
        // Shortcut over parseAll that drops the extraMachines part.
        return parseAll(json).workstations();
    }

    /**
     * 拆 {@code workstations} 与 {@code extraMachines} 两个对象。
     * 前者 {@code type→id} 单值；后者 {@code type→(id | List<id>)}，顶层无 extraMachines 键 → 空表。
     * 解析宽容——单条坏项跳过、整体不挂。
     */
    public static Tables parseAll(String json) {
        Map<String, String> ws = new LinkedHashMap<>();
        Map<String, List<String>> extra = new LinkedHashMap<>();
        try {
            // Any exception, including a root that is not an object, is caught below, and the
            // entries read so far are still returned.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            JsonElement wE = root.get("workstations");
            if (wE != null && wE.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : wE.getAsJsonObject().entrySet()) {
                    // Non-string values and blank keys or ids are skipped one entry at a time.
                    if (!e.getValue().isJsonPrimitive() || !e.getValue().getAsJsonPrimitive().isString()) continue;
                    String type = e.getKey(), item = e.getValue().getAsString();
                    if (type == null || type.isBlank() || item == null || item.isBlank()) continue;
                    ws.put(type, item);
                }
            }
            JsonElement xE = root.get("extraMachines");
            if (xE != null && xE.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : xE.getAsJsonObject().entrySet()) {
                    List<String> items = new ArrayList<>();
                    JsonElement v = e.getValue();
                    // A value may be a single id or an array; non-string or blank array elements
                    // are dropped, and a type left with no ids is omitted.
                    if (isJsonString(v)) items.add(v.getAsString());
                    else if (v.isJsonArray()) {
                        for (JsonElement it : v.getAsJsonArray())
                            if (isJsonString(it)) items.add(it.getAsString());
                    }
                    if (e.getKey() == null || e.getKey().isBlank() || items.isEmpty()) continue;
                    extra.put(e.getKey(), List.copyOf(items));
                }
            }
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 机器映射解析失败：{}", t.toString());
        }
        // Result maps are unmodifiable copies and do not keep the JSON key order.
        return new Tables(Map.copyOf(ws), Map.copyOf(extra));
    }

    private static boolean isJsonString(JsonElement e) {
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && !e.getAsString().isBlank();
    }

    // ─── 内置 ──────────────────────────────────────────────────────────────

    private static Tables builtin() {
        Tables cached = BUILTIN;
        // The fast path reads the volatile field once without locking; the check is repeated
        // inside the lock so only one thread loads the resource.
        if (cached != null) return cached;
        synchronized (LeiWorkstationMap.class) {
            if (BUILTIN == null) {
                Tables loaded = Tables.EMPTY;
                try (InputStream in = LeiWorkstationMap.class.getResourceAsStream(RESOURCE)) {
                    if (in != null) {
                        loaded = parseAll(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    } else {
                        LazyEnoughItems.LOGGER.warn("[LEI] 内置机器映射缺失: {}", RESOURCE);
                    }
                } catch (Throwable t) {
                    LazyEnoughItems.LOGGER.warn("[LEI] 内置机器映射加载失败：{}", t.toString());
                }
                // Stored even when loading failed, so a missing or broken resource is not read
                // again.
                BUILTIN = loaded;
            }
            return BUILTIN;
        }
    }

    // ─── 启发式 ────────────────────────────────────────────────────────────

    private static Hit heuristic(String typeId) {
        int c = typeId.indexOf(':');
        String ns = c > 0 ? typeId.substring(0, c) : "minecraft";
        String path = c > 0 ? typeId.substring(c + 1) : typeId;
        if (path.isEmpty()) return null;

        List<String> paths = itemsIn(ns);
        if (paths.isEmpty()) return null;

        // 1) 精确重名，最可信
        Hit exact = pick(ns, path, "name");
        if (exact != null) return exact;

        // 2) 前缀 path_，取更短 id，方块优先
        String shortestPrefBlock = null, shortestPrefAny = null;
        String prefix = path + "_";
        // The token rule only applies when the path has an underscore and the part before it is at
        // least four characters, e.g. alloy_smelting gives token alloy.
        String token = path.contains("_") ? path.substring(0, path.indexOf('_')) : null;
        boolean allowToken = token != null && token.length() >= 4;
        String tTok1Block = null, tTok1Any = null;

        for (String p : paths) {
            // A single pass collects both prefix and token candidates, keeping the shortest path
            // for each, split into block items and other items.
            if (p.startsWith(prefix)) {
                if (isBlock(ns, p)) shortestPrefBlock = shorter(shortestPrefBlock, p);
                else shortestPrefAny = shorter(shortestPrefAny, p);
            }
            if (allowToken) {
                int us = p.indexOf('_');
                String first = us > 0 ? p.substring(0, us) : p;
                if (first.equals(token)) {
                    if (isBlock(ns, p)) tTok1Block = shorter(tTok1Block, p);
                    else tTok1Any = shorter(tTok1Any, p);
                }
            }
        }
        // Block items win over other items before length is considered; for minecraft:smithing,
        // smithing_table is picked under the prefix rule when no item is named smithing.
        Hit bp = pick(ns, shortestPrefBlock != null ? shortestPrefBlock : shortestPrefAny, "prefix");
        if (bp != null) return bp;

        // 3) 首段 token 相同的物品，方块优先
        Hit t = pick(ns, tTok1Block != null ? tTok1Block : tTok1Any, "token");
        if (t != null) return t;

        // Null means no rule matched, and resolve passes that on to its caller.
        return null;
    }

    /** 该物品是否为方块物品。 */
    private static boolean isBlock(String ns, String path) {
        // Unparsable ids count as non-block.
        ResourceLocation rl = ResourceLocation.tryParse(ns + ":" + path);
        if (rl == null) return false;
        Item it = BuiltInRegistries.ITEM.get(rl);
        return it instanceof BlockItem;
    }

    /** 候选 path 在注册表里存在时返回命中，否则 {@code null}。 */
    private static Hit pick(String ns, String path, String rule) {
        if (path == null || path.isEmpty()) return null;
        ResourceLocation rl = ResourceLocation.tryParse(ns + ":" + path);
        if (rl == null) return null;
        Item it = BuiltInRegistries.ITEM.get(rl);
        // An id missing from the registry yields air, so this check lets only real items count as
        // hits.
        if (it == null || it == Items.AIR) return null;
        return new Hit(ns + ":" + path, rule);
    }

    private static String shorter(String a, String b) {
        if (a == null) return b;
        if (b == null) return a;
        // The shorter path wins, and equal lengths fall back to lexicographic order, e.g. a_b
        // beats a_bc and a_b beats a_c.
        if (a.length() != b.length()) return a.length() < b.length() ? a : b;
        return a.compareTo(b) <= 0 ? a : b;
    }

    private static List<String> itemsIn(String ns) {
        // 物品路径全索引：懒建一次，之后直接复用
        Map<String, List<String>> idx = ITEM_PATHS;
        // Same double-checked pattern as builtin; the index is built once and never rebuilt, so
        // items registered after the first call are not listed.
        if (idx == null) synchronized (LeiWorkstationMap.class) {
            if (ITEM_PATHS == null) {
                Map<String, List<String>> m = new TreeMap<>();
                for (Item it : BuiltInRegistries.ITEM) {
                    if (it == Items.AIR) continue;
                    ResourceLocation rl = BuiltInRegistries.ITEM.getKey(it);
                    if (rl == null) continue;
                    // Paths are grouped by namespace and each list is sorted, which gives suggest
                    // and heuristic a deterministic order.
                    m.computeIfAbsent(rl.getNamespace(), k -> new ArrayList<>()).add(rl.getPath());
                }
                for (List<String> l : m.values()) l.sort(Comparator.naturalOrder());
                ITEM_PATHS = m;
            }
            idx = ITEM_PATHS;
        }
        // An unknown namespace gives an empty list, which makes suggest and heuristic return no
        // result.
        return idx.getOrDefault(ns, List.of());
    }
}

/*
 * Decides which owners a loot table path belongs to, using exact-path and prefix rules. The rules
 * come from a bundled JSON resource merged with a datapack rule list that callers replace as a
 * whole. rules() builds the merged list lazily under the class lock, and datapack rules replace
 * built-in rules of the same kind and match string. isOwned and ownersOf scan the merged list and
 * memoize answers per path in bounded maps, while prefixesOf scans it on each call.
 * setDatapackLayer drops the merged list and both memo maps, so the next query rebuilds from both
 * layers.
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 战利品表归属规则——判定一张战利品表（按路径）归属哪些 owner。
 *
 * <p>**分层**：
 * <ul>
 *   <li>内置层 —— {@code assets/lazy_enough_items/lei/loot_owners.json}，首次查询时解析；</li>
 *   <li>数据包层 —— 由 {@link #setDatapackLayer(List)} 注入，同键规则覆盖内置层。</li>
 * </ul>
 *
 * <p><b>规则形状</b>（JSON 顶层 {@code {"owners": [...]}}）：
 * <ul>
 *   <li>{@code {"exact":"<path>","owner":"<owner>"}} —— 表路径完全相等时命中；</li>
 *   <li>{@code {"prefix":"<prefix>","owner":"<owner>"}} —— 表路径以该前缀开头时命中。</li>
 * </ul>
 * 同时含 {@code exact} 与 {@code prefix} 时按 {@code exact} 处理。一张表可同属多个 owner。
 */
public final class LeiLootOwners {

    /** 内置层资源路径。 */
    public static final String FILE = "/assets/lazy_enough_items/lei/loot_owners.json";

    /** 一条归属规则：{@code prefix} 为真时按前缀匹配 {@code match}，否则按完全相等匹配。 */
    public record Rule(String match, boolean prefix, String owner) {
    }

    /** 数据包层规则（整体替换引用）。 */
    private static volatile List<Rule> datapackLayer = List.of();

    /** 内置层缓存（首次查询时从资源解析一次）。 */
    private static volatile List<Rule> builtin = null;

    /** 内置层与数据包层合并后的规则；数据包层变更时置空重建。 */
    private static volatile List<Rule> merged = null;

    /** 按表路径缓存的查询结果，达到 {@link #MAX_MEMO} 时整体清空。 */
    private static final Map<String, Boolean> MEMO_OWNED = new ConcurrentHashMap<>();

    private static final Map<String, List<String>> MEMO_OWNERS = new ConcurrentHashMap<>();

    private static final int MAX_MEMO = 4096;

    private LeiLootOwners() {
    }

    /** 是否至少有一条规则命中该表路径。 */
    public static boolean isOwned(final String tablePath) {
        // Null or empty paths are never owned and are not memoized.
        if (tablePath == null || tablePath.isEmpty()) return false;
        final Boolean hit = MEMO_OWNED.get(tablePath);
        if (hit != null) return hit;
        boolean owned = false;
        for (final Rule r : rules()) {
            // Stops at the first matching rule, because only a yes or no is needed here.
            if (matches(r, tablePath)) { owned = true; break; }
        }
        // Reaching the cap clears the whole map before the put instead of evicting single entries.
        if (MEMO_OWNED.size() >= MAX_MEMO) MEMO_OWNED.clear();
        MEMO_OWNED.put(tablePath, owned);
        return owned;
    }

    /**
     * 命中该表路径的所有规则的 owner（去重，按规则顺序）；不可变列表。
     */
    public static List<String> ownersOf(final String tablePath) {
        if (tablePath == null || tablePath.isEmpty()) return List.of();
        final List<String> cached = MEMO_OWNERS.get(tablePath);
        if (cached != null) return cached;
        final List<String> out = new ArrayList<>();
        for (final Rule r : rules()) {
            // Example: the rules prefix "chests/" to a, exact "chests/village" to b, and prefix
            // "chests/v" to a give [a, b] for "chests/village". The third rule's owner is already
            // listed, so it is not repeated.
            if (matches(r, tablePath) && !out.contains(r.owner())) out.add(r.owner());
        }
        // The immutable copy is what gets cached, so callers cannot alter the memoized list.
        final List<String> value = List.copyOf(out);
        if (MEMO_OWNERS.size() >= MAX_MEMO) MEMO_OWNERS.clear();
        MEMO_OWNERS.put(tablePath, value);
        return value;
    }

    /**
     * 该 owner 的所有前缀规则的前缀（去重）。
     */
    public static List<String> prefixesOf(final String owner) {
        // Builds a new mutable list on every call and has no memo, so it always reflects the
        // current merged rules. Exact rules are ignored.
        final List<String> out = new ArrayList<>();
        if (owner == null || owner.isEmpty()) return out;
        for (final Rule r : rules()) {
            if (r.prefix() && owner.equals(r.owner()) && !out.contains(r.match())) out.add(r.match());
        }
        return out;
    }

    /** 合并后的规则总数。 */
    public static int size() {
        return rules().size();
    }

    /**
     * 替换数据包层规则（null 视为空），并清空合并结果与查询缓存。
     */
    public static void setDatapackLayer(final List<Rule> layer) {
        // List.copyOf throws on null elements, so the layer must not contain null rules.
        final List<Rule> copy = layer == null ? List.of() : List.copyOf(layer);
        datapackLayer = copy;
        // The memo maps are cleared along with the merged list, because their answers were
        // computed from the old rules.
        merged = null;
        MEMO_OWNED.clear();
        MEMO_OWNERS.clear();
        if (!copy.isEmpty()) {
            // Calling rules() here rebuilds the merged list at once, so the logged total covers
            // both layers.
            LazyEnoughItems.LOGGER.info("[LEI诊断] 数据包战利品归属规则：{} 条（合计 {} 条）",
                    copy.size(), rules().size());
        }
    }

    /** 解析规则 JSON；结构不符返回空表，无效条目跳过，解析异常记 WARN 并返回空表。 */
    public static List<Rule> parseAll(final String json) {
        final List<Rule> out = new ArrayList<>();
        try {
            final JsonElement root = JsonParser.parseString(json);
            final JsonElement arr = root != null && root.isJsonObject() ? root.getAsJsonObject().get("owners") : null;
            // A root that is not an object, or one without an owners array, gives an empty list
            // instead of an exception.
            if (arr == null || !arr.isJsonArray()) return List.of();
            for (final JsonElement el : arr.getAsJsonArray()) {
                final Rule r = ruleOf(el);
                if (r != null) out.add(r);
            }
        } catch (final Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 战利品归属规则解析失败（已跳过）：{}", String.valueOf(t));
            // Invalid entries are only skipped, but an exception discards every rule parsed so
            // far.
            return List.of();
        }
        return List.copyOf(out);
    }

    /** 解析一条规则；缺 {@code owner} 或既无 {@code exact} 也无 {@code prefix} 时返回 null。 */
    private static Rule ruleOf(final JsonElement el) {
        if (el == null || !el.isJsonObject()) return null;
        final JsonObject obj = el.getAsJsonObject();
        final String owner = stringOf(obj, "owner");
        if (owner == null) return null;
        final String exact = stringOf(obj, "exact");
        // exact takes precedence. Example: {"exact":"a","prefix":"b","owner":"x"} becomes an exact
        // rule for "a".
        if (exact != null) return new Rule(exact, false, owner);
        final String prefix = stringOf(obj, "prefix");
        return prefix == null ? null : new Rule(prefix, true, owner);
    }

    /** 取字符串字段（去首尾空白）；缺失、非字符串或空串返回 null。 */
    private static String stringOf(final JsonObject obj, final String name) {
        final JsonElement el = obj.get(name);
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) return null;
        final String v = el.getAsString().trim();
        // Because empty strings are rejected here, rules built by parseAll never have an empty
        // prefix that would match every path.
        return v.isEmpty() ? null : v;
    }

    private static boolean matches(final Rule rule, final String tablePath) {
        // Matching is case-sensitive and uses the path exactly as given.
        return rule.prefix() ? tablePath.startsWith(rule.match()) : tablePath.equals(rule.match());
    }

    /** 合并内置层与数据包层（同键时数据包层覆盖），双重检查锁惰性构建。 */
    private static List<Rule> rules() {
        List<Rule> cached = merged;
        if (cached != null) return cached;
        synchronized (LeiLootOwners.class) {
            if (merged == null) {
                final Map<String, Rule> byMatch = new LinkedHashMap<>();
                // Keys are "p:" or "e:" plus the match string, so an exact rule and a prefix rule
                // with the same text both survive. A datapack rule with an existing key replaces
                // the built-in rule but keeps its position, because LinkedHashMap does not reorder
                // re-inserted keys. Example: built-in exact "chests/a" to x and datapack exact
                // "chests/a" to y merge into one rule owned by y.
                for (final Rule r : builtin()) byMatch.put(keyOf(r), r);
                for (final Rule r : datapackLayer) byMatch.put(keyOf(r), r);
                merged = List.copyOf(byMatch.values());
            }
            return merged;
        }
    }

    /** 合并用的规则键：前缀规则与精确规则分开。 */
    private static String keyOf(final Rule r) {
        return (r.prefix() ? "p:" : "e:") + r.match();
    }

    /** 读取内置层（双重检查锁惰性加载；读不到则记 WARN 并使用空表）。 */
    private static List<Rule> builtin() {
        List<Rule> cached = builtin;
        if (cached != null) return cached;
        // rules() calls this while already holding the same class lock. Java monitors are
        // reentrant, so this nested block does not block.
        synchronized (LeiLootOwners.class) {
            if (builtin == null) {
                List<Rule> parsed = List.of();
                try (final InputStream in = LeiLootOwners.class.getResourceAsStream(FILE)) {
                    if (in == null) {
                        LazyEnoughItems.LOGGER.warn("[LEI降级] 战利品归属规则缺失（自动扩展将不跳过任何表）：{}", FILE);
                    } else {
                        parsed = parseAll(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                } catch (final Throwable t) {
                    LazyEnoughItems.LOGGER.warn("[LEI降级] 战利品归属规则读取失败（已跳过）：{}", String.valueOf(t));
                }
                // Set even when the resource is missing or unreadable, so the file is read at most
                // once.
                builtin = parsed;
            }
            return builtin;
        }
    }
}

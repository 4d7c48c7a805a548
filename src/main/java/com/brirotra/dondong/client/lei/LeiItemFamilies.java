/*
 * Maps an item id to a group name by matching the path part of the id against word lists from two
 * bundled text resources: a general one and one for building blocks. Each list is parsed on first
 * use into families, sorted so that families with longer words are tried first. The first family
 * with any matching word gives the result as namespace plus family key. Answers, including misses,
 * are memoized per id in a bounded map for each list. invalidate() drops both lists and both memo
 * maps, so the next lookup reloads.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 物品分组词表——按注册名 path 把物品归入分组。
 *
 * <p>**结构**：每行形如 {@code key | word1 | word2 | ...}，首词（去修饰）为分组名；
 * 空行与 {@code #} 开头的行忽略。各分组按最长词长度降序排列，取第一个命中的分组。
 */
public final class LeiItemFamilies {

    /** 通用分组词表。 */
    private static final String RES_FAMILY = "/assets/lazy_enough_items/lei/families.txt";

    /** 建筑分组词表。 */
    private static final String RES_BUILDING = "/assets/lazy_enough_items/lei/families_building.txt";

    /** 一族：分组名 key + 命中词列表。 */
    private record Family(String key, List<String> words) {
    }

    /**
     * 命中判定：
     * <ul>
     *   <li>前置 {@code _}：path 等于该词，或以 {@code _词} 结尾；</li>
     *   <li>后置 {@code _}：path 等于该词，或以 {@code 词_} 开头；</li>
     *   <li>裸词：path 等于该词、以 {@code 词_} 开头或以 {@code _词} 结尾。</li>
     * </ul>
     */
    private static boolean hit(final String path, final String word) {
        // Examples: "_slab" hits "slab" and "oak_slab" but not "slab_top". "stone_" hits
        // "stone_bricks" but not "smooth_stone". A bare "log" hits "log", "log_pile" and
        // "oak_log".
        if (word.startsWith("_")) {
            final String w = word.substring(1);
            return path.equals(w) || path.endsWith("_" + w);
        }
        if (word.endsWith("_") && word.length() > 1) {
            final String w = word.substring(0, word.length() - 1);
            return path.equals(w) || path.startsWith(w + "_");
        }
        return path.equals(word) || path.startsWith(word + "_") || path.endsWith("_" + word);
    }

    /** 去掉词的前置/后置 {@code _} 修饰。 */
    private static String strip(final String w) {
        // Example: "_slab" and "slab_" both become "slab". The result names the family and ranks
        // it by length.
        final String s = w.startsWith("_") ? w.substring(1) : w;
        return s.endsWith("_") && s.length() > 1 ? s.substring(0, s.length() - 1) : s;
    }

    private LeiItemFamilies() {
    }

    private static volatile List<Family> familyTokens = null;
    private static volatile List<Family> buildingTokens = null;

    /** 按物品 id 缓存的归属结果（{@link #familyOf}/{@link #buildingFamilyOf} 各一），达到 {@link #MAX_MEMO} 时整体清空。 */
    private static final Map<String, String> MEMO_FAMILY = new ConcurrentHashMap<>();

    private static final Map<String, String> MEMO_BUILDING = new ConcurrentHashMap<>();

    /**
     * Reaching this size clears the whole memo map instead of evicting single entries.
     */
    private static final int MAX_MEMO = 4096;

    /** 缓存中表示"无归属"的占位值。 */
    private static final String NONE = "\0";

    /** 清空词表与归属缓存。 */
    public static void invalidate() {
        familyTokens = null;
        buildingTokens = null;
        MEMO_FAMILY.clear();
        MEMO_BUILDING.clear();
    }

    /**
     * 物品 id 在通用分组词表中的分组（{@code ns:key}）；无命中返回 {@code null}。
     */
    public static String familyOf(final String itemId) {
        return memo(itemId, false);
    }

    /**
     * 物品 id 在建筑分组词表中的分组（{@code ns:key}）；无命中返回 {@code null}。
     */
    public static String buildingFamilyOf(final String itemId) {
        return memo(itemId, true);
    }

    private static String memo(final String itemId, final boolean building) {
        if (itemId == null) return null;
        final Map<String, String> memo = building ? MEMO_BUILDING : MEMO_FAMILY;
        final String hit = memo.get(itemId);
        // ConcurrentHashMap rejects null values, so a miss is stored as NONE and turned back into
        // null here.
        if (hit != null) return NONE.equals(hit) ? null : hit;
        final String v = match(itemId, tokens(building));
        if (memo.size() >= MAX_MEMO) memo.clear();
        memo.put(itemId, v == null ? NONE : v);
        return v;
    }

    private static List<Family> tokens(final boolean building) {
        // Reads the volatile field once into a local, so the fast path returns without taking the
        // lock.
        List<Family> t = building ? buildingTokens : familyTokens;
        if (t != null) return t;
        synchronized (LeiItemFamilies.class) {
            if (building) {
                // Rechecked under the lock, so threads racing on the first lookup load the file
                // only once.
                if (buildingTokens == null) buildingTokens = load(RES_BUILDING);
                return buildingTokens;
            }
            if (familyTokens == null) familyTokens = load(RES_FAMILY);
            return familyTokens;
        }
    }

    /** 加载词表：每行转小写、按 {@code |} 拆词，分组按最长词长度降序排列。
     *  资源缺失返回空表；读取失败记 WARN 并返回已解析部分。 */
    private static List<Family> load(final String resource) {
        final List<Family> out = new ArrayList<>();
        try (final InputStream in = LeiItemFamilies.class.getResourceAsStream(resource)) {
            // A missing resource yields an empty list, so every lookup against that list returns
            // null.
            if (in == null) return out;
            for (final String raw : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                // trim also removes a trailing carriage return, so CRLF files parse the same way.
                // Lower-casing makes uppercase words in the file match lower-case paths.
                final String line = raw.trim().toLowerCase(Locale.ROOT);
                if (line.isEmpty() || line.startsWith("#")) continue;
                final List<String> words = new ArrayList<>(2);
                for (final String w : line.split("\\|")) {
                    final String word = w.trim();
                    if (!word.isEmpty()) words.add(word);
                }
                if (words.isEmpty()) continue;
                // The first word, with its underscore markers removed, names the family and is
                // also matched like any other word. Example: "slab | _slab" gives key "slab" with
                // words ["slab", "_slab"].
                out.add(new Family(strip(words.get(0)), words));
            }
            // 最长词更长的分组优先匹配
            out.sort((a, b) -> Integer.compare(longest(b), longest(a)));
            return out;
        } catch (final Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 族词表加载失败 {}: {}", resource, t.toString());
            // Families added before a failure are returned without the length sort.
            return out;
        }
    }

    /** 分组内最长词（去修饰）的长度。 */
    private static int longest(final Family f) {
        int max = 0;

        for (final String w : f.words()) max = Math.max(max, strip(w).length());
        return max;
    }

    /** 只按 path 匹配，返回首个命中分组的 {@code ns:key}（无命名空间时为 {@code minecraft}）；无命中返回 {@code null}。 */
    private static String match(final String itemId, final List<Family> families) {
        if (itemId == null || families.isEmpty()) return null;

        final int ci = itemId.indexOf(':');
        // Example: "create:oak_slab" gives namespace "create" and path "oak_slab". "oak_slab"
        // without a colon, and ":oak_slab" with the colon at index 0, both use "minecraft" with
        // path "oak_slab".
        final String ns = ci > 0 ? itemId.substring(0, ci) : "minecraft";
        final String path = ci >= 0 ? itemId.substring(ci + 1) : itemId;
        for (final Family f : families) {
            for (final String t : f.words()) {
                // The first matching word in the first matching family decides, and later families
                // are not checked.
                if (hit(path, t)) return ns + ":" + f.key();
            }
        }

        return null;
    }
}

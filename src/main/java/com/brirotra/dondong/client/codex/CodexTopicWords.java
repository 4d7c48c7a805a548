/*
 * Lazily loads a bundled keyword file into an immutable map keyed by lower-cased category key.
 * Loading runs once under the class lock, and invalidate() clears it so the next lookup rereads. A
 * missing or failing read still caches an empty or partial table.
 */
package com.brirotra.dondong.client.codex;

import com.brirotra.dondong.LazyEnoughItems;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 大类命名关键词表:每行 {@code key=词1,词2,...},{@code #} 开头为注释。
 * <p>词表:{@code /assets/lazy_enough_items/compat/codex_topic_words.txt}(随包携带),首次使用时惰性加载。
 */
public final class CodexTopicWords {
    private static final String RESOURCE = "/assets/lazy_enough_items/compat/codex_topic_words.txt";
    private static final String[] NONE = new String[0];
    /**
     * volatile publishes the loaded map to readers that skip the lock in table().
     */
    private static volatile Map<String, String[]> table;

    private CodexTopicWords() {
    }

    /** 大类 key 的命名关键词(无词表/未登记键返空数组)。 */
    public static String[] keywords(String categoryKey) {
        // The returned arrays are the table's own and shared across calls, so callers must not
        // modify them.
        if (categoryKey == null || categoryKey.isEmpty()) return NONE;
        String[] words = table().get(categoryKey.toLowerCase(Locale.ROOT));
        return words == null ? NONE : words;
    }

    /** 丢弃已加载的词表,下次使用时重新读取。 */
    public static synchronized void invalidate() {
        table = null;
    }

    private static Map<String, String[]> table() {
        Map<String, String[]> t = table;
        if (t != null) return t;
        synchronized (CodexTopicWords.class) {
            // This is re-read under the lock so that threads racing past the first check load only
            // once.
            t = table;
            if (t != null) return t;
            Map<String, String[]> m = new LinkedHashMap<>();
            try (InputStream in = CodexTopicWords.class.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    LazyEnoughItems.LOGGER.warn("[LEI降级] 图鉴大类关键词表缺失（帕秋莉章节将全部不归类）: {}", RESOURCE);
                } else {
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = r.readLine()) != null) {
                            line = line.trim();
                            if (line.isEmpty() || line.startsWith("#")) continue;
                            int eq = line.indexOf('=');
                            // Lines with no '=' or an empty key are dropped. For example, "Biomes
                            // = forest, , plains" yields key "biomes" with the words forest and
                            // plains.
                            if (eq <= 0) continue;
                            String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                            List<String> words = new ArrayList<>();
                            for (String p : line.substring(eq + 1).split(",")) {
                                String s = p.trim();
                                if (!s.isEmpty()) words.add(s);
                            }
                            // A later line with the same key replaces the earlier one.
                            if (!key.isEmpty() && !words.isEmpty()) m.put(key, words.toArray(new String[0]));
                        }
                    }
                }
            } catch (Exception e) {
                LazyEnoughItems.LOGGER.warn("[LEI降级] 图鉴大类关键词表读取失败（已跳过）: {}", e.toString());
            }
            t = Collections.unmodifiableMap(m);
            table = t;
            return t;
        }
    }
}

/*
 * Matches Chinese item names against ASCII input by pinyin. On first use a character-to-pinyin
 * table is loaded from a classpath resource. For each lowercased name, of builds a full-pinyin
 * string and an initials string and caches the pair. matches succeeds when the term is a substring
 * of either string, and only while LeiLang reports a Chinese interface. A missing or unreadable
 * resource leaves an empty table, which turns matching off.
 */
package com.brirotra.dondong.client.panel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简体中文拼音检索（拼音表资源缺失=停用）。
 *
 * 两键：全拼串（zhongguo）+ 首字母串（zg）。
 */
final class LeiPinyin {
    private static final Logger LOGGER = LoggerFactory.getLogger("LEI");
    /**
     * Assigned even when loading fails, so the resource is read at most once, and a partly read
     * table is kept as is.
     */
    private static Map<Character, String> TABLE; // char->拼音；null=未加载；空表=缺资源
    /**
     * Keyed by lowercase name. Only names containing a mapped character are stored, so other names
     * are rescanned on every call.
     */
    private static final Map<String, String[]> CACHE = new HashMap<>();

    private LeiPinyin() {}

    private static Map<Character, String> table() {
        if (TABLE == null) {
            Map<Character, String> t = new HashMap<>();
            try (InputStream in = LeiPinyin.class.getResourceAsStream("/assets/lazy_enough_items/pinyin.txt")) {
                if (in != null) {
                    try (BufferedReader r = new BufferedReader(
                            new InputStreamReader(in, StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = r.readLine()) != null) {
                            // Each resource line is a hexadecimal code, one space, then the
                            // pinyin. sp > 0 skips lines with no space or a leading space.
                            int sp = line.indexOf(' ');
                            if (sp > 0) {
                                try {
                                    char c = (char) Integer.parseInt(line.substring(0, sp), 16);
                                    t.put(c, line.substring(sp + 1));
                                } catch (NumberFormatException ignored) {
                                    LOGGER.warn("[LEI降级] 拼音表行首不是十六进制码点（跳过该行）", ignored);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                LOGGER.warn("[LEI降级] 拼音表资源读取失败（按空表处理，拼音检索停用）", ignored);
            }
            TABLE = t;
        }
        return TABLE;
    }

    // 返回 {全拼串, 首字母串}；无汉字返回 null。结果按小写名称缓存在 CACHE。
    static String[] of(String name) {
        if (name == null || name.isEmpty()) return null;
        String key = name.toLowerCase(Locale.ROOT);
        String[] cached = CACHE.get(key);
        if (cached != null) return cached;
        Map<Character, String> tbl = table();
        // An empty table means the resource was missing or unreadable, so every lookup returns
        // null.
        if (tbl.isEmpty()) return null;
        StringBuilder full = new StringBuilder();
        StringBuilder initials = new StringBuilder();
        boolean hasHan = false;
        // Characters missing from the table are skipped. For example, "a中b" yields only 中's
        // pinyin, and its initials string holds the first letter of that entry.
        for (int i = 0; i < key.length(); i++) {
            String py = tbl.get(key.charAt(i));
            if (py != null) {
                hasHan = true;
                full.append(py);
                initials.append(py.charAt(0));
            }
        }
        if (!hasHan) return null;
        String[] r = {full.toString(), initials.toString()};
        CACHE.put(key, r);
        return r;
    }

    // 仅中文界面下生效：asciiTerm 命中全拼串或首字母串即匹配。
    static boolean matches(String name, String asciiTerm) {
        if (!LeiLang.isChinese()) return false;
        String[] py = of(name);
        // Both tests are plain substring checks, so any contiguous run of pinyin letters or
        // initials matches.
        return py != null && (py[0].contains(asciiTerm) || py[1].contains(asciiTerm));
    }
}

/*
 * Resolves query prefixes to a canonical key. Each GROUPS row lists interchangeable names, and its
 * first entry is the key. match turns a typed "name:" term into that key, aliases lists a key's
 * usable names, and completions pairs each usable name with "key:". All three drop names with CJK
 * or fullwidth characters unless chinese is true.
 */
package com.brirotra.dondong.lei.query;

import java.util.ArrayList;
import java.util.List;

/** Long↔short prefix aliases. Renaming a key edits GROUPS only. */
public final class LeiPrefixAliases {
    /**
     * The first entry of a row is the key, whether it is the short or the long name. For example,
     * "color:red" resolves to "cl", but "at:5" resolves to "attack".
     */
    private static final String[][] GROUPS = {
            {"cl", "color"},
            {"ti", "tier"},
            {"cp", "component"},
            {"ar", "armor"},
            {"attack", "at"},
            {"rr", "rarity"},
            {"drop", "dr"},
            {"hp", "h"}
    };

    private static final char CJK_MAIN_MIN = '\u2E80';
    private static final char CJK_MAIN_MAX = '\u9FFF';
    private static final char CJK_COMPAT_MIN = '\uF900';
    private static final char CJK_COMPAT_MAX = '\uFAFF';
    private static final char FULLWIDTH_MIN = '\uFF00';
    private static final char FULLWIDTH_MAX = '\uFFEF';

    private LeiPrefixAliases() {
    }

    public static String[][] groups() {
        return GROUPS;
    }

    /**
     * Null and empty names are never active, so a blank entry cannot act as a bare ":" prefix.
     */
    public static boolean active(String name, boolean chinese) {
        return name != null && !name.isEmpty() && (chinese || !hasCjk(name));
    }

    /**
     * Only rows whose first entry equals full contribute. For example, "cl" yields [cl, color],
     * while "color" yields an empty list.
     */
    public static List<String> aliases(String full, boolean chinese) {
        List<String> out = new ArrayList<>();
        for (String[] g : GROUPS) {
            if (!g[0].equals(full)) {
                continue;
            }
            for (String name : g) {
                if (active(name, chinese) && !out.contains(name)) {
                    out.add(name);
                }
            }
        }
        return out;
    }

    /**
     * Rows and names are tried in GROUPS order, and the first hit wins. The colon is required, so
     * "color" alone returns null.
     */
    public static String match(String term, boolean chinese) {
        if (term == null || term.isEmpty()) {
            return null;
        }
        for (String[] g : GROUPS) {
            for (String name : g) {
                if (active(name, chinese) && term.startsWith(name + ":")) {
                    return g[0];
                }
            }
        }
        return null;
    }

    /**
     * Builds one [name, "key:"] pair per usable name, such as [color, cl:]; the inner scan drops
     * exact repeats.
     */
    public static List<String[]> completions(boolean chinese) {
        List<String[]> out = new ArrayList<>();
        for (String[] g : GROUPS) {
            String full = g[0] + ":";
            for (String name : g) {
                if (active(name, chinese)) {
                    boolean seen = false;
                    for (String[] row : out) {
                        seen |= row[0].equals(name) && row[1].equals(full);
                    }
                    if (!seen) {
                        out.add(new String[]{name, full});
                    }
                }
            }
        }
        return out;
    }

    /**
     * Each UTF-16 char is checked on its own, and surrogate halves lie outside all three ranges,
     * so supplementary characters never count.
     */
    public static boolean hasCjk(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= CJK_MAIN_MIN && c <= CJK_MAIN_MAX) {
                return true;
            }
            if (c >= CJK_COMPAT_MIN && c <= CJK_COMPAT_MAX) {
                return true;
            }
            if (c >= FULLWIDTH_MIN && c <= FULLWIDTH_MAX) {
                return true;
            }
        }
        return false;
    }
}

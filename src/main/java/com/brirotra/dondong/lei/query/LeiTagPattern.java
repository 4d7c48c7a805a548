package com.brirotra.dondong.lei.query;

import java.util.Collection;
import java.util.Locale;

/**
 * How a typed tag query matches real item tags. Matching is segment/boundary aware:
 * a '/' is a real hierarchy cut, never a substring seam, so "deep" can never hit
 * "deepslate".
 */
public final class LeiTagPattern {

    private LeiTagPattern() {
    }

    /**
     * @param tag   a full tag path with namespace, e.g. "minecraft:deepslate_ores"
     * @param query the user's raw pattern, e.g. "ores" / "deepslate_ores" /
     *              "minecraft:deepslate_ores" / "ores/"
     */
    public static boolean tagMatches(String tag, String query) {
        if (tag == null || tag.isEmpty() || query == null || query.isEmpty()) {
            return false;
        }
        // Leading slashes are dropped after trim and lowercase, so "/ores" acts like "ores"; all
        // slashes gives an empty query and no match.
        String q = stripLeadingSlash(query.trim().toLowerCase(Locale.ROOT));
        if (q.isEmpty()) {
            return false;
        }
        String t = tag.toLowerCase(Locale.ROOT);
        if (t.equals(q)) {
            return true;
        }
        // prefix ending at a real hierarchy cut
        if (t.startsWith(q) && (q.endsWith("/") || t.charAt(q.length()) == '/')) {
            return true;
        }
        // hierarchy subtree under any namespace
        for (int sub = t.indexOf("/" + q); sub >= 0; sub = t.indexOf("/" + q, sub + 1)) {
            if (q.endsWith("/") || endsAtCut(t, sub + 1 + q.length())) {
                return true;
            }
        }
        // bare token: must start the tag or follow a '/'; a bare word at the start
        // also matches a namespace
        String path = t;
        // Only the last segment of the query is used from here, e.g. "a/ores" falls back to
        // "ores".
        String tail = q.substring(q.lastIndexOf('/') + 1);
        if (tail.isEmpty()) {
            return false;
        }
        for (int from = 0; from <= path.length(); ) {
            int at = path.indexOf(tail, from);
            if (at < 0) {
                return false;
            }
            // A hit at index 0 matches the start of the namespace; a hit after ':' does not count.
            if ((at == 0 || path.charAt(at - 1) == '/') && endsAtCut(path, at + tail.length())) {
                return true;
            }
            // Advance one char so overlapping occurrences are still tried.
            from = at + 1;
        }
        return false;
    }

    /** Any of the item's tags satisfies the pattern. */
    public static boolean anyMatches(Collection<String> tags, String query) {
        if (tags == null || tags.isEmpty()) {
            return false;
        }
        for (String tag : tags) {
            if (tagMatches(tag, query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the query carries no ':' (no "ns:"), so it could be a short tag name.
     */
    public static boolean needsNamespace(String query) {
        return query != null && !query.isEmpty() && !query.contains(":");
    }

    /** Open-ended pattern (ends with ':' or '/'). */
    public static boolean openEnded(String query) {
        return query != null && (query.endsWith(":") || query.endsWith("/"));
    }

    private static boolean endsAtCut(String s, int end) {
        return end == s.length() || s.charAt(end) == '/' || s.charAt(end) == ':';
    }

    private static String stripLeadingSlash(String s) {
        int i = 0;
        while (i < s.length() && s.charAt(i) == '/') {
            i++;
        }
        return i == 0 ? s : s.substring(i);
    }
}

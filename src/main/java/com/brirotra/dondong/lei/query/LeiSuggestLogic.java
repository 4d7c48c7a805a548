package com.brirotra.dondong.lei.query;

import java.util.List;
import java.util.Locale;

/** Pure suggestion-popup logic.
 * Shown rows may carry INTERNAL "{g}"..."{/}" markers around their label part; the markers
 * stay in the row strings and are stripped only where visible text is needed. Navigation
 * skips rows flagged as group headers, and Left retreats one `/` or `:` boundary in place. */
public final class LeiSuggestLogic {
    private static final String MARK_OPEN = "{g}";
    private static final String MARK_CLOSE = "{/}";

    private LeiSuggestLogic() {
    }

    /** Drop the internal group markers before anything leaves the logic layer. */
    public static String stripMarkers(String s) {
        // Null and empty both become "", so callers never see null.
        if (s == null || s.isEmpty()) {
            return "";
        }
        // Fast path: without '{' neither marker can occur.
        if (s.indexOf('{') < 0) {
            return s;
        }
        return s.replace(MARK_OPEN, "").replace(MARK_CLOSE, "");
    }

    public static boolean isHead(int[] flags, int index, int headFlag) {
        return flags != null && index >= 0 && index < flags.length && flags[index] == headFlag;
    }

    /** The syntax part of a shown row: its first word when that is a known `prefix:` token,
     * otherwise the whole stripped row. */
    public static String syntaxPartOf(String shown, List<String> prefixes) {
        if (shown == null || shown.isEmpty()) {
            return "";
        }
        String stripped = stripMarkers(shown);
        int sp = stripped.indexOf(' ');
        // sp <= 0 also covers a row that starts with a space: the whole stripped row is returned.
        if (sp <= 0) {
            return stripped;
        }
        String head = stripped.substring(0, sp);
        int colon = head.indexOf(':');
        if (colon <= 0 || prefixes == null) {
            return stripped;
        }
        // Lowercased with ROOT and compared ignoring case, so "CL:red" matches prefix "cl".
        String name = head.substring(0, colon).toLowerCase(Locale.ROOT);
        for (String p : prefixes) {
            if (p != null && p.equalsIgnoreCase(name)) {
                return head;
            }
        }
        return stripped;
    }

    /** Next selectable row stepping `dir` (+1 down / -1 up) from `from`, wrapping, skipping head
     * rows. Returns -1 when no selectable row exists. */
    public static int nextSelectable(int[] flags, int size, int from, int dir, int headFlag) {
        if (flags == null || size <= 0 || dir == 0) {
            return -1;
        }
        // Only indices below both size and flags.length are visited; each is tried once, so an
        // all-head list yields -1 instead of looping.
        int n = Math.min(size, flags.length);
        int i = from;
        for (int step = 0; step < n; step++) {
            // floorMod keeps a -1 step from index 0 wrapping to n - 1; `from` may be -1 to start
            // at row 0 going down.
            i = Math.floorMod(i + dir, n);
            if (!isHead(flags, i, headFlag)) {
                return i;
            }
        }
        return -1;
    }

    /** The label of a row: its "{g}"..."{/}" part, or the whole row when unmarked. */
    public static String leftPart(String row) {
        if (row == null || row.isEmpty()) {
            return "";
        }
        int g = row.indexOf(MARK_OPEN);
        if (g < 0) {
            return row;
        }
        int e = row.indexOf(MARK_CLOSE, g + MARK_OPEN.length());
        // An unclosed open marker takes everything after it as the label.
        return e < 0 ? row.substring(g + MARK_OPEN.length()) : row.substring(g + MARK_OPEN.length(), e);
    }

    /** The trimmed text after the close marker, or empty when there is none. */
    public static String rightPart(String row) {
        if (row == null || row.isEmpty()) {
            return "";
        }
        int e = row.indexOf(MARK_CLOSE);
        return e < 0 ? "" : row.substring(e + MARK_CLOSE.length()).trim();
    }

    /** The portion up to and including the close marker. Unmarked rows count as a whole. */
    public static String markedPart(String row) {
        if (row == null || row.isEmpty()) {
            return "";
        }
        int e = row.indexOf(MARK_CLOSE);
        return e < 0 ? row : row.substring(0, e + MARK_CLOSE.length());
    }

    /** Left navigation: strip the last in-tag boundary segment in place. */
    public static String backOneLevel(String text) {
        // Returns null when there is nothing to retreat: no "prefix:" in the last word, or nothing
        // after the colon.
        if (text == null || text.isEmpty()) {
            return null;
        }
        int sp = text.lastIndexOf(' ');
        String head = sp < 0 ? "" : text.substring(0, sp + 1);
        String token = sp < 0 ? text : text.substring(sp + 1);
        // A leading '-' is kept on the result so a negated term stays negated.
        String lead = token.startsWith("-") ? "-" : "";
        String body = lead.isEmpty() ? token : token.substring(1);
        int colon = body.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        String rest = body.substring(colon + 1);
        if (rest.isEmpty()) {
            return null;
        }
        String stem = body.substring(0, colon + 1);
        // A trailing '/' is dropped first, so each call removes one segment: "-tag:a/b/" gives
        // "-tag:a/", then "-tag:" after "a/".
        String keep = rest.endsWith("/") ? rest.substring(0, rest.length() - 1) : rest;
        int slash = keep.lastIndexOf('/');
        return head + lead + stem + (slash < 0 ? "" : keep.substring(0, slash + 1));
    }
}

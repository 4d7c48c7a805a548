package com.brirotra.dondong.lei.query;

import java.util.Set;

/** The tag "segments" LEI reserves itself. One home for "which alias heads does LEI own"
 * so predicates and placeholders can never disagree. */
public final class TagSegments {
    /**
     * Immutable; callers get it through reserved() and cannot modify it.
     */
    private static final Set<String> RESERVED = Set.of(
        "dict", "item", "block", "entity", "fluid", "enchantment", "biome", "structure", "effect", "potion",
        "advancement"
    );

    /** True iff `tag` lives in the built-in `lei:` namespace; false for a blank tag or another
     * namespace. */
    public static boolean isLeiNamespace(String tag) {
        // Leading and trailing spaces are ignored; the namespace compare is case-sensitive, so
        // "LEI:x" is not a lei tag.
        String t = tag == null ? null : tag.trim();
        if (t == null) {
            return false;
        }
        int colon = t.indexOf(':');
        return colon > 0 && "lei".equals(t.substring(0, colon));
    }

    /** The first path segment of a `lei:` tag (e.g. `lei:dict/foo` → `dict`), or null when `tag` is
     * not under the `lei:` namespace / has no segment. */
    public static String leiSegment(String tag) {
        String t = tag == null ? null : tag.trim();
        if (t == null) {
            return null;
        }
        int colon = t.indexOf(':');
        if (colon > 0 && "lei".equals(t.substring(0, colon))) {
            String rest = t.substring(colon + 1);
            int slash = rest.indexOf('/');
            // Needs a non-empty segment followed by '/': "lei:dict" and "lei:/x" both give null.
            return slash <= 0 ? null : rest.substring(0, slash);
        }
        return null;
    }

    private TagSegments() {
    }

    public static boolean isReserved(String segment) {
        return segment != null && RESERVED.contains(segment);
    }

    public static Set<String> reserved() {
        return RESERVED;
    }
}

/*
 * Ranks tag strings into five groups by prefix, then sorts tag lists by that rank, then by
 * LeiTagAxes.axisOrder, then by case-insensitive text.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.api.LeiTagKinds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LeiMetaTags {
    public static final int RANK_DICT = 0;
    public static final int RANK_KIND = 1;
    public static final int RANK_COMMON = 2;
    public static final int RANK_VANILLA = 3;
    public static final int RANK_OTHER = 4;

    private LeiMetaTags() {
    }

    /**
     * A tag: prefix is stripped before the c: and minecraft: checks, so tag:c:ingots and c:ingots
     * both rank COMMON. lei: tags rank DICT or KIND according to LeiTagKinds.kindOf, and null,
     * empty or unknown prefixes rank OTHER.
     */
    public static int rankOf(String tag) {
        if (tag == null || tag.isEmpty()) return RANK_OTHER;
        if (tag.startsWith("lei:")) {
            return LeiTagKinds.kindOf(tag) == LeiTagKinds.Kind.DICT ? RANK_DICT : RANK_KIND;
        }
        if (tag.startsWith("tag:")) {
            String bare = tag.substring(4);
            if (bare.startsWith("c:")) return RANK_COMMON;
            if (bare.startsWith("minecraft:")) return RANK_VANILLA;
            return RANK_OTHER;
        }
        if (tag.startsWith("c:")) return RANK_COMMON;
        if (tag.startsWith("minecraft:")) return RANK_VANILLA;
        return RANK_OTHER;
    }

    /**
     * Returns a new list without null or blank entries, empty for null input; the sort is stable,
     * so tags that are equal ignoring case keep their input order.
     */
    public static List<String> ordered(Iterable<String> tags) {
        List<String> out = new ArrayList<>();
        if (tags != null) {
            for (String t : tags) {
                if (t != null && !t.isBlank()) out.add(t);
            }
        }
        out.sort((a, b) -> {
            int ra = rankOf(a);
            int rb = rankOf(b);
            if (ra != rb) return Integer.compare(ra, rb);
            int oa = LeiTagAxes.axisOrder(a);
            int ob = LeiTagAxes.axisOrder(b);
            if (oa != ob) return Integer.compare(oa, ob);
            return a.toLowerCase(Locale.ROOT).compareTo(b.toLowerCase(Locale.ROOT));
        });
        return out;
    }
}

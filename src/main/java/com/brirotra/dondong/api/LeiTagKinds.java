package com.brirotra.dondong.api;

import com.brirotra.dondong.lei.query.TagSegments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The reserved {@link Kind kind} segments of {@code lei:} tags and the {@link Anchor anchor type} prefixes.
 *
 * <p>Both only apply to {@code lei:} tags:
 * <ul>
 *   <li>{@link Kind} — tags of the form {@code lei:<kind>/<rest>}, e.g. {@code lei:item/steel_ingot}.</li>
 *   <li>{@link Anchor} — anchor types of the form {@code <id>:}, without a {@code dict} type.</li>
 * </ul>
 */
public final class LeiTagKinds {

    /** Tag kinds (the segment after the {@code lei:} prefix). {@link #MISC} = no reserved kind. */
    public enum Kind {
        DICT, ITEM, BLOCK, ENTITY, FLUID, ENCHANTMENT, BIOME, STRUCTURE, EFFECT, POTION, ADVANCEMENT, MISC
    }

    /**
     * Anchor type; the prefix is the id followed by {@code :}.
     * <b>It has no {@code dict} kind.</b>
     */
    public enum Anchor {
        ITEM("item"), BLOCK("block"), ENTITY("entity"), FLUID("fluid"),
        ENCHANTMENT("enchantment"), BIOME("biome"), STRUCTURE("structure"),
        EFFECT("effect"), POTION("potion"), ADVANCEMENT("advancement");

        private final String id;

        Anchor(String id) {
            this.id = id;
        }

        /** Anchor type id. */
        public String id() {
            return id;
        }

        /** Prefix form, e.g. {@code item:}. */
        public String prefix() {
            return id + ":";
        }
    }

    private LeiTagKinds() {
    }

    /** Lowercase segment name -> {@link Kind}, without {@link Kind#MISC}. */
    private static final Map<String, Kind> SEGMENTS = buildSegments();

    private static Map<String, Kind> buildSegments() {
        Map<String, Kind> m = new LinkedHashMap<>();
        for (Kind k : Kind.values()) {
            if (k == Kind.MISC) continue;
            m.put(k.name().toLowerCase(Locale.ROOT), k);
        }
        // Map.copyOf gives an immutable map whose iteration order is unspecified, so the
        // LinkedHashMap ordering does not survive into kindSegments().
        return Map.copyOf(m);
    }

    /** The kind of a tag; {@link Kind#MISC} for non-{@code lei:} tags and unreserved segments. */
    public static Kind kindOf(String tag) {
        String seg = segmentOf(tag);
        // Lookup is exact and case-sensitive against lowercase names, so "lei:Item/x" yields MISC.
        Kind k = seg == null ? null : SEGMENTS.get(seg);
        return k == null ? Kind.MISC : k;
    }

    /**
     * Whether the tag is well formed. {@code null} is not; non-{@code lei:} tags are out of
     * scope and return {@code true}; {@code lei:} tags need a reserved kind segment.
     */
    public static boolean isWellFormed(String tag) {
        if (tag == null) return false;
        String t = tag.trim();
        // Only a prefix check after trim; "LEI:" or text before the prefix makes the tag count as
        // out of scope and well formed.
        if (!t.startsWith("lei:")) return true;
        // Reservation is decided by TagSegments, not by SEGMENTS, so a segment can be well formed
        // yet still resolve to MISC in kindOf if the two sets differ.
        return isKindSegment(segmentOf(t));
    }

    /** Whether {@code tag} belongs exactly to {@code kind}. */
    public static boolean isKind(String tag, Kind kind) {
        return kind != null && kindOf(tag) == kind;
    }

    /**
     * The segment of a {@code lei:<seg>/...} tag; {@code null} for non-{@code lei:} tags
     * or tags without a non-empty segment followed by {@code /}.
     */
    public static String segmentOf(String tag) {
        if (tag == null) return null;
        String t = tag.trim();
        if (!t.startsWith("lei:")) return null;
        String rest = t.substring("lei:".length());
        int slash = rest.indexOf('/');
        // slash <= 0 rejects both a missing slash and an empty segment: "lei:/x" and "lei:item"
        // both give null, while "lei:item/" gives "item".
        return slash <= 0 ? null : rest.substring(0, slash);
    }

    /** Whether the segment is reserved; delegates to {@link TagSegments#isReserved}. */
    public static boolean isKindSegment(String segment) {
        return TagSegments.isReserved(segment);
    }

    /** {@link Anchor} id -> the corresponding {@link Kind} segment. */
    private static final Map<String, String> ANCHOR_SEGMENTS = buildAnchorSegments();

    /** Segments that every anchor accepts in addition to its own. */
    private static final Set<String> CROSS_SEGMENTS = Set.of("dict");

    private static Map<String, String> buildAnchorSegments() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put(Anchor.ITEM.id(), "item");
        m.put(Anchor.BLOCK.id(), "block");
        m.put(Anchor.ENTITY.id(), "entity");
        m.put(Anchor.FLUID.id(), "fluid");
        m.put(Anchor.ENCHANTMENT.id(), "enchantment");
        m.put(Anchor.BIOME.id(), "biome");
        m.put(Anchor.STRUCTURE.id(), "structure");
        m.put(Anchor.EFFECT.id(), "effect");
        m.put(Anchor.POTION.id(), "potion");
        m.put(Anchor.ADVANCEMENT.id(), "advancement");
        // Keys and values are the same strings today; keep this map in step with the Anchor enum,
        // since an anchor missing here becomes "unknown" and then accepts every tag.
        return Map.copyOf(m);
    }

    /**
     * The own {@link Kind} segment of an anchor type; {@code null} for a null or unknown anchor.
     * Does not include the cross segments (see {@link #allowedSegmentsFor}).
     */
    public static String segmentForAnchor(String anchorType) {
        // Anchor ids are matched after trim but case-sensitively, and without a trailing colon:
        // "item" matches, "item:" does not.
        return anchorType == null ? null : ANCHOR_SEGMENTS.get(anchorType.trim());
    }

    /**
     * The segments accepted by this anchor = own segment plus {@link #CROSS_SEGMENTS};
     * unmodifiable. Unknown anchor -> empty set.
     */
    public static Set<String> allowedSegmentsFor(String anchorType) {
        String own = segmentForAnchor(anchorType);
        if (own == null) return Set.of();
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        out.add(own);
        // The own segment is added first so iteration yields it before "dict"; for "item" the
        // result is [item, dict].
        out.addAll(CROSS_SEGMENTS);
        return java.util.Collections.unmodifiableSet(out);
    }

    /**
     * Whether a tag fits this anchor: tags that are not well formed fail; with an unknown anchor
     * or a tag without a segment it passes; otherwise the segment must be allowed for the anchor.
     */
    public static boolean fitsAnchor(String tag, String anchorType) {
        if (!isWellFormed(tag)) return false;
        Set<String> allowed = allowedSegmentsFor(anchorType);
        // An unknown or null anchor imposes no restriction, so any well-formed tag fits.
        if (allowed.isEmpty()) return true;
        String seg = segmentOf(tag);
        // Reached only for non-lei: tags, since a well-formed lei: tag always has a segment; such
        // tags fit every known anchor.
        if (seg == null) return true;
        return allowed.contains(seg);
    }

    /** The lowercase {@link Kind} segment names, without {@link Kind#MISC}. */
    public static Set<String> kindSegments() {
        return SEGMENTS.keySet();
    }
}

/*
 * Builds a display summary for a structure id from worldgen data files: how its structure set
 * spreads it, its start height and generation settings, and which of a fixed list of structure
 * tags include it. of caches one result keyed by structure id, language, and the identities of the
 * level and its registry access, and on a miss calls read. read gathers the three parts
 * independently through placementOf, generateOf and clueTagsOf, each of which turns errors into
 * null or empty values, so a missing or bad file only blanks its own part. All file reads go
 * through readJson and VanillaCodexData.
 */
package com.brirotra.dondong.client.codex.vanilla;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirotra.dondong.client.panel.LeiLang;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

/**
 * 结构的环境信息：从 worldgen JSON 读取放置方式（structure_set）、起生参数（structure）
 * 以及所属的定位类结构标签。
 */
public final class LeiStructureEnv {
    /**
     * Tag paths checked in this order in the minecraft namespace; clueTags keeps the order for
     * those that match.
     */
    private static final String[] LOCATOR_TAGS = {"on_treasure_maps", "on_ocean_explorer_maps",
            "on_woodland_explorer_maps", "on_trial_chambers_maps", "eye_of_ender_located", "dolphin_located"};
    /**
     * Depth 0 is the top tag and depths above 5 stop, so at most six tag files are followed along
     * one chain of nested references.
     */
    private static final int MAX_TAG_DEPTH = 5;
    /**
     * Only the most recent key and its result are kept.
     */
    private static String cacheKey;
    private static Env cacheValue;

    /**
     * Fields hold display strings, empty when absent; random_spread fills spacing, frequency and
     * triangular, while concentric_rings fills only ringsDistance and ringsCount.
     */
    public record Placement(String type, String spacing, String frequency, boolean triangular, String ringsDistance,
            String ringsCount) {}

    /**
     * heightY is a single height or "min~max"; surface is true when project_start_to_heightmap
     * holds any non-empty string; step and adaptation are names without a namespace.
     */
    public record Generate(String heightY, boolean surface, String step, String adaptation) {
        static Generate empty() {
            return new Generate("", false, "", "");
        }

        public boolean isEmpty() {
            return heightY.isEmpty() && !surface && step.isEmpty() && adaptation.isEmpty();
        }
    }

    /**
     * clueTags is copied to an immutable list, with null becoming empty.
     */
    public record Env(boolean available, Placement placement, Generate generate, List<String> clueTags) {
        public Env {
            clueTags = List.copyOf(clueTags == null ? List.of() : clueTags);
        }

        public static Env empty() {
            return new Env(false, null, Generate.empty(), List.of());
        }
    }

    private LeiStructureEnv() {}

    /** 结构 id 的环境信息；按结构、语言、世界与注册表实例缓存最近一次结果。 */
    public static Env of(final String structureId) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || structureId == null || structureId.isEmpty()) return Env.empty();
        String key = null;
        try {
            // identityHashCode tells level and registry instances apart, not their contents; if
            // building the key throws, the result is computed but not cached.
            key = structureId + "|" + LeiLang.langCode() + "|" + System.identityHashCode(mc.level) + "|"
                    + System.identityHashCode(mc.level.registryAccess());
        } catch (final Throwable e) {}
        if (key != null && key.equals(cacheKey)) return cacheValue == null ? Env.empty() : cacheValue;
        final Env env = read(mc, structureId);
        if (key != null) {
            cacheKey = key;
            cacheValue = env;
        }
        return env;
    }

    private static Env read(final Minecraft mc, final String structureId) {
        // An id without a namespace, e.g. "village_plains", fails splitId and yields an empty Env.
        final String[] parts = splitId(structureId);
        if (parts == null) return Env.empty();
        final JsonObject root = readJson(mc, parts[0], "worldgen/structure/" + parts[1] + ".json");
        final Placement placement = placementOf(mc, structureId);
        final Generate generate = generateOf(root);
        final List<String> clueTags = clueTagsOf(mc, structureId);
        // available is false only when placement is null, generate is empty and no clue tag
        // matched.
        return new Env(placement != null || !generate.isEmpty() || !clueTags.isEmpty(), placement, generate, clueTags);
    }

    /** 在所有 structure_set 中找包含该结构的一项，取其 placement。 */
    private static Placement placementOf(final Minecraft mc, final String structureId) {
        try {
            // Returns the first structure set that lists the id and has a placement object; each
            // call rereads the set files in turn.
            for (final ResourceLocation setId : VanillaCodexData.structureSetIds(mc)) {
                final JsonObject set = readJson(mc, setId.getNamespace(),
                        "worldgen/structure_set/" + setId.getPath() + ".json");
                if (set != null && setContains(set, structureId)) {
                    final JsonObject placement = GsonHelper.getAsJsonObject(set, "placement", null);
                    if (placement != null) return parsePlacement(placement);
                }
            }
            return null;
        } catch (final Throwable e) {
            return null;
        }
    }

    private static boolean setContains(final JsonObject set, final String structureId) {
        try {
            for (final JsonElement e : GsonHelper.getAsJsonArray(set, "structures", new JsonArray())) {
                if (!(e instanceof final JsonObject entry)) continue;
                final String ref = GsonHelper.getAsString(entry, "structure", "");
                if (ref.isEmpty()) continue;
                // Matches with or without minecraft: on either side, e.g. ref "village_plains"
                // matches id "minecraft:village_plains".
                if (ref.equals(structureId) || ("minecraft:" + ref).equals(structureId)
                        || ref.equals("minecraft:" + structureId)) return true;
            }
            return false;
        } catch (final Throwable e) {
            return false;
        }
    }

    private static Placement parsePlacement(final JsonObject placement) {
        final String type = shortName(GsonHelper.getAsString(placement, "type", ""));
        // Only concentric_rings and random_spread are summarized; any other type gives a null
        // placement.
        if ("concentric_rings".equals(type)) {
            return new Placement(type, "", "", false, number(placement, "distance"), number(placement, "count"));
        }
        if (!"random_spread".equals(type)) return null;
        final boolean triangular = "triangular".equals(shortName(GsonHelper.getAsString(placement, "spread_type", "")));
        return new Placement(type, spreadText(number(placement, "spacing")), frequency(placement), triangular, "", "");
    }

    /** 间距 ≤1 或非数字 → 不显示。 */
    private static String spreadText(final String spacing) {
        try {
            // Example: "32" stays "32", "1" becomes "", and "" throws NumberFormatException and
            // also becomes "".
            return Integer.parseInt(spacing) <= 1 ? "" : spacing;
        } catch (final NumberFormatException ignored) {
            return "";
        }
    }

    private static String number(final JsonObject placement, final String key) {
        try {
            final JsonElement e = placement.get(key);
            // A value that is not a JSON primitive, or that getAsInt cannot read, gives an empty
            // string.
            return e != null && e.isJsonPrimitive() ? String.valueOf(e.getAsInt()) : "";
        } catch (final Throwable ignored) {
            return "";
        }
    }

    /** frequency 转百分比文本：接近整数时不带小数，否则保留一位。 */
    private static String frequency(final JsonObject placement) {
        try {
            final JsonElement e = placement.get("frequency");
            if (e == null || !e.isJsonPrimitive()) return "";
            final double pct = e.getAsDouble() * 100.0;
            // Example: 0.5 gives 50.0 and prints "50", while 0.333 gives 33.3 and prints "33.3".
            return Math.abs(pct - Math.rint(pct)) < 0.05 ? String.format(Locale.ROOT, "%.0f", pct)
                    : String.format(Locale.ROOT, "%.1f", pct);
        } catch (final Throwable ignored) {
            return "";
        }
    }

    private static Generate generateOf(final JsonObject root) {
        if (root == null) return Generate.empty();
        String height = "";
        try {
            // Each field sits in its own try so one malformed field does not blank the others.
            height = heightText(GsonHelper.getAsJsonObject(root, "start_height", null));
        } catch (final Throwable e) {}
        boolean surface = false;
        try {
            surface = !GsonHelper.getAsString(root, "project_start_to_heightmap", "").isEmpty();
        } catch (final Throwable e) {}
        String step = "";
        try {
            step = shortName(GsonHelper.getAsString(root, "step", ""));
        } catch (final Throwable e) {}
        String adaptation = "";
        try {
            adaptation = shortName(GsonHelper.getAsString(root, "terrain_adaptation", ""));
        } catch (final Throwable e) {}
        return new Generate(height, surface, step, adaptation);
    }

    /** start_height：绝对高度取单值，min/max 区间取 "min~max"。 */
    private static String heightText(final JsonObject startHeight) {
        if (startHeight == null) return "";
        try {
            final JsonElement absolute = startHeight.get("absolute");
            // Examples: {"absolute":64} gives "64";
            // {"min_inclusive":{"absolute":-16},"max_inclusive":{"absolute":32}} gives "-16~32".
            if (absolute != null && absolute.isJsonPrimitive()) return String.valueOf(absolute.getAsInt());
            final JsonElement min = absoluteOf(startHeight, "min_inclusive");
            final JsonElement max = absoluteOf(startHeight, "max_inclusive");
            // Bounds without an absolute value, or any other shape, give an empty string.
            if (min == null || max == null) return "";
            return min.getAsInt() + "~" + max.getAsInt();
        } catch (final Throwable e) {
            return "";
        }
    }

    private static JsonElement absoluteOf(final JsonObject startHeight, final String key) {
        try {
            final JsonObject bound = GsonHelper.getAsJsonObject(startHeight, key, null);
            return bound == null ? null : bound.get("absolute");
        } catch (final Throwable ignored) {
            return null;
        }
    }

    private static List<String> clueTagsOf(final Minecraft mc, final String structureId) {
        final List<String> out = new ArrayList<>();
        for (final String tag : LOCATOR_TAGS) {
            try {
                if (tagContains(mc, tag, structureId, 0)) out.add(tag);
            } catch (final Throwable e) {}
        }
        return out;
    }

    /** 结构标签是否包含该结构；"#" 开头的值递归进子标签。 */
    private static boolean tagContains(final Minecraft mc, final String tagPath, final String structureId,
                                       final int depth) {
        if (depth > MAX_TAG_DEPTH) return false;
        // Tag files, nested ones included, are read only from the minecraft namespace, because
        // shortName drops the namespace of a #tag reference.
        final JsonObject root = readJson(mc, "minecraft", "tags/worldgen/structure/" + tagPath + ".json");
        if (root == null) return false;
        for (final JsonElement e : GsonHelper.getAsJsonArray(root, "values", new JsonArray())) {
            final String ref = tagRef(e);
            if (ref.isEmpty()) continue;
            if (ref.startsWith("#")) {
                // A match inside a nested tag ends the search; otherwise the loop moves on to the
                // next value.
                if (tagContains(mc, shortName(ref), structureId, depth + 1)) return true;
                continue;
            }
            // Only a namespace-free ref gets the minecraft: prefix added, so "village_plains" in a
            // tag matches "minecraft:village_plains".
            if (ref.equals(structureId) || ("minecraft:" + ref).equals(structureId)) return true;
        }
        return false;
    }

    /** 标签值：字符串或 {"id":…} 对象。 */
    private static String tagRef(final JsonElement e) {
        try {
            if (e == null) return "";
            if (e.isJsonPrimitive()) return e.getAsString();
            if (!(e instanceof final JsonObject o)) return "";
            // An object entry supplies its id field; other non-primitive values give an empty
            // string and are skipped by the caller.
            return GsonHelper.getAsString(o, "id", "");
        } catch (final Throwable ignored) {
            return "";
        }
    }

    /** 去掉 "#" 前缀与命名空间。 */
    private static String shortName(final String id) {
        if (id == null) return "";
        final String s = id.startsWith("#") ? id.substring(1) : id;
        final int colon = s.indexOf(':');
        // Example: "#minecraft:village" becomes "village", and "stronghold" stays "stronghold".
        return colon >= 0 ? s.substring(colon + 1) : s;
    }

    private static JsonObject readJson(final Minecraft mc, final String ns, final String path) {
        try (Reader reader = VanillaCodexData.openWorldgenReader(mc, ns, path)) {
            if (reader == null) return null;
            final JsonElement el = JsonParser.parseReader(reader);
            // A null reader, a non-object root or any read or parse error all give null.
            return el instanceof final JsonObject obj ? obj : null;
        } catch (final Throwable ignored) {
            return null;
        }
    }

    private static String[] splitId(final String structureId) {
        // The limit of 2 keeps later colons in the path, so "a:b:c" splits into "a" and "b:c".
        final String[] parts = structureId.split(":", 2);
        return parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty() ? parts : null;
    }
}

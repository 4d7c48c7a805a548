/*
 * Sorts "lei:" tags into named axes and gives them sort positions, using a JSON table of kinds
 * that list axes with their values. The table is read once from the mod's resources. Each public
 * method splits a tag as "lei:<kind>/<value>/..." and looks the kind up in the lazily loaded
 * table. Kinds missing from the table fall back to using the second path segment as the axis name.
 * The first call that needs the table builds it, and every thread then shares it; a missing or
 * broken file leaves an empty or partial table for the rest of the session.
 */
package com.brirotra.dondong.client.panel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LeiTagAxes {

    private static final String RESOURCE = "/assets/lazy_enough_items/lei/tag_axes.json";

    /**
     * Per-kind data: axis names in file order, the axis for each value, and each value's position
     * counted across all axes of that kind, which axisOrder sorts by.
     */
    private record Axes(List<String> names, Map<String, String> valueToAxis, Map<String, Integer> valueOrder) {
    }

    /**
     * Null until the first table() call; volatile so the double-checked read in table() sees a
     * fully built map.
     */
    private static volatile Map<String, Axes> table = null;

    private LeiTagAxes() {
    }

    public static String axisOf(String tag) {
        if (tag == null || !tag.startsWith("lei:")) return null;
        int slash = tag.indexOf('/');
        // A slash at index 4 or earlier means the kind between "lei:" and the slash is empty, so
        // such tags have no axis.
        if (slash <= 4) return null;
        String kind = tag.substring(4, slash);
        String rest = tag.substring(slash + 1);
        Axes axes = table().get(kind);
        // Known kind: the value is the first segment after the kind, so "lei:k/v/x" looks up "v";
        // a value not listed in the table yields null.
        if (axes != null) {
            int cut = rest.indexOf('/');
            String value = cut < 0 ? rest : rest.substring(0, cut);
            return axes.valueToAxis().get(value);
        }
        // Unknown kind: the axis is the segment before the next slash, so "lei:k/color/red" gives
        // "color"; with no further slash, or an empty segment, there is no axis.
        int cut = rest.indexOf('/');
        return cut <= 0 ? null : rest.substring(0, cut);
    }

    public static int axisOrder(String tag) {
        String axis = axisOf(tag);
        // Tags of unknown kinds also get MAX_VALUE below, so every tag without a table position
        // sorts after all tags that have one.
        if (axis == null) return Integer.MAX_VALUE;
        int slash = tag.indexOf('/');
        Axes axes = table().get(tag.substring(4, slash));
        if (axes == null) return Integer.MAX_VALUE;
        int cut = tag.indexOf('/', slash + 1);
        String value = cut < 0 ? tag.substring(slash + 1) : tag.substring(slash + 1, cut);
        Integer order = axes.valueOrder().get(value);
        return order == null ? Integer.MAX_VALUE : order;
    }

    public static String axisLabel(String tag) {
        String axis = axisOf(tag);
        if (axis == null) return "";
        int slash = tag.indexOf('/');
        String kind = tag.substring(4, slash);
        // A translation under "lei.axis.<kind>.<axis>" wins; otherwise the raw axis name is
        // prettified.
        String hit = LeiLang.getOrNull("lei.axis." + kind + "." + axis);
        if (hit != null && !hit.isBlank()) return hit;
        return LeiLang.prettifyToken(axis);
    }

    private static Map<String, Axes> table() {
        Map<String, Axes> cached = table;
        if (cached != null) return cached;
        synchronized (LeiTagAxes.class) {
            // load() returns a map even when reading fails, so a failed read is cached and never
            // retried.
            if (table == null) table = load();
            return table;
        }
    }

    private static Map<String, Axes> load() {
        Map<String, Axes> out = new LinkedHashMap<>();
        try (InputStream in = LeiTagAxes.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                com.brirotra.dondong.LazyEnoughItems.LOGGER.warn("[LEI降级] 标签轴表缺失: {}", RESOURCE);
                return out;
            }
            JsonElement root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (root == null || !root.isJsonObject()) {
                com.brirotra.dondong.LazyEnoughItems.LOGGER.warn("[LEI降级] 标签轴表顶层不是对象（已跳过）: {}", RESOURCE);
                return out;
            }
            JsonElement axes = root.getAsJsonObject().get("axes");
            if (axes == null || !axes.isJsonObject()) return out;
            for (var kind : axes.getAsJsonObject().entrySet()) {
                if (kind.getValue() == null || !kind.getValue().isJsonArray()) continue;
                List<String> names = new ArrayList<>();
                Map<String, String> byValue = new LinkedHashMap<>();
                Map<String, Integer> order = new LinkedHashMap<>();
                int index = 0;
                for (JsonElement row : kind.getValue().getAsJsonArray()) {
                    if (row == null || !row.isJsonObject()) continue;
                    var o = row.getAsJsonObject();
                    JsonElement name = o.get("axis");
                    // Rows that lack an "axis" entry, or whose "values" is not an array, are
                    // skipped without advancing the index.
                    JsonArray values = o.get("values") instanceof JsonArray values0 ? values0 : null;
                    if (name == null || values == null) continue;
                    String axis = name.getAsString();
                    names.add(axis);
                    for (JsonElement v : values) {
                        String value = v.getAsString();
                        // A value listed under two axes maps to the later axis but keeps its
                        // earlier position, because put overwrites and putIfAbsent does not;
                        // index++ still runs for the duplicate, which leaves a gap in the
                        // positions.
                        byValue.put(value, axis);
                        order.putIfAbsent(value, index++);
                    }
                }
                out.put(kind.getKey(), new Axes(List.copyOf(names), Map.copyOf(byValue), Map.copyOf(order)));
            }
            com.brirotra.dondong.LazyEnoughItems.LOGGER.info("[LEI] 标签轴表：{} 个类（{}）",
                    out.size(), out.entrySet().stream()
                            .map(e -> e.getKey() + "=" + e.getValue().names().size())
                            .reduce((s1, s2) -> s1 + " " + s2).orElse("无"));
        } catch (Throwable t) {
            com.brirotra.dondong.LazyEnoughItems.LOGGER.warn("[LEI降级] 标签轴表读取失败（已跳过）: {}", t.toString());
        }
        return out;
    }

    /**
     * Lowercases with the root locale and turns underscores into spaces, so "MINING_LEVEL" becomes
     * "mining level"; null gives "".
     */
    static String prettyAxis(String axis) {
        return axis == null ? "" : axis.toLowerCase(Locale.ROOT).replace('_', ' ');
    }
}

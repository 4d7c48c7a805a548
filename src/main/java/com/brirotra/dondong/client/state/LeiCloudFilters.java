/*
 * Keeps cloud storage filters for each navigation mode in two static maps: a set of mod ids and an
 * ordered list of dimension keys per mode key, each created empty on first access. Callers toggle
 * or clear entries through the accessors. snapshotMods and snapshotDims copy the non-empty entries
 * out for saving, and load replaces everything from maps of that same shape.
 */
package com.brirotra.dondong.client.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 云仓库过滤器（每导航模式独立，键为模式名）。
 *
 * <p>mods：模组过滤；dims：维度过滤。为空 = 不过滤。
 */
public final class LeiCloudFilters {

    private LeiCloudFilters() {}

    /**
     * A null mode key is stored under the empty string, so mods(null) and dims(null) share one
     * entry. Because of computeIfAbsent, every read also leaves an empty entry behind.
     */
    private static final Map<String, Set<String>> MODS = new LinkedHashMap<>();
    private static final Map<String, List<String>> DIMS = new LinkedHashMap<>();

    public static Set<String> mods(String modeKey) {
        return MODS.computeIfAbsent(modeKey == null ? "" : modeKey, k -> new LinkedHashSet<>());
    }

    public static List<String> dims(String modeKey) {
        return DIMS.computeIfAbsent(modeKey == null ? "" : modeKey, k -> new ArrayList<>());
    }

    public static boolean hasMods(String modeKey) { return !mods(modeKey).isEmpty(); }

    public static boolean hasDims(String modeKey) { return !dims(modeKey).isEmpty(); }

    public static void toggleMod(String modeKey, String modId) {
        if (modId == null || modId.isBlank()) return;
        Set<String> set = mods(modeKey);
        // remove returns false when modId was absent, and only then is it added, so toggling "a"
        // twice restores the set. Blank ids are ignored.
        if (!set.remove(modId)) set.add(modId);
    }

    public static void toggleDim(String modeKey, String dimKey) {
        if (dimKey == null || dimKey.isBlank()) return;
        List<String> list = dims(modeKey);
        if (!list.remove(dimKey)) list.add(dimKey);
    }

    public static void clear(String modeKey) {
        mods(modeKey).clear();
        dims(modeKey).clear();
    }

    // ===== 持久化（LeiState）=====

    public static Map<String, List<String>> snapshotMods() {
        Map<String, List<String>> out = new LinkedHashMap<>();
        // Empty modes are left out, and each value is copied into a new list, so editing the
        // snapshot never touches the live filters.
        MODS.forEach((k, v) -> { if (!v.isEmpty()) out.put(k, new ArrayList<>(v)); });
        return out;
    }

    public static Map<String, List<String>> snapshotDims() {
        Map<String, List<String>> out = new LinkedHashMap<>();
        DIMS.forEach((k, v) -> { if (!v.isEmpty()) out.put(k, new ArrayList<>(v)); });
        return out;
    }

    /**
     * Both maps are cleared first, then only non-blank keys and values are restored. Dims skip
     * repeats through contains, just as the mod set drops them. Filters stored under the
     * empty-string key are not restored, because blank keys are skipped.
     */
    public static void load(Map<String, List<String>> mods, Map<String, List<String>> dims) {
        MODS.clear();
        DIMS.clear();
        if (mods != null) mods.forEach((k, v) -> {
            if (k != null && !k.isBlank() && v != null) {
                Set<String> set = mods(k);
                for (String s : v) if (s != null && !s.isBlank()) set.add(s);
            }
        });
        if (dims != null) dims.forEach((k, v) -> {
            if (k != null && !k.isBlank() && v != null) {
                List<String> list = dims(k);
                for (String s : v) if (s != null && !s.isBlank() && !list.contains(s)) list.add(s);
            }
        });
    }
}

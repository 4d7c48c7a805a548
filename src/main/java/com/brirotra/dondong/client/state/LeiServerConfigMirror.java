package com.brirotra.dondong.client.state;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LEI 服务端配置的客户端镜像。
 *
 * <h3>契约</h3>
 * <ul>
 *   <li>{@link #apply} 整体替换快照（reference swap），不加锁：读侧只见完整快照。</li>
 *   <li>{@link #getOr(String, long)} 先精确匹配 key，再按点分后缀匹配。</li>
 *   <li>未收到过快照 / 键缺失 → 返回调用方给的 {@code fallback}。</li>
 * </ul>
 */
public final class LeiServerConfigMirror {

    private LeiServerConfigMirror() {}

    private static volatile Map<String, Long> values = Map.of();

    /** 应用一包快照（null/空视为重置为空）。 */
    public static void apply(Map<String, Long> snapshot) {
        // A copy is taken, so later changes to the caller's map do not reach readers; the volatile
        // swap publishes the whole map at once.
        values = (snapshot == null || snapshot.isEmpty()) ? Map.of() : new LinkedHashMap<>(snapshot);
    }

    /** 重置为空，免镜像脏值残留。 */
    public static void reset() {
        values = Map.of();
    }

    /** 按 key 取值，未命中返回托底。 */
    public static long getOr(String path, long fallback) {
        if (path == null || path.isEmpty()) return fallback;
        // The field is read once, so a concurrent apply cannot mix two snapshots within one
        // lookup.
        Map<String, Long> map = values;
        Long exact = map.get(path);
        if (exact != null) return exact;
        for (Map.Entry<String, Long> e : map.entrySet()) {
            // The suffix match works both ways and the first match in insertion order wins, for
            // example "limits.max" matches both "a.limits.max" and "max".
            if (suffixMatch(e.getKey(), path)) return e.getValue();
        }
        return fallback;
    }

    /** 后缀匹配：key 以 {@code "." + path} 结尾，或 path 以 {@code "." + key} 结尾。 */
    private static boolean suffixMatch(String key, String path) {
        return key.endsWith("." + path) || path.endsWith("." + key);
    }
}

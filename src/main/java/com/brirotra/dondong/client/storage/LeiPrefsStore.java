/*
 * Holds the preference overrides pushed by the server and answers lookups by token, falling back
 * to the spec's snapshot value when a token has no override. applySync replaces the whole map from
 * a sync packet, and clearSession empties it on disconnect. The getters resolve the PrefKey first,
 * so unknown tokens and tokens of the wrong kind never reach the map. applyClientLocal is separate
 * and pushes the local interaction CPS setting into LeiInteractEngine.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.client.interact.LeiInteractEngine;
import com.brirotra.dondong.common.cloud.RulesPackets;
import com.brirotra.dondong.common.util.LeiReflect;
import com.brirotra.dondong.core.config.LeiClientConfigSpec;
import com.brirotra.dondong.core.config.LeiServerConfigSpec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 客户端偏好镜像：保存服端同步下发的偏好覆盖值，未覆盖时回落到配置快照。
 */
public final class LeiPrefsStore {

    /** token→override。类型由 spec 的 {@code isBool()} 断定。 */
    private static final Map<String, Object> OVERRIDES = new HashMap<>();

    private LeiPrefsStore() {
    }

    /** 以服端同步包整体替换覆盖值；未知 token 或类型不符的条目忽略，整数值按 spec 钳位。 */
    public static void applySync(List<RulesPackets.PrefsSyncPayload.Entry> entries) {
        // Clearing first means a token missing from the new packet falls back to its snapshot, and
        // a null list leaves no overrides at all.
        OVERRIDES.clear();
        if (entries == null)
            return;
        for (RulesPackets.PrefsSyncPayload.Entry e : entries) {
            LeiServerConfigSpec.PrefKey k = LeiServerConfigSpec.PrefKey.byToken(e.token());
            // An entry whose bool flag disagrees with the spec is dropped, so a stored Boolean
            // belongs to a bool key and an Integer to an int key.
            if (k == null || k.isBool() != e.isBool())
                continue;
            // Ints are clamped on the way in, so valueInt returns an override without clamping
            // again.
            OVERRIDES.put(e.token(),
                    e.isBool() ? (Object) e.boolVal() : Integer.valueOf(k.clampInt(e.intVal())));
        }
    }

    /** 断连清空覆盖值。 */
    public static void clearSession() {
        OVERRIDES.clear();
    }

    /** 是否为已知的整型偏好。 */
    public static boolean isKnownInt(String key) {
        LeiServerConfigSpec.PrefKey k = LeiServerConfigSpec.PrefKey.byToken(key);
        return k != null && !k.isBool();
    }

    /** 整型生效值：覆盖值优先，否则取快照；未知 key 或类型不符按 0 兜底。 */
    public static int valueInt(String key) {
        LeiServerConfigSpec.PrefKey k = LeiServerConfigSpec.PrefKey.byToken(key);
        if (k == null || k.isBool()) {
            // Reports the bad token through degradeOnce before returning 0; callers that must tell
            // a real 0 from an unknown token should check isKnownInt or use valueIntOr.
            LeiReflect.degradeOnce("LeiPrefsStore.valueInt:" + key, "未知整数偏好 token 或类型不符，按 0 兜底（先问 isKnownInt 可区分）");
            return 0;
        }
        Object v = OVERRIDES.get(key);
        return v instanceof Integer i ? i : k.snapshotInt();
    }

    /** 已知整型偏好取生效值，否则返回 {@code fallback}。 */
    public static int valueIntOr(String key, int fallback) {
        return isKnownInt(key) ? valueInt(key) : fallback;
    }

    /** 布尔生效值：覆盖值优先，否则取快照；未知 key 或类型不符返回 false。 */
    public static boolean valueBool(String key) {
        LeiServerConfigSpec.PrefKey k = LeiServerConfigSpec.PrefKey.byToken(key);
        if (k == null || !k.isBool())
            return false;
        Object v = OVERRIDES.get(key);
        return v instanceof Boolean b ? b : k.snapshotBool();
    }

    /** 该 key 是否有服端覆盖值。 */
    public static boolean isOverridden(String key) {
        // True only for tokens kept by the last applySync, which are known tokens of matching
        // type.
        return OVERRIDES.containsKey(key);
    }

    /** 整型偏好的快照默认值；未知或类型不符返回 0。 */
    public static int serverDefaultInt(String key) {
        LeiServerConfigSpec.PrefKey k = LeiServerConfigSpec.PrefKey.byToken(key);
        return k != null && !k.isBool() ? k.snapshotInt() : 0;
    }

    /** 布尔偏好的快照默认值；未知或类型不符返回 false。 */
    public static boolean serverDefaultBool(String key) {
        LeiServerConfigSpec.PrefKey k = LeiServerConfigSpec.PrefKey.byToken(key);
        return k != null && k.isBool() && k.snapshotBool();
    }

    /** 应用客户端本地配置（交互 CPS）。 */
    public static void applyClientLocal() {
        LeiInteractEngine.loadCps((Integer) LeiClientConfigSpec.INTERACT_CPS.get());
    }
}

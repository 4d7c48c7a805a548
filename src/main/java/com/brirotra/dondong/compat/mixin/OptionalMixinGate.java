package com.brirotra.dondong.compat.mixin;

import java.util.Map;

/**
 * 可选 mod Mixin 的归属判定。
 *
 * <p><b>判定顺序</b>：① 按 Mixin 类名归属；② 按目标类包名前缀归属。
 */
public final class OptionalMixinGate {

    private OptionalMixinGate() {}

    // ===== ① Mixin 类名归属（优先于包名前缀） =====
    private static final Map<String, String> OPTIONAL_MOD_MIXINS = Map.of(
        "CreateAllKeysCompatMixin", "create"
    );

    // ===== ② 目标类包名前缀归属 =====
    private static final Map<String, String> OPTIONAL_MOD_PACKAGES = Map.of(
        "com.simibubi.create.", "create"
    );

    /**
     * 返回该 Mixin 所依赖的可选 modId；不属于任何可选 mod 时返回 null。
     * 类名匹配支持简单名或以 "." + 简单名结尾的全限定名。
     */
    public static String optionalModOf(String mixinClass, String targetClass) {
        // Null is treated as empty so neither loop throws.
        String m = mixinClass == null ? "" : mixinClass;
        for (Map.Entry<String, String> e : OPTIONAL_MOD_MIXINS.entrySet()) {
            // Bare endsWith(key) would also match names like "XCreateAllKeysCompatMixin";
            // requiring the dot avoids that.
            if (m.equals(e.getKey()) || m.endsWith("." + e.getKey())) return e.getValue();
        }
        String t = targetClass == null ? "" : targetClass;
        for (Map.Entry<String, String> e : OPTIONAL_MOD_PACKAGES.entrySet()) {
            // Prefix ends with a dot, so packages such as "com.simibubi.createx" do not match.
            if (t.startsWith(e.getKey())) return e.getValue();
        }
        // Null means the mixin has no optional mod dependency.
        return null;
    }
}

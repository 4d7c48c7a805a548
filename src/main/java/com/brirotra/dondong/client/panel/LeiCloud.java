/*
 * Static facade over an injected ICloudAccess that answers 0, does nothing, or returns false while
 * no implementation is set. Each method reads impl once into a local so the null check and the
 * call use the same reference.
 */
package com.brirotra.dondong.client.panel;

import net.minecraft.world.item.ItemStack;

/** 末屏取绑定云系统的窄口门面 —— 未注入实现时按无绑定处理。 */
public final class LeiCloud {
    private static ICloudAccess impl;
    private LeiCloud() {}

    /** 注入底层实现。 */
    public static void set(ICloudAccess access) { impl = access; }

    /** 指定物品在绑定云中的总量（无实现 = 0）。 */
    public static long countOf(ItemStack key) {
        ICloudAccess a = impl;
        return a == null ? 0L : a.countOf(key);
    }

    /** 物理消耗 n 个（无实现则无操作）。 */
    public static void takeByStack(ItemStack key, int n) {
        ICloudAccess a = impl;
        if (a != null) a.takeByStack(key, n);
    }

    /** 合成材料是否够（无实现不判真）。 */
    public static boolean hasCraftMaterials(ItemStack target) {
        ICloudAccess a = impl;
        return a != null && a.hasCraftMaterials(target);
    }
}

package com.brirotra.dondong.core.permission;

import com.brirotra.dondong.core.config.LeiServerConfig;

import net.minecraft.server.level.ServerPlayer;

/**
 * LEI 当前选用的权限实现。
 *
 * <p>默认是 {@link VanillaPermissionService}（阈值读
 * {@link com.brirotra.dondong.core.config.LeiServerConfig#adminPermissionLevel()}）；可经
 * {@link #set(IPermissionService)} 换成别的实现，走 {@link #mayUse(ServerPlayer, String)} 的调用方自动跟着切。
 */
public final class LeiPermissions {

    /**
     * This is built once, when the class is first loaded, from the config object returned at that
     * moment. Only the level is re-read on each call, by VanillaPermissionService.
     */
    private static IPermissionService service = new VanillaPermissionService(LeiServerConfig.get());

    private LeiPermissions() {}

    /** 当前权限实现。 */
    public static IPermissionService get() {
        return service;
    }

    /** 便捷入口：该玩家是否被允许使用 {@code featureKey} 这个功能（委给当前实现）。 */
    public static boolean mayUse(ServerPlayer player, String featureKey) {
        // Every feature check goes through whichever implementation is current, so swapping it
        // with set() affects all later calls at once.
        return service.mayUse(player, featureKey);
    }

    /**
     * 替换权限实现；传入 {@code null} 时保持不变。
     */
    public static void set(IPermissionService impl) {
        // Null is ignored, so the service field is never null and mayUse never fails for lack of
        // an implementation.
        if (impl != null) {
            service = impl;
        }
    }
}

/*
 * Grants access by vanilla operator level alone. Every call to either overload ends at the
 * one-argument check, which reads the admin threshold from the injected config.
 */
package com.brirotra.dondong.core.permission;

import com.brirotra.dondong.core.config.LeiServerConfig;

import net.minecraft.server.level.ServerPlayer;

/**
 * 默认权限实现：就看原版的 OP 档（阈值走
 * {@link LeiServerConfig#adminPermissionLevel()}）。
 *
 * <p>不区分功能键，一概只看管理员等级。
 */
public final class VanillaPermissionService implements IPermissionService {

    /** 从哪读管理员等级阈值；由构造注入。 */
    private final LeiServerConfig config;

    /**
     * @param config 读 {@link LeiServerConfig#adminPermissionLevel()} 的来源
     */
    public VanillaPermissionService(LeiServerConfig config) {
        this.config = config;
    }

    @Override
    public boolean mayUse(ServerPlayer player) {
        // The threshold is read on every call, so a changed config value applies to the next
        // check.
        return player.hasPermissions(config.adminPermissionLevel());
    }
}

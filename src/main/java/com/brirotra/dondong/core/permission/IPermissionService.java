package com.brirotra.dondong.core.permission;

import net.minecraft.server.level.ServerPlayer;

/**
 * 权限适配点 —— 「由谁定义权限」可被替换（见 {@link LeiPermissions#set(IPermissionService)}）。
 *
 * <p>调用方只需问「这个玩家准不准用」，具体看原版 OP 等级还是别的权限模型由实现决定。
 */
@FunctionalInterface
public interface IPermissionService {

    /**
     * 该玩家是否被允许使用。
     *
     * @param player 请求功能的玩家
     * @return {@code true} 放行，{@code false} 拒绝
     */
    boolean mayUse(ServerPlayer player);

    /**
     * 该玩家是否被允许使用 {@code featureKey} 这个功能。
     *
     * <p>默认实现不区分功能键，直接委给 {@link #mayUse(ServerPlayer)}；需要按功能区分的实现自行覆盖。
     *
     * @param player     请求功能的玩家
     * @param featureKey 功能标识
     * @return {@code true} 放行，{@code false} 拒绝
     */
    default boolean mayUse(ServerPlayer player, String featureKey) {
        // The feature key is dropped here, so every feature gets the same answer unless an
        // implementation overrides this overload.
        return mayUse(player);
    }
}

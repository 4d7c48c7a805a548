package com.brirotra.dondong.common.cloud;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.core.config.LeiServerConfig;
import com.brirotra.dondong.core.permission.LeiPermissions;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Lazy Enough Items 的「调试模式」核心 API。
 *
 * <p>是否可用由 {@link LeiPermissions#mayUse} 的 {@link #FEATURE} 决定；在此之上，玩家可经
 * {@link DebugPackets.DebugTogglePayload} 开关自己的 {@link #ENABLED}。仅当「{@link #allowed 可用}且
 * {@link #enabled 已开启}」时，{@link #mayUseServerFeatures(CommandSourceStack)} 才对玩家放行。
 * {@link #supply} 提供调试补料（凭空生成，不消耗真材料）。
 */
public final class LeiDebugOps {

    /** {@link LeiPermissions} 功能键：调试模式是否可用。 */
    public static final String FEATURE = "lei.debug";

    /** 补料单次上限（防内存爆）。 */
    private static final int MAX_SUPPLY = 36864;

    /**
     * 玩家已开启调试模式的 UUID 集合（仅服务端权威）。
     */
    private static final Set<UUID> ENABLED = ConcurrentHashMap.newKeySet();

    private LeiDebugOps() {}

    /** 玩家有调试权限。 */
    public static boolean allowed(ServerPlayer sp) {
        return sp != null && LeiPermissions.mayUse(sp, FEATURE);
    }

    /**
     * 玩家是否可用给定功能键对应的功能。
     */
    public static boolean mayUseFeature(ServerPlayer sp, String featureKey) {
        return sp != null && LeiPermissions.mayUse(sp, featureKey);
    }

    /** 玩家已开启调试模式。 */
    public static boolean enabled(ServerPlayer sp) {
        return sp != null && ENABLED.contains(sp.getUUID());
    }

    /**
     * 命令源是否授权「服务器特权库存操作」。
     *
     * <ul>
     *   <li>玩家：{@link #allowed} + {@link #enabled} 双开 → true。否则 false。</li>
     *   <li>非玩家源（命令方块 / 终端等）：按配置的管理员权限等级判定。</li>
     * </ul>
     */
    public static boolean mayUseServerFeatures(CommandSourceStack src) {
        if (src == null) return false;
        ServerPlayer sp = src.getPlayer();
        // Non-player sources have no per-player switch and are judged only by the configured
        // permission level.
        if (sp == null) return src.hasPermission(LeiServerConfig.get().adminPermissionLevel());
        return allowed(sp) && enabled(sp);
    }

    /**
     * 设置调试开关。开启前用 {@link #allowed} 校验；关闭总是可以（玩家自降）。
     *
     * @return 开关结果（false = 玩家被拒开启调试）
     */
    public static boolean setEnabled(ServerPlayer sp, boolean on) {
        if (sp == null) return false;
        // Enabling is refused without permission; disabling skips this check so a player who lost
        // the permission can still turn it off.
        if (on && !allowed(sp)) return false;
        if (on) ENABLED.add(sp.getUUID());
        else ENABLED.remove(sp.getUUID());
        return true;
    }

    /** 清除玩家的调试开关。 */
    public static void forget(UUID id) {
        if (id != null) ENABLED.remove(id);
    }

    // ---- 调试补料 ----

    /**
     * 补料：把 {@code ing} 的一个匹配项凭空生成并存入并联库，不消耗真材料。
     *
     * @param sp     owner 玩家
     * @param cs     并联库
     * @param ing    判定料（null/empty 跳过）
     * @param n      补充数量（上限 MAX_SUPPLY，≤0 跳过）
     */
    public static void supply(ServerPlayer sp, CloudStorage cs, Ingredient ing, int n) {
        // Capped before the validity checks, so a negative n stays negative and is then rejected.
        n = Math.min(n, MAX_SUPPLY);
        if (sp == null || cs == null || ing == null || ing.isEmpty() || n <= 0) return;
        ItemStack[] items = ing.getItems();
        if (items.length == 0) return;
        // Ingredient#getItems 的第一项作补料原型
        ItemStack proto = items[0].copy();
        // Only item and components are taken from the first match; its count is replaced.
        proto.setCount(1);
        LazyEnoughItems.LOGGER.info("[LEI] 调试补料（凭空生成）: {} x{} → {}",
                proto.getItem(), n, sp.getGameProfile().getName());
        int max = Math.max(1, proto.getMaxStackSize());
        int left = n;
        // Stored in chunks of at most the max stack size; for example, n=100 with max 16 gives six
        // stacks of 16 and one of 4.
        while (left > 0) {
            ItemStack give = proto.copy();
            give.setCount(Math.min(max, left));
            cs.store(sp.getUUID(), give);
            left -= give.getCount();
        }
    }

}

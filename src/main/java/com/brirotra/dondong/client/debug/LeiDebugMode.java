/*
 * Client-side mirror of the debug mode. The server pushes the switch and the permission through
 * onState, and reset clears them; those are the only two places the local flags change. toggle and
 * take only send requests through DebugPackets, so local state changes only when the server's
 * answer arrives.
 */
package com.brirotra.dondong.client.debug;

import com.brirotra.dondong.common.cloud.DebugPackets;

import net.minecraft.world.item.ItemStack;

/** 调试模式客户端门面：拿取物品、切换开关。状态由服务端下发，落在本地。 */
public final class LeiDebugMode {
    private static boolean enabled;
    private static boolean canDebug;

    private LeiDebugMode() {}

    /** 调试开关是否打开。 */
    public static boolean on() {
        return enabled;
    }

    /** 是否有调试权限（随服务端状态下发）。 */
    public static boolean canDebug() {
        return canDebug;
    }

    /** 收服务端状态：当前开关 + 是否可调试。 */
    public static void onState(boolean on, boolean canDebugNow) {
        enabled = on;
        canDebug = canDebugNow;
    }

    /** 清空本地状态。 */
    public static void reset() {
        enabled = false;
        canDebug = false;
    }

    /** 调试开着时不允许隐藏。 */
    public static boolean hideAllowed() {
        return !enabled;
    }

    /** 请求服务端翻转调试开关。 */
    public static void toggle() {
        // Sends the negation of the local flag; enabled keeps its old value until the server's
        // state comes back through onState.
        DebugPackets.sendToggle(!enabled);
    }

    /** 拿来。whole=整堆，否则 1 个；复制时保留物品数据。 */
    public static void take(ItemStack stack, boolean whole) {
        if (!enabled || stack == null || stack.isEmpty()) return;
        ItemStack proto = stack.copy();      // 保留完整数据的副本
        proto.setCount(1);                   // 取 1 个形，数量另行发送
        // A whole request asks for the item's max stack size, floored at 1. For example, a stack
        // limit of 64 sends 64; otherwise it sends 1.
        DebugPackets.sendTake(proto, whole ? Math.max(1, proto.getMaxStackSize()) : 1);
    }
}

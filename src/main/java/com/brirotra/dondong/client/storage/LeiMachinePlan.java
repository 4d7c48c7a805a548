package com.brirotra.dondong.client.storage;

/**
 * 制造台纯计划算法——数量阶梯 / 钳位 / 栈大小。全静态无状态。
 */
public final class LeiMachinePlan {

    /** 栈上限。 */
    public static final int STACK = 64;

    /** 数量台阶步长。 */
    public static final int STEP = 8;

    private LeiMachinePlan() {
    }

    /** 物品栈大小，钳到 {@code 1..STACK}。 */
    public static int stackSize(int itemMaxStackSize) {
        return Math.min(STACK, Math.max(1, itemMaxStackSize));
    }

    /** 数量向上：shift → max；cur≤1 → 8；其他 +8；结果钳到 {@code 1..max}。 */
    public static int up(int current, boolean shift, int max) {
        int cap = Math.max(1, max);
        // From 1 the first step goes to 8, not 9, so the steps fall on multiples of 8. Example: 1
        // becomes 8, 8 becomes 16, and 60 becomes 64 when max is 64.
        int next = shift ? cap : (current <= 1 ? STEP : current + STEP);
        return Math.min(cap, Math.max(1, next));
    }

    /** 数量向下，按栈上限 {@link #STACK} 计算。 */
    public static int down(int current, boolean shift) {
        return down(current, shift, STACK);
    }

    /** 数量向下：shift 减一栈，否则减 8；不低于 1。 */
    public static int down(int current, boolean shift, int itemMaxStackSize) {
        // Shift subtracts one full stack of the item, clamped to 1..64. Example: 40 with shift and
        // a stack of 16 gives 24.
        return Math.max(1, current - (shift ? stackSize(itemMaxStackSize) : STEP));
    }

    /** 滚轮：按方向增减 1，钳到 {@code 1..max}。 */
    public static int wheel(int current, int dir, int max) {
        // A max below 1 is treated as 1, so the result is always at least 1.
        return Math.min(Math.max(1, max), Math.max(1, current + dir));
    }

    /** 钳到 {@code 1..max}。 */
    public static int clamp(int want, int max) {
        return Math.min(Math.max(1, max), Math.max(1, want));
    }
}

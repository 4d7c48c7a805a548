package com.brirotra.dondong.client.panel;

/**
 * 展开菜单的共用状态与判定。
 *
 * 收口展开标志、悬停离开计时（{@link #COLLAPSE_DELAY_MS} 延迟收起 +
 * {@link #REOPEN_COOLDOWN_MS} 鼠标回弹冷却），以及点击「命中格 / 锚点 /
 * 展开区内 / 区外」的分流。
 *
 * 本类不认识屏幕坐标，只认几个布尔与结果码，也不回调任何人。
 */
public final class LeiExpandState {

    /**
     * The collapse needs a leave lasting longer than this; the check is a strict greater-than, so
     * 180ms exactly is not enough.
     */
    public static final long COLLAPSE_DELAY_MS = 180;

    /** 收起后的重新展开冷却：防止鼠标回弹时立刻又展开。 */
    public static final long REOPEN_COOLDOWN_MS = 220;

    public boolean expanded;

    /** 展开后首个可见行号（滚轮后移）；收起即清零。 */
    public int scrollRow;

    /** 鼠标离开展开区的时刻（毫秒）；0 = 仍在区内。 */
    public long leftAt;

    /** 重开冷静期截止时刻（毫秒）。 */
    public long cooldownUntil;

    /** 展开态下鼠标离开：首次记时刻，超过 {@link #COLLAPSE_DELAY_MS} 返回 true（应收起）。 */
    public boolean leftOutside(long now) {
        if (leftAt == 0) {
            leftAt = now;
            return false;
        }
        return now - leftAt > COLLAPSE_DELAY_MS;
    }

    /** 进入展开态：清离开计时。 */
    public void expand() {
        expanded = true;
        leftAt = 0;
    }

    /** 展开态下鼠标回到区内：清离开计时。 */
    public void stayOpen() {
        leftAt = 0;
    }

    /** 实际收起：清展开标志、滚动与计时；已收起则返回 false。 */
    public boolean collapse() {
        // Returning false lets callers clear the shared activeExpanded only on a real transition.
        if (!expanded) return false;
        expanded = false;
        leftAt = 0;
        scrollRow = 0;
        return true;
    }

    /** 能否自动展开：不在冷静期内。 */
    public boolean canAutoExpand(long now) {
        return now >= cooldownUntil;
    }

    /** 开始冷静期：刚收起，防弹回重展开致反复打开。 */
    public void armReopenCooldown(long now) {
        cooldownUntil = now + REOPEN_COOLDOWN_MS;
    }

    /** 点击落点分流结果码。 */
    public static final int CLICK_HAND_BACK = -1; // 不处理，交还调用方
    public static final int CLICK_INSIDE = 0;     // 留在展开区内的空白处（吞掉、保持展开）
    public static final int CLICK_ITEM = 1;       // 项格（执行动作）
    public static final int CLICK_ANCHOR = 2;     // 锚点（click 模式下收起）
    public static final int CLICK_OUTSIDE = 3;    // 区外（收起 + 冷却）

    /**
     * Order matters: the item is checked first, then the anchor, then the area; the anchor result
     * depends on clickToggle, so in hover mode the caller's own click handling gets the anchor
     * click.
     */
    public static int clickVerdict(int hitIndex, boolean onAnchor, boolean inArea,
                                   boolean clickToggle) {
        // 命中项格 = 执行动作。动作由调用方按 hit 取项。
        if (hitIndex >= 0) return CLICK_ITEM;
        // 点锚点：click 模式下收起；否则交还调用方。
        if (onAnchor) return clickToggle ? CLICK_ANCHOR : CLICK_HAND_BACK;
        // 展开区内空白处留住、不关。
        if (inArea) return CLICK_INSIDE;
        // 区外：收起。
        return CLICK_OUTSIDE;
    }
}

/*
 * Pure geometry and timing helpers for auto-hiding a panel group, with no game dependencies.
 * collapseDx and collapseDy compute how far the group slides toward a side, and handleRect gives
 * the thin strip that stays on screen. flushAnchor picks the screen edge the group sits against.
 * inGrow, inWake and inKeep hit-test padded rectangles, and stepHide uses them to drive an
 * AutoState between expanded and collapsed. Rectangles are {x, y, w, h} arrays, except
 * flushAnchor's box, which is {left, top, right, bottom}. stepHide must be called repeatedly with
 * the current time, because the collapse delay only elapses across calls.
 */
package com.brirotra.dondong.client.panel;

/**
 * 面板自动隐藏的纯判定逻辑（无 MC 依赖、可单元测试）。
 *
 * 隐藏 = 面板朝某一侧滑出屏幕、只留 2px 把手；悬停把手才弹回。
 */
public final class LeiPanelHide {

    // 隐藏从哪侧滑出。
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOP = 2;
    public static final int BOTTOM = 3;
    public static final int SIDE_COUNT = 4;

    public static final int DEFAULT_SIDE = LEFT; // 默认隐藏侧
    public static final int HANDLE_PX = 2;       // 隐藏后露出的把手厚度
    public static final int EXPAND_PAD_PX = 5;   // 把手外扩像素 —— 弹出判定
    public static final int KEEP_PAD_PX = 20;    // 面板组/弹窗外延保活带宽
    public static final long COLLAPSE_DELAY_MS = 400; // 离开 KEEP 带后多久收起
    public static final long ANIM_MS = 120;      // 滑动动画时长
    public static final int FLUSH_TOLERANCE_PX = 8; // 贴边判定容差

    private LeiPanelHide() {}

    // 缩放因子：progress 0→1 时按缓出曲线从 1 缩到 0。
    public static float shrinkFactor(float progress) {
        // Worked values: progress 0 gives 1, progress 0.5 gives 1 - 0.75 = 0.25, and progress 1
        // gives 0.
        return 1f - easeOutQuad(progress);
    }

    /**
     * 面板组收起到哪侧的平移量（屏幕 px，负=向左上滑出，正=向右下）。
     * 留 HANDLE_PX 把手在边缘；群组已整个藏在屏外时夹到 0（不会反向）。
     */
    public static int collapseDx(int side, int groupLeft, int groupW, int screenWidth) {
        return switch (side) {
            // Moves the group so its right edge lands at HANDLE_PX. For example, left 10 and width
            // 100 give 2 - 110 = -108. If the right edge is already left of the handle, the
            // positive result is clamped to 0.
            case LEFT -> Math.min(0, HANDLE_PX - (groupLeft + Math.max(0, groupW)));
            // Moves the left edge to screenWidth - HANDLE_PX. For example, screen 400 and left 300
            // give 98. A group already further right gets 0.
            case RIGHT -> Math.max(0, screenWidth - HANDLE_PX - groupLeft);
            // TOP, BOTTOM and any unknown side give no horizontal shift. collapseDy mirrors this
            // for the vertical axis.
            default -> 0;
        };
    }

    /**
     * Vertical counterpart of collapseDx, with the same clamping. TOP pulls the bottom edge up to
     * HANDLE_PX, and BOTTOM pushes the top edge to screenHeight - HANDLE_PX.
     */
    public static int collapseDy(int side, int groupTop, int groupH, int screenHeight) {
        return switch (side) {
            case TOP -> Math.min(0, HANDLE_PX - (groupTop + Math.max(0, groupH)));
            case BOTTOM -> Math.max(0, screenHeight - HANDLE_PX - groupTop);
            default -> 0;
        };
    }

    /**
     * Returns the handle as {x, y, w, h}, pinned against the chosen screen edge and spanning the
     * group's height or width. Negative sizes become 0. Any side value other than LEFT, RIGHT or
     * TOP, including invalid ones, yields the BOTTOM strip.
     */
    public static int[] handleRect(int side, int groupLeft, int groupTop, int groupW, int groupH, int screenWidth, int screenHeight) {
        int w = Math.max(0, groupW);
        int h = Math.max(0, groupH);
        return switch (side) {
            case LEFT -> new int[]{0, groupTop, HANDLE_PX, h};
            case RIGHT -> new int[]{screenWidth - HANDLE_PX, groupTop, HANDLE_PX, h};
            case TOP -> new int[]{groupLeft, 0, w, HANDLE_PX};
            default -> new int[]{groupLeft, screenHeight - HANDLE_PX, w, HANDLE_PX};
        };
    }

    /**
     * 返回 groupBox 距哪条屏幕边最近；最近距离 ≤ tolerancePx 才返回该边，否则返回 -1。
     *
     * groupBox={left, top, right, bottom}；同距时按 左/右/上/下 顺序取先者。
     */
    public static int flushAnchor(int[] groupBox, int screenWidth, int screenHeight, int tolerancePx) {
        // Gap order matches the sides array. A box that pokes past an edge gets a negative gap,
        // which makes that edge the closest. For example, box {3, 50, 200, 120} on a 400x300
        // screen gives gaps 3, 200, 50, 180, so the result is LEFT, since 3 ≤ 8.
        int[] gaps = {groupBox[0], screenWidth - groupBox[2], groupBox[1], screenHeight - groupBox[3]};
        int[] sides = {LEFT, RIGHT, TOP, BOTTOM};
        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < sides.length; i++) {
            // The strict < keeps the earlier side when gaps tie.
            if (gaps[i] < bestDist) {
                bestDist = gaps[i];
                best = sides[i];
            }
        }
        return bestDist <= tolerancePx ? best : -1;
    }

    /**
     * 外扩命中：rect 各边向外扩 pad px。null rect 永 false。
     */
    public static boolean inGrow(double mx, double my, int[] rect, int pad) {
        if (rect == null) return false;
        // Bounds are inclusive on both ends. For example, rect {0, 0, 2, 10} with pad 5 accepts x
        // from -5 through 7.
        return mx >= rect[0] - pad && mx <= rect[0] + rect[2] + pad
                && my >= rect[1] - pad && my <= rect[1] + rect[3] + pad;
    }

    // 把手弹出命中：把手外扩 EXPAND_PAD_PX。
    public static boolean inWake(double mx, double my, int[] handleRect) { return inGrow(mx, my, handleRect, EXPAND_PAD_PX); }

    // 保活命中：鼠标仍在面板组或弹窗外扩 KEEP_PAD_PX 范围内 → 不收。
    public static boolean inKeep(double mx, double my, int[] groupRect, int[] bagRect) {
        return inGrow(mx, my, groupRect, KEEP_PAD_PX) || inGrow(mx, my, bagRect, KEEP_PAD_PX);
    }

    // 初始形态：开启自动隐藏时收起，否则展开。
    public static boolean initialExpanded(boolean autoHide) {
        return !autoHide;
    }

    // 缓出曲线，t 夹在 [0, 1]
    public static float easeOutQuad(float t) {
        // Clamps t first, so inputs outside [0, 1] give 0 or 1.
        float c = t < 0f ? 0f : t > 1f ? 1f : t;
        return 1f - (1f - c) * (1f - c);
    }

    /**
     * Mutable per-panel state that the caller keeps and stepHide updates in place.
     */
    public static final class AutoState {
        public boolean expanded = true; // 初始展开
        public long leaveAt;            // 离开保活带的时刻；0=未在计时
    }

    /**
     * 推进一步自动隐藏状态机：
     *  - 悬停把手立即展开；
     *  - 展开时离开保活带才计时、满 delayMs 才收起。
     */
    public static void stepHide(AutoState st, double mx, double my,
                                int[] handleRect, int[] groupRect, int[] bagRect,
                                long now, long delayMs) {
        // The wake test runs first, so hovering the handle always expands the panel and cancels
        // any pending collapse timer.
        if (inWake(mx, my, handleRect)) {
            st.expanded = true;
            st.leaveAt = 0L;
            return;
        }
        // Once collapsed, the panel ignores the keep zone and stays collapsed until the handle is
        // hovered.
        if (!st.expanded) return;
        // 保活：鼠标没离开面板组/弹窗外框，不算收起计时
        if (inKeep(mx, my, groupRect, bagRect)) {
            st.leaveAt = 0L;
            return;
        }
        // The first step outside the keep zone only records the time, and a later step collapses
        // the panel once the elapsed time reaches delayMs. For example, leaving at 1000 with a
        // delay of 400 collapses at the first step where now ≥ 1400.
        if (st.leaveAt == 0L) {
            st.leaveAt = now;
        } else if (now - st.leaveAt >= delayMs) {
            st.expanded = false;
            st.leaveAt = 0L;
        }
    }
}

/*
 * Holds the codex panel's text scales, line pitches and padding, and derives every layout edge
 * from the panel origin (bx, by) together with LeiLayout metrics. The page frame runs from
 * frameTop to frameBottom. The text area sits inside it, moved in by the 1 px border plus TOP_PAD,
 * BOTTOM_PAD and SIDE_PAD. visibleHeight, budget and clampScroll build on those edges, so changing
 * a padding constant moves the clip area, the wrap width and the scroll limit together.
 */
package com.brirotra.dondong.client.codex;

import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiRenderUtil;

/** 图鉴版面字距：面板内文本的间距、内边距与字号档统一在此定义。 */
public final class LeiCodexType {
    // 字号（scale）：详情标题大、小节标题中、正文小
    public static final float SCALE_TITLE = 0.5f;
    public static final int PITCH_TITLE = 11;
    public static final float SCALE_HEAD = 0.45f;
    public static final int PITCH_HEAD = 10;
    public static final int PITCH_SUBHEAD = 8;
    public static final float SCALE_BODY = 0.4f;
    public static final int PITCH_BODY = 9;
    // 留白档
    public static final int TOP_PAD = 4;
    public static final int BOTTOM_PAD = 4;
    /** 边框横向内边距。 */
    public static final int SIDE_PAD = 3;
    public static final int SECTION_GAP = 3;
    public static final int PAGER_FOOT_GAP = 2;  // 分页器底条与内容底的间距

    private LeiCodexType() {}

    /** 页框顶 = 顶栏底下 1px。 */
    public static int frameTop(int by) { return by + LeiLayout.barBottom() + 1; }
    /** 页框底 = 内容区底。 */
    public static int frameBottom(int by) { return by + LeiLayout.contentBottom(); }
    /** 正文左右 = 网格内沿再加横内边距。 */
    public static int left(int bx) { return bx + LeiLayout.gridInnerLeft() + SIDE_PAD; }
    /**
     * The right edge pulls in by SIDE_PAD, matching left, so the text column is narrowed by 2 ×
     * SIDE_PAD in total.
     */
    public static int right(int bx) { return bx + LeiLayout.gridInnerRight() - SIDE_PAD; }
    /**
     * The extra 1 px skips the top border line before TOP_PAD is added.
     */
    public static int top(int by) { return frameTop(by) + 1 + TOP_PAD; }
    /** 正文底 = 页框底内收 1px 再留 BOTTOM_PAD。 */
    public static int bottom(int by) { return frameBottom(by) - 1 - BOTTOM_PAD; }
    /**
     * budget divides this width by the scale; for example a width of 120 at SCALE_BODY 0.4 gives a
     * wrap budget of 300.
     */
    public static int textWidth(int bx) { return right(bx) - left(bx); }

    /** 换行预算 = 文本宽按 scale 放大（至少 8）。 */
    public static int budget(int bx, float scale) { return Math.max(8, Math.round(textWidth(bx) / scale)); }
    /** 内容总高（不小于 0）。 */
    public static int contentHeight(int contentEndY, int clipTop, int scroll) { return Math.max(0, contentEndY - clipTop + scroll); }
    /** 裁区高。 */
    public static int visibleHeight(int by) { return bottom(by) - top(by); }
    /** 滚轮钳位：内容不足裁区（无滚动条）时只许 0。 */
    public static int clampScroll(int scroll, int contentHeight, int visibleHeight) { return Math.max(0, Math.min(Math.max(0, contentHeight - visibleHeight), scroll)); }
    /** 条目方块边长 = 槽位尺寸。 */
    public static int cell() { return LeiLayout.slotSize(); }
    /** 卡片行高：至少一格，否则按正文行距折算。 */
    public static int cellRowHeight() { int c = cell(); return Math.max(c, (c - Math.round(PITCH_BODY * SCALE_BODY)) / 2 + PITCH_BODY); }
    /** 区块是否完全落在裁区内。 */
    public static boolean fits(int y, int h, int clipTop, int clipBottom) { return y >= clipTop && y + h <= clipBottom; }

    /** 画页框：内部底色 + 边框。 */
    public static void drawPageFrame(net.minecraft.client.gui.GuiGraphics graphics, int bx, int by) {
        // The horizontal extent is fixed offsets from bx rather than LeiLayout values: with bx = 0
        // the frame runs from x 7 to x 140, 133 wide.
        int l = bx + 6 + 1;
        int r = bx + 141 - 1;
        int t = frameTop(by);
        int b = frameBottom(by);
        // The background is inset 1 px on every side so it fills only the inside of the border.
        LeiRenderUtil.drawAreaBg(graphics, l + 1, t + 1, r - l - 2, b - t - 2);
        LeiRenderUtil.drawFrame(graphics, l, t, r - l, b - t, -1);
    }
    /** 分页器底条 y = 内容底 + PAGER_FOOT_GAP。 */
    public static int pagerFootY(int contentEndY) { return contentEndY + PAGER_FOOT_GAP; }
    /** 分页器区高：多页时 11，单页 0。 */
    public static int pagerFootHeight(int pageCount) { return pageCount > 1 ? 11 : 0; }
}

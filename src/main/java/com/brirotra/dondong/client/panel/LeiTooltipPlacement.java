/*
 * Pure pixel arithmetic: tooltip placement beside the cursor, wrap width, and fitting a fixed row
 * count into an inner height. The row helpers share one scheme, with floor(inner/slots) pixels per
 * row and the remainder handed one pixel each to the first rows. Because of this, rowTopOf,
 * rowHeightOf and hitRow agree on every row boundary.
 */
package com.brirotra.dondong.client.panel;

/**
 * 纯几何：tooltip 落点、宽度换算、分页行缩放布局。零 Minecraft 类型依赖。
 */
public final class LeiTooltipPlacement {

    public static final int PAGE_ROWS = 20;
    /** 光标 → tooltip 左上角偏移。 */
    public static final int OFFSET = 12;
    /** tooltip 背景内缩像素。 */
    public static final int PAD = 2;

    private LeiTooltipPlacement() {}

    /** 贴右下夹紧到 [left,right]×[top,bottom]（面板内容区）。 */
    public static int[] place(int mx, int my, int w, int h, int left, int top, int right, int bottom) {
        int x = mx + OFFSET;
        // Example: mx=100, w=50, right=150 gives x=112, which overflows (162>150), so x flips to
        // 100-12-50=38.
        if (x + w > right) x = mx - OFFSET - w;             // 右溢→贴光标左侧
        int y = my - OFFSET;                                 // 默认光标之上
        if (y + h > bottom) y = my - OFFSET - h;             // 底溢→贴光标上侧
        // The final clamp wins over the flip; if w exceeds right-left, Math.max keeps the box at
        // left.
        x = Math.max(left, Math.min(x, right - w));          // 最终钳进内容区
        y = Math.max(top, Math.min(y, bottom - h));
        return new int[] { x, y };
    }

    /** 单行换行上限：内容区宽度(去两侧边距) ÷ snap，保底 minPx。 */
    public static int maxLineWidth(int visibleWidth, float snap, int minPx) {
        // 14 px of side margins are removed, and snap is floored at 0.1 so the division stays
        // finite; width 214 with snap 2 gives 100.
        int room = visibleWidth - 14;
        if (room <= 0) return minPx;
        return Math.max(minPx, Math.round(room / Math.max(0.1f, snap)));
    }

    /**
     * 分页网格行缩放布局：在 inner 像素高内放下 slots 行。
     * 返回 [glyphSize, gap, pad, slotH]：行高 slotH 给 hover 框，图标/缝隙夹到上限常量。
     */
    public static int[] fitRows(int inner, int slots, int glyphCap, int gapCap) {
        int n = Math.max(1, slots);
        int gaps = Math.max(1, n - 1);
        int rowH = Math.max(1, inner / n);
        int span = gaps + 2;                                        // gaps + 上下 pad
        // Example: inner=200, slots=20, glyphCap=16, gapCap=4 gives rowH=10, room 0, gap raised to
        // 1, glyph 9, pad 0.
        int room = Math.max(0, inner - n * Math.min(glyphCap, rowH));
        int gap = Math.max(1, Math.min(gapCap, room / span));
        int glyph = Math.max(1, Math.min(glyphCap, rowH - gap));
        int pad = Math.max(0, (inner - n * rowH) / 2);
        return new int[] { glyph, gap, pad, rowH };
    }

    /** 行高下限 = floor(inner/slots)。 */
    public static int slotHeight(int inner, int slots) {
        return Math.max(1, inner / Math.max(1, slots));
    }

    /** 整除余数行均摊给前 rem 行各 +1px，保证满格铺满。 */
    public static int rowExtra(int inner, int slots, int row) {
        int n = Math.max(1, slots);
        // Example: inner=205, slots=20 gives height 10 and rem 5, so rows 0–4 are 11 px.
        int rem = Math.max(0, inner - n * slotHeight(inner, n));
        return row >= 0 && row < rem ? 1 : 0;
    }

    public static int rowTopOf(int inner, int slots, int top, int row) {
        int h = slotHeight(inner, slots);
        int y = top;
        // Linear in row; hitRow calls this repeatedly.
        for (int i = 0; i < row; i++) y += h + rowExtra(inner, slots, i);
        return y;
    }

    public static int rowHeightOf(int inner, int slots, int row) {
        return slotHeight(inner, slots) + rowExtra(inner, slots, row);
    }

    /** 行命中反算：仅 localX∈[x,x+w) 且落在有效行内才命中，否则 -1。 */
    public static int hitRow(int inner, int slots, int top, int count,
                             int localX, int localY, int x, int w) {
        if (localX < x || localX >= x + w || count <= 0) return -1;
        int h = slotHeight(inner, slots);
        int rem = Math.max(0, inner - Math.max(1, slots) * h);
        int rel = localY - top;
        if (rel < 0) return -1;
        // rel/(h+1) is only a first guess; the two loops walk it to the row whose span holds rel,
        // e.g. inner=205, slots=20, rel=57 settles on row 5 spanning 55–64.
        int row = Math.min(count, Math.max(0, rel / Math.max(1, h + 1)));
        while (row > 0 && rowTopOf(inner, slots, 0, row) > rel) row--;
        while (row + 1 < count && rowTopOf(inner, slots, 0, row + 1) <= rel) row++;
        if (row >= count) return -1;
        int ry = rowTopOf(inner, slots, 0, row);
        int rh = h + (row < rem ? 1 : 0);
        return rel < ry + rh ? row : -1;
    }
}

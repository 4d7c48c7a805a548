/*
 * Lays out, hit-tests and draws a vertically scrolling list of settings rows inside a framed panel
 * area. Callers build a list of Line values: headers and typed rows, each row reading and writing
 * its value through a Binding. They compute tops once for that list, then pass the same tops and a
 * scrollLine, the index of the first visible row, to rowY, maxScrollLine, rowAt and the renderers.
 * Frame edges derive from the panel origin (bx, by), and control x positions derive from
 * innerRight, so drawing and click handling share one geometry. Scrolling moves in whole rows, not
 * pixels.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.core.config.LeiServerConfigSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * 设置类浮窗的垂直行列表：行数据 → 累积行高 → 按行滚动、命中判定与绘制。
 * 几何约定集中在此，保证各浮窗布局一致。
 */
public final class LeiSettingsRows {

    /** 框顶相对面板顶的偏移。 */
    public static final int FRAME_TOP = 22;
    /** 框底相对内容区底的内缩。 */
    public static final int FRAME_BOTTOM_INSET = 2;
    /** 框内边距。 */
    public static final int INNER_PAD = 2;
    /** 组标题行高。 */
    public static final int GROUP_H = 14;
    /** 配置行高。 */
    public static final int ROW_H = 13;
    /** 行内上下边距。 */
    public static final int ROW_PAD = 2;
    /** 名区额外左内边距。 */
    public static final int NAME_PAD = 2;
    /** 方形按钮边长。 */
    public static final int BTN = 11;
    /** 数值列宽。 */
    public static final int VAL_W = 24;
    /** 控件之间的间隙。 */
    public static final int CTRL_GAP = 4;

    /** 取半用的除数。 */
    private static final int HALF = 2;
    /** +/- 字形臂相对中心的结束偏移。 */
    private static final int GLYPH_ARM_END = 3;

    /** 行名文字缩放。 */
    public static final float NAME_SCALE = 0.45F;
    /** 数值文字缩放。 */
    public static final float VALUE_SCALE = 0.4F;
    /** DECI 行的定点精度（内部值 ÷10）。 */
    public static final int TENTHS = 10;

    /** 分组折叠/展开提示词条键。 */
    public static final String KEY_COLLAPSE = "gui.lazy_enough_items.cloud.section_collapse";
    public static final String KEY_EXPAND = "gui.lazy_enough_items.cloud.section_expand";
    /** 分组条数词条键。 */
    public static final String KEY_GROUP_COUNT = "gui.lazy_enough_items.prefs.cloud_group_count";

    /** 行控件种类（决定行的绘制与点击区）。 */
    public enum Kind { NONE, INT, LONG, DECI, BOOL, LIST }

    /**
     * 行数据的读写接口。
     *
     * @param read 取当前值（DECI 为 ×{@link #TENTHS} 的整值）
     * @param write 写入新值
     * @param listSize LIST 行取当前条数（非 LIST 行返回 0）
     * @param listPreview LIST 行按条数取预览文本
     */
    public record Binding(
            LongSupplier read,
            LongConsumer write,
            IntSupplier listSize,
            Function<Integer, List<String>> listPreview) {

        /** 标量行便捷构造（非 LIST）。 */
        public static Binding of(LongSupplier read, LongConsumer write) {
            // Scalar rows report a list size of 0 and an empty preview, so code that asks any row
            // for a count gets 0.
            return new Binding(read, write, () -> 0, i -> List.of());
        }

        /** LIST 行便捷构造（计数 + 预览）。 */
        public static Binding list(IntSupplier size, Function<Integer, List<String>> preview) {
            // LIST rows read as 0 and ignore writes; their content is shown only through size and
            // preview.
            return new Binding(() -> 0L, v -> { }, size, preview);
        }
    }

    /** 列表中的一行（组标题或配置行）。 */
    public record Line(
            String nameKey,
            Kind kind,
            int min,
            int max,
            boolean fold,
            LeiServerConfigSpec.PrefKey pref,
            Binding binding) { }

    private LeiSettingsRows() {
    }

    /** 分组标题：普通标题行。 */
    public static Line header(String nameKey) {
        // Headers have kind NONE, which isHeader and lineH test, plus a null pref and a null
        // binding, so only code that checks the kind before reading the binding may handle them.
        return new Line(nameKey, Kind.NONE, 0, 0, false, null, null);
    }

    /** 分组标题：可折叠。 */
    public static Line foldHeader(String nameKey) {
        return new Line(nameKey, Kind.NONE, 0, 0, true, null, null);
    }

    /** 配置行：按 kind 给出种类与区间。 */
    public static Line row(String nameKey, Kind kind, int min, int max,
                           LeiServerConfigSpec.PrefKey pref, Binding binding) {
        // fold is false for every row; only lines made by foldHeader can fold.
        return new Line(nameKey, kind, min, max, false, pref, binding);
    }

    // ---- 几何

    /** 框左沿。 */
    public static int frameLeft(int bx) {
        return bx + 6 + 1;
    }

    /** 框右沿：与标题栏右沿同锚。 */
    public static int frameRight(int bx) {
        return LeiRenderUtil.titleBarRight(bx);
    }

    /** 框顶。 */
    public static int frameTop(int by) {
        return by + FRAME_TOP;
    }

    /** 框底：内容区底边内缩。 */
    public static int frameBottom(int by) {
        return by + LeiLayout.contentBottom() - FRAME_BOTTOM_INSET;
    }

    /** 框内可用左沿。 */
    public static int innerLeft(int bx) {
        return frameLeft(bx) + INNER_PAD;
    }

    /** 框内可用右沿。 */
    public static int innerRight(int bx) {
        return frameRight(bx) - INNER_PAD;
    }

    /** 控件栈上沿。 */
    public static int innerTop(int by) {
        return frameTop(by) + INNER_PAD;
    }

    /** 控件栈下沿。 */
    public static int innerBottom(int by) {
        return frameBottom(by) - INNER_PAD;
    }

    /** 控件栈可用高（视口高，最小 1 防负）。 */
    public static int viewH(int by) {
        // When the panel is too short the inner edges can cross, and the floor of 1 keeps the
        // viewport height positive for maxScrollLine.
        return Math.max(1, innerBottom(by) - innerTop(by));
    }

    // ---- 行高

    /** 行栈累积高带尾哨兵（长度 = lines.size()+1，{@code tops[n]} = 总高）。 */
    public static int[] tops(List<Line> lines) {
        // Example: header, row, row gives [0, 14, 27, 40]. Each entry is a line's offset from the
        // top of the stack, and the last entry is the total height. The array must be rebuilt
        // whenever lines changes, because every other method indexes it by line position.
        int[] tops = new int[lines.size() + 1];
        int y = 0;
        for (int i = 0; i < lines.size(); i++) {
            tops[i] = y;
            y += lineH(lines.get(i));
        }
        tops[lines.size()] = y;
        return tops;
    }

    /** 行高：组标题 {@link #GROUP_H}、其余 {@link #ROW_H}。 */
    public static int lineH(Line line) {
        return isHeader(line) ? GROUP_H : ROW_H;
    }

    /** 分组标题行谓词（kind==NONE）。 */
    public static boolean isHeader(Line line) {
        return line.kind() == Kind.NONE;
    }

    // ---- 按行滚动：scrollLine = 视口首行下标

    /** 行 index 在屏幕上的 y。 */
    public static int rowY(int[] tops, int by, int scrollLine, int index) {
        // Rows above scrollLine get a y above innerTop, and callers decide whether to draw them.
        // Example: with tops [0, 14, 27, 40], scrollLine 1 and index 2 give innerTop + 13.
        return innerTop(by) + tops[index] - tops[scrollLine];
    }

    /** 最大首行：首个从它起累计高 ≤ viewH 的行；都容不下 = 行数-1（空栈=0）。 */
    public static int maxScrollLine(List<Line> lines, int[] tops, int by) {
        int viewH = viewH(by);
        int total = tops[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            if (total - tops[i] <= viewH) return i;
        }
        return Math.max(0, lines.size() - 1);
    }

    /** 首行夹到 [0, {@link #maxScrollLine}]。 */
    public static int clampScrollLine(int scrollLine, List<Line> lines, int[] tops, int by) {
        // Both bounds are applied here because scrollBy only floors the value at 0.
        return Math.max(0, Math.min(scrollLine, maxScrollLine(lines, tops, by)));
    }

    /** 滚轮一格 = 滚 1 行。 */
    public static int scrollBy(int scrollLine, double deltaY) {
        // Only the sign of deltaY counts, so a large wheel delta still moves one row, and a
        // positive delta lowers scrollLine; there is no upper bound, so pass the result through
        // clampScrollLine.
        return Math.max(0, scrollLine - (int) Math.signum(deltaY));
    }

    /** 光标所在行下标：视口外或无命中返回 -1。 */
    public static int rowAt(List<Line> lines, int[] tops, int scrollLine, int by, double my) {
        if (my < innerTop(by) || my >= innerBottom(by)) return -1;
        // Screen y is turned into a stack offset by adding tops[scrollLine], and the int cast
        // truncates a fractional mouse y. The search starts at scrollLine because rows above it
        // are outside the viewport.
        int local = (int) my - innerTop(by) + tops[scrollLine];
        for (int i = scrollLine; i < lines.size(); i++) {
            if (local >= tops[i] && local < tops[i] + lineH(lines.get(i))) return i;
        }
        return -1;
    }

    // ---- 控件 x 位置

    /** + 按钮左沿：贴 innerRight。 */
    public static int plusX(int ir) {
        // Example with ir 100: plusX 87, valCx 71, minusX 44. The plus box spans 87 to 97, the
        // value column 59 to 83 and the minus box 44 to 54; boolX is also 87, so a toggle sits in
        // the plus button's slot.
        return ir - INNER_PAD - BTN;
    }

    /** 数值列中心 x。 */
    public static int valCx(int ir) {
        return plusX(ir) - CTRL_GAP - VAL_W / HALF;
    }

    /** - 按钮左沿：位于数值列左侧。 */
    public static int minusX(int ir) {
        return valCx(ir) - VAL_W / HALF - CTRL_GAP - BTN;
    }

    /** 开关左沿：贴 innerRight。 */
    public static int boolX(int ir) {
        return ir - INNER_PAD - BTN;
    }

    // ---- 文字高度

    /** 缩放后文字实占高度（9px 字高 × 缩放，至少 1）。 */
    public static int textH(float scale) {
        // The result is the pixel height the draw helpers use to centre text vertically in a row,
        // and the floor of 1 avoids a zero height at tiny scales.
        return Math.max(1, Math.round(9.0F * LeiRenderUtil.snappedScale(scale)));
    }

    // ---- 命中判定

    /** 光标是否落在以 (x, y) 为左上角的方形按钮内。 */
    public static boolean inBox(double mx, double my, int x, int y) {
        return mx >= x && mx < x + BTN && my >= y && my < y + BTN;
    }

    /** 点击的步进方向：数值行按 +/- 按钮判定，其余按鼠标键（右键 +1，否则 -1）。 */
    public static int stepDir(Line line, double mx, double my, int button, int ir, int rowTop) {
        // This must match the y + 1 that renderRow uses for its buttons, or clicks and the drawn
        // boxes would disagree.
        int btnY = rowTop + 1;
        if (line.kind() == Kind.BOOL || line.kind() == Kind.LIST) {
            // BOOL and LIST rows have no +/- boxes, so the click position is ignored for them.
            return button == 1 ? 1 : -1;
        }
        if (inBox(mx, my, plusX(ir), btnY)) return 1;
        if (inBox(mx, my, minusX(ir), btnY)) return -1;
        // A click elsewhere on a numeric row, such as on its name, still steps, with the direction
        // taken from the mouse button.
        return button == 1 ? 1 : -1;
    }

    // ---- 文案

    /** 数值文本：DECI 为 ÷10 一位小数，其余为整数。 */
    public static Component numText(Line line, long raw) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale. Example:
        // raw 25 gives 2.5, raw -5 gives -0.5, and raw 7 on an INT row gives 7.
        return line.kind() == Kind.DECI
                ? Component.literal(String.format(Locale.ROOT, "%.1f", raw / (double) TENTHS))
                : Component.literal(Long.toString(raw));
    }

    /** 行提示：首行为行名，后接附加行。 */
    public static List<Component> tip(Line line, List<Component> extras) {
        List<Component> tip = new ArrayList<>(1 + extras.size());
        tip.add(Component.translatable(line.nameKey()));
        tip.addAll(extras);
        return tip;
    }

    /** 分组标题提示：条数大于 0 时首行为条数，后接附加行。 */
    public static List<Component> headerTip(int itemCount, List<Component> extras) {
        List<Component> tip = new ArrayList<>(1 + extras.size());
        // With a count of 0 the tip holds only the extras, so it can be empty.
        if (itemCount > 0) tip.add(Component.translatable(KEY_GROUP_COUNT, itemCount));
        tip.addAll(extras);
        return tip;
    }

    /** 展开时给折叠词条键，折叠时给展开词条键。 */
    public static String toggleKey(boolean open) {
        return open ? KEY_COLLAPSE : KEY_EXPAND;
    }

    // ---- 绘制

    /**
     * 分组标题行：{@link LeiRenderUtil#renderZoneTitle} 标题带 + 可折叠时的折叠标记。
     *
     * @return 可折叠且光标在行内时为 true
     */
    public static boolean renderHeaderRow(GuiGraphics g, Minecraft mc, int il, int ir, int y,
                                          Line line, boolean open, double mx, double my) {
        // The title band is drawn for every header, but the toggle mark and hover frame only for
        // foldable ones, so a plain header always returns false.
        LeiRenderUtil.renderZoneTitle(g, mc, il, y, ir - il, Component.translatable(line.nameKey()));
        if (!line.fold()) return false;
        LeiRenderUtil.drawZoneToggle(g, il, y, GROUP_H, open, 0xFF3E82AC);
        boolean hover = mx >= il && mx < ir && my >= y && my < y + GROUP_H;
        if (hover) {
            LeiRenderUtil.drawHoverFrame(g, il + 1, y + 1, ir - il - 2, GROUP_H - 2);
        }
        return hover;
    }

    /**
     * 配置行：行名 + 按种类绘制的控件（开关 / 条数 / - 值 +）。
     *
     * @return 光标是否在行内
     */
    public static boolean renderRow(GuiGraphics g, Minecraft mc, int il, int ir, int y,
                                    Line line, double mx, double my, boolean disabled, boolean accent) {
        boolean hover = mx >= il && mx < ir && my >= y && my < y + ROW_H;
        if (hover) {
            // The hover tint is filled first so the name and controls paint over it.
            g.fill(il, y, ir, y + ROW_H, 0x44ACE9FF);
        }
        Component name = Component.translatable(line.nameKey()).withStyle(LeiRenderUtil.smallLabelStyle());
        int nameColor = accent ? 0xFF3E82AC : 0xFF413F54;
        // 名区右沿止于最左侧控件，避免文字压到按钮
        drawName(g, mc, il, y, name, nameColor,
                line.kind() == Kind.BOOL ? boolX(ir) : minusX(ir));
        int btnY = y + 1;
        switch (line.kind()) {
            case NONE -> { }
            // Any non-zero value read counts as on.
            case BOOL -> drawToggle(g, boolX(ir), btnY, line.binding().read().getAsLong() != 0,
                    hover && inBox(mx, my, boolX(ir), btnY));
            case LIST -> drawCount(g, mc, ir, y, line.binding().listSize().getAsInt(), nameColor);
            // default covers INT, LONG and DECI alike; only numText treats DECI differently.
            default -> { // 数值行：- 值 +
                drawNumber(g, mc, valCx(ir), y, numText(line, line.binding().read().getAsLong()), nameColor);
                drawGlyph(g, minusX(ir), btnY, false, hover && inBox(mx, my, minusX(ir), btnY));
                drawGlyph(g, plusX(ir), btnY, true, hover && inBox(mx, my, plusX(ir), btnY));
            }
        }
        // The disabled overlay is drawn last so it covers the controls, yet hover is still
        // computed and returned for a disabled row.
        if (disabled) {
            LeiRenderUtil.drawDisabled(g, il, y, ir - il, ROW_H);
        }
        return hover;
    }

    /** 行名：按缩放后的可用宽度裁剪，垂直居中绘制。 */
    private static void drawName(GuiGraphics g, Minecraft mc, int il, int y, Component name, int color, int ctrlX) {
        int nameX = il + INNER_PAD + NAME_PAD;
        // The screen space between the name start and the leftmost control, less the gap, is
        // divided by the scale to get unscaled font units. Example: il 10 and ir 100 on a numeric
        // row leave 44 - 4 - 14 = 26 screen pixels, which at a scale of 0.5 would be 52 units. The
        // floor of 1 keeps clipping defined when controls crowd the name.
        int budget = Math.max(1, Math.round((ctrlX - CTRL_GAP - nameX) / LeiRenderUtil.snappedScale(NAME_SCALE)));
        String clip = LeiRenderUtil.clipStyled(mc, name, budget);
        LeiRenderUtil.drawScaledText(g, mc, Component.literal(clip), nameX,
                y + (ROW_H - textH(NAME_SCALE)) / 2, color, NAME_SCALE);
    }

    /** 数值：以 cx 为中心、垂直居中绘制。 */
    private static void drawNumber(GuiGraphics g, Minecraft mc, int cx, int y, Component value, int color) {
        // Width is measured unscaled by the font, then scaled to screen pixels before it is halved
        // for centring.
        int w = Math.round(mc.font.width(value) * LeiRenderUtil.snappedScale(VALUE_SCALE));
        LeiRenderUtil.drawScaledText(g, mc, value, cx - w / 2, y + (ROW_H - textH(VALUE_SCALE)) / 2, color, VALUE_SCALE);
    }

    /** LIST 行条数：右对齐、垂直居中绘制。 */
    private static void drawCount(GuiGraphics g, Minecraft mc, int ir, int y, int count, int color) {
        Component text = Component.translatable(KEY_GROUP_COUNT, count);
        int w = Math.round(mc.font.width(text) * LeiRenderUtil.snappedScale(VALUE_SCALE));
        // Right-aligning to ir - INNER_PAD puts the count's right edge where the + and toggle
        // boxes end.
        LeiRenderUtil.drawScaledText(g, mc, text, ir - INNER_PAD - w,
                y + (ROW_H - textH(VALUE_SCALE)) / 2, color, VALUE_SCALE);
    }

    /** +/- 按钮：方框 + 横线，plus 时再加竖线。 */
    private static void drawGlyph(GuiGraphics g, int x, int y, boolean plus, boolean hover) {
        drawSquare(g, x, y, hover);
        // With BTN 11 the centre is 5 pixels in. The bar spans cx - 2 to cx + 2 and the vertical
        // arm cy - 2 to cy + 2, a 5-pixel cross centred in the box.
        int cx = x + BTN / 2;
        int cy = y + BTN / 2;
        int color = hover ? 0xFF3E82AC : 0xFF413F54;
        g.fill(cx - 2, cy, cx + GLYPH_ARM_END, cy + 1, color);
        if (plus) {
            g.fill(cx, cy - 2, cx + 1, cy + GLYPH_ARM_END, color);
        }
    }

    /** 开关：开为选中框 + 勾，关为普通方框 + 叉。 */
    private static void drawToggle(GuiGraphics g, int x, int y, boolean on, boolean hover) {
        if (on) {
            LeiRenderUtil.drawSelectedFrame(g, x, y, BTN, BTN);
        } else {
            drawSquare(g, x, y, hover);
        }
        // Both marks start 3 pixels in from the box corner.
        int ox = x + 3;
        int oy = y + 3;
        if (on) {
            LeiRenderUtil.drawMarkV(g, ox, oy, 0xFFFFFFFF);
        } else {
            LeiRenderUtil.drawMarkX(g, ox, oy, 0xFF5A6B85);
        }
    }

    private static void drawSquare(GuiGraphics g, int x, int y, boolean hover) {
        // Shared by the +/- glyphs and the off state of toggles; the hover frame is drawn after
        // the bevel so it sits on top.
        LeiRenderUtil.drawDeepButton(g, x, y, BTN, BTN, 0x99D3E3F4, 0xFF46576C);
        LeiRenderUtil.drawInsetBevel(g, x, y, BTN, BTN);
        if (hover) {
            LeiRenderUtil.drawHoverFrame(g, x, y, BTN, BTN);
        }
    }
}

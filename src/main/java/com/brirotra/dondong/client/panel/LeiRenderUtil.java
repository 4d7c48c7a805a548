/*
 * Shared drawing helpers for the panel screens: scaled text snapped to whole-pixel glyph heights,
 * width clipping with an ellipsis, a custom tooltip box, frames and fills, item cells with badges,
 * module cards and buttons, title bars and a pager. Scaled drawing pushes the GuiGraphics pose,
 * translates to the target point, scales and pops again, so each helper leaves the pose as it
 * found it. Tooltips are built as a list of rows measured in unscaled font units, cut to one page,
 * placed inside bounds by LeiTooltipPlacement and drawn raised in z. Two static flags carry
 * per-frame state: moduleButtonHovered, which button helpers set on hover, and tooltipsSuppressed,
 * which callers clear at frame start and set to make every later tooltip call return early.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.state.LeiUiPrefs;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;

/**
 * 面板共用绘制工具：缩放文字（按 9px 字形吸附）、裁切、面板浮窗（{@link LeiLayout#Z_TOOLTIP} 层、
 * {@link LeiTooltipPlacement} 落点、逐帧抑制）、框线与底色、物品格与角标、模块卡 / 按钮、标题栏与分页器。
 *
 * <p>颜色、层级与字号一律取 {@link LeiLayout} 常量；文字只经 {@link GuiGraphics#drawString}（缩放走 pose），
 * 物品只经 {@link GuiGraphics#renderItem}。
 */
public final class LeiRenderUtil {
    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private LeiRenderUtil() {
    }

    // ── 逐帧状态 ──

    /** 本帧是否悬停在模块按钮 / 文字按钮上；面板每帧先清零，绘制时悬停再置位，左键据此播放点击音。 */
    public static boolean moduleButtonHovered = false;

    /** 本帧是否抑制物品 / 面板浮窗（联想下拉盖住物品时）。 */
    private static boolean tooltipsSuppressed = false;

    /** 帧首清除抑制标记。 */
    public static void clearTooltipSuppression() {
        tooltipsSuppressed = false;
    }

    /** 本帧余下的浮窗一律不画（原版提示由事件取消）。 */
    public static void suppressTooltipsThisFrame() {
        // Every public tooltip entry point and drawTip check this flag first, so once it is set,
        // all tooltips for the rest of the frame are skipped until clearTooltipSuppression runs.
        tooltipsSuppressed = true;
    }

    /**
     * Read access for callers outside this class, such as the handler that cancels the vanilla
     * tooltip.
     */
    public static boolean tooltipsSuppressed() {
        return tooltipsSuppressed;
    }

    /** UI 点击音。 */
    public static void playButtonClick() {
        // forUI builds a non-positional sound, so the click is heard at the same level wherever
        // the player stands; the float argument is the pitch.
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    // ── 文字 ──

    /** 省略号：裁切后恰好追加这一个字符。 */
    private static final String ELLIPSIS = "…";

    /**
     * Lang keys for the framing brackets; frameOpen and frameClose pass them to LeiLang.getOr with
     * corner brackets as the defaults.
     */
    private static final String KEY_FRAME_OPEN = "gui.lazy_enough_items.punct.frame_open";
    private static final String KEY_FRAME_CLOSE = "gui.lazy_enough_items.punct.frame_close";

    /** 中文界面：小字号下汉字加粗才看得清，全局文字随之加粗。 */
    public static boolean chineseBold() {
        // One switch drives global bolding: globalBold, smallLabelStyle and, through globalBold,
        // drawScaledText all follow it.
        return LeiLang.isChinese();
    }

    /** 与 {@link #drawScaledText} 相同的全局字形（中文界面加粗），供量宽用。 */
    public static Component globalBold(Component text) {
        // Bolds a copy, so the caller's component keeps its own style; measuring through this same
        // wrapper keeps measured widths equal to drawn widths, since bold glyphs are wider.
        return chineseBold() ? text.copy().withStyle(ChatFormatting.BOLD) : text;
    }

    /** 小标签样式：中文界面加粗，其余不变。 */
    public static Style smallLabelStyle() {
        return chineseBold() ? Style.EMPTY.withBold(true) : Style.EMPTY;
    }

    /** 按文字本身的书写系统取字形：含汉字则加粗。 */
    public static MutableComponent boldByScript(String text) {
        // Null becomes an empty literal; the CJK check runs only on non-null text, so null never
        // turns bold.
        MutableComponent c = Component.literal(text == null ? "" : text);
        return text != null && LeiLang.hasCjk(text) ? c.withStyle(ChatFormatting.BOLD) : c;
    }

    /**
     * 吸附到整像素字高：9px 字形缩放后取整，再折回比例。例如 0.55 → round(4.95)=5 → 5/9。
     * 调用方按 round(9×snappedScale) 算行高、按九分之一档算字号。
     */
    public static float snappedScale(float requested) {
        // The max(1) keeps the scale from reaching zero: with a requested 0.05, 9 × 0.05 = 0.45
        // rounds to 0, is raised to 1 and gives 1/9; a request of 1.0 stays at 9/9.
        int px = Math.max(1, Math.round(LeiLayout.FONT_LINE_HEIGHT * requested));
        return px / (float) LeiLayout.FONT_LINE_HEIGHT;
    }

    /** 放得进 maxWidth 的最大字号：从 maxScale 起按九分之一档下降，不低于 minScale 所在档。 */
    public static float fitScale(Minecraft mc, Component text, int maxWidth, float maxScale, float minScale) {
        // The width is measured once, unscaled; empty text counts as 1 so the comparison below
        // stays meaningful.
        int w = Math.max(1, mc.font.width(text));
        int top = Math.max(1, Math.round(LeiLayout.FONT_LINE_HEIGHT * maxScale));
        // The small epsilon keeps a minScale that lies exactly on a ninth step from being pushed
        // up one step by float error: 9 × 0.5555556 is about 5.0000004, which would ceil to 6, but
        // after subtracting 1e-4 it ceils to 5.
        int floor = Math.max(1, (int) Math.ceil(LeiLayout.FONT_LINE_HEIGHT * minScale - 1e-4F));
        // Tries each ninth step from largest to smallest; for example w = 120, maxWidth = 80,
        // maxScale 1, minScale 0.5 gives top 9 and floor 5, then 120, 107 and 93 are too wide, and
        // 6/9 gives 80, which fits and is returned.
        for (int n = top; n >= floor; n--) {
            float s = n / (float) LeiLayout.FONT_LINE_HEIGHT;
            if (Math.round(w * s) <= maxWidth) {
                return s;
            }
        }
        // Nothing fit: returns the floor step (or top when minScale is above maxScale, where the
        // loop never ran), so the text may still overflow maxWidth.
        return Math.min(top, floor) / (float) LeiLayout.FONT_LINE_HEIGHT;
    }

    /**
     * 以吸附字号、全局字形画文字；color 作为未着色部分的默认色。
     */
    public static void drawScaledText(GuiGraphics g, Minecraft mc, Component text, int x, int y, int color,
            float scale) {
        // Text passes through globalBold here, so any caller that measures width must use
        // globalBold too or its centering will be off on Chinese UIs.
        drawText(g, mc.font, globalBold(text), x, y, color, scale, false);
    }

    /** 已排版的一行（例如 {@link Font#split} 的结果）：原样按吸附字号绘制。 */
    public static void drawScaledText(GuiGraphics g, Minecraft mc, FormattedCharSequence text, int x, int y,
            int color, float scale) {
        // The sequence is already laid out and keeps its own styles; it is not passed through
        // globalBold, so it is bold only if it was split from bold text.
        PoseStack pose = g.pose();
        pose.pushPose();
        // Translating before scaling keeps x and y in screen pixels while glyph offsets inside the
        // string are scaled around that point.
        pose.translate((float) x, (float) y, 0.0F);
        float s = snappedScale(scale);
        pose.scale(s, s, 1.0F);
        g.drawString(mc.font, text, 0, 0, color, false);
        pose.popPose();
    }

    /**
     * Common path for component text; the push/pop pair confines the translate and scale to this
     * one drawString call.
     */
    private static void drawText(GuiGraphics g, Font font, Component text, int x, int y, int color, float scale,
            boolean shadow) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate((float) x, (float) y, 0.0F);
        float s = snappedScale(scale);
        pose.scale(s, s, 1.0F);
        g.drawString(font, text, 0, 0, color, shadow);
        pose.popPose();
    }

    /** 按文字自身样式裁到 budget（未缩放字体单位）以内；被裁时以一个省略号结尾。 */
    public static String clipStyled(Minecraft mc, Component text, int budget) {
        // Measures the flattened string with the root component's style only and returns plain
        // text, so callers that need styling must wrap the result again.
        return clip(mc.font, text.getString(), text.getStyle(), budget);
    }

    /** 同 {@link #clipStyled}，字形按 {@link #boldByScript}（含汉字按粗体量）。 */
    public static String clipByScript(Minecraft mc, String text, int budget) {
        // Null text is treated as empty, which always fits and comes back unchanged.
        String s = text == null ? "" : text;
        return clip(mc.font, s, boldByScript(s).getStyle(), budget);
    }

    private static String clip(Font font, String s, Style style, int budget) {
        // Text that fits is returned as the same string with no ellipsis, which lets callers
        // detect clipping by comparing with the full string.
        if (font.width(Component.literal(s).withStyle(style)) <= budget) {
            return s;
        }
        // The plain cut is measured without style, so it is an upper bound; bold text is then
        // shortened one code point at a time until text plus ellipsis fits.
        String head = font.plainSubstrByWidth(s, Math.max(0, budget - font.width(ELLIPSIS)));
        // The loop stops at an empty head, so in a very small budget the result is the ellipsis
        // alone even if that is wider than the budget.
        while (!head.isEmpty() && font.width(Component.literal(head + ELLIPSIS).withStyle(style)) > budget) {
            // Steps back by a whole code point, so a surrogate pair is never split in half.
            head = head.substring(0, head.offsetByCodePoints(head.length(), -1));
        }
        return head + ELLIPSIS;
    }

    /** 框括号（开），取 lang，缺省「。 */
    public static Component frameOpen() {
        return Component.literal(LeiLang.getOr(KEY_FRAME_OPEN, "「"));
    }

    /** 框括号（闭），取 lang，缺省」。 */
    public static Component frameClose() {
        return Component.literal(LeiLang.getOr(KEY_FRAME_CLOSE, "」"));
    }

    /** 「标题」：两侧加框括号，标题自身样式保留。 */
    public static MutableComponent framedTitle(Component title) {
        // The empty parent adds no style, so the brackets stay plain while the title keeps its own
        // formatting.
        return Component.empty().append(frameOpen()).append(title).append(frameClose());
    }

    /** {@code {g}…{/}} 标记 → 高亮片段；未闭合的 {g} 之后全部高亮。 */
    public static MutableComponent markedText(String raw) {
        // Example: "a{g}b{/}c" yields "a", an accent-coloured "b" and then "c"; "x{g}y" accents
        // "y" to the end; a "{/}" with no "{g}" before it stays as literal text.
        MutableComponent out = Component.empty();
        if (raw == null) {
            return out;
        }
        int i = 0;
        while (i < raw.length()) {
            int b = raw.indexOf("{g}", i);
            if (b < 0) {
                out.append(Component.literal(raw.substring(i)));
                break;
            }
            if (b > i) {
                out.append(Component.literal(raw.substring(i, b)));
            }
            // The search for the close marker starts just after the three-character "{g}", so
            // "{g}{/}" gives an empty marked part, which is skipped below.
            int e = raw.indexOf("{/}", b + 3);
            String marked = e < 0 ? raw.substring(b + 3) : raw.substring(b + 3, e);
            if (!marked.isEmpty()) {
                out.append(Component.literal(marked).withColor(LeiLayout.COLOR_ACCENT_TEXT));
            }
            if (e < 0) {
                break;
            }
            // Resumes after the three-character "{/}" so the next search for "{g}" starts in the
            // unmarked tail.
            i = e + 3;
        }
        return out;
    }

    /** 调整页文字放大系数：界面缩放越小放得越大（缩放 3 及以上为 1，最多 2 倍）。 */
    public static float uiScaleFactor(Minecraft mc) {
        // A missing window or a non-positive scale falls back to factor 1.
        double guiScale = mc.getWindow() == null ? 0.0 : mc.getWindow().getGuiScale();
        if (guiScale <= 0.0) {
            return 1.0F;
        }
        // Worked values: GUI scale 2 gives 3/2 = 1.5; scale 1 gives 3, clamped to 2; scale 4 gives
        // 0.75, raised to 1.
        return (float) Math.max(1.0, Math.min(UI_FACTOR_MAX, UI_REFERENCE_SCALE / guiScale));
    }

    private static final double UI_REFERENCE_SCALE = 3.0;
    private static final double UI_FACTOR_MAX = 2.0;

    // ── 浮窗 ──

    /** 浮窗字号。 */
    private static final float TIP_SCALE = LeiLayout.TEXT_SCALE;
    /** 文字行高（字体单位）：字形 9 + 行距 1，与图标步长一致。 */
    private static final int TIP_LINE_H = LeiTipLine.ICON_STEP;
    /** 换行下限（字体单位）。 */
    private static final int TIP_MIN_LINE_W = 60;
    /** 变体物品条：图标步长（字体单位）。 */
    private static final int VARIANT_STEP = 18;

    /** 浮窗的一行：文字（可带前导图标）、图像组件或物品条；尺寸为未缩放字体单位。 */
    private interface TipRow {
        /**
         * Width in unscaled font units; drawTip multiplies the widest row by the snapped tooltip
         * scale to size the box.
         */
        int width(Font font);

        /**
         * Row heights are summed to get the box height and also step the drawing cursor, so both
         * must agree.
         */
        int height();

        /**
         * Called with the pose already translated to the box's inner corner and scaled, so x and y
         * are font-unit offsets inside the box.
         */
        void draw(GuiGraphics g, Font font, int x, int y);
    }

    /** 文字行：前导图标 + 文字；indent 为续行的缩进。 */
    private record TextRow(FormattedCharSequence text, List<LeiTipLine.Icon> icons, int indent) implements TipRow {
        @Override
        public int width(Font font) {
            // Width adds indent, icon lead and text, matching the x offset draw uses, so the box
            // is never narrower than the drawn text.
            return indent + iconLead(font, icons) + font.width(text);
        }

        @Override
        public int height() {
            // Every text row reserves the full line pitch, including the last; drawTip removes the
            // trailing gap afterwards.
            return TIP_LINE_H;
        }

        @Override
        public void draw(GuiGraphics g, Font font, int x, int y) {
            // Icons start at the indent and step by ICON_STEP; the text is then pushed right by
            // the same lead that width counts.
            if (!icons.isEmpty()) {
                drawTipIcons(g, icons, x + indent, y, LeiTipLine.ICON_STEP);
            }
            // COLOR_TEXT is only the default colour; coloured parts of the sequence keep their own
            // colour, and no shadow is drawn.
            g.drawString(font, text, x + indent + iconLead(font, icons), y, LeiLayout.COLOR_TEXT, false);
        }
    }

    /** 前导图标占的宽：图标数（含重复）× 步长，再加一个空格的间隙；无图标为 0。 */
    private static int iconLead(Font font, List<LeiTipLine.Icon> icons) {
        // Counts every repeated copy: icons with repeat 1 and 2 give n = 3, so the lead is 3 ×
        // ICON_STEP plus one space width.
        int n = 0;
        for (LeiTipLine.Icon icon : icons) {
            n += icon.repeat();
        }
        return n == 0 ? 0 : n * LeiTipLine.ICON_STEP + font.width(" ");
    }

    /** 图像行（原版 / 其它模组的 TooltipComponent）。 */
    private record ImageRow(ClientTooltipComponent component) implements TipRow {
        @Override
        public int width(Font font) {
            // Image rows report their own size from the client component, in the same font units
            // as text rows.
            return component.getWidth(font);
        }

        @Override
        public int height() {
            return component.getHeight();
        }

        @Override
        public void draw(GuiGraphics g, Font font, int x, int y) {
            component.renderImage(font, x, y, g);
        }
    }

    /** 变体物品条的一行；highlight 为本行内当前变体的下标（-1 = 不在本行）。 */
    private record ItemStripRow(List<ItemStack> items, int highlight) implements TipRow {
        @Override
        public int width(Font font) {
            // Each stack takes one VARIANT_STEP cell, so eight items need 8 × 18 = 144 units.
            return items.size() * VARIANT_STEP;
        }

        @Override
        public int height() {
            return VARIANT_STEP;
        }

        @Override
        public void draw(GuiGraphics g, Font font, int x, int y) {
            // The highlight fill and frame are drawn first so the item renders over them, and the
            // item sits 1 unit inside its 18-unit cell.
            for (int i = 0; i < items.size(); i++) {
                int ix = x + i * VARIANT_STEP;
                if (i == highlight) {
                    g.fill(ix, y, ix + VARIANT_STEP, y + VARIANT_STEP, LeiLayout.COLOR_SELECTED);
                    drawFrame(g, ix, y, VARIANT_STEP, VARIANT_STEP, LeiLayout.COLOR_ACCENT_TEXT);
                }
                g.renderItem(items.get(i), ix + 1, y + 1);
            }
        }
    }

    /** 默认落点范围：面板框。 */
    private static int[] panelBounds() {
        // Returns left, top, right, bottom in that order; drawTip and tipLineWidth index the array
        // that way.
        int left = LeiPanel.inputBx();
        int top = LeiPanel.inputBy();
        return new int[] { left, top, left + LeiPanel.BOOK_W, top + LeiLayout.bookH() };
    }

    /** 一行宽度上限（字体单位）：落点范围宽度 ÷ 浮窗字号。 */
    private static int tipLineWidth(int[] bounds) {
        // Converts the screen width of the bounds into font units at the tooltip scale, with
        // TIP_MIN_LINE_W as the lower limit.
        return LeiTooltipPlacement.maxLineWidth(bounds[2] - bounds[0], snappedScale(TIP_SCALE), TIP_MIN_LINE_W);
    }

    private static void addWrapped(List<TipRow> rows, Font font, Component line, int maxW) {
        // An empty line can split into nothing; it is still kept as one row so blank lines keep
        // their vertical space.
        List<FormattedCharSequence> parts = font.split(line, maxW);
        if (parts.isEmpty()) {
            rows.add(new TextRow(line.getVisualOrderText(), List.of(), 0));
            return;
        }
        for (FormattedCharSequence p : parts) {
            rows.add(new TextRow(p, List.of(), 0));
        }
    }

    private static List<TipRow> textRows(Font font, List<? extends Component> lines, int maxW) {
        // Null lines are skipped, so they take no space in the tooltip.
        List<TipRow> rows = new ArrayList<>(lines.size());
        for (Component line : lines) {
            if (line != null) {
                addWrapped(rows, font, line, maxW);
            }
        }
        return rows;
    }

    private static List<TipRow> tipLineRows(Font font, List<LeiTipLine> lines, int maxW) {
        List<TipRow> rows = new ArrayList<>(lines.size());
        for (LeiTipLine line : lines) {
            if (line == null) {
                continue;
            }
            // Null icons or text are replaced with empties, so a line with neither still yields
            // one blank row.
            List<LeiTipLine.Icon> icons = line.icons() == null ? List.of() : line.icons();
            Component text = line.text() == null ? Component.empty() : line.text();
            int lead = iconLead(font, icons);
            // Continuation lines are indented by the icon lead, so wrapped text lines up under the
            // first line's text rather than under its icons.
            List<FormattedCharSequence> parts = font.split(text, Math.max(TIP_MIN_LINE_W, maxW - lead));
            // Text that splits into nothing still yields one row, so its icons are shown.
            if (parts.isEmpty()) {
                rows.add(new TextRow(text.getVisualOrderText(), icons, 0));
                continue;
            }
            for (int i = 0; i < parts.size(); i++) {
                // Only the first wrapped part carries the icons; later parts get no icons and an
                // indent equal to the icon lead.
                rows.add(i == 0 ? new TextRow(parts.get(i), icons, 0) : new TextRow(parts.get(i), List.of(), lead));
            }
        }
        return rows;
    }

    /** 图像组件插在第一行之后（与原版一致）。 */
    private static void insertImage(List<TipRow> rows, Optional<TooltipComponent> image) {
        if (image != null && image.isPresent()) {
            // Inserted at index 1, after the title line, or at 0 when there are no text rows, so
            // an empty line list with an image still draws an image-only tooltip.
            rows.add(rows.isEmpty() ? 0 : 1, new ImageRow(ClientTooltipComponent.create(image.get())));
        }
    }

    /**
     * 画一个浮窗：超过 {@link LeiTooltipPlacement#PAGE_ROWS} 行时只画一页（末行换成省略号），
     * 用 {@link LeiTooltipPlacement#place} 夹进 bounds，抬到 {@link LeiLayout#Z_TOOLTIP} 层。
     */
    private static void drawTip(GuiGraphics g, Minecraft mc, List<TipRow> rows, int mx, int my, int[] bounds) {
        // Nothing is drawn for an empty row list; this check repeats the callers' suppression
        // check for direct calls.
        if (tooltipsSuppressed || rows.isEmpty()) {
            return;
        }
        Font font = mc.font;
        // Keeps PAGE_ROWS - 1 rows and appends an ellipsis row, so a long tooltip is exactly
        // PAGE_ROWS rows tall and the rest is not shown.
        if (rows.size() > LeiTooltipPlacement.PAGE_ROWS) {
            List<TipRow> page = new ArrayList<>(rows.subList(0, LeiTooltipPlacement.PAGE_ROWS - 1));
            page.add(new TextRow(Component.literal(ELLIPSIS).getVisualOrderText(), List.of(), 0));
            rows = page;
        }
        // w becomes the widest row and h the sum of all row heights, both in unscaled font units.
        int w = 0;
        int h = 0;
        for (TipRow r : rows) {
            w = Math.max(w, r.width(font));
            h += r.height();
        }
        // The last text row needs no line gap below it.
        if (rows.get(rows.size() - 1) instanceof TextRow) {
            // With a 10-unit pitch and 9-unit glyphs, three text rows give 30 - 1 = 29 units; a
            // trailing item strip or image row keeps its full height.
            h -= TIP_LINE_H - LeiLayout.FONT_LINE_HEIGHT;
        }
        float s = snappedScale(TIP_SCALE);
        int pad = LeiTooltipPlacement.PAD;
        // Scaled content size is rounded to screen pixels and padding is added on both sides; for
        // example w = 100 at 5/9 gives round(55.6) = 56 plus 2 × PAD.
        int boxW = Math.round(w * s) + pad * 2;
        int boxH = Math.round(h * s) + pad * 2;
        // The returned point is the box's top-left corner after LeiTooltipPlacement has fitted it
        // into the bounds.
        int[] at = LeiTooltipPlacement.place(mx, my, boxW, boxH, bounds[0], bounds[1], bounds[2], bounds[3]);
        int x = at[0];
        int y = at[1];
        PoseStack pose = g.pose();
        pose.pushPose();
        // Panel content is already raised to Z_PANEL, so only the difference is added here.
        pose.translate(0.0F, 0.0F, LeiLayout.Z_TOOLTIP - LeiLayout.Z_PANEL);
        // The shadow is offset 1 pixel down and right and drawn before the box, so only its right
        // and bottom edges remain visible.
        g.fill(x + 1, y + 1, x + boxW + 1, y + boxH + 1, LeiLayout.COLOR_SHADOW);
        drawDeepButton(g, x, y, boxW, boxH, LeiLayout.COLOR_BRIGHT, LeiLayout.COLOR_FRAME_DEEP);
        // From here on rows are drawn at font-unit offsets; this translate and scale apply only to
        // the rows.
        pose.translate((float) (x + pad), (float) (y + pad), 0.0F);
        pose.scale(s, s, 1.0F);
        int ry = 0;
        for (TipRow r : rows) {
            r.draw(g, font, 0, ry);
            ry += r.height();
        }
        // One pop undoes the z raise, the translate and the scale together.
        pose.popPose();
    }

    public static void renderTooltip(GuiGraphics g, Minecraft mc, Component line, int mx, int my) {
        if (line == null) {
            return;
        }
        // Wraps the single line in a list; a null line draws nothing.
        renderTooltip(g, mc, List.of(line), mx, my);
    }

    public static void renderTooltip(GuiGraphics g, Minecraft mc, List<? extends Component> lines, int mx, int my) {
        // Plain text tooltip with no image component.
        renderTooltip(g, mc, lines, Optional.empty(), mx, my);
    }

    public static void renderTooltip(GuiGraphics g, Minecraft mc, List<? extends Component> lines,
            Optional<TooltipComponent> image, int mx, int my) {
        // A null list draws nothing; an empty list draws nothing unless an image is given.
        if (tooltipsSuppressed || lines == null) {
            return;
        }
        // The panel box gives both the wrap width and the area the tooltip is fitted into.
        int[] bounds = panelBounds();
        List<TipRow> rows = textRows(mc.font, lines, tipLineWidth(bounds));
        insertImage(rows, image);
        drawTip(g, mc, rows, mx, my, bounds);
    }

    /** 物品语境的浮窗：行已由调用方从 stack 取好，这里与不带物品的重载画法相同。 */
    public static void renderTooltip(GuiGraphics g, Minecraft mc, List<? extends Component> lines,
            Optional<TooltipComponent> image, ItemStack stack, int mx, int my) {
        // The stack is not used; the lines and image are drawn exactly as the plain overload draws
        // them.
        renderTooltip(g, mc, lines, image, mx, my);
    }

    /** 物品浮窗：原版提示行（高级提示随选项）。 */
    public static void renderTooltip(GuiGraphics g, Minecraft mc, ItemStack stack, int mx, int my) {
        if (tooltipsSuppressed || stack == null || stack.isEmpty()) {
            return;
        }
        // The advanced flag follows the client option, so extra details such as the item id appear
        // only when that option is on.
        List<Component> lines = stack.getTooltipLines(Item.TooltipContext.of(mc.level), mc.player,
                mc.options.advancedItemTooltips ? TooltipFlag.ADVANCED : TooltipFlag.NORMAL);
        // Goes through the text-only path, so no image component from the stack is shown.
        renderTooltip(g, mc, lines, mx, my);
    }

    /** 夹进给定矩形的浮窗（换行宽度也按该矩形）。 */
    public static void renderTooltipBounded(GuiGraphics g, Minecraft mc, List<Component> lines, int mx, int my,
            int left, int top, int right, int bottom) {
        if (tooltipsSuppressed || lines == null) {
            return;
        }
        // The given rectangle replaces the panel box for both wrapping width and placement.
        int[] bounds = { left, top, right, bottom };
        drawTip(g, mc, textRows(mc.font, lines, tipLineWidth(bounds)), mx, my, bounds);
    }

    /** 已排版行的浮窗（不再换行）。 */
    public static void renderTooltipFormatted(GuiGraphics g, Minecraft mc, List<FormattedCharSequence> lines, int mx,
            int my) {
        if (tooltipsSuppressed || lines == null) {
            return;
        }
        // Each sequence becomes one row as it is, with no wrapping, so long lines can make the box
        // wider than the bounds.
        List<TipRow> rows = new ArrayList<>(lines.size());
        for (FormattedCharSequence line : lines) {
            rows.add(new TextRow(line, List.of(), 0));
        }
        drawTip(g, mc, rows, mx, my, panelBounds());
    }

    /** 带行内图标的提示行。 */
    public static void renderTipLines(GuiGraphics g, Minecraft mc, List<LeiTipLine> lines, int mx, int my) {
        if (tooltipsSuppressed || lines == null) {
            return;
        }
        int[] bounds = panelBounds();
        // Same bounds logic as renderTooltip, but lines can carry leading icons.
        drawTip(g, mc, tipLineRows(mc.font, lines, tipLineWidth(bounds)), mx, my, bounds);
    }

    /** 提示行 + 变体物品条（当前变体加框高亮）。 */
    public static void renderTipLinesWithItems(GuiGraphics g, Minecraft mc, List<LeiTipLine> lines,
            List<ItemStack> variants, int highlightIndex, int mx, int my) {
        if (tooltipsSuppressed || lines == null) {
            return;
        }
        int[] bounds = panelBounds();
        int maxW = tipLineWidth(bounds);
        List<TipRow> rows = tipLineRows(mc.font, lines, maxW);
        if (variants != null && !variants.isEmpty()) {
            // Stacks per strip row come from the wrap width: maxW = 150 gives 150 / 18 = 8, so 20
            // variants form rows of 8, 8 and 4.
            int perRow = Math.max(1, maxW / VARIANT_STEP);
            for (int i = 0; i < variants.size(); i += perRow) {
                int end = Math.min(variants.size(), i + perRow);
                // Maps the global highlight to a row-local index: with 8 per row, index 17 lands
                // on the third row at position 1, and every other row gets -1.
                int hl = highlightIndex >= i && highlightIndex < end ? highlightIndex - i : -1;
                // Each strip row holds a subList view of variants, used only while this tooltip is
                // drawn.
                rows.add(new ItemStripRow(variants.subList(i, end), hl));
            }
        }
        drawTip(g, mc, rows, mx, my, bounds);
    }

    /**
     * 提示行的图标：贴图（按 tint 着色、按 repeat 重复）或物品，每个占 {@link LeiTipLine#ICON_PX}，间隔 step。
     */
    public static void drawTipIcons(GuiGraphics g, List<LeiTipLine.Icon> icons, int x, int y, int step) {
        if (icons == null) {
            return;
        }
        int cx = x;
        // Items are scaled so their base size shrinks to ICON_PX, the same size as sprite icons.
        float itemScale = LeiTipLine.ICON_PX / (float) LeiLayout.ITEM_BASE_SIZE;
        for (LeiTipLine.Icon icon : icons) {
            // A repeat below 1 still draws one copy.
            for (int i = 0; i < Math.max(1, icon.repeat()); i++) {
                if (icon.isItem()) {
                    renderItemScaled(g, icon.item(), cx, y, itemScale);
                } else if (icon.id() != null) {
                    boolean tinted = icon.tint() != LeiTipLine.TINT_NONE;
                    if (tinted) {
                        int c = icon.tint();
                        // Unpacks ARGB, for example 0x80FF0000 gives red 1, green 0, blue 0 and
                        // alpha 128/255; the unsigned shift keeps alpha from going negative.
                        g.setColor((c >> 16 & 0xFF) / 255.0F, (c >> 8 & 0xFF) / 255.0F, (c & 0xFF) / 255.0F,
                                (c >>> 24) / 255.0F);
                    }
                    g.blitSprite(icon.id(), cx, y, LeiTipLine.ICON_PX, LeiTipLine.ICON_PX);
                    if (tinted) {
                        // Resets the shader colour right after the sprite, so later draws are not
                        // tinted.
                        g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                    }
                }
                // The cursor advances for every copy, including icons that are neither item nor
                // sprite, which leave an empty gap.
                cx += step;
            }
        }
    }

    // ── 提示 ──

    private static boolean inside(int mx, int my, int x, int y, int w, int h) {
        // Half-open test: the right and bottom edges are outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static List<Component> keyLines(String langKey) {
        List<Component> out = new ArrayList<>();
        // Each string from LeiLang.tipLines becomes one unstyled tooltip line.
        for (String s : LeiLang.tipLines(langKey)) {
            out.add(Component.literal(s));
        }
        return out;
    }

    /** 光标在区域内时出「可滚动 / 缩放」类说明（lang 键按换行与 " · " 分行）。 */
    public static void renderScrollHint(GuiGraphics g, Minecraft mc, int x, int y, int w, int h, int mx, int my,
            String langKey) {
        // Outside the area nothing is drawn, so callers can call this every frame.
        if (!inside(mx, my, x, y, w, h)) {
            return;
        }
        renderTooltip(g, mc, keyLines(langKey), mx, my);
    }

    /** 分页器的滚轮翻页说明。 */
    public static void renderScrollHint(GuiGraphics g, Minecraft mc, int x, int y, int w, int h, int mx, int my) {
        // Same as the keyed overload, using the pager scroll text.
        renderScrollHint(g, mc, x, y, w, h, mx, my, KEY_PAGER_SCROLL_TIP);
    }

    private static final String KEY_PAGER_SCROLL_TIP = "gui.lazy_enough_items.lei.pager_scroll_tip";

    /** 空态提示：单行文字在区域内居中。 */
    public static void renderEmptyHint(GuiGraphics g, Minecraft mc, int mx, int my, int left, int top, int right,
            int bottom, Component text) {
        renderEmptyHint(g, mc, mx, my, left, top, right, bottom, List.of(text));
    }

    /**
     * 空态提示：逐行居中，超宽裁切、放不下的行略去；有被裁或略去的内容时，悬停区域出完整浮窗。
     */
    public static void renderEmptyHint(GuiGraphics g, Minecraft mc, int mx, int my, int left, int top, int right,
            int bottom, List<? extends Component> lines) {
        if (lines == null || lines.isEmpty()) {
            return;
        }
        // Line height in screen pixels comes from the snapped scale, so it matches what
        // drawScaledText will draw.
        float s = snappedScale(EMPTY_HINT_SCALE);
        int textH = Math.round(LeiLayout.FONT_LINE_HEIGHT * s);
        int pitch = textH + EMPTY_LINE_GAP;
        // The last line needs no gap, so the gap is added back before dividing: textH 6 and a
        // height of 22 give pitch 8 and (22 + 2) / 8 = 3 lines; at least one line is shown even in
        // a smaller area.
        int fit = Math.max(1, (bottom - top + EMPTY_LINE_GAP) / pitch);
        int shown = Math.min(lines.size(), fit);
        // Dropping lines already counts as cut, so the tooltip can show the full list.
        boolean cut = shown < lines.size();
        // The width budget is converted to font units after EMPTY_PAD on each side, with a floor
        // of 8.
        int budget = Math.max(8, Math.round((right - left - EMPTY_PAD * 2) / s));
        // Centers the block of shown lines, whose height leaves out the gap after the last line.
        int y = LeiLayout.centerY(top, bottom, shown * pitch - EMPTY_LINE_GAP);
        for (int i = 0; i < shown; i++) {
            Component line = lines.get(i);
            String full = line.getString();
            // Clips the bold form that will be drawn; when the text is unchanged the original
            // component is kept with its styling, otherwise a plain literal replaces it.
            String clipped = clipStyled(mc, globalBold(line), budget);
            Component drawn = clipped.equals(full) ? line : Component.literal(clipped);
            // Reference comparison: any line that had to be replaced marks the hint as cut.
            cut |= drawn != line;
            // Width is measured on the bolded drawn text so the centering matches the glyphs that
            // drawScaledText renders.
            int tw = Math.round(mc.font.width(globalBold(drawn)) * s);
            drawScaledText(g, mc, drawn, LeiLayout.centerX(left, right, tw), y, LeiLayout.COLOR_HINT, EMPTY_HINT_SCALE);
            y += pitch;
        }
        // Only when something was hidden does hovering the area show every line in a tooltip.
        if (cut && mx >= left && mx < right && my >= top && my < bottom) {
            renderTooltip(g, mc, lines, mx, my);
        }
    }

    private static final float EMPTY_HINT_SCALE = LeiLayout.TEXT_BODY;
    private static final int EMPTY_LINE_GAP = 2;
    private static final int EMPTY_PAD = 4;

    /** 被裁标签的全文：悬停标签矩形时出浮窗。 */
    public static void renderLabelHint(GuiGraphics g, Minecraft mc, int mx, int my, int x, int y, int w, int h,
            Component full) {
        // No tooltip when there is no full text or the cursor is outside the label rectangle.
        if (full != null && inside(mx, my, x, y, w, h)) {
            renderTooltip(g, mc, full, mx, my);
        }
    }

    // ── 框线与底色 ──

    /** 半透内斜边的亮边。 */
    private static final int BEVEL_LIGHT = 0x33FFFFFF;

    /** 1px 矩形描边。 */
    public static void drawFrame(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Zero or negative sizes draw nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    /** 悬停：浅色罩 + 白框。 */
    public static void drawHoverFrame(GuiGraphics g, int x, int y, int w, int h) {
        // The translucent overlay goes over whatever was drawn before, then the frame goes on top.
        g.fill(x, y, x + w, y + h, LeiLayout.COLOR_HOVER);
        drawFrame(g, x, y, w, h, LeiLayout.COLOR_HOVER_FRAME);
    }

    /** 区域底色。 */
    public static void drawAreaBg(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, LeiLayout.COLOR_AREA_BG);
    }

    /** 白色内容框；四边为边沿坐标（右、下不含）。 */
    public static void drawContentFrame(GuiGraphics g, int left, int top, int right, int bottom) {
        // Right and bottom are exclusive, so they become width and height directly.
        drawFrame(g, left, top, right - left, bottom - top, LeiLayout.COLOR_WHITE);
    }

    /** 不可用遮罩。 */
    public static void drawDisabled(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, LeiLayout.COLOR_DISABLED_MASK);
    }

    /** 内凹斜边：上、左暗线，下、右亮线。 */
    public static void drawInsetBevel(GuiGraphics g, int x, int y, int w, int h) {
        // A bevel needs at least 3 pixels each way to fit inside the frame line.
        if (w <= 2 || h <= 2) {
            return;
        }
        // Dark lines sit one pixel inside the top and left edges; the light lines below stop short
        // so the corners do not overlap.
        g.fill(x + 1, y + 1, x + w - 1, y + 2, LeiLayout.COLOR_SHADOW);
        g.fill(x + 1, y + 2, x + 2, y + h - 1, LeiLayout.COLOR_SHADOW);
        g.fill(x + 2, y + h - 2, x + w - 1, y + h - 1, BEVEL_LIGHT);
        g.fill(x + w - 2, y + 2, x + w - 1, y + h - 2, BEVEL_LIGHT);
    }

    /** 深色按钮体：底色 + 1px 边框。 */
    public static void drawDeepButton(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        // The fill is inset by one pixel, so the border pixels are not drawn on top of the fill
        // colour.
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
        drawFrame(g, x, y, w, h, border);
    }

    /** 选中：深蓝底 + 深色框。 */
    public static void drawSelectedFrame(GuiGraphics g, int x, int y, int w, int h) {
        drawDeepButton(g, x, y, w, h, LeiLayout.COLOR_SELECTED_FILL, LeiLayout.COLOR_FRAME_DEEP);
    }

    /** 聚焦 / 悬停条目：亮底 + 主色框。 */
    public static void drawEntryHover(GuiGraphics g, int x, int y, int w, int h) {
        drawDeepButton(g, x, y, w, h, LeiLayout.COLOR_BRIGHT, LeiLayout.COLOR_ACCENT_TEXT);
    }

    /** 横向分隔线 [x0, x1)。 */
    public static void drawDivider(GuiGraphics g, int x0, int x1, int y) {
        g.fill(x0, y, x1, y + 1, LeiLayout.COLOR_DIVIDER);
    }

    /** 竖向三角：以 cx 为中线、自 y 起 size 行；up 时尖朝上。 */
    public static void drawTriangle(GuiGraphics g, int cx, int y, int size, boolean up, int color) {
        // Each row is 2 × half + 1 wide: size 3 pointing down gives rows 5, 3 and 1 pixels wide,
        // centred on cx.
        for (int i = 0; i < size; i++) {
            int half = up ? i : size - 1 - i;
            g.fill(cx - half, y + i, cx + half + 1, y + i + 1, color);
        }
    }

    /** 横向三角：以 y 为中线、自 x 起 size 列；left 时尖朝左。 */
    public static void drawTriangleH(GuiGraphics g, int x, int y, int size, boolean left, int color) {
        for (int i = 0; i < size; i++) {
            // Same shape turned sideways: each column is 2 × half + 1 tall, centred on y.
            int half = left ? i : size - 1 - i;
            g.fill(x + i, y - half, x + i + 1, y + half + 1, color);
        }
    }

    /** 分区折叠标记：展开为下三角，收起为右三角，贴分区左侧、竖直居中。 */
    public static void drawZoneToggle(GuiGraphics g, int x, int y, int h, boolean open, int color) {
        if (open) {
            // Expanded: a 3-row downward triangle whose middle column is at x + 5, so it spans x +
            // 3 to x + 7, centred vertically in h.
            drawTriangle(g, x + ZONE_TOGGLE_X + ZONE_TOGGLE_SIZE - 1, y + (h - ZONE_TOGGLE_SIZE) / 2,
                    ZONE_TOGGLE_SIZE, false, color);
        } else {
            // Collapsed: a right-pointing triangle whose widest column is at x + 4, centred on the
            // area's vertical middle.
            drawTriangleH(g, x + ZONE_TOGGLE_X + 1, y + h / 2, ZONE_TOGGLE_SIZE, false, color);
        }
    }

    private static final int ZONE_TOGGLE_X = 3;
    private static final int ZONE_TOGGLE_SIZE = 3;

    /** 槽底。 */
    public static void drawSlot(GuiGraphics g, int x, int y, int size) {
        // Slot base, then a hairline along the bottom and right edges; the right line stops one
        // pixel short so it does not overdraw the bottom line.
        g.fill(x, y, x + size, y + size, LeiLayout.COLOR_SLOT);
        g.fill(x, y + size - 1, x + size, y + size, LeiLayout.COLOR_HAIRLINE);
        g.fill(x + size - 1, y, x + size, y + size - 1, LeiLayout.COLOR_HAIRLINE);
    }

    /** 勾（5×5，左上角 x,y）。 */
    public static void drawMarkV(GuiGraphics g, int x, int y, int color) {
        // Each pair is a column and row offset inside the 5×5 box.
        int[][] px = { { 0, 2 }, { 1, 3 }, { 2, 4 }, { 3, 2 }, { 3, 3 }, { 4, 0 }, { 4, 1 } };
        for (int[] p : px) {
            g.fill(x + p[0], y + p[1], x + p[0] + 1, y + p[1] + 1, color);
        }
    }

    /** 叉（5×5，左上角 x,y）。 */
    public static void drawMarkX(GuiGraphics g, int x, int y, int color) {
        // Two diagonals; the centre pixel is drawn by both.
        for (int i = 0; i < 5; i++) {
            g.fill(x + i, y + i, x + i + 1, y + i + 1, color);
            g.fill(x + 4 - i, y + i, x + 5 - i, y + i + 1, color);
        }
    }

    /**
     * 可合成「+」角标（7×7，左上角 x,y）：可做时用格子上的同款绿色角标，缺料时同形红色；悬停加底。
     */
    public static void drawMakePlus(GuiGraphics g, int x, int y, boolean ok, boolean hover) {
        // The hover background goes first so the plus is drawn over it.
        if (hover) {
            g.fill(x, y, x + MAKE_PLUS, y + MAKE_PLUS, LeiLayout.COLOR_HOVER);
        }
        if (ok) {
            // Reuses the grid's green plus; the grid offsets are subtracted so it lands at x, y.
            LeiGrid.drawCraftPlus(g, x - LeiGrid.CRAFT_PLUS_DX, y - LeiGrid.CRAFT_PLUS_DY);
            return;
        }
        int color = LeiLayout.COLOR_DANGER;
        drawFrame(g, x, y, MAKE_PLUS, MAKE_PLUS, color);
        // The centre of the 7-pixel box is x + 3; the bars are 4×2 and 2×4 pixels, crossing at the
        // centre.
        int cx = x + MAKE_PLUS / 2;
        int cy = y + MAKE_PLUS / 2;
        g.fill(cx - 2, cy - 1, cx + 2, cy + 1, color);
        g.fill(cx - 1, cy - 2, cx + 1, cy + 2, color);
    }

    private static final int MAKE_PLUS = 7;

    // ── 物品与格子 ──

    /** 物品图标按比例缩放画在 (x, y)。 */
    public static void renderItemScaled(GuiGraphics g, ItemStack stack, int x, int y, float scale) {
        // Empty or null stacks are skipped, so callers need no check.
        if (stack == null || stack.isEmpty()) {
            return;
        }
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate((float) x, (float) y, 0.0F);
        pose.scale(scale, scale, 1.0F);
        g.renderItem(stack, 0, 0);
        pose.popPose();
    }

    /** 仅图标：在 size 见方的格内居中。 */
    public static void renderCellIcon(GuiGraphics g, int x, int y, int size, float scale, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // The icon's pixel size at this scale is centred with the same offset on both axes.
        int px = Math.round(LeiLayout.ITEM_BASE_SIZE * scale);
        int off = (size - px) / 2;
        renderItemScaled(g, stack, x + off, y + off, scale);
    }

    /** 槽底 + 居中图标；图标留出与 {@link LeiLayout#slotSize} 相同的 4px 边距。 */
    public static void renderItemCell(GuiGraphics g, Minecraft mc, int x, int y, int size, ItemStack stack) {
        // The icon fills the size minus four SLOT_GAP margins, at least one pixel; a count of 0
        // means no badge.
        float scale = Math.max(1, size - LeiLayout.SLOT_GAP * 4) / (float) LeiLayout.ITEM_BASE_SIZE;
        renderItemCell(g, mc, x, y, size, scale, stack, 0L);
    }

    /** 槽底 + 居中图标 + 数量角标（count 大于 1 时）。 */
    public static void renderItemCell(GuiGraphics g, Minecraft mc, int x, int y, int size, float iconScale,
            ItemStack stack, long count) {
        // Drawing order is slot base, then icon, then count, so the count stays readable over the
        // icon.
        drawSlot(g, x, y, size);
        renderCellIcon(g, x, y, size, iconScale, stack);
        if (count > 1) {
            drawCornerText(g, mc, compactCount(count), x, y, size, LeiLayout.COLOR_COUNT, true);
        }
    }

    /** 物品格 + 格下名称（显示物品名开启时）。 */
    public static void renderNamedItemCell(GuiGraphics g, Minecraft mc, int x, int y, int size, float iconScale,
            ItemStack stack, long count, int pitchX) {
        renderItemCell(g, mc, x, y, size, iconScale, stack, count);
        // Names are drawn only for non-empty stacks and only while the show-names preference is
        // on.
        if (stack != null && !stack.isEmpty() && LeiUiPrefs.isShowItemNames()) {
            renderCellLabel(g, mc, stack.getHoverName(), x, y, size, pitchX, LeiLayout.cellLabelScale(size),
                    LeiLayout.COLOR_TEXT);
        }
    }

    /** 格下标签：宽度上限为列步长，在格子中线上居中，统一用给定颜色。 */
    public static void renderCellLabel(GuiGraphics g, Minecraft mc, Component label, int x, int y, int slot,
            int pitchX, float labelScale, int color) {
        if (label == null) {
            return;
        }
        float s = snappedScale(labelScale);
        // The label may use the whole column pitch minus one gap, converted to font units at the
        // snapped label scale.
        int budget = Math.max(1, Math.round((pitchX - LeiLayout.SLOT_GAP) / s));
        // The clipped text is always rebuilt as a plain literal, so the label's own styling is
        // dropped and the given colour is used.
        Component shown = Component.literal(clipStyled(mc, globalBold(label), budget));
        int tw = Math.round(mc.font.width(globalBold(shown)) * s);
        // Centred on the slot, not on the column, and placed ICON_TEXT_GAP below the slot's bottom
        // edge.
        drawScaledText(g, mc, shown, x + (slot - tw) / 2, y + slot + LeiLayout.ICON_TEXT_GAP, color, labelScale);
    }

    /**
     * 格上标记：耐久条、置顶（置顶色框）、隐藏（不可用遮罩）。数量不在此画。
     */
    public static void drawStackMarks(GuiGraphics g, int x, int y, int size, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        if (stack.isBarVisible()) {
            // The bar spans size - 4 pixels (at least 2), 2 pixels in and 3 up from the bottom;
            // getBarWidth is out of 13, so with size 18 a width of 6 fills round(14 × 6 / 13) = 6
            // pixels.
            int inner = Math.max(2, size - 4);
            int bx = x + 2;
            int by = y + size - 3;
            int filled = Math.round(inner * stack.getBarWidth() / 13.0F);
            g.fill(bx, by, bx + inner, by + 2, 0xFF000000);
            // getBarColor is RGB, so an opaque alpha byte is added.
            g.fill(bx, by, bx + filled, by + 1, 0xFF000000 | stack.getBarColor());
        }
        // The hidden mask is drawn after the pin frame, so a hidden pinned stack has its frame
        // dimmed too.
        if (LeiItemSource.isPinned(stack)) {
            drawFrame(g, x, y, size, size, LeiLayout.COLOR_PIN_FRAME);
        }
        if (LeiItemSource.isHidden(stack)) {
            drawDisabled(g, x, y, size, size);
        }
    }

    /** 云端存量角标（右上）：超过 99 显示 99+，精确数见浮窗。 */
    public static void renderInventoryBadge(GuiGraphics g, Minecraft mc, int x, int y, int size, long cloudCount) {
        // Zero or negative counts draw no badge.
        if (cloudCount <= 0) {
            return;
        }
        String text = cloudCount > 99 ? "99+" : String.valueOf(cloudCount);
        float s = snappedScale(BADGE_SCALE);
        int tw = Math.round(mc.font.width(text) * s);
        int th = Math.round(LeiLayout.FONT_LINE_HEIGHT * s);
        // Right-aligned 1 pixel inside the cell; the background strip starts one pixel left of the
        // text and runs to the cell edge.
        int tx = x + size - tw - 1;
        g.fill(tx - 1, y, x + size, y + th + 1, LeiLayout.COLOR_DEEP_BG);
        // Drawn through drawText rather than drawScaledText, so it is never bolded and its width
        // matches the plain measurement above.
        drawText(g, mc.font, Component.literal(text), tx, y + 1, LeiLayout.COLOR_SUGGEST, BADGE_SCALE, false);
    }

    /** 数量角标（右下）：count 大于 1 时画；默认白字带阴影。 */
    public static void renderStackBadge(GuiGraphics g, Minecraft mc, int x, int y, int size, int count) {
        // Counts of 0 or 1 show no badge.
        if (count > 1) {
            drawCornerText(g, mc, compactCount(count), x, y, size, LeiLayout.COLOR_COUNT, true);
        }
    }

    /** 数量角标（右下），指定颜色、无阴影。 */
    public static void renderStackBadge(GuiGraphics g, Minecraft mc, int x, int y, int size, int count, int color) {
        if (count > 1) {
            drawCornerText(g, mc, compactCount(count), x, y, size, color, false);
        }
    }

    /** 合成页格子的次数 / 目标数角标。 */
    public static void renderCountBadge(GuiGraphics g, Minecraft mc, int x, int y, int size, int n) {
        renderStackBadge(g, mc, x, y, size, n);
    }

    private static final float BADGE_SCALE = LeiLayout.TEXT_SMALL;

    /**
     * Bottom-right badge text; measured and drawn without bolding, inset 1 pixel from the right
     * and bottom edges.
     */
    private static void drawCornerText(GuiGraphics g, Minecraft mc, String text, int x, int y, int size, int color,
            boolean shadow) {
        float s = snappedScale(BADGE_SCALE);
        int tw = Math.round(mc.font.width(text) * s);
        int th = Math.round(LeiLayout.FONT_LINE_HEIGHT * s);
        drawText(g, mc.font, Component.literal(text), x + size - tw - 1, y + size - th - 1, color, BADGE_SCALE,
                shadow);
    }

    /** 紧凑数量：999、1.2k、12k、3.4M、5.6B（≥100 不带小数）。 */
    private static String compactCount(long n) {
        // Worked values: 999 gives "999", 1234 gives "1.2k", 12345 gives "12.3k", 123456 gives
        // "123k", and 3400000 gives "3.4M".
        if (n < 1000) {
            return String.valueOf(n);
        }
        if (n < 1_000_000) {
            return trim1(n / 1000.0) + "k";
        }
        if (n < 1_000_000_000) {
            return trim1(n / 1_000_000.0) + "M";
        }
        return trim1(n / 1_000_000_000.0) + "B";
    }

    private static String trim1(double v) {
        // Locale.ROOT keeps a dot as the decimal mark whatever the system language is.
        return v >= 100 ? String.format(Locale.ROOT, "%.0f", v) : String.format(Locale.ROOT, "%.1f", v);
    }

    // ── 模块卡与按钮 ──

    /** 模块卡样式：accent = 边框与名字颜色（0 = 默认），dot = 右上状态点颜色（0 = 无）。 */
    public record ModuleCardStyle(int accent, int dot) {
    }

    /**
     * No accent and no dot: the frame and name colours come from the selection state.
     */
    private static final ModuleCardStyle CARD_PLAIN = new ModuleCardStyle(0, 0);

    public static void renderModuleCard(GuiGraphics g, Minecraft mc, int x, int y, int w, int h, ItemStack icon,
            Component name, Component sub, boolean hover, boolean selected) {
        renderModuleCard(g, mc, x, y, w, h, icon, name, sub, hover, selected, CARD_PLAIN);
    }

    public static void renderModuleCard(GuiGraphics g, Minecraft mc, int x, int y, int w, int h, ItemStack icon,
            Component name, Component sub, boolean hover, boolean selected, int accentColor) {
        renderModuleCard(g, mc, x, y, w, h, icon, name, sub, hover, selected, new ModuleCardStyle(accentColor, 0));
    }

    /**
     * 图标卡：上方居中图标，下方小字名称（可再加一行副标题）；选中深底白字，accent 非 0 时边框与名称用该色。
     */
    public static void renderModuleCard(GuiGraphics g, Minecraft mc, int x, int y, int w, int h, ItemStack icon,
            Component name, Component sub, boolean hover, boolean selected, ModuleCardStyle style) {
        // A null style is treated as the plain style.
        ModuleCardStyle st = style == null ? CARD_PLAIN : style;
        // Frame colour priority: the accent if set, then the deep frame when selected, then the
        // panel frame.
        int frame = st.accent() != 0 ? st.accent() : selected ? LeiLayout.COLOR_FRAME_DEEP : LeiLayout.COLOR_PANEL_FRAME;
        drawDeepButton(g, x, y, w, h, selected ? LeiLayout.COLOR_SELECTED_FILL : LeiLayout.COLOR_BUTTON_BG, frame);
        drawInsetBevel(g, x, y, w, h);

        // A subtitle whose text is empty takes no line.
        boolean hasSub = sub != null && !sub.getString().isEmpty();
        float s = snappedScale(LeiLayout.SMALL_LABEL_SCALE);
        int textH = Math.round(LeiLayout.FONT_LINE_HEIGHT * s);
        int labelBlock = (hasSub ? 2 : 1) * (textH + 1);
        // The icon is 55% of the card height but leaves room for the label lines plus 3 pixels,
        // and is never under 6; for example h = 40 with one 5-pixel line gives min(22, 40 - 6 - 3)
        // = 22.
        int iconPx = Math.max(6, Math.min(Math.round(h * CARD_ICON_RATIO), h - labelBlock - 3));
        renderItemScaled(g, icon, x + (w - iconPx) / 2, y + 2, iconPx / (float) LeiLayout.ITEM_BASE_SIZE);

        // Labels may use the card width minus 2 pixels, in font units.
        int budget = Math.max(1, Math.round((w - 2) / s));
        // The name starts one pixel below the icon; the subtitle follows one text line lower.
        int ty = y + 2 + iconPx + 1;
        int nameColor = st.accent() != 0 ? st.accent()
                : selected ? LeiLayout.COLOR_SELECTED_TEXT : LeiLayout.COLOR_TEXT;
        if (name != null) {
            drawCentered(g, mc, name, x, w, ty, budget, nameColor, LeiLayout.SMALL_LABEL_SCALE);
        }
        if (hasSub) {
            drawCentered(g, mc, sub, x, w, ty + textH + 1, budget,
                    selected ? LeiLayout.COLOR_BRIGHT : LeiLayout.COLOR_HINT, LeiLayout.SMALL_LABEL_SCALE);
        }
        if (st.dot() != 0) {
            // A 3×3 status dot, 2 pixels in from the top-right corner.
            g.fill(x + w - 5, y + 2, x + w - 2, y + 5, st.dot());
        }
        if (hover) {
            // The hover overlay is drawn last so it covers the icon and labels.
            drawHoverFrame(g, x, y, w, h);
        }
    }

    private static final float CARD_ICON_RATIO = 0.55F;

    /** 裁到 budget 后在 [x, x+w) 内水平居中绘制。 */
    private static void drawCentered(GuiGraphics g, Minecraft mc, Component text, int x, int w, int y, int budget,
            int color, float scale) {
        // If nothing was cut, the original component is drawn with its styles; otherwise the plain
        // clipped string is drawn.
        String clipped = clipStyled(mc, globalBold(text), budget);
        Component shown = clipped.equals(text.getString()) ? text : Component.literal(clipped);
        int tw = Math.round(mc.font.width(globalBold(shown)) * snappedScale(scale));
        drawScaledText(g, mc, shown, x + (w - tw) / 2, y, color, scale);
    }

    /** 文字开关按钮；返回是否悬停（悬停时置 {@link #moduleButtonHovered}）。 */
    public static boolean renderModuleButton(GuiGraphics g, Minecraft mc, int x, int y, int w, int h, Component label,
            boolean selected, float scale, int mx, int my) {
        // Hover is tested before drawing and later sets the shared flag, which this method never
        // clears.
        boolean hover = inside(mx, my, x, y, w, h);
        drawDeepButton(g, x, y, w, h, selected ? LeiLayout.COLOR_SELECTED_FILL : LeiLayout.COLOR_BUTTON_BG,
                selected ? LeiLayout.COLOR_FRAME_DEEP : LeiLayout.COLOR_PANEL_FRAME);
        float s = snappedScale(scale);
        int textH = Math.round(LeiLayout.FONT_LINE_HEIGHT * s);
        // Adding 1 before halving rounds the top margin up: h = 14 with textH = 5 gives (14 - 5 +
        // 1) / 2 = 5.
        drawCentered(g, mc, label, x, w, y + (h - textH + 1) / 2, Math.max(1, Math.round((w - 2) / s)),
                selected ? LeiLayout.COLOR_SELECTED_TEXT : LeiLayout.COLOR_TEXT, scale);
        if (hover) {
            drawHoverFrame(g, x, y, w, h);
            moduleButtonHovered = true;
        }
        return hover;
    }

    /** 纯文字按钮：激活为主色、悬停为正文色，其余为提示色；悬停时置 {@link #moduleButtonHovered}。 */
    public static void renderTextButton(GuiGraphics g, Minecraft mc, int x, int y, Component label, boolean active,
            boolean hover, float scale) {
        // Active wins over hover, so an active button keeps its accent colour when hovered.
        int color = active ? LeiLayout.COLOR_ACCENT_TEXT : hover ? LeiLayout.COLOR_TEXT : LeiLayout.COLOR_HINT;
        drawScaledText(g, mc, label, x, y, color, scale);
        if (hover) {
            moduleButtonHovered = true;
        }
    }

    /** 图标 + 文字段（工具栏）：两者在 {@link LeiLayout#TOOLBAR_H} 行内竖直居中；禁用时图标加遮罩。 */
    public static void renderIconText(GuiGraphics g, Minecraft mc, ItemStack icon, Component label, int x, int y,
            float iconScale, float labelScale, int color, boolean disabled) {
        // The row is at least TOOLBAR_H tall or as tall as the taller of icon and text, and each
        // is centred in it separately.
        int iconSize = Math.max(1, Math.round(LeiLayout.ITEM_BASE_SIZE * iconScale));
        int textH = Math.round(LeiLayout.FONT_LINE_HEIGHT * snappedScale(labelScale));
        int rowH = Math.max(LeiLayout.TOOLBAR_H, Math.max(iconSize, textH));
        int iy = y + (rowH - iconSize) / 2;
        renderItemScaled(g, icon, x, iy, iconScale);
        // The mask covers only the icon, not the label.
        if (disabled) {
            drawDisabled(g, x, iy, iconSize, iconSize);
        }
        drawScaledText(g, mc, label, x + iconSize + LeiLayout.ICON_TEXT_GAP, y + (rowH - textH) / 2, color,
                labelScale);
    }

    // ── 标题 ──

    private static final int ZONE_TITLE_H = 14;
    /** 标题栏两侧留给折叠标记 / 计数 / 图标的宽度。 */
    private static final int TITLE_SIDE = 28;
    /**
     * Side margin of a zone title; the centred title's budget leaves this width free on each side.
     */
    private static final int ZONE_TITLE_SIDE = 14;

    /** 分区标题带：浅底框线 + 居中的「标题」。 */
    public static void renderZoneTitle(GuiGraphics g, Minecraft mc, int x, int y, int w, Component title) {
        drawDeepButton(g, x, y, w, ZONE_TITLE_H, LeiLayout.COLOR_BUTTON_BG, LeiLayout.COLOR_PANEL_FRAME);
        drawInsetBevel(g, x, y, w, ZONE_TITLE_H);
        if (title == null) {
            return;
        }
        float s = snappedScale(LeiLayout.TEXT_TITLE);
        int textH = Math.round(LeiLayout.FONT_LINE_HEIGHT * s);
        // The width budget leaves ZONE_TITLE_SIDE on both sides, in font units, with a floor of 8.
        int budget = Math.max(8, Math.round((w - ZONE_TITLE_SIDE * 2) / s));
        // The brackets are part of the clipped text, so a long title loses its closing bracket to
        // the ellipsis.
        drawCentered(g, mc, framedTitle(title), x, w, y + (ZONE_TITLE_H - textH + 1) / 2, budget,
                LeiLayout.COLOR_LABEL, LeiLayout.TEXT_TITLE);
    }

    /** 区标题：区框左上内侧的小字。 */
    public static void renderRegionLabel(GuiGraphics g, Minecraft mc, Component label, int x, int y) {
        renderRegionLabel(g, mc, label, x, y, LeiLayout.COLOR_ACCENT_TEXT);
    }

    public static void renderRegionLabel(GuiGraphics g, Minecraft mc, Component label, int x, int y, int color) {
        // Centres the small text in a fixed 10-pixel band, 5 pixels in from x.
        int textH = Math.round(LeiLayout.FONT_LINE_HEIGHT * snappedScale(LeiLayout.TEXT_SMALL));
        drawScaledText(g, mc, label, x + REGION_LABEL_X, y + (REGION_LABEL_H - textH) / 2, color,
                LeiLayout.TEXT_SMALL);
    }

    private static final int REGION_LABEL_X = 5;
    private static final int REGION_LABEL_H = 10;

    private static int titleBarX(int bx) {
        // The left edge sits just inside the content frame line.
        return bx + LeiLayout.CONTENT_LEFT + LeiLayout.FRAME_LINE;
    }

    /** 全面板视图标题栏的右沿（与搜索框同宽）。 */
    public static int titleBarRight(int bx) {
        return bx + LeiLayout.CONTENT_RIGHT - LeiLayout.FRAME_LINE;
    }

    /** 全面板视图的标题栏：占搜索框的位置，标题居中。 */
    public static void renderTitleBar(GuiGraphics g, Minecraft mc, int bx, int by, Component title) {
        int x = titleBarX(bx);
        int y = by + LeiLayout.TOP_BAR_Y;
        int w = titleBarRight(bx) - x;
        int h = LeiLayout.TOP_BAR_H;
        // The bar uses the deep frame colour, unlike zone titles, which use the panel frame.
        drawDeepButton(g, x, y, w, h, LeiLayout.COLOR_BUTTON_BG, LeiLayout.COLOR_FRAME_DEEP);
        drawInsetBevel(g, x, y, w, h);
        if (title == null) {
            return;
        }
        float s = snappedScale(LeiLayout.TEXT_TITLE);
        int textH = Math.round(LeiLayout.FONT_LINE_HEIGHT * s);
        // TITLE_SIDE is kept free at both ends for the hint mark and book icons.
        int budget = Math.max(8, Math.round((w - TITLE_SIDE * 2) / s));
        drawCentered(g, mc, title, x, w, y + (h - textH + 1) / 2, budget, LeiLayout.COLOR_TEXT, LeiLayout.TEXT_TITLE);
    }

    /** 标题栏左端的「?」：悬停出 lang 键的说明。 */
    public static void renderTitleBarHint(GuiGraphics g, Minecraft mc, int bx, int by, String langKey, int mx,
            int my) {
        // The mark sits TITLE_HINT_X pixels right of the bar's left edge.
        int x = titleBarX(bx) + TITLE_HINT_X;
        int y = by + LeiLayout.TOP_BAR_Y;
        int h = LeiLayout.TOP_BAR_H;
        Component mark = Component.literal("?");
        float s = snappedScale(LeiLayout.TEXT_TITLE);
        int tw = Math.max(1, Math.round(mc.font.width(globalBold(mark)) * s));
        int textH = Math.round(LeiLayout.FONT_LINE_HEIGHT * s);
        // The hit box is 2 pixels wider than the glyph on each side and spans the full bar height.
        boolean hover = inside(mx, my, x - 2, y, tw + 4, h);
        drawScaledText(g, mc, mark, x, y + (h - textH + 1) / 2,
                hover ? LeiLayout.COLOR_TEXT : LeiLayout.COLOR_ACCENT_TEXT, LeiLayout.TEXT_TITLE);
        if (hover) {
            renderTooltip(g, mc, keyLines(langKey), mx, my);
        }
    }

    /**
     * Offset of the "?" from the bar's left edge.
     */
    private static final int TITLE_HINT_X = 4;

    // 标题栏右端的图鉴图标（从右往左按 slot 排）

    private static final int TITLE_BOOK_W = 13;
    /**
     * Gap between the bar's right edge and the first book slot.
     */
    private static final int TITLE_BOOK_PAD = 2;
    /**
     * Item scale for the book icon inside its 13-pixel slot.
     */
    private static final float TITLE_BOOK_SCALE = 0.72F;

    public static int titleBookX(int xx, int slot) {
        // Slot 0 is rightmost: its x is right - 2 - 13, slot 1 is at right - 2 - 26, and so on.
        return titleBarRight(xx) - TITLE_BOOK_PAD - (slot + 1) * TITLE_BOOK_W;
    }

    public static int titleBookY(int xy) {
        // One pixel above the bar top, so the taller icon is centred on the bar.
        return xy + LeiLayout.TOP_BAR_Y - 1;
    }

    public static boolean hitTitleBook(double mx, double my, int xx, int xy, int slot) {
        int x = titleBookX(xx, slot);
        int y = titleBookY(xy);
        // A square TITLE_BOOK_W hit area, half-open on the right and bottom edges.
        return mx >= x && mx < x + TITLE_BOOK_W && my >= y && my < y + TITLE_BOOK_W;
    }

    /** 「在图鉴中查看」书本图标。 */
    public static void renderTitleBook(GuiGraphics g, Minecraft mc, int xx, int xy, int slot) {
        // Drawn 1 pixel right of the slot's x, using the same slot geometry as hitTitleBook.
        renderItemScaled(g, TITLE_BOOK_ICON, titleBookX(xx, slot) + 1, titleBookY(xy), TITLE_BOOK_SCALE);
    }

    /**
     * One shared stack reused for every book icon draw.
     */
    private static final ItemStack TITLE_BOOK_ICON = new ItemStack(Items.BOOK);

    // ── 分页器 ──

    /** 到头不再前进（端头箭头变灰）。 */
    public static final int PAGER_STYLE_BOUNDED = 0;
    /** 首尾相接（箭头恒可用）。 */
    public static final int PAGER_STYLE_WRAP = 1;

    /**
     * Pager strip height, also used for vertical hit padding and for centring the label.
     */
    private static final int PAGER_H = 9;
    private static final int PAGER_TRI = 4;
    private static final int PAGER_GAP = 2;
    /**
     * Vertical slack added above and below the strip for arrow hits.
     */
    private static final int PAGER_HIT_PAD = 2;
    /**
     * Hit width drawPager uses for hover colouring; callers pass their own width for clicks.
     */
    private static final int PAGER_HOVER_W = 8;
    private static final float PAGER_SCALE = LeiLayout.TEXT_BODY;

    /**
     * 分页器几何：「◀ n/m ▶」右对齐到 right，自 y 起 9px 高；绘制与点击共用。
     */
    public record PagerGeom(int left, int right, int y, int leftTriX, int rightTriX) {
        /**
         * The hit width is centred on the arrow: triX 100 and hitW 8 give x0 = 100 + 2 - 4 = 98,
         * so x from 98 up to 106 hits.
         */
        public boolean hitLeft(double mx, double my, int hitW) {
            return hit(mx, my, leftTriX, hitW);
        }

        public boolean hitRight(double mx, double my, int hitW) {
            return hit(mx, my, rightTriX, hitW);
        }

        private boolean hit(double mx, double my, int triX, int hitW) {
            int x0 = triX + PAGER_TRI / 2 - hitW / 2;
            // The vertical range runs from 2 above the strip to 2 below it, half-open at the
            // bottom.
            return mx >= x0 && mx < x0 + hitW && my >= y - PAGER_HIT_PAD && my < y + PAGER_H + PAGER_HIT_PAD;
        }
    }

    private static String pagerLabel(int pages, int page) {
        // Fewer than one page is shown as one, and the page is clamped and shown from 1: pages 3,
        // page 1 gives "2/3"; pages 0, page 5 gives "1/1".
        int n = Math.max(1, pages);
        return (Math.max(0, Math.min(n - 1, page)) + 1) + "/" + n;
    }

    public static PagerGeom pagerGeom(Minecraft mc, int right, int y, int pages, int page) {
        // Measured bold-aware, as drawScaledText will bold it, so the label fits between the
        // arrows.
        int tw = Math.round(mc.font.width(globalBold(Component.literal(pagerLabel(pages, page))))
                * snappedScale(PAGER_SCALE));
        // Lays out from right to left: right arrow in [right - 4, right), a 2-pixel gap, the
        // label, another gap, then the left arrow.
        int rightTriX = right - PAGER_TRI;
        int textLeft = rightTriX - PAGER_GAP - tw;
        int leftTriX = textLeft - PAGER_GAP - PAGER_TRI;
        return new PagerGeom(leftTriX, right, y, leftTriX, rightTriX);
    }

    public static PagerGeom drawPager(GuiGraphics g, Minecraft mc, int right, int y, int pages, int page, int style,
            int mx, int my) {
        return drawPager(g, mc, right, y, pages, page, style, mx, my, LeiLayout.COLOR_LABEL);
    }

    /** 画分页器；不能再翻的一侧箭头变灰，悬停可翻的箭头用主色。 */
    public static PagerGeom drawPager(GuiGraphics g, Minecraft mc, int right, int y, int pages, int page, int style,
            int mx, int my, int color) {
        PagerGeom pg = pagerGeom(mc, right, y, pages, page);
        boolean wrap = style == PAGER_STYLE_WRAP;
        // Wrapping pagers can move both ways whenever there is more than one page; bounded ones
        // stop at the first and last page.
        boolean canPrev = wrap ? pages > 1 : page > 0;
        boolean canNext = wrap ? pages > 1 : page + 1 < pages;
        // Vertical middle of the 9-pixel strip, used as the centre line for both sideways
        // triangles.
        int mid = y + PAGER_H / 2;
        drawTriangleH(g, pg.leftTriX(), mid, PAGER_TRI, true,
                arrowColor(canPrev, pg.hitLeft(mx, my, PAGER_HOVER_W), color));
        drawTriangleH(g, pg.rightTriX(), mid, PAGER_TRI, false,
                arrowColor(canNext, pg.hitRight(mx, my, PAGER_HOVER_W), color));
        int textH = Math.round(LeiLayout.FONT_LINE_HEIGHT * snappedScale(PAGER_SCALE));
        // Text x equals leftTriX + 4 + 2, the same textLeft that pagerGeom computed.
        drawScaledText(g, mc, Component.literal(pagerLabel(pages, page)), pg.leftTriX() + PAGER_TRI + PAGER_GAP,
                y + (PAGER_H - textH + 1) / 2, color, PAGER_SCALE);
        return pg;
    }

    private static int arrowColor(boolean can, boolean hover, int color) {
        if (!can) {
            // A blocked arrow uses the disabled colour even when hovered, so it never shows the
            // hover accent.
            return LeiLayout.COLOR_DISABLED_MASK;
        }
        return hover ? LeiLayout.COLOR_ACCENT_TEXT : color;
    }
}

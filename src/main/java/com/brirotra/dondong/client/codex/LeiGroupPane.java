/*
 * Lays out, draws and hit-tests a scrolling list of rows inside a panel whose edges come from
 * LeiLayout, where each row is either a labelled text band or a strip of item slots. Callers build
 * Row values with row, items or vpair, then call render each frame. render picks the first visible
 * row from a one-element scroll index, draws an optional header and every row that fits whole, and
 * records row and cell hit boxes in static lists. rowAt and itemAt read those lists, so they
 * answer for the most recent render call only. scroll moves the shared index within the range that
 * maxStartRow allows.
 */
package com.brirotra.dondong.client.codex;

import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiRenderUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class LeiGroupPane {

    /**
     * ROW draws a coloured text band; ITEMS draws one line of item slots; VPAIR stacks cells two
     * per column with a down arrow between each pair.
     */
    public enum Kind { ROW, ITEMS, VPAIR }

    public record Cell(ItemStack stack, List<Component> tip, String clickAction) {
        /**
         * Builds a cell with a null click action.
         */
        public Cell(ItemStack stack, List<Component> tip) {
            this(stack, tip, null);
        }
    }

    /**
     * count below zero hides the right-aligned number, and arrow above zero draws a marker before
     * the text. indent is extra pixels added after the marker and before the icon. cells is used
     * only by ITEMS and VPAIR rows.
     */
    public record Row(Kind kind, String label, ItemStack icon, int color,
                      int bodyTint, int indent, int arrow, int count, String action,
                      List<Component> tip, List<Cell> cells) {}

    /**
     * A plain text row: no body tint, indent or marker, no count (-1) and no tooltip.
     */
    public static Row row(String label, ItemStack icon, int color, String action) {
        return row(label, icon, color, 0, 0, 0, -1, null, action);
    }

    public static Row row(String label, ItemStack icon, int color, int bodyTint, int indent,
                          int arrow, int count, List<Component> tip, String action) {
        // Text rows carry an empty cell list, so drawCells and hoverCells never see them.
        return new Row(Kind.ROW, label, icon, color, bodyTint, indent, arrow, count, action, tip, List.of());
    }

    public static Row items(List<Cell> cells, int bodyTint) {
        // Cell rows have no label, icon or band colour, so drawBand skips them and only bodyTint
        // paints behind the slots.
        return new Row(Kind.ITEMS, null, ItemStack.EMPTY, 0, bodyTint, 0, 0, -1, null, null, cells);
    }

    public static Row vpair(List<Cell> cells, int bodyTint) {
        return new Row(Kind.VPAIR, null, ItemStack.EMPTY, 0, bodyTint, 0, 0, -1, null, null, cells);
    }

    private LeiGroupPane() {}

    /**
     * Offset from the panel's top y to the header band, or to the first row when there is no
     * header.
     */
    public static final int LIST_TOP = 49;
    public static final int ROW_PITCH = 12;
    public static final int ICON_PX = 8;
    public static final int PLATE_PX = 10;
    /**
     * Text is drawn at this fraction of font size, so clip widths are divided by it to get
     * unscaled font units.
     */
    public static final float NAME_SCALE = 0.40F;
    private static final float COUNT_SCALE = 0.32F;

    private static final int TEXT_LEFT_PAD = 4;
    private static final int ARROW_ADVANCE = 8;
    private static final int ICON_ADVANCE = 12;
    /**
     * Room kept clear at the right of a text row: 34 px when a count is shown, otherwise 6 px.
     */
    private static final int RIGHT_INFO_WITH_COUNT = 34;
    private static final int RIGHT_INFO_PLAIN = 6;
    private static final int TRI_MID_DX = 2;
    private static final int TRI_SIDE_DX = 1;
    private static final int TRI_BAND_DY = 2;
    private static final int STROKE_PX = 2;

    private static final int CENTER_DIV = 2;
    private static final int HEADER_BACK_X = 5;
    private static final int HEADER_ICON_X = 11;
    private static final int HEADER_TEXT_X = 12;
    private static final int HEADER_TEXT_X_ICON = 23;

    /**
     * Alpha bytes placed in the top eight bits of the band colour by drawBand; hover raises the
     * band from 0x3C to 0x50.
     */
    public static final int A_ROW = 0x3C;
    public static final int A_ROW_HOVER = 0x50;
    public static final int A_BODY = 0x16;

    private static final int VPAIR_GAP = 5;

    public static int rowLeft(int bx) {
        return bx + LeiLayout.gridInnerLeft();
    }

    public static int rowRight(int bx) {
        return bx + LeiLayout.gridInnerRight();
    }

    public static int contentTop(int by, boolean header) {
        // A header takes one ROW_PITCH, which pushes the first row down by 12 px.
        return by + LIST_TOP + (header ? ROW_PITCH : 0);
    }

    public static int contentBottom(int by) {
        return by + LeiLayout.contentBottom() - 2;
    }

    /**
     * A text row is 12 px high. An ITEMS row is one slot plus a 1 px gap. A VPAIR row is two
     * slots, the 5 px gap between them and 1 px.
     */
    public static int rowHeight(Row r) {
        return switch (r.kind()) {
            case ROW -> ROW_PITCH;
            case VPAIR -> LeiLayout.slotSize() * CENTER_DIV + VPAIR_GAP + 1;
            default -> LeiLayout.slotSize() + 1;
        };
    }

    public static int totalHeight(List<Row> rows) {
        int total = 0;
        for (Row r : rows) total += rowHeight(r);
        return total;
    }

    public static int visibleHeight(int by, boolean header) {
        return contentBottom(by) - contentTop(by, header);
    }

    /**
     * Walks back from the last row adding heights until they exceed the visible height, then
     * returns the row after the one that overflowed. With 30 px visible and four 12 px rows, the
     * sums are 12, 24, then 36 at index 1, so the result is 2 and rows 2 and 3 fill the view. It
     * returns 0 when every row fits.
     */
    public static int maxStartRow(List<Row> rows, int by, boolean header) {
        int vis = visibleHeight(by, header);
        int acc = 0;
        for (int i = rows.size() - 1; i >= 0; i--) {
            acc += rowHeight(rows.get(i));
            if (acc > vis) return Math.min(rows.size() - 1, i + 1);
        }
        return 0;
    }

    /**
     * Only the sign of deltaY counts, so each wheel event moves one row: a positive delta lowers
     * the index. With index 3 and deltaY 1.5 the index becomes 2, and the result is clamped to
     * 0..max.
     */
    public static void scroll(int[] scrollRow, double deltaY, List<Row> rows, int by, boolean header) {
        int max = Math.max(0, maxStartRow(rows, by, header));
        int dir = (int) Math.signum(deltaY);
        scrollRow[0] = Math.max(0, Math.min(max, scrollRow[0] - dir));
    }

    public static boolean headerHit(double my, int by, boolean header) {
        // Only the vertical band is tested; horizontal bounds are left to the caller.
        return header && my >= by + LIST_TOP && my < by + LIST_TOP + ROW_PITCH;
    }

    /**
     * Parallel lists filled during render: each index i of hitIdx, hitY and hitH describes one
     * drawn row, and each index of the cell lists describes one drawn slot.
     */
    private static final List<Integer> hitIdx = new ArrayList<>();
    private static final List<Integer> hitY = new ArrayList<>();
    private static final List<Integer> hitH = new ArrayList<>();
    private static final List<Integer> cellRow = new ArrayList<>();
    private static final List<Integer> cellIdx = new ArrayList<>();
    private static final List<Integer> cellX = new ArrayList<>();
    private static final List<Integer> cellY2 = new ArrayList<>();
    private static final List<Integer> cellW = new ArrayList<>();
    private static final List<Integer> cellH = new ArrayList<>();
    /**
     * Row edges and visible band from the last render, read by rowAt and by drawCells' clipping.
     */
    private static int rowLeftCache = 0;
    private static int rowRightCache = 0;
    private static int visTop = 0;
    private static int visBottom = 0;

    /**
     * Returns the index of the drawn row under the point, or -1. After an empty-list render, no
     * rows are recorded, so this is always -1.
     */
    public static int rowAt(double mx, double my) {
        for (int i = 0; i < hitIdx.size(); i++) {
            if (my >= hitY.get(i) && my < hitY.get(i) + hitH.get(i)
                    && mx >= rowLeftCache && mx < rowRightCache) {
                return hitIdx.get(i);
            }
        }
        return -1;
    }

    /**
     * Returns {rowIndex, cellIndex} for the first recorded slot under the point, or null when none
     * matches.
     */
    public static int[] itemAt(double mx, double my) {
        for (int i = 0; i < cellRow.size(); i++) {
            if (mx >= cellX.get(i) && mx < cellX.get(i) + cellW.get(i)
                    && my >= cellY2.get(i) && my < cellY2.get(i) + cellH.get(i)) {
                return new int[]{cellRow.get(i), cellIdx.get(i)};
            }
        }
        return null;
    }

    public static void render(GuiGraphics graphics, Minecraft mc, int bx, int by, int mx, int my,
                              String headerLabel, ItemStack headerIcon, int headerColor,
                              List<Component> headerTip, List<Row> rows, int[] scrollRow,
                              List<Integer> hitIdxOut, List<Integer> hitYOut) {
        int x0 = rowLeft(bx);
        int xr = rowRight(bx);
        rowLeftCache = x0;
        rowRightCache = xr;
        hitIdx.clear();
        hitY.clear();
        hitH.clear();
        cellRow.clear();
        cellIdx.clear();
        cellX.clear();
        cellY2.clear();
        cellW.clear();
        cellH.clear();
        hitIdxOut.clear();
        hitYOut.clear();

        // A null header label means no header band, and the rows start LIST_TOP below by instead
        // of one pitch lower.
        boolean header = headerLabel != null;
        int top = contentTop(by, header);
        int bottom = contentBottom(by);
        visTop = top;
        visBottom = bottom;
        if (header) {
            drawHeader(graphics, mc, x0, xr, by + LIST_TOP, headerLabel, headerIcon, headerColor, headerTip, mx, my);
        }

        // With no rows, only the empty hint is drawn and all hit lists stay cleared.
        if (rows.isEmpty()) {
            LeiRenderUtil.renderEmptyHint(graphics, mc, mx, my, x0, top, xr, bottom,
                    Component.literal(I18n.get("gui.lazy_enough_items.codex.cat_empty")));
            return;
        }

        int total = totalHeight(rows);
        int vis = bottom - top;
        boolean fits = total <= vis;
        // When everything fits, the stored scroll index is ignored and drawing starts at row 0.
        // Otherwise it is clamped to 0..maxStartRow.
        int start = fits ? 0 : Math.max(0, Math.min(scrollRow[0], maxStartRow(rows, by, header)));

        int y = top;
        Row hovered = null;
        int[] hoveredCell = null;
        for (int i = start; i < rows.size(); i++) {
            Row r = rows.get(i);
            int h = rowHeight(r);
            // Rows are drawn only whole: the first row that would cross the bottom edge ends the
            // loop, and no later row is recorded.
            if (y + h > bottom) break;
            int ry = y;
            y += h;
            boolean hov = mx >= x0 && mx < xr && my >= ry && my < ry + h;
            drawRow(graphics, mc, r, i, x0, xr, ry, h, hov);
            // A text row keeps the last hovered row for its tooltip. For a cell row, hoverCells
            // must run after drawRow, because drawRow is what records this row's cell boxes.
            if (hov) {
                if (r.kind() == Kind.ROW) {
                    hovered = r;
                } else {
                    int[] pair = hoverCells(graphics, i, mx, my);
                    if (hoveredCell == null) hoveredCell = pair;
                }
            }
            hitIdx.add(i);
            hitY.add(ry);
            hitH.add(h);
            hitIdxOut.add(i);
            hitYOut.add(ry);
        }
        // Tooltips are drawn after every row so they sit above the list.
        renderHoverTip(graphics, mc, hovered, hoveredCell, rows, mx, my);
    }

    /**
     * Draws a hover frame on each recorded cell of this row under the point and returns the first
     * such cell as {rowIndex, cellIndex}, or null.
     */
    private static int[] hoverCells(GuiGraphics graphics, int rowIndex, double mx, double my) {
        int[] first = null;
        for (int c = 0; c < cellRow.size(); c++) {
            if (cellRow.get(c) != rowIndex) continue;
            if (mx >= cellX.get(c) && mx < cellX.get(c) + cellW.get(c)
                    && my >= cellY2.get(c) && my < cellY2.get(c) + cellH.get(c)) {
                if (first == null) first = new int[]{rowIndex, cellIdx.get(c)};
                LeiRenderUtil.drawHoverFrame(graphics, cellX.get(c), cellY2.get(c),
                        cellW.get(c), cellH.get(c));
            }
        }
        return first;
    }

    /**
     * A text row with a non-empty tooltip wins. Otherwise a hovered cell's tooltip is shown when
     * both indices are still in range and the tip is not null.
     */
    private static void renderHoverTip(GuiGraphics graphics, Minecraft mc, Row hovered,
                                       int[] hoveredCell, List<Row> rows, int mx, int my) {
        if (hovered != null && hovered.tip() != null && !hovered.tip().isEmpty()) {
            LeiRenderUtil.renderTooltip(graphics, mc, hovered.tip(), mx, my);
            return;
        }
        if (hoveredCell != null && hoveredCell[0] < rows.size()) {
            List<Cell> cells = rows.get(hoveredCell[0]).cells();
            if (hoveredCell[1] < cells.size() && cells.get(hoveredCell[1]).tip() != null) {
                LeiRenderUtil.renderTooltip(graphics, mc, cells.get(hoveredCell[1]).tip(), mx, my);
            }
        }
    }

    private static void drawHeader(GuiGraphics graphics, Minecraft mc, int x0, int xr, int y, String label,
                                   ItemStack icon, int color, List<Component> tip, int mx, int my) {
        boolean hov = mx >= x0 && mx < xr && my >= y && my < y + ROW_PITCH;
        drawBand(graphics, x0, xr, y, ROW_PITCH, color, hov);
        LeiRenderUtil.drawTriangleH(graphics, x0 + HEADER_BACK_X, y + ROW_PITCH / CENTER_DIV, TRI_MID_DX, true,
                hov ? -12680532 : -7893083);
        int textX = x0 + HEADER_TEXT_X;
        if (icon != null && !icon.isEmpty()) {
            LeiRenderUtil.renderItemScaled(graphics, icon, x0 + HEADER_ICON_X, y + CENTER_DIV, 0.5F);
            textX = x0 + HEADER_TEXT_X_ICON;
        }
        // The label budget is the width left after textX and the right margin, divided by the 0.45
        // text scale, and never below 8.
        String name = LeiRenderUtil.clipByScript(mc, label, Math.max(8, Math.round((xr - textX - RIGHT_INFO_PLAIN) / 0.45F)));
        LeiRenderUtil.drawScaledText(graphics, mc, LeiRenderUtil.boldByScript(name), textX,
                y + (ROW_PITCH - Math.round(4.05F)) / CENTER_DIV,
                hov ? -12680532 : -12501164, 0.45F);
        if (hov) {
            LeiRenderUtil.drawHoverFrame(graphics, x0, y, xr - x0, ROW_PITCH);
            if (tip != null && !tip.isEmpty()) {
                LeiRenderUtil.renderTooltip(graphics, mc, tip, mx, my);
            }
        }
    }

    private static void drawRow(GuiGraphics graphics, Minecraft mc, Row r, int index,
                                int x0, int xr, int y, int h, boolean hover) {
        // A zero bodyTint draws no fill, so the panel behind shows through.
        if (r.bodyTint() != 0) {
            graphics.fill(x0, y, xr, y + h, r.bodyTint());
        }
        if (r.kind() != Kind.ROW) {
            drawCells(graphics, mc, r, index, x0, xr, y);
            return;
        }
        drawTextRowBody(graphics, mc, r.label(), r.icon(), r.color(), r.indent(), r.arrow(), r.count(),
                x0, xr, y, h, hover);
    }

    private static void drawCells(GuiGraphics graphics, Minecraft mc, Row r, int index,
                                  int x0, int xr, int y) {
        int slot = LeiLayout.slotSize();
        boolean vpair = r.kind() == Kind.VPAIR;
        List<Cell> cells = r.cells();
        for (int i = 0; i < cells.size(); i++) {
            // In a VPAIR, cell i sits in column i / 2 and is the lower one when i is odd. For
            // example, cell 3 is the lower slot of column 1 at x0 + (slot + 1).
            int col = vpair ? i / 2 : i;
            int within = vpair ? i % 2 : 0;
            int cx = x0 + col * (slot + 1);
            // Cells past the right edge are neither drawn nor recorded, so they cannot be hit.
            if (cx + slot > xr) break;
            int cy = vpair && within == 1 ? y + slot + VPAIR_GAP : y;
            LeiRenderUtil.renderItemCell(graphics, mc, cx, cy, slot, cells.get(i).stack());
            // The arrow is drawn below an upper cell only when its lower partner exists.
            if (vpair && within == 0 && i + 1 < cells.size()) {
                drawPairArrowDown(graphics, cx + slot / CENTER_DIV, y + slot);
            }
            cellRow.add(index);
            cellIdx.add(i);
            cellX.add(cx);
            // hit area is clipped to the visible content band
            cellY2.add(Math.max(cy, visTop));
            cellW.add(slot);
            // Height is clipped to visTop..visBottom and floored at 0, so a slot outside the band
            // gets an empty hit box.
            cellH.add(Math.max(0, Math.min(cy + slot, visBottom) - Math.max(cy, visTop)));
        }
    }

    private static void drawTextRowBody(GuiGraphics graphics, Minecraft mc, String rawLabel,
                                        ItemStack icon, int color, int indent, int arrow, int count,
                                        int x0, int xr, int y, int h, boolean hover) {
        drawBand(graphics, x0, xr, y, h, color, hover);

        int tx = x0 + TEXT_LEFT_PAD;
        // arrow 2 draws the triangle with drawTriangle; any other positive value uses
        // drawTriangleH. Either way the text moves 8 px right.
        if (arrow > 0) {
            if (arrow == 2) {
                LeiRenderUtil.drawTriangle(graphics, tx + TRI_MID_DX, y + h / CENTER_DIV - TRI_BAND_DY,
                        3, false, hover ? -12680532 : -7893083);
            } else {
                LeiRenderUtil.drawTriangleH(graphics, tx + TRI_SIDE_DX, y + h / CENTER_DIV, 2, false,
                        hover ? -12680532 : -7893083);
            }
            tx += ARROW_ADVANCE;
        }
        tx += indent;
        if (icon != null && !icon.isEmpty()) {
            LeiRenderUtil.renderItemScaled(graphics, icon, tx, y + (h - ICON_PX) / CENTER_DIV, 0.5F);
            tx += ICON_ADVANCE;
        }

        int rightInfo = count >= 0 ? RIGHT_INFO_WITH_COUNT : RIGHT_INFO_PLAIN;
        // The clip width is in unscaled units. With xr - tx of 100 and a count shown, (100 - 34) /
        // 0.40 gives 165. A null label is treated as empty.
        String label = LeiRenderUtil.clipByScript(mc, rawLabel == null ? "" : rawLabel,
                Math.max(8, Math.round((xr - tx - rightInfo) / NAME_SCALE)));
        int textColor = hover ? -12680532 : -12501164;
        // Vertical centring uses the scaled 9 px line height: with h of 12 it is (12 - round(3.6))
        // / 2, which is 4.
        LeiRenderUtil.drawScaledText(graphics, mc, LeiRenderUtil.boldByScript(label), tx,
                y + (h - Math.round(NAME_SCALE * 9)) / CENTER_DIV, textColor, NAME_SCALE);

        if (count >= 0) {
            String c = String.valueOf(count);
            int cw = Math.round(mc.font.width(c) * COUNT_SCALE);
            // The count is right-aligned, its scaled width measured so it ends 6 px from the right
            // edge.
            LeiRenderUtil.drawScaledText(graphics, mc, Component.literal(c).withStyle(ChatFormatting.BOLD),
                    xr - RIGHT_INFO_PLAIN - cw, y + (h - Math.round(COUNT_SCALE * 9)) / CENTER_DIV,
                    -7893083, COUNT_SCALE);
        }
        if (hover) LeiRenderUtil.drawHoverFrame(graphics, x0, y, xr - x0, h);
    }

    private static void drawPairArrowDown(GuiGraphics graphics, int cx, int topY) {
        int color = -7893083;
        // A 2 px stem from the upper slot's bottom edge, then a triangle below it.
        graphics.fill(cx, topY, cx + 1, topY + 2, color);
        LeiRenderUtil.drawTriangle(graphics, cx, topY + 2, 3, false, color);
    }

    private static void drawBand(GuiGraphics graphics, int x0, int xr, int y, int h, int color, boolean hover) {
        // A colour of 0 means no band and no stripe, so hover on such a row shows only the frame.
        if (color == 0) return;
        // translucent band plus an opaque stripe on the left edge
        graphics.fill(x0, y, xr, y + h, (hover ? A_ROW_HOVER : A_ROW) << 24 | (color & 0xFFFFFF));
        graphics.fill(x0, y, x0 + STROKE_PX, y + h, 0xFF000000 | (color & 0xFFFFFF));
    }

    /**
     * Public wrapper so other screens draw the same band and stripe.
     */
    public static void drawRowBackground(GuiGraphics graphics, int x0, int xr, int y, int h,
                                         int color, boolean hover) {
        drawBand(graphics, x0, xr, y, h, color, hover);
    }

    public static List<Component> groupEnterTip() {
        // Returns a new mutable one-line list on each call.
        List<Component> lines = new ArrayList<>(1);
        lines.add(Component.translatable("gui.lazy_enough_items.codex.biome_group_enter")
                .withColor(-7893083));
        return lines;
    }

    public static List<Component> backTip() {
        List<Component> lines = new ArrayList<>(2);
        lines.add(Component.translatable("gui.lazy_enough_items.codex.tree_back_tip").withColor(-7893083));
        lines.add(Component.translatable("gui.lazy_enough_items.lei.list_scroll_tip").withColor(-7893083));
        return lines;
    }

    /**
     * Picks the header icon. A key that begins with prefix asks groupIcon for the following digit.
     * Otherwise the first text row with a non-empty icon is used, and fallback only when neither
     * applies. For example, key "g3" with prefix 'g' calls groupIcon.apply(3).
     */
    public static ItemStack headerIcon(String key, char prefix,
                                       IntFunction<ItemStack> groupIcon, ItemStack fallback, List<Row> rows) {
        if (key != null && !key.isEmpty() && key.charAt(0) == prefix) {
            // the character after the prefix is the group digit
            return groupIcon.apply(key.charAt(1) - '0');
        }
        for (Row r : rows) {
            if (r.kind() == Kind.ROW && !r.icon().isEmpty()) return r.icon();
        }
        return fallback;
    }

    /**
     * Draws a text row at any y using this pane's edges and styling, but records no hit box, so
     * rowAt does not see it.
     */
    public static void drawTextRow(GuiGraphics graphics, Minecraft mc, int bx, int y, int h,
                                   String label, ItemStack icon, int color,
                                   int indent, int arrow, int count, boolean hover) {
        drawTextRowBody(graphics, mc, label, icon, color, indent, arrow, count,
                rowLeft(bx), rowRight(bx), y, h, hover);
    }
}

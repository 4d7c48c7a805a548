/*
 * Keeps the client's copy of the server's destroy history, with its capacity, scroll offset and
 * refund destination, and draws, clicks and scrolls the history page. open() checks
 * LeiServerState.serverHasLei(), requests the history and pushes the page, and register() hands
 * the render, click and scroll handlers to the view registry. Each handler stops early unless this
 * page is on top of the view stack; click and scroll then return false. Server replies arrive
 * through applyServerHistory, and clearSession resets everything on disconnect. Render, click
 * hit-testing and scrolling each recompute the same grid geometry from LeiLayout, so historyScroll
 * is bounded by the same row counts in all three.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.client.panel.LeiHints;
import com.brirotra.dondong.client.panel.LeiItemPolicy;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiRequestThrottle;
import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewRegistry;
import com.brirotra.dondong.client.panel.LeiViewStack;
import com.brirotra.dondong.client.state.LeiServerState;
import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.cloud.RulesPackets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;

/**
 * 服销毁历史页：维护历史列表 / 容量 / 滚动 / 返还去向等客户端状态，并负责该页的渲染、点击与滚轮。
 */
public final class LeiDestroyView {

    /** 控制条按钮高度。 */
    private static final int HISTORY_BTN_H = 14;
    /** 按钮字号起始缩放。 */
    private static final float BTN_FONT_START = 0.5f;
    /** 按钮字号下限。 */
    private static final float BTN_FONT_MIN = 0.26f;
    /** 按钮字号缩放步长。 */
    private static final float BTN_FONT_STEP = 0.02f;
    /** 按钮字号探测留白。 */
    private static final int BTN_FONT_PAD = 6;
    /** 原版字体基准行高（px）。 */
    private static final int BASE_TEXT_H = 9;
    /** 控制条按钮填充色。 */
    private static final int HISTORY_BTN_FILL = 0x99D3E3F4;
    private static final int CENTER_DIV = 2;
    /** 历史请求节流。 */
    private static final LeiRequestThrottle THROTTLE = new LeiRequestThrottle();

    /** 服端回写的销毁历史。 */
    private static final List<CloudData.Entry> SERVER_HISTORY = new ArrayList<>();
    /** 历史容量（服端下发；默认 20）。 */
    private static final int DEFAULT_HISTORY_CAPACITY = 20;
    /**
     * Changed only by a positive capacity from the server or by clearSession; the title tooltip
     * still shows it as at least 1.
     */
    private static int historyCapacity = DEFAULT_HISTORY_CAPACITY;

    private LeiDestroyView() {}

    /** 服销毁历史快照回写；{@code capacity>0} 才采纳容量。 */
    public static void applyServerHistory(List<CloudData.Entry> entries, int capacity) {
        // SERVER_HISTORY is final, so the snapshot is written into the existing list through
        // LeiRules.applyListInto rather than assigned.
        LeiRules.applyListInto(SERVER_HISTORY, entries);
        // A capacity of 0 or less keeps the previous value, e.g. capacity 0 arriving after 50
        // leaves 50.
        if (capacity > 0) historyCapacity = capacity;
        // 空表 → 滚动复位到顶。
        if (SERVER_HISTORY.isEmpty()) historyScroll = 0;
    }

    /** 断连清空：历史、容量回默认、滚动复位。 */
    public static void clearSession() {
        SERVER_HISTORY.clear();
        historyCapacity = DEFAULT_HISTORY_CAPACITY;
        // A stale offset from the last session would otherwise carry over until the render clamp
        // pulled it back.
        historyScroll = 0;
    }

    /** 返还去向：true = 背包，false = 云仓库。 */
    public static boolean refundToBackpack = true;

    /** 进销毁历史页：服端未装 → 提示并返回；否则立即请求历史并 push 该页。 */
    public static void open() {
        // Without the mod on the server, no history request is sent and the page is not pushed.
        if (!LeiServerState.serverHasLei()) {
            LeiHints.show("gui.lazy_enough_items.storage.server_missing");
            return;
        }
        // The same throttle gates the repeated request in renderHistoryPage, and it is marked here
        // alongside this immediate request.
        THROTTLE.markRequested();
        RulesPackets.requestDestroyHistory();
        LeiViewStack.push(LeiView.DESTROY_HISTORY);
    }

    /** 销毁历史页是否在栈顶。 */
    public static boolean isActive() {
        return LeiViewStack.is(LeiView.DESTROY_HISTORY);
    }

    /** 注册销毁历史页的渲染 / 点击 / 滚轮 / Esc 处理。 */
    public static void register() {
        // Escape is delegated to LeiViewRegistry.popEscape, not handled in this class.
        LeiViewRegistry.register(LeiView.DESTROY_HISTORY,
                LeiViewRegistry.ILeiView.of(LeiDestroyView::renderHistoryPage,
                                                  LeiDestroyView::historyClicked,
                                                  LeiDestroyView::historyScrolled,
                                                  LeiViewRegistry::popEscape));
    }

    /** 销毁历史页渲染。 */
    private static void renderHistoryPage(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my) {
        if (!isActive()) {
            return;
        }
        // Runs on every frame the page is drawn, handing the history request to THROTTLE.fire
        // instead of sending it directly.
        THROTTLE.fire(RulesPackets::requestDestroyHistory);
        // x0 and cw are the content area's left edge and width; historyClicked repeats the same
        // values, so a change here must be made there too.
        int x0 = bx + 6 + 1;
        int cw = LeiLayout.contentWidth() - 2;
        int bottomY = by + LeiLayout.contentBottom() - 2;
        // With titleY 6 and titleH 14, the control bar sits at 6 + 14 + 2 = 22 below by, the btnY
        // that historyClicked hard-codes, and the content frame starts at 22 + 14 + 2 = 38, the
        // value historyInnerTop starts from.
        int titleY = 6;
        int titleH = 14;
        // 标题；悬停显示当前条数 / 容量。
        LeiRenderUtil.renderZoneTitle(g, mc, x0, by + titleY, cw,
                Component.translatable("gui.lazy_enough_items.storage.destroy_history"));
        if (mx >= x0 && mx < x0 + cw && my >= by + titleY && my < by + titleY + titleH) {
            LeiRenderUtil.renderTooltip(g, mc,
                    Component.translatable("gui.lazy_enough_items.storage.destroy_history_tip",
                                    SERVER_HISTORY.size(), Math.max(1, historyCapacity)),
                    mx, my);
        }

        // —— 控制条：[返还去向切换] [一键返还] [清空]，3 键等分 ——
        int btnY = titleY + titleH + 2;
        int eh = HISTORY_BTN_H;
        // Three equal segments, e.g. cw 160 gives seg 53; the clear button takes the remainder 160
        // - 106 = 54 so the bar reaches the right edge.
        int seg = cw / 3;
        // The first button's label shows the current refund destination.
        String destKey = refundToBackpack ? "gui.lazy_enough_items.storage.destroy_refund_to_inv"
                                          : "gui.lazy_enough_items.storage.destroy_refund_to_cloud";
        drawHistoryButton(g, mc, destKey, x0, by + btnY, seg, eh);
        drawHistoryButton(g, mc, "gui.lazy_enough_items.storage.destroy_refund_all", x0 + seg, by + btnY, seg, eh);
        drawHistoryButton(g, mc, "gui.lazy_enough_items.storage.destroy_clear", x0 + 2 * seg, by + btnY, cw - 2 * seg, eh);

        // —— 内容区描边与底 ——
        int top = btnY + eh + 2;
        // The frame runs from the content top to bottomY, which is contentBottom - 2 relative to
        // by; the background is inset 1 px on each side.
        LeiRenderUtil.drawFrame(g, x0, by + top, cw, bottomY - (by + top), -1);
        LeiRenderUtil.drawAreaBg(g, x0 + 1, by + top + 1, cw - 2, bottomY - (by + top) - 2);

        // —— 网格 ——
        int slot = LeiLayout.slotSize();
        int pitch = slot + 1;
        // 每格下方留名带行高。
        int lineH = LeiLayout.cellNameLine(slot);
        // A row is one slot, a 1 px gap and the name band, e.g. slot 18 with a 6 px name line
        // gives pitch 19 and pitchY 25.
        int pitchY = pitch + lineH;
        int cols = historyCols();
        int innerTop = by + historyInnerTop();
        int innerBottom = by + historyInnerBottom();
        int visRows = historyVisRows(pitchY);
        // Ceiling division: 45 entries in 8 columns give (45 + 7) / 8 = 6 rows.
        int totalRows = SERVER_HISTORY.isEmpty() ? 0 : (SERVER_HISTORY.size() + cols - 1) / cols;
        // Keeps the last page full, e.g. 6 total rows and 4 visible rows allow offsets 0 to 2; an
        // offset left too large by a shrunken list or a zoom change is pulled back here.
        historyScroll = Math.max(0, Math.min(historyScroll, Math.max(0, totalRows - visRows)));
        int gx0 = bx + LeiLayout.gridStartX(cols);
        int gy0 = historyRow0Y(innerTop, innerBottom, totalRows, visRows, pitchY);
        int start = historyScroll * cols;
        // An empty list draws only the hint over the inner area, with no grid.
        if (SERVER_HISTORY.isEmpty()) {
            LeiRenderUtil.renderEmptyHint(g, mc, mx, my, x0, innerTop, x0 + cw, innerBottom,
                    Component.translatable("gui.lazy_enough_items.storage.destroy_history_empty"));
            return;
        }
        for (int r = 0; r < visRows; r++)
            for (int c = 0; c < cols; c++) {
                // Row-major index; the first index past the list end stops the whole draw, since
                // every later cell would be empty too.
                int idx = start + r * cols + c;
                if (idx >= SERVER_HISTORY.size())
                    return;
                int gx = gx0 + c * pitch;
                int gy = gy0 + r * pitchY;
                var e = SERVER_HISTORY.get(idx);
                var s = CloudData.decodeEntry(e);
                // The count shown is 0 when the decoded stack is empty.
                LeiRenderUtil.renderNamedItemCell(g, mc, gx, gy, slot, LeiLayout.iconScale, s.copy(), s.isEmpty() ? 0 : e.count(), pitch);
                // 悬停：高亮格子并显示物品提示。
                if (mx >= gx && mx < gx + slot && my >= gy && my < gy + slot + lineH) {
                    // The hover area includes the name band, but only the slot square is shaded.
                    g.fill(gx, gy, gx + slot, gy + slot, 0x1A000000);
                    LeiRenderUtil.renderTooltip(g, mc, CloudData.decodeEntry(e), mx, my);
                }
            }
    }

    /** 控制条按钮：底 + 内斜边 + 按宽度缩放的居中粗体标签。 */
    private static void drawHistoryButton(GuiGraphics g, Minecraft mc, String labelKey, int x, int y, int w, int h) {
        LeiRenderUtil.drawDeepButton(g, x, y, w, h, HISTORY_BTN_FILL, -12167316);
        LeiRenderUtil.drawInsetBevel(g, x, y, w, h);
        var lab = Component.translatable(labelKey).withStyle(Style.EMPTY.withBold(true));
        // The label is scaled to fit, then its scaled width and the 9 px base line height center
        // it in the button.
        float sc = fitScale(mc, lab, w);
        int tw = Math.round(mc.font.width(lab) * sc);
        LeiRenderUtil.drawScaledText(g, mc, lab, x + (w - tw) / 2, y + (h - Math.round(BASE_TEXT_H * sc)) / 2, -10851451, sc);
    }

    /** 标签放得进按钮宽度的最大缩放（下限 {@link #BTN_FONT_MIN}）。 */
    private static float fitScale(Minecraft mc, Component lab, int w) {
        int full = mc.font.width(lab);
        // Starts at 0.5 and steps down by 0.02 while the rounded width exceeds w minus 6 and sc is
        // still above 0.26; e.g. a 120 px label in a 50 px button needs round(120 × sc) ≤ 44,
        // first reached near sc 0.36.
        float sc = BTN_FONT_START;
        while (Math.round(full * sc) > w - BTN_FONT_PAD && sc > BTN_FONT_MIN)
            sc -= BTN_FONT_STEP;
        return sc;
    }

    /** 销毁历史页点击：控制条 3 键分派，网格左键返还对应条目。 */
    private static boolean historyClicked(double mx, double my, int button, int bx, int by) {
        // Once the page is on top, every click returns true, whether or not it hits a button or
        // cell.
        if (!isActive())
            return false;
        int x0 = bx + 6 + 1;
        int cw = LeiLayout.contentWidth() - 2;
        // Equals titleY + titleH + 2 from renderHistoryPage; the two must stay in step.
        int btnY = 22;
        int eh = HISTORY_BTN_H;
        int seg = cw / 3;
        // —— 控制条：[返还去向切换] [一键返还] [清空] ——
        if (my >= by + btnY && my < by + btnY + eh) {
            // Only left clicks act on the bar, but a click of any button on the bar row is
            // consumed.
            if (button == 0) {
                // Hit ranges match the drawn widths: seg, seg, then the remainder up to x0 + cw.
                if (mx >= x0 && mx < x0 + seg)
                    refundToBackpack = !refundToBackpack;
                else if (mx >= x0 + seg && mx < x0 + 2 * seg)
                    RulesPackets.sendRefundAll();
                else if (mx >= x0 + 2 * seg && mx < x0 + cw)
                    RulesPackets.sendClearDestroyHistory();
            }
            return true;
        }
        // 网格只响应左键。
        if (button != 0)
            return true;
        // —— 网格命中（几何同 renderHistoryPage）——
        int slot = LeiLayout.slotSize();
        int pitch = slot + 1;
        int lineH = LeiLayout.cellNameLine(slot);
        int pitchY = pitch + lineH;
        int cols = historyCols();
        int innerTop = by + historyInnerTop();
        int innerBottom = by + historyInnerBottom();
        int visRows = historyVisRows(pitchY);
        int totalRows = SERVER_HISTORY.isEmpty() ? 0 : (SERVER_HISTORY.size() + cols - 1) / cols;
        int gy0 = historyRow0Y(innerTop, innerBottom, totalRows, visRows, pitchY);
        // Only visible rows from gy0 are hit-tested; a click on a name band counts as the cell
        // above it, since pitchY includes the band.
        if (my >= gy0 && my < gy0 + visRows * pitchY) {
            int gx0 = bx + LeiLayout.gridStartX(cols);
            // Math.floor keeps clicks left of gx0 negative, e.g. mx - gx0 = -5 with pitch 19 gives
            // -1 and is rejected, where an int cast would give column 0.
            int c = (int) Math.floor((mx - gx0) / pitch);
            int r = (int) ((my - gy0) / pitchY);
            if (c >= 0 && c < cols && r >= 0 && r < visRows) {
                // Same index as drawn: scrolled rows, then row and column.
                int idx = historyScroll * cols + r * cols + c;
                // A cell past the list end ignores the click but still consumes it.
                if (idx < SERVER_HISTORY.size()) {
                    // 全局修饰键点击优先处理。
                    if (LeiItemPolicy.handleGlobalModifierClick(CloudData.decodeEntry(SERVER_HISTORY.get(idx)), button))
                        return true;
                    // Sends the index into this client's copy of the list, together with the
                    // current destination flag.
                    RulesPackets.sendRefund(idx, refundToBackpack);
                }
            }
            return true;
        }
        return true;
    }

    /** 销毁历史页滚轮：Ctrl 缩放，否则按行滚动。 */
    private static boolean historyScrolled(double deltaY, boolean ctrl) {
        if (!isActive())
            return false;
        if (ctrl) {
            // Ctrl+wheel zooms against the wheel sign: a positive deltaY calls zoomStep(-1).
            int dir = (int) Math.signum(deltaY);
            LeiLayout.zoomStep(-dir);
            return true;
        }
        int slot = LeiLayout.slotSize();
        // Same geometry as renderHistoryPage, so this limit matches the clamp made while drawing.
        int pitchY = slot + 1 + LeiLayout.cellNameLine(slot);
        int cols = historyCols();
        int visRows = historyVisRows(pitchY);
        int totalRows = SERVER_HISTORY.isEmpty() ? 0 : (SERVER_HISTORY.size() + cols - 1) / cols;
        int max = Math.max(0, totalRows - visRows);
        // One row per wheel event whatever the delta size; a positive deltaY scrolls up, e.g.
        // offset 2 with deltaY 3.0 becomes 1.
        historyScroll = Math.max(0, Math.min(max, historyScroll - (int) Math.signum(deltaY)));
        return true;
    }

    /** 内容区顶边（相对 by）。 */
    private static int historyInnerTop() {
        // 38 is the content frame top from renderHistoryPage; the grid area begins 2 px below it.
        int top = 38;
        return top + 2;
    }

    /** 内容区底边（相对 by）。 */
    private static int historyInnerBottom() {
        // 3 px above contentBottom, inside the frame that ends at contentBottom - 2.
        return LeiLayout.contentBottom() - 3;
    }

    /** 网格列数（至少 1）。 */
    private static int historyCols() {
        // Keeps the ceiling divisions and index math in callers away from a zero column count.
        return Math.max(1, LeiLayout.gridCols());
    }

    /** 首行 y：行数超出可视行时贴顶，否则在内容区内竖直居中。 */
    private static int historyRow0Y(int innerTop, int innerBottom, int totalRows, int visRows, int pitchY) {
        if (totalRows > visRows)
            return innerTop;
        // An empty list counts as one row; e.g. inner height 100 with 2 rows at pitchY 25 gives
        // blockH 49 and an offset of (100 - 49) / 2 = 25.
        int blockH = Math.max(1, totalRows) * pitchY - 1;
        return innerTop + Math.max(0, (innerBottom - innerTop - blockH) / 2);
    }

    /** 可视行数（至少 1）。 */
    private static int historyVisRows(int pitchY) {
        // Whole rows that fit, e.g. 100 / 25 = 4, and at least 1 even when the area is shorter
        // than a row.
        return Math.max(1, (historyInnerBottom() - historyInnerTop()) / pitchY);
    }

    /** 网格滚动行偏移。 */
    private static int historyScroll = 0;
}

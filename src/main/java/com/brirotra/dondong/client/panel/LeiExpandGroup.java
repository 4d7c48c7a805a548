/*
 * Provides a collapsible group widget. Collapsed, it draws one representative card; expanded, it
 * lays out every member card in a grid, with the column count taken from the take-over width, rows
 * capped by the available height, and row-by-row scrolling. Expansion, leave timing and scroll
 * position live in a LeiExpandState. A static activeExpanded field lets expanding one group
 * collapse whichever other group was open. The caller forwards render, click and scroll events.
 * renderCollapsed stores the anchor cell and renderExpanded stores the visible row count, and the
 * click and scroll hit tests read those stored values from the latest render. In hover mode the
 * grid opens on hover and closes once the mouse has stayed outside past a delay; in click-toggle
 * mode it opens and closes only on clicks.
 */
package com.brirotra.dondong.client.panel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * 共用「展开」组件面板。
 *
 * 收起时在某格显示一个代表项；鼠标悬停（或在 click 模式下点击）展开同组成员网格，
 * 每项可独立点击，鼠标离开展开区域一段时间后收起。
 *
 * 两种展开模式（{@link Mode}）：
 * <ul>
 *   <li>{@link Mode#IN_PLACE} —— 就地：网格从成员行起排，在内容区内水平居中，超出高度垂直滚动。</li>
 *   <li>{@link Mode#TAKE_OVER} —— 接管：网格占用接管区域，超出高度垂直滚动。</li>
 * </ul>
 *
 * 调用方在渲染 / 点击 / 滚动处分别转发 renderCollapsed / renderExpanded、
 * clickCollapsed / clickExpanded、scrollExpanded。
 */
public final class LeiExpandGroup {

    /** 同一时刻至多一个展开组。 */
    private static LeiExpandGroup activeExpanded;

    /**
     * The mode only changes the grid's top-left origin, its horizontal alignment and the row cap.
     */
    public enum Mode { TAKE_OVER, IN_PLACE }

    /** 一个成员项：图标 + 名称 + 是否已选中 + 点击动作，可选 tooltip 与是否允许使用。 */
    public record Item(ItemStack icon, Component name, boolean selected, Runnable action,
                       Supplier<List<Component>> tooltip, boolean allowed) {
        /**
         * Defaults: no tooltip supplier, so the tooltip falls back to the name, and the item is
         * allowed.
         */
        public Item(ItemStack icon, Component name, boolean selected, Runnable action) {
            this(icon, name, selected, action, null, true);
        }

        /**
         * Same as above but with a tooltip supplier; the item is still allowed.
         */
        public Item(ItemStack icon, Component name, boolean selected, Runnable action,
                    Supplier<List<Component>> tooltip) {
            this(icon, name, selected, action, tooltip, true);
        }
    }

    private final String id;
    private final Mode mode;

    /**
     * When null, the first member stands in as the collapsed card.
     */
    private Item header;                       // 收起时显示的代表项（由 header(...) 设置）
    /**
     * Set by clickToggle(); nothing resets it to false.
     */
    private boolean clickToggle = false;

    /** 共用状态机：展开标志、悬停离开计时（收起延迟 + 鼠标回弹冷却）。 */
    private final LeiExpandState state = new LeiExpandState();

    /**
     * Written only by renderExpanded. hitCard and scrollExpanded read the value from the last
     * rendered frame, and it defaults to 1 before any render.
     */
    private int visibleRows = 1;          // 本帧可见行数（滚动窗口高度）
    /**
     * MIN_VALUE marks an anchor never drawn, so inArea and inAnchor skip the anchor test until
     * renderCollapsed has run. The anchor is kept while expanded, so the collapsed cell still
     * counts as part of the area.
     */
    private int anchorX = Integer.MIN_VALUE;
    private int anchorY = Integer.MIN_VALUE;

    public LeiExpandGroup(String id, Mode mode) {
        this.id = id;
        this.mode = mode;
    }

    public String id() { return id; }
    public Mode mode() { return mode; }
    public boolean isExpanded() { return state.expanded; }

    // ─── 构建 ──────────────────────────────────────────────────────────────────

    public LeiExpandGroup header(Item h) { this.header = h; return this; }

    /**
     * 改为「点击收起格切换展开」：收起时左键点一下才展开，不再悬停自动展开。
     * 调用方要在点击分发里把收起格交给 {@link #clickCollapsed} 才能切换；
     * 展开格点击 / 外点收起照常由 {@link #clickExpanded} 处理。
     */
    public LeiExpandGroup clickToggle() { this.clickToggle = true; return this; }

    // ─── 几何（展开格）────────────────────────────────────────────────────────

    /** 固定物品列数：按接管区宽度能容纳的格数。 */
    public static int columns() {
        // Pitch 27 is a 25-wide card plus a 2-wide gap. Adding one gap to the width lets the last
        // card go without a trailing gap: width 160 gives (160 + 2) / 27 = 6 columns, filling 6*25
        // + 5*2 = 160.
        int pitch = 27, cardW = 25;
        return Math.max(1, (LeiLayout.takeOverWidth() + (pitch - cardW)) / pitch);
    }

    /** 一行占用的垂直间距（= 图标格 + 行距）。 */
    public static int rowPitch() { return 24; }

    /** TAKE_OVER 可见行数：接管区高度内能容纳的行数，至少 1。 */
    private static int maxRows() {
        int rowPitch = rowPitch();
        // Same trick with 22-high cards on a 24 pitch: height 100 gives (100 + 2) / 24 = 4 rows,
        // using 94; a fifth row would need 118.
        return Math.max(1, (LeiLayout.takeOverHeight() + (rowPitch - 22)) / rowPitch);
    }

    /**
     * IN_PLACE 可见行数由剩余面板高度决定：从成员区顶 {@code entryRowY()} 起，
     * 到内容区底之内能塞下几行就显示几行，至少 1；超出部分纵向滚动。
     */
    private int inPlaceMaxRows() {
        int rowPitch = rowPitch();
        // The available height may be small or even negative; the max below still gives one row.
        int availH = LeiLayout.contentBottom() - LeiLayout.entryRowY();
        return Math.max(1, (availH + (rowPitch - 22)) / rowPitch);
    }

    /** 展开网格列数（两种模式均取 {@link #columns()}）。 */
    private int cols() {
        return columns();
    }

    private static int rowsOf(int slots) {
        // Ceiling division: 13 slots in 6 columns give 3 rows. 0 slots give 0 rows, so callers
        // clamp to at least 1.
        return (slots + columns() - 1) / columns();
    }

    /** 第 index 个展开格的屏幕左边缘：行起点加列偏移。 */
    private int cardX(int index, int slots) {
        // index is absolute, not relative to the scroll; only the vertical position depends on the
        // scroll.
        int col = index % cols();
        return LeiPanel.inputBx() + rowLeft(slots) + col * 27;
    }

    /**
     * 单行起点：TAKE_OVER 贴接管区左；IN_PLACE 按实际用到的列数在网格内宽中水平居中。
     */
    private int rowLeft(int itemCount) {
        // The result is relative to the panel origin; cardX and the scroll hint add inputBx.
        int left = mode == Mode.TAKE_OVER ? LeiLayout.takeOverLeft() : LeiLayout.entryRowLeft();
        if (mode == Mode.TAKE_OVER) return left;
        // A short group narrows the block so it centres: 3 items give 3*25 + 2*2 = 79 pixels wide.
        int usedCols = Math.max(1, Math.min(cols(), itemCount));   // 该组实际用到的列数
        int cardW = 25;
        int blockW = usedCols * cardW + Math.max(0, usedCols - 1) * (27 - cardW);
        return LeiLayout.centerX(left, left + LeiLayout.gridInnerWidth(), blockW);
    }

    /** 第 index 个展開格的屏幕上边缘：按网格行定位，并减去滚动行偏移。 */
    private int cardY(int index) {
        int row = index / cols();
        int top = mode == Mode.TAKE_OVER ? LeiLayout.takeOverTop() : LeiLayout.entryRowY();
        // Rows above scrollRow get negative offsets but are never drawn or hit-tested, because
        // those loops start at the first visible index.
        return LeiPanel.inputBy() + top + (row - state.scrollRow) * rowPitch();
    }

    /** 本帧可见行数：总行数 ≤ 可用行数 → 撑满总行数；否则封顶可用行数、其余滚动（步进 1 行）。 */
    private int shownRows(int slots) {
        int rows = rowsOf(slots);
        int limit = mode == Mode.TAKE_OVER ? maxRows() : inPlaceMaxRows();
        // For example, 13 slots in 6 columns need 3 rows; with a cap of 2, 2 rows show and one row
        // can be scrolled.
        return Math.min(Math.max(1, rows), limit);
    }

    /** 展开全部项所需的总行数（至少 1）。 */
    public int expandedRows(int slots) { return Math.max(1, rowsOf(slots)); }

    /** 收起（如换项时强制折回）。 */
    public void collapse() {
        // activeExpanded is cleared only when this group was actually expanded and held it.
        if (state.collapse() && activeExpanded == this) activeExpanded = null;
    }

    /** 进入展开：先收起其它正展开的组。 */
    private void expandNow() {
        // The other group is collapsed before this one takes the static slot, so at most one group
        // is recorded as open.
        if (activeExpanded != null && activeExpanded != this) activeExpanded.collapse();
        state.expand();
        activeExpanded = this;
    }

    /** 另有别的组正展开着 → 本组不自动展开。 */
    private boolean blockedByOther() {
        return activeExpanded != null && activeExpanded != this;
    }

    // ─── 收起格 ────────────────────────────────────────────────────────────────

    /**
     * 画收起格。悬停时（非 click 模式、无别的展开组、不在冷却期）自动展开。
     *
     * @return 鼠标是否悬停在本收起格上。
     */
    public boolean renderCollapsed(GuiGraphics g, Minecraft mc, int x0, int y,
                                   List<Item> items, boolean selected, int mouseX, int mouseY) {
        int n = items.size();
        // While expanded, nothing is drawn and false is returned even if the mouse is over the
        // cell.
        if (n == 0 || state.expanded) return false;   // 无项或已展开：不画收起格
        int cardW = 25, cardH = 22;
        anchorX = x0;
        anchorY = y;
        Item cur = header != null ? header : items.get(0);   // 代表项：header，未设置时取首项
        // Half-open bounds: the pixel at x0 + 25 is outside the card.
        boolean hover = mouseY >= y && mouseY < y + cardH && mouseX >= x0 && mouseX < x0 + cardW;
        LeiRenderUtil.renderModuleCard(g, mc, x0, y, cardW, cardH,
                cur.icon(), cur.name(), Component.literal(""), hover, selected);
        if (!cur.allowed()) LeiRenderUtil.drawDisabled(g, x0, y, cardW, cardH);
        if (hover) {
            tooltip(g, mc, cur, mouseX, mouseY);   // 悬停项的 tooltip，与展开网格一致
            // Hover expansion needs all three: hover mode, no other group open, and the reopen
            // cooldown elapsed.
            if (!clickToggle && !blockedByOther() && state.canAutoExpand(System.currentTimeMillis())) {
                expandNow();
            }
        }
        return hover;
    }

    // ─── 展开网格 ──────────────────────────────────────────────────────────────

    /** 展开展示（水平铺开）：按网格逐格画，超出可见行时纵向滚动。 */
    public void renderExpanded(GuiGraphics g, Minecraft mc, List<Item> items, int mouseX, int mouseY) {
        if (!state.expanded) return;
        int n = items.size();
        // If the member list has become empty, the group collapses instead of drawing an empty
        // grid.
        if (n == 0) { collapse(); return; }   // 换项后若无可显示项 → 收起
        int cols = cols();
        int rowsAll = rowsOf(n);
        visibleRows = shownRows(n);           // 本帧可见行数；< 总行数时纵向滚动
        int maxScroll = Math.max(0, rowsAll - visibleRows);
        // Re-clamps the scroll after the member count or available height changes.
        state.scrollRow = Math.max(0, Math.min(maxScroll, state.scrollRow));
        // With scrollRow 1, 6 columns, 2 visible rows and 13 items, first = 6 and last = min(13,
        // 18) = 13.
        int first = state.scrollRow * cols;   // 首个可见方格
        int last = Math.min(n, first + visibleRows * cols);
        boolean anyHover = false;
        for (int i = first; i < last; i++) {
            Item it = items.get(i);
            int x = cardX(i, n);
            int y = cardY(i);
            boolean hover = mouseX >= x && mouseX < x + 25
                         && mouseY >= y && mouseY < y + 22;
            anyHover |= hover;
            LeiRenderUtil.renderModuleCard(g, mc, x, y, 25, 22,
                    it.icon(), it.name(), Component.literal(""), hover, it.selected());   // tooltip 自画
            if (!it.allowed()) LeiRenderUtil.drawDisabled(g, x, y,
                    25, 22);   // 仅视觉禁用，点击时在 clickExpanded 里拦截
            if (hover) {
                tooltip(g, mc, it, mouseX, mouseY);
            }
        }
        // 总行数 > 可见行数且未悬停任何格时才画滚动提示。
        if (rowsAll > visibleRows && !anyHover) {
            // The hint covers the full grid width, from the top of the first visible row to the
            // bottom of the last.
            int hintLeft = LeiPanel.inputBx() + (mode == Mode.TAKE_OVER ? LeiLayout.takeOverLeft()
                                                                       : LeiLayout.entryRowLeft());
            int hintTop = cardY(first);
            int hintW = mode == Mode.TAKE_OVER ? LeiLayout.takeOverWidth() : LeiLayout.gridInnerWidth();
            LeiRenderUtil.renderScrollHint(g, mc, hintLeft, hintTop, hintW, rowsBoxBottom(n) - hintTop,
                    mouseX, mouseY, "gui.lazy_enough_items.lei.list_scroll_tip");
        }

        // 动态收起边界：留在区域内锁住延迟；越界不立刻关，等 {@link LeiExpandState#COLLAPSE_DELAY_MS} 仍未回来再关。
        // 「点击切换」模式下跳过 —— 没有悬停自动收起。
        if (!clickToggle) {
            // Staying over the anchor or a visible card resets the leave timer.
            if (inArea(mouseX, mouseY, n)) {
                state.stayOpen();
            } else if (state.leftOutside(System.currentTimeMillis())) {
                // Collapse happens only after the mouse has been outside longer than the delay.
                // The cooldown then stops a return over the anchor from reopening the group at
                // once.
                collapse();
                state.armReopenCooldown(System.currentTimeMillis());   // 冷静期：防弹回重展开致反复打开
            }
        }
    }

    /** 展开网格可见部分的屏幕底边。 */
    private int rowsBoxBottom(int slots) {
        int rows = shownRows(slots);
        // The bottom is the first visible row's top, plus (rows - 1) pitches, plus one 22-high
        // card.
        return cardY(state.scrollRow * cols()) + (rows - 1) * rowPitch() + 22;
    }

    /** 鼠标是否处于本组展开区域：收起格锚点、或某个可见展开格上。 */
    private boolean inArea(int mouseX, int mouseY, int slots) {
        if (anchorX != Integer.MIN_VALUE
                && mouseX >= anchorX && mouseX < anchorX + 25
                && mouseY >= anchorY && mouseY < anchorY + 22) return true;
        return hitCard(mouseX, mouseY, slots) >= 0;
    }

    /** 命中展开格 & (mouseX,mouseY)：返回可见方格下标（含滚动偏移），否则 -1。 */
    private int hitCard(int mouseX, int mouseY, int slots) {
        // Uses visibleRows from the last render, so clicks match what was last drawn.
        int cols = cols();
        int first = state.scrollRow * cols;
        int last = Math.min(slots, first + visibleRows * cols);
        for (int i = first; i < last; i++) {
            int x = cardX(i, slots);
            int y = cardY(i);
            if (mouseX >= x && mouseX < x + 25
             && mouseY >= y && mouseY < y + 22) return i;
        }
        return -1;
    }

    // ─── 转发给组件的「展开格」点击 / 滚动 ───────────────────────────────────────

    /**
     * 点收起格展开。命中返回 true（吞掉）。
     */
    public boolean clickCollapsed(double mx, double my, int x0, int y, List<Item> items) {
        // Works in either mode and, unlike hover expansion, ignores the cooldown and any other
        // open group; expandNow collapses that group.
        if (state.expanded || items.isEmpty()) return false;
        if (my < y || my >= y + 22) return false;
        if (mx < x0 || mx >= x0 + 25) return false;
        expandNow();
        return true;
    }

    /** 展开态下的点击：命中某格执行动作，点空处按判定收起；返回是否吞掉点击。 */
    public boolean clickExpanded(double mx, double my, List<Item> items) {
        if (!state.expanded || items.isEmpty()) return false;
        int n = items.size();
        // Fractional mouse coordinates are truncated to whole pixels before hit testing.
        int hit = hitCard((int) mx, (int) my, n);
        // The anchor test runs only when no card was hit, and the inside test only when neither
        // matched, so the verdict sees at most one true input.
        boolean onAnchor = hit < 0 && inAnchor((int) mx, (int) my);
        boolean inside = hit < 0 && !onAnchor && inArea((int) mx, (int) my, n);
        switch (LeiExpandState.clickVerdict(hit, onAnchor, inside, clickToggle)) {
            // Control returns to the caller, which can route the press to clickCollapsed or its
            // own handling.
            case LeiExpandState.CLICK_HAND_BACK:     // 非 click 模式下点锚点：不处理，交还调用方
                return false;
            case LeiExpandState.CLICK_INSIDE:        // 留在展开区内的空白
                return true;
            case LeiExpandState.CLICK_ITEM: {
                // hit is an absolute index below items.size(), so it indexes the full list
                // directly.
                Item it = items.get(hit);
                // A disallowed item shows the permission hint and never runs its action.
                if (!it.allowed()) {
                    LeiHints.show("gui.lazy_enough_items.need_admin");
                    state.stayOpen();   // 吞掉点击但保持展开
                    return true;
                }
                // The action runs first, then the leave timer resets so the group does not
                // collapse right after the click.
                it.action().run();
                state.stayOpen();
                return true;
            }
            case LeiExpandState.CLICK_ANCHOR:        // click 模式下点收起格 → 就地收起
                collapse();
                return true;
            // Returning true consumes the outside click, and the cooldown stops an immediate hover
            // reopen.
            default:                                 // CLICK_OUTSIDE：展开区外点击：收起并消费 + 冷却
                collapse();
                state.armReopenCooldown(System.currentTimeMillis());
                return true;
        }
    }

    /** 鼠标是否在收起锚点上（click 模式下点锚收起用）。 */
    private boolean inAnchor(int mouseX, int mouseY) {
        return anchorX != Integer.MIN_VALUE
            && mouseX >= anchorX && mouseX < anchorX + 25
            && mouseY >= anchorY && mouseY < anchorY + 22;
    }

    /**
     * 鼠标在展开区域内（与 {@link #inArea} 同判）且需要滚动 → 纵向滚动一行。
     * 返回 true 表示本次滚轮已消费。
     */
    public boolean scrollExpanded(double mx, double my, double deltaY, boolean ctrl, int slots) {
        // Ctrl-scroll, a zero delta, or a collapsed group leave the event to the caller.
        if (!state.expanded || ctrl || deltaY == 0) return false;
        int rowsAll = rowsOf(slots);
        // Compares against the row count from the last render.
        if (rowsAll <= visibleRows) return false;     // 无需滚动
        if (!inArea((int) mx, (int) my, slots)) return false;   // 不在区域内 → 不滚（避免误吞）
        int maxScroll = Math.max(0, rowsAll - visibleRows);
        // signum moves exactly one row per event whatever the delta size: deltaY 3.0 moves +1 and
        // -0.5 moves -1. Positive deltaY raises scrollRow, clamped to [0, rowsAll - visibleRows].
        state.scrollRow = Math.max(0, Math.min(maxScroll, state.scrollRow + (int) Math.signum(deltaY)));
        return true;
    }

    // ─── tooltip ───────────────────────────────────────────────────────────────

    private static void tooltip(GuiGraphics g, Minecraft mc, Item it, int mouseX, int mouseY) {
        // The supplier is called on every frame the card is hovered. A null or empty result shows
        // no tooltip at all, not even the name.
        if (it.tooltip() != null) {
            List<Component> lines = it.tooltip().get();
            if (lines == null || lines.isEmpty()) return;
            if (!it.allowed()) {
                // The supplied lines are copied into a new list before the admin line is appended.
                lines = new ArrayList<>(lines);
                lines.add(Component.translatable("gui.lazy_enough_items.need_admin").withColor(0xFFB85C5C));
            }
            LeiRenderUtil.renderTooltip(g, mc, lines, mouseX, mouseY);   // 多行 tooltip
            return;
        }
        // Without a supplier, a disallowed item shows its name plus the reddish permission line.
        if (!it.allowed()) {
            LeiRenderUtil.renderTooltip(g, mc, List.of(
                    it.name(),
                    Component.translatable("gui.lazy_enough_items.need_admin").withColor(0xFFB85C5C)), mouseX, mouseY);
            return;
        }
        // The plain case: an allowed item with no supplier shows just its name.
        LeiRenderUtil.renderTooltip(g, mc, it.name(), mouseX, mouseY);   // 单行名称
    }
}

/*
 * Shows a paged item store on the client: a grid of page cards (an uncategorized card, one card
 * per page and a trailing new-page card), and after a page is entered, a filtered, scrollable grid
 * of that page's backpack items under a title bar for changing the icon, renaming and deleting.
 * Rendering and hit-testing compute the same geometry (pageGridGeom for cards, gridTopCentered
 * plus the shared pitch formula for items), so a click resolves to the cell that was drawn under
 * it. All state is static and shared: the two scroll offsets, the entered page id and the
 * renaming, iconPicking and deleteConfirming flags, which ESC unwinds one at a time before the
 * view is popped. register hands the content renderer, click handler, scroll handler and ESC
 * handler to the view registry. openPage resets that state and then pushes the view. While
 * renaming, the search box text serves as the name draft, so item filtering is switched off.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.client.panel.LeiHints;
import com.brirotra.dondong.client.panel.LeiItemPolicy;
import com.brirotra.dondong.client.panel.LeiItemSource;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiNav;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiSearch;
import com.brirotra.dondong.client.panel.LeiSearchBar;
import com.brirotra.dondong.client.panel.LeiSearchSession;
import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewRegistry;
import com.brirotra.dondong.client.panel.LeiViewStack;
import com.brirotra.dondong.client.state.LeiServerState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/**
 * 「仓匣」视图：页面网格（首格未分类、各页、末格新建；左键进页，右键切换存放标记）
 * 与页内物品格栅（标题栏可改图标/重命名/删除）。
 */
public final class LeiCasketView {

    /** 缩放档(每格边长)：由小到大；ctrl+滚轮切档。 */
    private static final int[] PAGE_CARD_SIZES = {11, 14, 17, 20};
    /**
     * Index into PAGE_CARD_SIZES, starting at 14px cells; pageGridScrolled changes it with
     * ctrl+wheel and clamps it, and pageCardSz clamps it again on read.
     */
    private static int pageCardZoom = 1;

    private static int pageCardSz() {
        // Clamping keeps the array access in bounds even if the index were ever out of range.
        return PAGE_CARD_SIZES[Math.max(0, Math.min(PAGE_CARD_SIZES.length - 1, pageCardZoom))];
    }

    /** 页面网格几何(渲染/命中算同一份，保证对齐)。 */
    private record PageGridGeom(int sz, int px, int py, int cols, int visRows, int gxx, int gy0) {}

    /**
     * Takes the screen origin (bx, by), an extra vertical offset and the total card count
     * including the two fixed cards, and derives cell size, pitches, column count, visible rows
     * and the top-left of the first drawn cell. For example, size 14 gives px 15 and py 18; with
     * an area height of 90, fitRows is 5, and 10 cards in 8 columns make 2 rows, so visRows is 2
     * and the grid is shifted down by (90 - 36) / 2 = 27.
     */
    private static PageGridGeom pageGridGeom(int bx, int by, int topOff, int total) {
        int sz = pageCardSz();
        int px = sz + 1;               // 列距
        int py = sz + 4;               // 行距(留文字)
        int inner = LeiLayout.gridInnerWidth();
        // Adding the 1px gap before dividing counts columns as if the last cell had no trailing
        // gap; an inner width of 130 with px 15 gives 131 / 15 = 8 columns, which span 119px.
        int cols = Math.max(1, (inner + (px - sz)) / px);
        int gxx = bx + LeiLayout.areaStartX(cols, px);
        int top = CARD_TOP + topOff;
        int areaH = Math.max(1, LeiLayout.contentBottom() - top - 1);
        // Ceiling division, so a partly filled last row still counts as a row.
        int totalRows = (total + cols - 1) / cols;
        int fitRows = Math.max(1, areaH / py);                  // 一屏装得下多少行
        // At least one row is kept even when the area is shorter than one pitch or there are no
        // cards.
        int visRows = Math.max(1, Math.min(fitRows, Math.max(1, totalRows)));
        // 全部行都放得下时垂直居中；否则 0(滚动模式从顶起)。
        int gy0 = by + top + (totalRows <= visRows ? Math.max(0, (areaH - totalRows * py) / 2) : 0);
        return new PageGridGeom(sz, px, py, cols, visRows, gxx, gy0);
    }
    /** 页卡分区起始 y(相对内容区)。 */
    private static final int PAGE_ZONE_TOP = 86;
    /** 页卡顶 y(相对内容区)。 */
    private static final int CARD_TOP = 89;
    private static final int PAGE_TITLE_Y = 24;   // 页标题栏 y(相对内容区)
    /** 哨兵 id：点「新建」格。 */
    private static final String NEW_SENTINEL = "__new__";
    private static final int CENTER_DIV = 2;

    /**
     * Counted in rows of the item grid; renderItemGrid clamps it to the maximum, while
     * pageContentsScrolled only stops it at zero.
     */
    private static int scroll = 0;        // 页内物品格栅滚动
    private static int pageScroll = 0;    // 页面网格滚动
    /**
     * Holds the virtual id "__uncategorized__" when the uncategorized card was opened; that id has
     * no backing page.
     */
    private static String currentPageId = null; // 点页面进入的页；null=未进入(显示页面网格)
    private static boolean renaming = false;         // 重命名中(搜索框复用为输入框)
    private static boolean iconPicking = false;      // 改图标待点物品
    private static boolean deleteConfirming = false; // 删除待二次确认

    private LeiCasketView() {}

    public static void register() {
        // The order of the four method references follows ILeiView.of: render, click, scroll,
        // escape.
        LeiViewRegistry.register(LeiView.CASKET, LeiViewRegistry.ILeiView.of(
                LeiCasketView::renderPageContents, LeiCasketView::pageContentsClicked,
                LeiCasketView::pageContentsScrolled, LeiCasketView::escapeTop));
    }

    /** ESC：重命名/拾图/删除确认先退一级，否则弹栈。 */
    public static boolean escapeTop() {
        // Ending a rename also empties and unfocuses the search box that held the draft, so it
        // must come before the other checks.
        if (renaming) { cancelRename(); return true; }
        if (iconPicking) { iconPicking = false; return true; }
        if (deleteConfirming) { deleteConfirming = false; return true; }
        // Reached only when no edit mode is active, and the method always returns true, so ESC is
        // always consumed here.
        LeiViewStack.pop();
        return true;
    }

    /** 左网点页 → 入页内容视图。 */
    public static void openPage(String pageId) {
        // Entering a page clears the scroll and all edit flags, so the new page does not inherit a
        // half-finished rename, icon pick or delete confirmation from the previous one.
        currentPageId = pageId;
        scroll = 0;
        renaming = false;
        iconPicking = false;
        deleteConfirming = false;
        LeiViewStack.push(LeiView.CASKET);
    }

    /** 打开物品所属页；无页归属但云端有存货时进「未分类」页。返回是否已打开。 */
    public static boolean openPageOfSlotItem(ItemStack stack) {
        // Empty stacks, a disabled casket and a server without the mod all return false before the
        // page lookup.
        if (stack == null || stack.isEmpty()) return false;
        if (!LeiCloudModesView.isCasketEnabled()) return false; // 仓匣关闭：不跳页
        if (!LeiServerState.serverHasLei()) return false; // 服务端无本模组：不跳页
        String key = LeiItemSource.itemKey(stack);
        // Pages are checked in pages() order, and the first page that lists the item key wins when
        // the key is on several pages.
        for (com.brirotra.dondong.common.cloud.CasketPages.Page p : LeiCasket.pages()) {
            if (p.items().contains(key)) {
                jumpToPage(p.id());
                return true;
            }
        }
        // Falls back to the uncategorized page only when a backpack stack has the same key, so
        // items that are not stored return false.
        if (cloudHasRegistryKey(key)) { // 无页归属 → 「未分类」页
            jumpToPage("__uncategorized__");
            return true;
        }
        return false; // 云端无存货
    }

    /** 不在仓库/仓匣视图时先打开仓库，再进页。 */
    private static void jumpToPage(String pageId) {
        // The storage view is opened only when neither storage nor casket is current, so the
        // casket page is then pushed over storage.
        if (!LeiViewStack.is(LeiView.STORAGE) && !LeiViewStack.is(LeiView.CASKET)) {
            LeiStorageView.open();
        }
        openPage(pageId);
    }

    /** 云端存货中是否有该物品。 */
    private static boolean cloudHasRegistryKey(String registryKey) {
        // Linear scan over the mirrored backpack that compares item keys and skips empty slots.
        for (int i = 0; i < DataBackpack.size(); i++) {
            ItemStack s = DataBackpack.stackAt(i);
            if (!s.isEmpty() && LeiItemSource.itemKey(s).equals(registryKey)) return true;
        }
        return false;
    }

    public static boolean isActive() { return LeiViewStack.is(LeiView.CASKET); }

    /** 当前仓匣页 id；视图未激活时为 null。 */
    public static String currentPageId() { return isActive() ? currentPageId : null; }

    /** 应用快照时：当前页已不存在 → 重置仓匣状态并退出页视图。 */
    static void applySnapshotReset() {
        // Nothing to reset when no page has been entered.
        if (currentPageId == null) return;
        if ("__uncategorized__".equals(currentPageId)) return; // 虚拟「未分类」页不在 pages() 中
        // Runs after a snapshot replaces the page list; a page that has disappeared cannot stay
        // open.
        if (LeiCasket.page(currentPageId) == null) {
            // The flag is read before it is cleared, so the search box is emptied only when it
            // held a rename draft and a normal search query survives.
            boolean wasRenaming = renaming;
            currentPageId = null; scroll = 0; renaming = false; iconPicking = false; deleteConfirming = false;
            if (wasRenaming) { LeiSearchSession.setSearchFocused(false); LeiSearchSession.setSearchText(""); }
            // Pops only if the casket view is current, which leaves other views on the stack
            // untouched.
            if (isActive()) LeiViewStack.pop();
        }
    }

    // ===== 页面网格(左页) =====

    /** 页卡区矩形 [x0,y0,x1,y1](屏幕坐标)。 */
    static int[] pageZoneRect(int bx, int by, int topOff) {
        // The horizontal bounds are the same 1px-inset frame (bx+7 to bx+140) that renderItemGrid
        // uses for the item area; the top starts at PAGE_ZONE_TOP, which sits just above CARD_TOP.
        return new int[] {bx + 6 + 1, by + PAGE_ZONE_TOP + topOff,
                bx + 141 - 1,
                by + LeiLayout.contentBottom()};
    }

    /** 渲染页面网格(未分类格 + 各页 + 末尾新建格)。 */
    public static void renderPageGrid(GuiGraphics g, Minecraft mc, int bx, int by, int topOff,
                                      int mx, int my) {
        int n = LeiCasket.pages().size();
        // The card index i maps 0 to uncategorized, 1..n to pages().get(i - 1) and n + 1 to the
        // new-page card; hitPageGrid relies on the same mapping.
        int total = n + 2; // 首格未分类 + n 页 + 末尾新建格
        var gm = pageGridGeom(bx, by, topOff, total);
        int sz = gm.sz();
        int px = gm.px();
        int py = gm.py();
        int cols = gm.cols();
        // For example, 10 cards in 4 columns make 3 rows; with 2 visible rows maxScroll is 1, so
        // start is 4 and end is min(10, 12) = 10.
        int maxScroll = Math.max(0, (total + cols - 1) / cols - gm.visRows());
        // pageScroll is clamped again at draw time because zoom, resizing or deleted pages can
        // reduce the row count below the stored offset.
        pageScroll = Math.max(0, Math.min(pageScroll, maxScroll));
        int start = pageScroll * cols;
        int end = Math.min(total, start + gm.visRows() * cols);
        boolean cardHover = false;
        for (int i = start; i < end; i++) {
            int vis = i - start;
            int c = vis % cols;
            int r = vis / cols;
            int cx = gm.gxx() + c * px;
            int cy = gm.gy0() + r * py;
            // The hover box is py tall, not sz, so the label under the card counts as part of the
            // card; hitPageGrid uses the same box.
            boolean hover = mx >= cx && mx < cx + sz && my >= cy && my < cy + py;
            g.fill(cx, cy, cx + sz, cy + sz, 0xFFD9DFE7);
            if (hover) LeiRenderUtil.drawHoverFrame(g, cx, cy, sz, sz); // 悬停 cell 亮框
            ItemStack icon;
            net.minecraft.network.chat.Component name;
            String cardId;
            if (i == 0) {
                icon = new ItemStack(net.minecraft.world.item.Items.CHEST);
                name = net.minecraft.network.chat.Component.translatable(
                        "gui.lazy_enough_items.casket.uncategorized");
                cardId = "__uncategorized__";
            } else if (i <= n) {
                var p = LeiCasket.pages().get(i - 1);
                icon = LeiCasket.pageIcon(p);
                name = net.minecraft.network.chat.Component.literal(LeiCasket.displayName(p));
                cardId = p.id();
            } else {
                icon = new ItemStack(net.minecraft.world.item.Items.PAPER);
                name = net.minecraft.network.chat.Component.translatable(
                        "gui.lazy_enough_items.casket.new_page");
                // A null id keeps the new-page card from ever matching the store target below.
                cardId = null;
            }
            // 存放标记页：金色细边框；新建格无标记
            if (cardId != null && cardId.equals(LeiCasket.storeTargetId())) {
                // The four 1px fills outline the card in gold when this card is the current store
                // target.
                g.fill(cx, cy, cx + sz, cy + 1, 0xFFDAA520);
                g.fill(cx, cy + sz - 1, cx + sz, cy + sz, 0xFFDAA520);
                g.fill(cx, cy, cx + 1, cy + sz, 0xFFDAA520);
                g.fill(cx + sz - 1, cy, cx + sz, cy + sz, 0xFFDAA520);
            }
            // With the smallest size of 11, the icon is 9px at scale 9/16; the floor of 8 keeps
            // the icon from shrinking further.
            int iconPx = Math.max(8, sz - 2); // 图标尽量大(格-2 留边)
            LeiRenderUtil.renderItemScaled(g, icon, cx + (sz - iconPx) / 2, cy + (sz - iconPx) / 2, iconPx / 16.0f);
            // 页名贴图标正下方 1px，水平居中
            String label = mc.font.plainSubstrByWidth(name.getString(), Math.round(px * 2.2f));
            net.minecraft.network.chat.Component labelComp =
                    net.minecraft.network.chat.Component.literal(label).withColor(0xFF413F54)
                            .withStyle(net.minecraft.network.chat.Style.EMPTY
                                    .withBold(true));
            // The width is scaled by the same 0.35 used for drawing, so centering under the card
            // uses on-screen pixels.
            int lw = Math.round(mc.font.width(labelComp) * 0.35f);
            LeiRenderUtil.drawScaledText(g, mc, labelComp, cx + (sz - lw) / 2, cy + sz + 1, 0xFF413F54, 0.35f);
            if (hover) { cardHover = true; LeiRenderUtil.renderTooltip(g, mc, name, mx, my); }
        }
        // 页卡区空白处悬停 → 操作提示
        var zone = pageZoneRect(bx, by, topOff);
        // The usage hint shows only over empty parts of the zone; a hovered card shows its own
        // name tooltip instead.
        if (!cardHover && mx >= zone[0] && mx < zone[2] && my >= zone[1] && my < zone[3]) {
            LeiRenderUtil.renderTooltip(g, mc,
                    net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.casket.assign_hint"), mx, my);
        }
    }

    /** 命中页面格:返 page id / NEW_SENTINEL；未命中 null。 */
    public static String hitPageGrid(double mx, double my, int bx, int by, int topOff) {
        int n = LeiCasket.pages().size();
        int total = n + 2; // 首格未分类 + n 页 + 末尾新建格
        var gm = pageGridGeom(bx, by, topOff, total);
        int sz = gm.sz();
        int px = gm.px();
        int py = gm.py();
        int cols = gm.cols();
        int maxScroll = Math.max(0, (total + cols - 1) / cols - gm.visRows());
        // Hit-testing clamps pageScroll the same way as rendering, so a click made before the next
        // frame still uses a valid offset.
        pageScroll = Math.max(0, Math.min(pageScroll, maxScroll));
        int start = pageScroll * cols;
        int end = Math.min(total, start + gm.visRows() * cols);
        for (int i = start; i < end; i++) {
            int vis = i - start;
            int cx = gm.gxx() + (vis % cols) * px;
            int cy = gm.gy0() + (vis / cols) * py;
            // This test must stay identical to the hover test in renderPageGrid, or clicks and
            // highlights would disagree.
            if (mx >= cx && mx < cx + sz && my >= cy && my < cy + py) {
                if (i == 0) return "__uncategorized__";
                if (i <= n) return LeiCasket.pages().get(i - 1).id();
                return NEW_SENTINEL;
            }
        }
        return null;
    }

    /** 左页点格:左=进页/新建；右=切换存放标记。返是否处理。 */
    public static boolean pageGridClicked(double mx, double my, int button, int bx, int by, int topOff) {
        String hit = hitPageGrid(mx, my, bx, by, topOff);
        if (hit == null) return false;
        // Right-click marks or unmarks any card except the new-page card, including the
        // uncategorized card, and is consumed even for the new-page card.
        if (button == 1) {
            if (!NEW_SENTINEL.equals(hit)) LeiCasket.toggleStoreTarget(hit); // 右键=切换存放标记
            return true;
        }
        // Middle and other buttons are left for other handlers.
        if (button != 0) return false;
        if (NEW_SENTINEL.equals(hit)) {
            // Only creating pages is blocked when the casket is disabled; existing cards still
            // open.
            if (!LeiCloudModesView.isCasketEnabled()) { LeiHints.show("gui.lazy_enough_items.casket.disabled"); return true; }
            int cap = LeiCloudModesView.casketMaxPages();
            // A cap of zero or less means no limit; with a cap of 5 and 5 pages, the limit hint is
            // shown and nothing is created.
            if (cap > 0 && LeiCasket.pages().size() >= cap) {
                LeiHints.show("gui.lazy_enough_items.casket.page_limit", cap); return true;
            }
            LeiCasket.createPage();                   // 新建页
        } else {
            openPage(hit);                            // 左键=进入仓匣页
        }
        return true;
    }

    private static Gui mcGui() { return net.minecraft.client.Minecraft.getInstance().gui; }

    /** 页面网格滚轮：ctrl = 缩放档位；否则滚动(钳最大行数)。 */
    public static boolean pageGridScrolled(double deltaY, boolean ctrl, int topOff) {
        if (ctrl) {
            // Only the sign of the wheel delta is used, so each notch moves by one level however
            // large the delta is.
            int dir = (int) Math.signum(deltaY);
            pageCardZoom = Math.max(0, Math.min(PAGE_CARD_SIZES.length - 1, pageCardZoom + dir));
            // The scroll is reset because a new cell size changes the column count, and the old
            // row offset would no longer match.
            pageScroll = 0;
            return true;
        }
        int n = LeiCasket.pages().size();
        int total = n + 2; // 首格未分类 + n 页 + 末尾新建格
        // A zero origin is enough here: cols and visRows depend only on layout sizes and topOff,
        // not on bx or by.
        var gm = pageGridGeom(0, 0, topOff, total);
        int cols = gm.cols();
        int rows = (total + cols - 1) / cols;
        int maxScroll = Math.max(0, rows - gm.visRows());
        int dir = (int) Math.signum(deltaY);
        // Wheel up (positive delta) lowers pageScroll, which moves the view toward the first row.
        pageScroll = Math.max(0, Math.min(pageScroll - dir, maxScroll));
        return true;
    }

    // ===== 内容（搜索 + 标题栏 + 物品格栅）=====

    private static void renderPageContents(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my) {
        LeiSearchBar.renderSearchBox(g, mc, bx, by, mx, my);
        // When a search help template is shown, it takes over the content area and the page is not
        // drawn.
        if (LeiSearch.renderActiveTemplate(g, mc, bx, by)) return;
        if ("__uncategorized__".equals(currentPageId)) {
            // 虚拟「未分类」页：仅标题，无编辑按钮
            LeiRenderUtil.renderZoneTitle(g, mc, bx + 6 + 1, by + PAGE_TITLE_Y, LeiLayout.contentWidth() - 2,
                    currentPageName());
        } else {
            renderPageTitleBar(g, mc, bx, by, mx, my);
        }
        String q = renaming ? "" : LeiSearchSession.searchText().trim().toLowerCase(java.util.Locale.ROOT); // 重命名中搜索框是输入框，不过滤
        // The returned list holds backpack indices, not stacks, so taking items out can address
        // the backpack slot directly.
        var idx = pageItemIndices(currentPageId, q);
        renderItemGrid(g, mc, bx, by, mx, my, idx);
    }

    // ===== 页标题栏 =====

    /** 页标题栏 = 左(页图标/重命名中取消) + 当前页名(重命名中为输入预览) + 右(删除 ×/重命名中确认)。 */
    private static void renderPageTitleBar(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my) {
        // The bar starts at the same left inset as the item frame and is 14px tall;
        // pageContentsClicked hard-codes the same x, 14px height and 16px sides.
        int x = bx + 6 + 1, y = by + PAGE_TITLE_Y;
        int w = LeiLayout.contentWidth() - 2, h = 14;
        // 凹槽条
        g.fill(x, y, x + w, y + h, 0xFFD3E3F4);
        int border = 0xFF46576C;
        g.fill(x, y, x + w, y + 1, border);
        g.fill(x, y + h - 1, x + w, y + h, border);
        g.fill(x, y, x + 1, y + h, border);
        g.fill(x + w - 1, y, x + w, y + h, border);
        LeiRenderUtil.drawInsetBevel(g, x, y, w, h);
        int side = 16; // 左右口各 16px
        boolean leftHover = mx >= x && mx < x + side && my >= y && my < y + h;
        // The left slot stays highlighted while icon picking or renaming, so the mode is visible
        // without hovering.
        if (leftHover || iconPicking || renaming) {
            g.fill(x, y, x + side, y + h, 0x44ACE9FF);
        }
        // 左：非重命名=当前页图标 / 重命名=取消
        if (renaming) {
            net.minecraft.network.chat.Component cancel =
                    net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.casket.edit_cancel");
            int cw = Math.round(mc.font.width(cancel) * 0.45f);
            LeiRenderUtil.drawScaledText(g, mc, cancel,
                    x + (side - cw) / 2, y + (h - Math.round(9 * 0.45f)) / 2, 0xFF413F54, 0.45f);
        } else {
            ItemStack icon = currentPageIcon();
            // With h = 14 the icon is 10px, drawn at scale 10/16 and nudged 1px right.
            int isz = Math.max(6, h - 4);
            LeiRenderUtil.renderItemScaled(g, icon, x + (side - isz) / 2 + 1, y + (h - isz) / 2, isz / 16.0f);
        }
        g.fill(x + side, y, x + side + 1, y + h, 0x1A000000); // 低透分段
        // 右：删除(×) / 重命名中=确认
        int delX = x + w - side; // 删除区 16px(左右口等宽)
        boolean rightHover = mx >= delX && mx < delX + side && my >= y && my < y + h;
        if (rightHover || deleteConfirming || renaming) {
            g.fill(delX, y, delX + side, y + h, 0x44ACE9FF);
        }
        if (renaming) {
            net.minecraft.network.chat.Component ok =
                    net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.casket.edit_confirm");
            int ow = Math.round(mc.font.width(ok) * 0.45f);
            LeiRenderUtil.drawScaledText(g, mc, ok,
                    delX + (side - ow) / 2, y + (h - Math.round(9 * 0.45f)) / 2, 0xFF5A9E5A, 0.45f);
        } else {
            // Red while waiting for delete confirmation, dark when hovered, grey otherwise.
            int delColor = deleteConfirming ? 0xFFB85C5C : (rightHover ? 0xFF413F54 : 0xFF878FA5);
            net.minecraft.network.chat.Component del =
                    net.minecraft.network.chat.Component.literal("×").withStyle(
                            net.minecraft.network.chat.Style.EMPTY.withBold(true));
            LeiRenderUtil.drawScaledText(g, mc, del,
                    delX + (side - Math.round(9 * 0.6f)) / 2, y + (h - Math.round(9 * 0.6f)) / 2 + 1, delColor, 0.6f);
        }
        g.fill(delX - 1, y, delX, y + h, 0x1A000000); // 低透分段
        // 中：页名(重命名中=输入预览)
        int titleX = x + side + 1, titleW = delX - 1 - titleX; // 标题区贴合两边按钮
        boolean titleHover = mx >= titleX && mx < titleX + titleW && my >= y && my < y + h;
        if (renaming || deleteConfirming) g.fill(titleX, y, titleX + titleW, y + h, 0x44ACE9FF); // 改名/删除确认中 → 标题槽也亮
        var title = LeiRenderUtil.framedTitle(currentPageName()).withStyle(LeiRenderUtil.smallLabelStyle());
        float ts = 0.7f;
        int tw = Math.round(mc.font.width(title) * ts);
        // Text that does not fit at 0.7 is scaled down to fit titleW - 2, for example 200 font
        // units into 100px gives 0.5; it never goes below 0.4, even if it then overflows.
        if (tw > titleW - 2) { ts = Math.max(0.4f, (float) (titleW - 2) / mc.font.width(title)); tw = Math.round(mc.font.width(title) * ts); }
        LeiRenderUtil.drawScaledText(g, mc, title,
                titleX + (titleW - tw) / 2, y + (h - Math.round(9 * ts)) / 2, 0xFF5A6B85, ts);
        // 三区各自的悬停提示
        if (leftHover) {
            var tip = renaming
                    ? net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.casket.edit_cancel")
                    : net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.casket.edit_icon");
            LeiRenderUtil.renderTooltip(g, mc, tip, mx, my);
        } else if (titleHover) {
            var tip = deleteConfirming
                    ? net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.casket.delete_confirm_tip")
                    : net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.casket.edit_rename");
            LeiRenderUtil.renderTooltip(g, mc, tip, mx, my);
        } else if (rightHover) {
            // When a delete is pending, the right button's tooltip says cancel because a second
            // click there toggles the confirmation off.
            var tip = renaming ? net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.casket.edit_confirm")
                    : net.minecraft.network.chat.Component.translatable(
                            deleteConfirming ? "gui.lazy_enough_items.casket.edit_cancel" : "gui.lazy_enough_items.casket.edit_delete");
            LeiRenderUtil.renderTooltip(g, mc, tip, mx, my);
        }
    }

    private static ItemStack currentPageIcon() {
        var p = LeiCasket.page(currentPageId);
        // A chest is used when currentPageId resolves to no page, the same item the uncategorized
        // card shows.
        return p == null ? new ItemStack(net.minecraft.world.item.Items.CHEST) : LeiCasket.pageIcon(p);
    }

    private static net.minecraft.network.chat.Component currentPageName() {
        // While renaming, the title previews the trimmed search text, with "..." for an empty
        // draft.
        if (renaming) {
            String t = LeiSearchSession.searchText().trim();
            return net.minecraft.network.chat.Component.literal(t.isEmpty() ? "..." : t);
        }
        if ("__uncategorized__".equals(currentPageId)) {
            return net.minecraft.network.chat.Component.translatable(
                    "gui.lazy_enough_items.casket.uncategorized");
        }
        var p = LeiCasket.page(currentPageId);
        // An empty title is shown if the page vanished before applySnapshotReset ran.
        return p == null ? net.minecraft.network.chat.Component.empty()
                : net.minecraft.network.chat.Component.literal(LeiCasket.displayName(p));
    }

    // ===== 页内物品格栅 =====

    /** pageItemIndices 缓存：按背包镜像版本、页版本、页 id、搜索串失效。 */
    private static List<Integer> cachedIndices = null;
    /**
     * The cache is reused only while the backpack mirror revision, page revision, page id and
     * query all match the previous call; -1 never matches a real revision until the first fill.
     */
    private static int cachedIndicesMirror = -1;
    private static int cachedIndicesPage = -1;
    private static String cachedIndicesPageId = null;
    private static String cachedIndicesQuery = null;

    /** 当前页物品下标：按页归属(含搜索过滤)+ 按数量降序。 */
    private static List<Integer> pageItemIndices(String pageId, String q) {
        int mirrorRev = DataBackpack.mirrorRevision();
        int pageRev = LeiCasket.revision();
        if (cachedIndices != null
                && cachedIndicesMirror == mirrorRev
                && cachedIndicesPage == pageRev
                && java.util.Objects.equals(cachedIndicesPageId, pageId)
                && java.util.Objects.equals(cachedIndicesQuery, q)) {
            // A copy is returned so callers cannot change the cached list.
            return new ArrayList<>(cachedIndices);
        }
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < DataBackpack.size(); i++) {
            ItemStack s = DataBackpack.stackAt(i);
            if (s.isEmpty()) continue;
            String key = LeiItemSource.itemKey(s);
            boolean inPage;
            // The virtual page selects every backpack item that LeiCasket reports as belonging to
            // no page.
            if ("__uncategorized__".equals(pageId)) { // 未分类=不属于任何页
                inPage = LeiCasket.isUncategorized(key);
            } else {
                var p = LeiCasket.page(pageId);
                inPage = p != null && p.items().contains(key);
            }
            if (!inPage) continue;
            // Callers pass q already trimmed and lower-cased, and the display name and key are
            // lower-cased here, so matching is case-insensitive.
            if (!q.isEmpty()) { // 按显示名或注册名过滤
                String name = s.getHoverName().getString().toLowerCase(java.util.Locale.ROOT);
                if (!name.contains(q) && !key.toLowerCase(java.util.Locale.ROOT).contains(q)) continue;
            }
            out.add(i);
        }
        // Largest counts first; List.sort is stable, so equal counts keep backpack order.
        out.sort((a, b) -> Long.compare(DataBackpack.countAt(b), DataBackpack.countAt(a)));
        cachedIndices = out;
        cachedIndicesMirror = mirrorRev;
        cachedIndicesPage = pageRev;
        cachedIndicesPageId = pageId;
        cachedIndicesQuery = q;
        return new ArrayList<>(out);
    }

    /** 页内物品格栅顶 y(相对内容区)。 */
    private static int gridTop() { return 41; }

    /** 格栅起始 y：按实际绘制行数在格栅区内居中(渲染与命中共用)。 */
    private static int gridTopCentered(int by, int idxCount) {
        // For example, with an area height of 120 and a pitch of 24, 5 rows fit; 7 items in 6
        // columns draw 2 rows, so a block 47px tall (the trailing 1px gap removed) is centered in
        // the area.
        int areaTop = gridTop();
        int areaH = LeiLayout.contentBottom() - areaTop;
        int pitchY = LeiLayout.slotSize() + 1 + LeiLayout.cellNameLine(LeiLayout.slotSize());
        int cols = Math.max(1, LeiLayout.gridCols());
        int rows = Math.max(1, areaH / pitchY);
        // At least one row is assumed, so an empty page still gets a defined top for the empty
        // hint and for clicks.
        int totalRows = Math.max(1, (idxCount + cols - 1) / cols);
        int drawRows = Math.min(totalRows, rows);
        return by + LeiLayout.centerY(areaTop, LeiLayout.contentBottom(), drawRows * pitchY - 1);
    }

    private static void renderItemGrid(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my, List<Integer> idx) {
        int slot = LeiLayout.slotSize(), pitch = slot + 1;
        int lineH = LeiLayout.cellNameLine(slot); // 名字行高
        int pitchY = pitch + lineH; // 行距 = 格距 + 名字行
        int cols = Math.max(1, LeiLayout.gridCols()), gx0 = bx + LeiLayout.gridStartX(cols);
        int areaH = LeiLayout.contentBottom() - gridTop();
        int fL = bx + 6 + 1, fR = bx + 141 - 1;
        int fT = by + gridTop() - 1, fB = by + LeiLayout.contentBottom();
        LeiRenderUtil.drawFrame(g, fL, fT, fR - fL, fB - fT, 0xFFFFFFFF);
        LeiRenderUtil.drawAreaBg(g, fL + 1, fT + 1, fR - fL - 2, fB - fT - 2);
        // rows is how many rows fit the area; the excess over it becomes the maximum scroll.
        int rows = Math.max(1, areaH / pitchY), totalRows = (idx.size() + cols - 1) / cols;
        int maxScroll = Math.max(0, totalRows - rows);
        // The only upper clamp on scroll, because pageContentsScrolled can push it past the last
        // row.
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        // 按实际绘制行数 min(totalRows,rows) 垂直居中
        int gy0 = gridTopCentered(by, idx.size());
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                int itemPos = (scroll + r) * cols + c;
                // Past the last item the inner loop breaks, and every later row breaks at its
                // first column too.
                if (itemPos >= idx.size()) break;
                int gx = gx0 + c * pitch, gy = gy0 + r * pitchY;
                int di = idx.get(itemPos);
                ItemStack s = DataBackpack.stackAt(di);
                long cnt = DataBackpack.countAt(di);
                LeiRenderUtil.renderNamedItemCell(g, mc, gx, gy, slot, LeiLayout.iconScale, s, cnt, pitch);
                LeiRenderUtil.drawStackMarks(g, gx, gy, slot, s);
                // Stacks that DataBackpack flags as changed get a gold frame.
                if (DataBackpack.isChanged(s)) LeiRenderUtil.drawFrame(g, gx, gy, slot, slot, 0xFFDAA520);
                // 悬停范围含图标与名字行
                if (mx >= gx && mx < gx + slot && my >= gy && my < gy + slot + lineH) {
                    LeiRenderUtil.drawHoverFrame(g, gx, gy, slot, slot);
                    var tip = new java.util.ArrayList<net.minecraft.network.chat.Component>();
                    // The count is appended only above 1, and the name is copied first so the
                    // stack's own component is not changed.
                    tip.add(cnt > 1 ? s.getHoverName().copy().append(" × " + cnt) : s.getHoverName());
                    LeiItemPolicy.appendPinnedLine(tip, s);
                    LeiRenderUtil.renderTooltip(g, mc, tip, mx, my);
                }
            }
        }
        if (idx.isEmpty()) {
            LeiRenderUtil.renderEmptyHint(g, mc, mx, my, fL, fT, fR, fB,
                    net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.casket.empty"));
        }
    }

    private static boolean pageContentsClicked(double mx, double my, int button, int bx, int by) {
        // 搜索栏 + 模板弹窗
        int sy = by + 6;
        // Clicks in the 14px search row go to the clear button, then to the help segments, and
        // otherwise focus the box; all are consumed.
        if (my >= sy && my < sy + 14) {
            int dx = (int) (mx - (bx + 6 + 1));
            // 清空按钮与帮助键先于聚焦判定
            if (LeiSearchSession.clearBtnStart() >= 0 && dx >= LeiSearchSession.clearBtnStart() && dx < LeiSearchSession.clearBtnEnd()) {
                LeiSearchSession.clearSearchTextAndCache(); return true;
            }
            for (int seg = 2; seg >= 0; seg--) {
                if (dx >= LeiSearchSession.helpSegStart(seg) && dx < LeiSearchSession.helpSegEnd(seg)) {
                    LeiSearch.openTemplate(seg); return true;
                }
            }
            LeiSearchSession.setSearchFocused(true); return true;
        }
        // While a help template is open, every other click in the content is swallowed.
        if (LeiSearchSession.anyHelpOpen()) return true;
        // 标题栏：左=改图标/取消重命名 · 右=删除确认切换/确认重命名 · 中=重命名或确认删除。
        // 虚拟「未分类」页不可编辑 → 跳过标题栏分支
        if (!"__uncategorized__".equals(currentPageId)) {
            int tx = bx + 6 + 1, ty = by + PAGE_TITLE_Y;
            int tw = LeiLayout.contentWidth() - 2, side = 16;
            // Only a left click acts on the title bar; other buttons fall through to the checks
            // below.
            if (my >= ty && my < ty + 14) {
                if (button == 0) {
                    if (mx >= tx && mx < tx + side) { // 左=改图标/取消重命名
                        // Starting an icon pick drops any pending delete confirmation.
                        if (renaming) { cancelRename(); } else { deleteConfirming = false; startIconPick(); }
                        return true;
                    }
                    if (mx >= tx + tw - side && mx < tx + tw) { // 右=删除/确认
                        if (renaming) commitRename();
                        else deleteConfirming = !deleteConfirming; // 首点进入确认态，再点中区才删
                        return true;
                    }
                    // 中区：删除确认中→删除；重命名中→忽略；否则开始重命名
                    if (deleteConfirming) deleteCurrentPage();
                    else if (!renaming) startRename();
                    return true;
                }
            }
        }
        // 删除确认中左键点别处=取消确认
        if (deleteConfirming && button == 0) deleteConfirming = false;
        // 物品格：左=设图标(拾取中)/Alt=归入存放标记页/Shift=作为合成目标/普通=查看配方；右=取出
        String q = renaming ? "" : LeiSearchSession.searchText().trim().toLowerCase(java.util.Locale.ROOT);
        var idx = pageItemIndices(currentPageId, q);
        int slot = LeiLayout.slotSize(), pitch = slot + 1;
        int lineH = LeiLayout.cellNameLine(slot);
        int pitchY = pitch + lineH; // 行距含名行，与渲染同式
        int cols = Math.max(1, LeiLayout.gridCols()), gx0 = bx + LeiLayout.gridStartX(cols);
        int gy0 = gridTopCentered(by, idx.size()); // 命中同渲染：按实际行数居中
        // The casts truncate toward zero, so a point just left of or above the grid still gives 0;
        // the exact cell bounds check below rejects it.
        int c = (int) ((mx - gx0) / pitch), r = (int) ((my - gy0) / pitchY);
        // Clicks inside the panel that miss the grid return true so they do not reach whatever
        // lies behind.
        if (c < 0 || c >= cols || r < 0) return true; // 面板内点击：不穿透
        int gx = gx0 + c * pitch, gy = gy0 + r * pitchY;
        if (mx < gx || mx >= gx + slot || my < gy || my >= gy + slot + lineH) return true; // 命中=图标+名区
        int itemPos = (scroll + r) * cols + c;
        // Empty cells past the last item also consume the click.
        if (itemPos >= idx.size()) return true; // 空格也算面板内,吞
        int di = idx.get(itemPos);
        ItemStack s = DataBackpack.stackAt(di);
        if (s.isEmpty()) return true;
        if (button == 0) {
            // Global modifier clicks take precedence over every casket action.
            if (LeiItemPolicy.handleGlobalModifierClick(s, button)) return true;
            // During an icon pick, a left click sets the icon even if Alt or Shift is held.
            if (iconPicking) setIconFromItem(s);
            else if (net.minecraft.client.gui.screens.Screen.hasAltDown()) {
                assignToStoreMark(s);          // Alt 左键 → 归入存放标记页
            } else if (net.minecraft.client.gui.screens.Screen.hasShiftDown()) {
                LeiCraftView.openAsTarget(s); // Shift=作为合成目标
            } else {
                LeiNav.openRecipe(s); // 普通左键=查看配方
            }
        } else if (button == 1) {
            // The backpack index from the filtered list identifies the slot, and Shift asks for a
            // larger amount.
            LeiStorageView.takeFromBackpack(di, net.minecraft.client.gui.screens.Screen.hasShiftDown()); // 右=取出(Shift 多取)
        }
        return true;
    }

    /** Alt 左键：把物品归入当前存放标记页；未设标记或标记页已失效时仅提示。 */
    private static void assignToStoreMark(ItemStack s) {
        if (s == null || s.isEmpty()) return;
        String target = LeiCasket.storeTargetId();
        // Both a missing mark and a mark that page() cannot resolve show the same need-mark hint.
        if (target == null) { LeiHints.show("gui.lazy_enough_items.casket.assign_need_mark"); return; }
        var p = LeiCasket.page(target);
        if (p == null) { LeiHints.show("gui.lazy_enough_items.casket.assign_need_mark"); return; }
        String key = LeiItemSource.itemKey(s);
        if (p.items().contains(key)) { // 已在该页 → 提示
            LeiHints.show(net.minecraft.network.chat.Component.translatable(
                    "gui.lazy_enough_items.casket.assign_already", LeiCasket.displayName(p))); return;
        }
        // Assigning uses the item key, so every stack with that key is listed on the target page.
        LeiCasket.assign(key, target);
        LeiHints.show(net.minecraft.network.chat.Component.translatable(
                "gui.lazy_enough_items.casket.assign_done", LeiCasket.displayName(p)));
    }

    private static void startRename() {
        // Only a page that page() resolves can be renamed, which leaves out the virtual
        // uncategorized page.
        var p = LeiCasket.page(currentPageId);
        if (p == null) return;
        renaming = true; iconPicking = false;
        // The search box is seeded with the current name so editing starts from it.
        LeiSearchSession.setSearchText(LeiCasket.displayName(p));
        LeiSearchSession.setSearchFocused(true);
    }

    private static void commitRename() {
        String name = LeiSearchSession.searchText().trim();
        // A blank draft keeps the old name but still leaves rename mode.
        if (!name.isEmpty()) LeiCasket.renamePage(currentPageId, name);
        renaming = false;
        LeiSearchSession.setSearchFocused(false);
        // The draft is cleared so it does not stay behind as a search filter.
        LeiSearchSession.setSearchText("");
    }

    private static void cancelRename() {
        renaming = false;
        LeiSearchSession.setSearchFocused(false);
        LeiSearchSession.setSearchText("");
    }

    private static void startIconPick() {
        iconPicking = true; renaming = false;
        // The mode persists until an item is clicked, ESC is pressed or the left slot starts a
        // rename cancel.
        LeiHints.show("gui.lazy_enough_items.casket.icon_pick_hint");
    }

    /** 以所点物品为当前页图标，并退出拾取状态。 */
    private static void setIconFromItem(ItemStack s) {
        // The page icon is stored as the item key, not as the stack.
        LeiCasket.setIcon(currentPageId, LeiItemSource.itemKey(s));
        iconPicking = false;
    }

    private static void deleteCurrentPage() {
        LeiCasket.deletePage(currentPageId);
        renaming = false; iconPicking = false;
        LeiSearchSession.setSearchFocused(false);
        LeiSearchSession.setSearchText("");
        // Popping returns to the page grid; deleteConfirming is not cleared here, and the next
        // openPage resets it.
        LeiViewStack.pop(); // 删完退到页面网格
    }

    private static boolean pageContentsScrolled(double deltaY, boolean ctrl) {
        int dir = (int) Math.signum(deltaY);
        // Ctrl+wheel changes the shared grid zoom step instead of scrolling.
        if (ctrl) { LeiLayout.zoomStep(dir); return true; } // 格栅 ctrl=档位缩放
        // Wheel up lowers scroll; only zero is enforced here, and renderItemGrid applies the upper
        // limit on the next frame.
        scroll = Math.max(0, scroll - dir); return true; // 上限由渲染钳
    }
}

/*
 * Keeps the stack of open panel views, seeded with HUB at the bottom, and routes rendering,
 * clicks, scrolling and Esc to the top view's LeiViewRegistry handler, falling back to built-in
 * grid and hub drawing when none exists. It also holds one return snapshot: captureReturn records
 * view, tab, navigation, scroll and search state, and restoreReturn rebuilds the stack, writes
 * that state back and saves it.
 */
package com.brirotra.dondong.client.panel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * 视图栈：默认 [HUB]。push/pop/is/escape 与进入子窗前的返回快照。
 * 视图的 render/click/scroll/escape 经 {@link LeiViewRegistry} 委派到实现类。
 */
public final class LeiViewStack {
    /**
     * Head is the top; every removal path stops at one entry, so HUB stays and current() has a
     * value.
     */
    private static final Deque<LeiView> STACK = new ArrayDeque<>();
    /**
     * 返回快照：进入子窗前的视图与主面板状态(分类、搜索词、滚动、图鉴搜索返回)。
     */
    private record OverlayReturn(LeiView view, int tabIndex, int tabScroll,
                                 int navMode, Object nav, int modScroll,
                                 String search, boolean searchFocused, int codexFlag, String codexSaved) {}
    /**
     * One slot: a later captureReturn overwrites it, and restoreReturn or dropReturn clear it.
     */
    private static OverlayReturn overlayReturn = null;
    /** 接管滚轮的视图集。 */
    private static final java.util.Set<LeiView> SCROLL_VIEWS =
            EnumSet.of(LeiView.STORAGE, LeiView.RECIPE, LeiView.LIST, LeiView.CONFIG,
                    LeiView.CASKET, LeiView.SCAN, LeiView.TANK, LeiView.CAPTURE,
                    LeiView.WORKSHOP, LeiView.CLIENT_SETTINGS, LeiView.SERVER_SETTINGS, LeiView.TAG_EDIT);

    static {
        STACK.push(LeiView.HUB);
    }

    private LeiViewStack() {}

    public static LeiView current() {
        return STACK.peek();
    }

    public static boolean is(LeiView view) {
        return STACK.peek() == view;
    }

    public static void push(LeiView view) {
        if (STACK.peek() == view) return;
        // Only one RECIPE is kept: with [STORAGE, RECIPE, HUB] top first, pushing RECIPE yields
        // [RECIPE, STORAGE, HUB].
        if (view == LeiView.RECIPE) STACK.removeIf(v -> v == LeiView.RECIPE);
        STACK.push(view);
    }

    public static void pop() {
        if (STACK.size() > 1) STACK.pop();
        // Runs whenever only the base entry is left, including a pop on a stack that was already
        // at HUB.
        if (STACK.size() == 1) LeiPanelService.restoreCodexSearchReturn();
    }

    /** 清空栈只留 HUB，并恢复图鉴搜索的返回状态。 */
    public static void popToHub() {
        while (STACK.size() > 1) STACK.pop();
        LeiPanelService.restoreCodexSearchReturn();
    }

    /** 进入子窗视图前快照「返回」目标(视图+分类+搜索+滚动)。按键视图激活或处于调整模式时不登记。 */
    static void captureReturn() {
        // In these modes the call returns early, so any snapshot already held is kept.
        if (LeiKeysView.active || LeiPanel.adjustMode) return;
        overlayReturn = new OverlayReturn(current(),
                LeiPanel.tabIndex, LeiTabBar.tabScrollOffset,
                LeiItemSource.navMode, LeiItemSource.selectedNav, LeiItemSource.modScrollOffset,
                LeiSearchBar.searchText.toString(), LeiSearchBar.searchFocused,
                LeiSearch.codexSearchReturn, LeiSearch.codexSearchSaved);
    }

    /** 弃用快照。 */
    static void dropReturn() {
        overlayReturn = null;
    }

    /** 回到快照时的视图与筛选：栈清到 HUB 再压回快照视图，并还原面板状态。有快照时返回 true。 */
    static boolean restoreReturn() {
        OverlayReturn r = overlayReturn;
        if (r == null) return false;
        // Cleared first so the snapshot is used only once; a second call returns false.
        overlayReturn = null;
        while (STACK.size() > 1) STACK.pop();
        // HUB is already the base entry, so it is not pushed again.
        if (r.view() != null && r.view() != LeiView.HUB) STACK.push(r.view());
        LeiPanel.tabIndex = r.tabIndex();
        LeiTabBar.tabScrollOffset = r.tabScroll();
        LeiItemSource.navMode = r.navMode();
        LeiItemSource.selectedNav = r.nav();
        LeiItemSource.modScrollOffset = r.modScroll();
        // The search buffer is rewritten in place rather than replaced.
        LeiSearchBar.searchText.setLength(0);
        LeiSearchBar.searchText.append(r.search());
        LeiSearchIndex.cachedSearchHits = null;        // 搜索词已还原：清搜索命中缓存
        LeiSearchBar.searchFocused = r.searchFocused();
        LeiSearch.codexSearchReturn = r.codexFlag();
        LeiSearch.codexSearchSaved = r.codexSaved();
        // Zoom sync and saving run after every field is restored, so both see the final state.
        LeiLayout.syncZoomForTab();
        LeiPanel.saveState();
        return true;
    }

    public static void render(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        LeiViewRegistry.ILeiView v = LeiViewRegistry.get(current());
        if (v != null) { v.render(graphics, mc, bx, by, mouseX, mouseY); return; }
        // Unregistered views: favourites management first, then the hub layout, else the item
        // grid.
        if (LeiFavManageView.showing()) LeiFavManageView.render(graphics, mc, bx, by, mouseX, mouseY);
        else if (LeiPanel.isHubTab()) LeiGrid.renderHubMode(graphics, mc, bx, by, mouseX, mouseY);
        else LeiGrid.renderGrid(graphics, mc, bx, by, mouseX, mouseY);
    }

    public static boolean escape() {
        // 图鉴视图自理 Esc；其余视图下帮助浮窗优先收起，只关帮助回原模板
        if (is(LeiView.CODEX)) return LeiViewRegistry.get(LeiView.CODEX).escape();
        if (!(LeiSearch.helpOpen || LeiSearch.gestureHelpOpen || LeiSearch.rulesHelpOpen)) {
            if (LeiKeysView.active) {
                LeiKeysView.close();
                return true;
            }
            // 面板已关则不接管 Esc
            if (!LeiPanel.isVisible()) return false;
            LeiViewRegistry.ILeiView v = LeiViewRegistry.get(current());
            if (v != null) return v.escape();
            return LeiPanel.goBack();
        }
        // With a help popup open, Esc steps the help template back; the codex search return is
        // restored only once all three popups are closed.
        LeiSearch.backTemplate();
        if (!(LeiSearch.helpOpen || LeiSearch.gestureHelpOpen || LeiSearch.rulesHelpOpen))
            LeiPanelService.restoreCodexSearchReturn();
        return true;
    }

    public static Boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        LeiViewRegistry.ILeiView v = LeiViewRegistry.get(current());
        // null, unlike false, tells the caller no handler exists for the current view.
        return v == null ? null : v.mouseClicked(mx, my, button, bx, by);
    }

    public static Boolean mouseScrolled(double deltaY, boolean ctrl) {
        if (LeiPanel.isHubTab()) {
            if (LeiKeysView.active) return LeiKeysView.mouseScrolled(deltaY);
            // CODEX is not in SCROLL_VIEWS, so this hub-tab branch is its only route to the wheel.
            if (is(LeiView.CODEX)) return LeiViewRegistry.get(LeiView.CODEX).mouseScrolled(deltaY, ctrl);
        }
        // null means the wheel is not taken here.
        if (!SCROLL_VIEWS.contains(current())) return null;
        LeiViewRegistry.ILeiView v = LeiViewRegistry.get(current());
        return v == null ? null : v.mouseScrolled(deltaY, ctrl);
    }
}

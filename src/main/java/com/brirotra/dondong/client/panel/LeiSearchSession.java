/*
 * Facade over the search state that LeiSearchBar, LeiSearch, LeiSearchIndex and LeiItemSource keep
 * in static fields. Callers use it to read and write the query text, focus, page-input settings
 * and layout offsets of the search bar, and to query or clear filters and the hit cache. It also
 * defines the record types for search results. Most setters write the shared fields directly, so
 * values take effect on whatever next reads them.
 */
package com.brirotra.dondong.client.panel;

import java.util.List;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

/** 搜索/会话对外 API（搜索栏、面板内跨域调用）。 */
public final class LeiSearchSession {

    private LeiSearchSession() {}

    public record SearchEntry(ItemStack stack, CreativeModeTab tab, int indexInTab, String displayName, String registryName, String modId) {}

    /**
     * Exactly one component is set: the factories leave the other one null. LeiSearchFilters
     * treats item() == null as a mod button.
     */
    public record SearchHit(SearchEntry item, ModButton mod) {
        static SearchHit ofItem(SearchEntry e) { return new SearchHit(e, null); }
        static SearchHit ofMod(ModButton m) { return new SearchHit(null, m); }
    }

    public record ModButton(String modId, String name, ItemStack icon) {}

    // ===== 帮助弹窗：任一打开即为 true =====
    public static boolean anyHelpOpen() { return LeiSearch.helpOpen || LeiSearch.gestureHelpOpen || LeiSearch.rulesHelpOpen; }

    // ===== searchText 读写 =====
    public static String searchText() { return LeiSearchBar.searchText.toString(); }

    /**
     * Passing null simply leaves the text empty.
     */
    public static void setSearchText(String s) {
        LeiSearchBar.searchText.setLength(0);
        if (s != null) LeiSearchBar.searchText.append(s);
    }

    // 清空搜索文本并丢弃搜索结果缓存。
    public static void clearSearchTextAndCache() {
        LeiSearchBar.searchText.setLength(0);
        // Drops the cached hits, matching clearSearchCache, in the same call as the text reset.
        LeiSearchIndex.cachedSearchHits = null;
    }

    public static boolean isSearchFocused() { return LeiSearchBar.searchFocused; }

    public static String searchQuery() { return LeiSearchBar.searchQuery(); }

    public static boolean matchesSearch(net.minecraft.world.item.ItemStack stack) { return LeiSearchBar.matchesSearch(stack); }

    // ===== 页面输入框 =====

    public static void setPageInput(boolean on) { LeiSearchBar.pageInput = on; }

    /**
     * Clamps the limit to [8, 1024]. For example, 2000 becomes 1024 and 3 becomes 8.
     */
    public static void setPageInputLimit(int limit) { LeiSearchBar.pageInputLimit = Math.max(8, Math.min(1024, limit)); }

    /**
     * Turning multiline off also resets the caret to 0.
     */
    public static void setPageInputMultiline(boolean on) { LeiSearchBar.pageInputMultiline = on; if (!on) LeiSearchBar.pageInputCaret = 0; }

    /**
     * Only the lower bound is enforced here. A caret past the text length is stored as given.
     */
    public static void setPageInputCaret(int caret) { LeiSearchBar.pageInputCaret = Math.max(0, caret); }

    public static int pageInputCaret() { return LeiSearchBar.pageInputCaret; }

    // ===== 搜索栏焦点与布局状态 =====

    public static void setSearchFocused(boolean focused) { LeiSearchBar.searchFocused = focused; }

    public static int clearBtnStart() { return LeiSearchBar.clearBtnStart; }

    public static int clearBtnEnd() { return LeiSearchBar.clearBtnEnd; }

    /**
     * i indexes the bar's segment arrays directly, so an out-of-range index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int helpSegStart(int i) { return LeiSearchBar.helpSegStart[i]; }

    public static int helpSegEnd(int i) { return LeiSearchBar.helpSegEnd[i]; }

    // ===== 书页跳搜索后的返回点 =====
    public static int codexSearchReturn() { return LeiSearch.codexSearchReturn; }

    // ===== 搜索过滤只读访问 =====

    public static List<String> activeFilters() { return LeiSearchIndex.ACTIVE_FILTERS; }

    public static boolean hasActiveFilters() { return !LeiSearchIndex.ACTIVE_FILTERS.isEmpty(); }

    public static String[] filterKeys() { return LeiSearchIndex.FILTER_KEYS; }

    public static boolean hasSelectedMods() { return !LeiItemSource.selectedMods.isEmpty(); }

    public static void clearSearchCache() { LeiSearchIndex.cachedSearchHits = null; }

    /**
     * dimLabelKey indexes FILTER_LABELS with indices counted from FILTER_KEYS, so the two arrays
     * are expected to line up.
     */
    public static int dimCount() { return LeiSearchIndex.FILTER_KEYS.length; }

    public static String dimLabelKey(int i) { return LeiSearchIndex.FILTER_LABELS[i]; }
}

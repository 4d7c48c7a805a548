/*
 * Holds the search box, its suggestion dropdown and its keyboard handling as static state shared
 * by render, mouse and key entry points. Each frame renderSearchBox draws the input row and then
 * calls refreshSuggestions, which rebuilds the displayed parallel lists (suggestions,
 * suggestCommit, suggestFlags, suggestSource) from the cached result of computeSuggestions.
 * renderSuggestOverlay then draws those rows and records each row's hit rectangle in panel-local
 * and screen coordinates. Click, wheel and drag handlers test against those rectangles, so they
 * act on the geometry of the latest drawn frame. Committing, submitting, Tab completion and typing
 * all rewrite searchText, drop LeiSearchIndex.cachedSearchHits and save panel state.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.api.LeiTagKinds;
import com.brirotra.dondong.client.codex.CodexContent;
import com.brirotra.dondong.client.codex.CodexEntry;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.lei.LeiMetaEngine;
import com.brirotra.dondong.client.recipe.LeiRecipeCache;
import com.brirotra.dondong.client.state.LeiUiPrefs;
import com.brirotra.dondong.lei.query.LeiPrefixAliases;
import com.brirotra.dondong.lei.query.LeiSuggestLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * LEI 搜索栏与联想：输入框渲染、提示语、搜索历史、
 * 联想下拉（渲染/命中/滚轮/拖拽）、词法联想逻辑（{@link LeiSuggestLogic}）、
 * 搜索框键盘键（{@link #searchKeyPressed} / {@link #searchCharTyped}）。
 */
public final class LeiSearchBar {
    /** 当前搜索文本。 */
    public static final StringBuilder searchText = new StringBuilder();
    /** 搜索框是否聚焦。 */
    public static boolean searchFocused = false;
    /** 搜索框内帮助按钮（规则/语法/手势）的范围（相对框左）。 */
    public static final int[] helpSegStart = new int[3];
    /**
     * Slot 0 is the rules button, slot 1 the syntax button and slot 2 the gesture button, as
     * renderSearchBox fills them. Start bounds are inclusive and end bounds exclusive, both
     * measured from the box's left edge sx.
     */
    public static final int[] helpSegEnd = new int[3];
    /** 无搜索词时提示语的范围（相对框左）。 */
    public static int leiHintStart = -1;
    /**
     * renderSearchInputText resets both bounds to -1 each frame and sets them only while the
     * unfocused, empty placeholder is drawn. They hold the placeholder's drawn x range, and
     * renderSearchBox compares them directly with mouseX to keep the generic click tip off the
     * placeholder.
     */
    public static int leiHintEnd = -1;
    /** 搜索框内 ✕ 清空按钮的范围（相对框左，可点）。 */
    public static int clearBtnStart = -1;
    /**
     * renderSearchInputText resets this to -1 each frame. renderIndexHintAndClear sets it only
     * when searchText is not empty, so an empty box has no clickable clear area. The range
     * includes CLEAR_HIT_PAD on both sides of the glyph.
     */
    public static int clearBtnEnd = -1;
    /** 联想列表：显示文本（语法行用 {@code {g}xx{/}} 做标记）。 */
    public static final List<String> suggestions = new ArrayList<>();
    /** 与 {@link #suggestions} 同下标：行被提交/补全后实际写入搜索框的值。 */
    public static final List<String> suggestCommit = new ArrayList<>();
    /** 与 {@link #suggestions} 同下标：行标记（{@link #FLAG_PREFIX}/{@link #FLAG_GROUP_HEAD}/
     *  {@link #FLAG_NO_BADGE}；0=普通行）。 */
    public static final List<Integer> suggestFlags = new ArrayList<>();
    /** 词法前缀联想行（点选补全前缀不直接搜索）。 */
    public static final int FLAG_PREFIX = 1;
    /** 词法分组标题行（不可选）。 */
    public static final int FLAG_GROUP_HEAD = 2;
    /** 不显示右侧分类角标（前导字符联想行）。 */
    public static final int FLAG_NO_BADGE = 4;
    /** 与 {@link #suggestions} 同下标的来源标签（角标显示用）。 */
    public static final List<Integer> suggestSource = new ArrayList<>();
    /**
     * Source tags kept per row in suggestSource. badgeOf maps each tag to a badge translation key.
     * SOURCE_ITEM is also the fallback when a row has no recorded source. Header rows carry
     * SOURCE_HEAD but never draw a badge.
     */
    private static final int SOURCE_ITEM = 0;     // 真实物品
    private static final int SOURCE_CODEX = 1;    // 百科条目
    private static final int SOURCE_VALUE = 2;    // 前缀取值联想
    private static final int SOURCE_SYNTAX = 3;   // 词法联想（完整前缀语法）
    private static final int SOURCE_HEAD = 4;     // 词法分组标题
    private static final int SOURCE_CREATURE = 5; // 生物出处

    /**
     * Key codes compared against the keyCode argument of searchKeyPressed; the values are GLFW key
     * codes.
     */
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_ENTER = 257;
    private static final int KEY_TAB = 258;
    private static final int KEY_BACKSPACE = 259;
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;
    private static final int KEY_DOWN = 264;
    private static final int KEY_UP = 265;
    private static final int KEY_HOME = 268;
    private static final int KEY_END = 269;
    private static final int KEY_KP_ENTER = 335;
    private static final int COLOR_SUGGEST_BG = 0xE6141A22;
    private static final int COLOR_SUGGEST_HOVER_BG = 0xCC2E6E9E;
    private static final int COLOR_SUGGEST_SEL_BG = 0x992E6E9E;
    /**
     * Colour of the ✕ glyph while the search text is empty and the clear button cannot be used.
     */
    private static final int COLOR_CLEAR_IDLE = 0xFF444444;
    private static final int ROW_LEFT_PAD = 3;
    private static final int CENTER_DIVISOR = 2;
    /** 联想框内键盘选中行（索引）；-1=未选中。↑/↓ 移动，Enter 采纳。 */
    public static int suggestSel = -1;
    /** 最大候选数。 */
    private static final int SUGGEST_CAPACITY = 200;
    /** 可见联想行命中矩形（屏幕坐标），每行 x/y/w/h 打包；index 行 → 候选下标 scroll+index。 */
    private static final int[] suggestRowRect = new int[SUGGEST_CAPACITY * 4];
    /** 可见联想行命中矩形（面板本地坐标），每行 x/y/w/h 打包。 */
    private static final int[] suggestRowLocal = new int[SUGGEST_CAPACITY * 4];
    /** 各可见行的顶边（面板本地坐标）。 */
    private static final int[] suggestRowTop = new int[SUGGEST_CAPACITY];
    /**
     * Number of rows that the last renderSuggestOverlay call recorded. It is zeroed at the start
     * of every overlay render, in refreshSuggestions and in clearSuggestHit, and most hit tests
     * return early on zero. It therefore doubles as the "dropdown is open" signal for mouse
     * handling and tooltip suppression.
     */
    private static int suggestRowCount = 0;
    /** 联想下拉滚动偏移（首条可见候选下标）。 */
    private static int suggestScroll = 0;
    /** 联想下拉可见行数（渲染时写入）。 */
    private static int suggestVisibleRows = 0;
    /** 联想框右缘细滚动条 {x,y,w,h}（屏幕坐标，命中拖拽；x=-1 表示无需滚动条）。 */
    private static final int[] suggestBarRect = {-1, -1, 0, 0};
    /** 上次记录过的联想框几何；变了才写一行，避免刷屏。 */
    private static String suggestLoggedGeom = "";
    /**
     * Passed to LeiTooltipPlacement.fitRows together with the inner box height and the slot count.
     * Element 0 of the result is the glyph height, and renderSuggestOverlay derives textScale =
     * glyphH / 9 from it.
     */
    private static final int SUGGEST_GLYPH_H = 5;
    private static final int SUGGEST_MAX_GAP = 4;
    /** 是否正在拖拽联想滚动条。 */
    public static boolean suggestBarDragging = false;

    /** 联想框展开时抑制物品提示框（光标在搜索框那一行时不抑制）。 */
    public static boolean suppressItemTooltip() {
        // Suppression needs both focus and at least one row drawn in the last frame; otherwise the
        // dropdown is not on screen.
        if (searchFocused && suggestRowCount > 0) {
            // Inside the search row the box's own help, clear and placeholder tooltips must still
            // show, so suppression is skipped there even though the dropdown is open.
            if (inSearchBarRow(LeiPanel.localMouseX(), LeiPanel.localMouseY())) {
                if (LeiDiag.enabled()) {
                    logSuppress(false, "光标在检索框那一行（检索框自己的小按钮提示让行）");
                }
                return false;
            }
            // The clamp keeps the screen conversion below meaningful when the panel reports a zero
            // scale. The scale is used only for the diagnostic line.
            float panelScale = Math.max(0.01F, LeiPanel.inputScale());
            if (LeiDiag.enabled()) {
                int screenMouseX = localToScreenX(LeiPanel.localMouseX(), panelScale);
                int screenMouseY = localToScreenY(LeiPanel.localMouseY(), panelScale);
                int x = suggestRowRect[0];
                int w = suggestRowRect[2];
                int top = suggestRowRect[1];
                // Rows are packed four ints each (x, y, w, h), so the dropdown's bottom is the
                // last visible row's y plus its h.
                int bottom = suggestRowRect[(suggestRowCount - 1) * 4 + 1]
                        + suggestRowRect[(suggestRowCount - 1) * 4 + 3];
                logSuppress(true,
                        "rows=" + suggestRowCount + " 候选x=" + x + ".." + (x + w) + " y=" + top + ".." + bottom
                        + " 光标屏幕=" + screenMouseX + "," + screenMouseY + " 高亮格="
                        + suggestCellIndexLocal(LeiPanel.localMouseX(), LeiPanel.localMouseY())
                        + " 面板缩放=" + panelScale);
            }
            // Once the dropdown is open, suppression applies wherever the cursor is, except in the
            // search row. The geometry gathered above is only logged and does not decide the
            // result.
            return true;
        }
        if (LeiDiag.enabled()) {
            logSuppress(false, "无候选或未聚焦（rows=" + suggestRowCount + " focused=" + searchFocused + "）");
        }
        return false;
    }

    /** 光标是否在搜索框那一行（面板本地坐标）。 */
    private static boolean inSearchBarRow(int localX, int localY) {
        // The band y 6..20 matches the box that renderSearchBox draws at by + 6 with height 14,
        // and x starts at the same 6-pixel inset. All values are in panel-local coordinates.
        return localY >= 6 && localY < 20 && localX >= 6 && localX < 6 + LeiLayout.contentWidth();
    }

    /** 在联想框外点击时收起搜索框焦点。 */
    public static void dismissSuggestFocus(double screenX, double screenY) {
        // Acts only while rows are drawn. A click inside the box leaves focus alone so that
        // hitSuggestDropdown can commit the row. A click outside drops focus, which closes the
        // dropdown on the next frame.
        if (searchFocused && suggestRowCount > 0
                && !insideSuggestBoxLocal(screenToLocalX(screenX), screenToLocalY(screenY))) {
            searchFocused = false;
        }
    }

    /** 联想框屏幕矩形 {x,y,w,h}；无可见行时返 null。 */
    public static int[] suggestBoxScreenRect() {
        // A zero width in the first rectangle means no usable geometry. Example: three rows at y =
        // 40, 50, 60, each 10 high, give bottom 70 and a rectangle height of 30. The height is
        // floored at 1.
        if (suggestRowCount > 0 && suggestRowRect[2] > 0) {
            int x = suggestRowRect[0], w = suggestRowRect[2];
            int top = suggestRowRect[1];
            int bottom = suggestRowRect[(suggestRowCount - 1) * 4 + 1] + suggestRowRect[(suggestRowCount - 1) * 4 + 3];
            return new int[]{x, top, w, Math.max(1, bottom - top)};
        }
        return null;
    }

    /**
     * Converts through screenToLocalX/Y and tests the panel-local rectangles, because those are
     * stored unrounded by scale.
     */
    public static boolean insideSuggestBox(int screenX, int screenY) {
        return insideSuggestBoxLocal(screenToLocalX(screenX), screenToLocalY(screenY));
    }

    /** 坐标是否在联想框矩形内（面板本地坐标）。 */
    public static boolean insideSuggestBoxLocal(double localX, double localY) {
        // The box spans from the first visible row's top to the last row's bottom at the first
        // row's x and width. Gaps between rows therefore count as inside.
        if (suggestRowCount <= 0) {
            return false;
        }
        int x = suggestRowLocal[0], w = suggestRowLocal[2];
        int y = suggestRowLocal[1], bh = suggestRowLocal[(suggestRowCount - 1) * 4 + 1] + suggestRowLocal[(suggestRowCount - 1) * 4 + 3] - y;
        return w > 0 && localX >= x && localX < x + w && localY >= y && localY < y + bh;
    }

    /**
     * Screen-coordinate counterpart of suggestCellIndexLocal. It returns the visible row index,
     * not the candidate index.
     */
    public static int suggestCellIndex(int screenX, int screenY) {
        return suggestCellIndex(suggestRowRect, screenX, screenY);
    }

    /** 联想行命中下标（面板本地坐标）；未命中返 -1。 */
    public static int suggestCellIndexLocal(int localX, int localY) {
        // Returns a visible row index, so callers add suggestScroll to reach the candidate. Each
        // row's vertical band comes from suggestRowTop and the recorded local height, and all rows
        // share the first row's x and width.
        if (suggestRowCount > 0 && suggestRowLocal[2] > 0) {
            int x = suggestRowLocal[0], w = suggestRowLocal[2];
            for (int row = 0; row < suggestRowCount; row++) {
                int cellTop = suggestRowTop[row];
                int cellBottom = suggestRowTop[row] + suggestRowLocal[row * 4 + 3];
                if (localX >= x && localX < x + w && localY >= cellTop && localY < cellBottom) {
                    return row;
                }
            }
            return -1;
        }
        return -1;
    }

    /** 悬停锚点行（可见行下标）；-1=无。 */
    private static int suggestHoverRow = -1;
    /** {@link #suppressItemTooltip} 上次是真是假（只在翻转时记日志，避免刷屏）。 */
    private static Boolean suppressLogState;

    /**
     * delta is the change in suggestScroll. The anchored row moves against the scroll and is
     * dropped when it leaves the page. Example: anchor row 3 with a scroll of +2 becomes row 1,
     * while a scroll of +5 gives -2 and clears the anchor to -1.
     */
    private static void shiftHoverAnchor(int delta) {
        if (suggestHoverRow < 0) {
            return;
        }
        suggestHoverRow -= delta;
        if (suggestHoverRow < 0 || suggestHoverRow >= suggestVisibleRows) {
            suggestHoverRow = -1;
        }
    }

    /**
     * Linear scan that returns the first rectangle containing the point. Rows with zero width are
     * skipped.
     */
    private static int suggestCellIndex(int[] rects, int px, int py) {
        for (int i = 0; i < suggestRowCount; i++) {
            int x = rects[i * 4], y = rects[i * 4 + 1], w = rects[i * 4 + 2], h = rects[i * 4 + 3];
            if (w > 0 && px >= x && px < x + w && py >= y && py < y + h) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Logs only when the suppression result flips. The state starts as null, so the very first
     * call always logs.
     */
    private static void logSuppress(boolean suppressed, String detail) {
        if (suppressLogState != null && suppressLogState.booleanValue() == suppressed) {
            return;
        }
        suppressLogState = suppressed;
        LeiDiag.info("[LEI诊断] 提示抑制={} {}", suppressed, detail);
    }

    /** 联想内容诊断日志（去重）。 */
    static void logSuggestContent(String input) {
        // refreshSuggestions calls this every frame. The signature combines the input, the row
        // count, the distinct badges and the first three rows with their commit values, and a line
        // is written only when that signature changes.
        StringBuilder sb = new StringBuilder();
        int n = Math.min(3, suggestions.size());
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "" : " | ").append('[').append(suggestions.get(i)).append("]=>").append(commitValueOf(i));
        }
        LinkedHashSet<String> badges = new LinkedHashSet<>();
        for (int i = 0; i < suggestions.size(); i++) {
            if (!isGroupHead(i) && !isNoBadge(i)) {
                badges.add(badgeOf(sourceOf(i), suggestions.get(i)).getString());
            }
        }
        String sig = "输入=" + input + " 共" + suggestions.size() + " 条 角标="
                + String.join("/", badges) + " 前3=" + sb;
        if (sig.equals(suggestContentSig)) {
            return;
        }
        suggestContentSig = sig;
        LeiDiag.info("[LEI诊断] 联想内容：{}", sig);
    }

    /** 上次记过的联想内容签名。 */
    private static String suggestContentSig = "";

    /** 联想悬停诊断日志（去重）。 */
    private static void logHover(int mx, int my, int hovered, int sx, int sy, int w, int boxH, int[] fit) {
        // Called on every overlay frame. A line is written only when the hovered row, the cursor,
        // the scroll, the anchor or the fit values change.
        String sig = "格=" + hovered + " 光标局部=" + mx + "," + my + " 滚动=" + suggestScroll
                + " 可见行=" + suggestRowCount + " 锚点=" + suggestHoverRow + " 首格=" + suggestRowLocal[0] + "," + suggestRowLocal[1]
                + " 字形=" + fit[0] + " 间隙=" + fit[1] + " 留白=" + fit[2] + " 宽档=" + fit[3];
        if (sig.equals(hoverLogSig)) {
            return;
        }
        hoverLogSig = sig;
        LeiDiag.info("[LEI诊断] 联想悬停：{}", sig);
    }

    private static String hoverLogSig = "";

    /**
     * Key of the last computeSuggestions call: the raw text with null turned into "", not trimmed.
     * It starts as null, so the first call always computes. The four cache lists below are
     * index-parallel with suggestCache.
     */
    private static String suggestCacheKey = null;
    private static final List<String> suggestCache = new ArrayList<>();
    private static final List<String> suggestCommitCache = new ArrayList<>();
    private static final List<Integer> suggestFlagCache = new ArrayList<>();
    private static final List<Integer> suggestSourceCache = new ArrayList<>();
    /**
     * True only when the computation produced commit values. The item, codex and prefix-item paths
     * leave commits empty, so their rows get no flags, and commitValueOf falls back to the syntax
     * part of the display text.
     */
    private static boolean suggestCommitCacheFilled = false;
    private static boolean suggestSourceCacheFilled = false;
    /** 上次展示联想时的搜索文本（变了则滚动/选中复位）。 */
    private static String suggestShownKey = "";

    /** 模组搜索键历史（新的在前）。 */
    public static final List<String> LEI_HISTORY = new ArrayList<>();

    /**
     * Not instantiable; every member is static.
     */
    private LeiSearchBar() {}

    /** 把一条搜索键写入历史（新的在前、去重、留 6 条）。 */
    public static void recordLeiHistory(String keyword) {
        // Null or blank keywords are ignored. Removing the keyword first makes it move to the
        // front instead of appearing twice. Example: history [a,b,c,d,e,f] plus "c" gives
        // [c,a,b,d,e,f]. Adding "g" then gives seven entries, and the loop drops f.
        if (keyword == null || keyword.trim().isEmpty()) {
            return;
        }
        String k = keyword.trim();
        LEI_HISTORY.remove(k);
        LEI_HISTORY.add(0, k);
        while (LEI_HISTORY.size() > 6) {
            LEI_HISTORY.remove(LEI_HISTORY.size() - 1);
        }
        // Persisting here keeps the stored history in step with every recorded keyword.
        LeiPanel.saveState();
    }

    /** 执行搜索（回车）：收起输入框、复位联想选中与滚动、模组查询记入历史并持久化。 */
    public static void submitSearch() {
        // Only module queries enter the history, and they are stored as the keyword returned by
        // LeiSearchIndex.moduleKeyword, not the full text. Unfocusing closes the dropdown from the
        // next frame on.
        String q = searchText.toString().trim();
        searchFocused = false;
        suggestSel = -1;
        suggestScroll = 0;
        if (isModuleQuery(q)) {
            recordLeiHistory(LeiSearchIndex.moduleKeyword(q));
        }
        // Clearing the cached hits makes the next result lookup run the search for the current
        // text.
        LeiSearchIndex.cachedSearchHits = null;
        LeiPanel.saveState();
    }

    /** ✕ 清空搜索：清空内容并保持聚焦。 */
    public static void clearSearch() {
        // Focus stays on, so on the next frame refreshSuggestions sees empty input and shows the
        // grouped syntax rows.
        searchText.setLength(0);
        LeiSearchIndex.cachedSearchHits = null;
        searchFocused = true;
        suggestSel = -1;
        LeiPanel.saveState();
    }

    /**
     * 把选中项写进搜索框（整串替换）。当前为模组查询且词不是整串语义时补上 {@code lei:} 前缀。
     */
    public static void commitSearchText(String word) {
        // Null, empty, or empty-after-stripMarkers words leave the text untouched. Example: with
        // searchText "lei:ore", the word "iron" becomes "lei:iron", while "#c:ores" or any text
        // containing a space replaces the whole box as is.
        if (word == null || word.isEmpty()) {
            return;
        }
        word = stripMarkers(word);
        if (word.isEmpty()) {
            return;
        }
        /* 整串语义：以 lei:/@/# 起头，或含空格。 */
        boolean whole = word.startsWith("lei:") || word.startsWith("@") || word.startsWith("#")
                || word.indexOf(' ') >= 0;
        // Outside a module query every word is written unchanged. Inside one, only words that do
        // not already carry their own whole-string form get the lei: prefix.
        if (whole || !isModuleQuery(searchText.toString())) {
            searchText.setLength(0);
            searchText.append(word);
        } else {
            searchText.setLength(0);
            searchText.append("lei:").append(word);
        }
        LeiSearchIndex.cachedSearchHits = null;
        searchFocused = true;
        suggestSel = -1;
        LeiPanel.saveState();
    }

    /** 联想候选语言门：中文环境全放行；否则含汉字的候选不放出。 */
    private static boolean langAllows(String s) {
        // Null or empty strings never pass. When LeiRenderUtil.chineseBold() is true, everything
        // else passes. Otherwise any character in U+4E00..U+9FFF, the CJK Unified Ideographs
        // block, rejects the candidate.
        if (s == null || s.isEmpty()) {
            return false;
        }
        if (LeiRenderUtil.chineseBold()) {
            return true;
        }
        for (char ch : s.toCharArray()) {
            if (ch >= 0x4E00 && ch <= 0x9FFF) {
                return false;
            }
        }
        return true;
    }

    /** 计算搜索框内容的联想候选（带缓存）。 */
    public static List<String> computeSuggestions(String raw) {
        // The cache key is the untrimmed raw text, so "ab" and "ab " are computed separately. On a
        // hit, the shared cache list itself is returned. The stages are tried in order: empty
        // input, value rows, prefix item rows, lead-character rows, then item hits plus codex
        // names. The first stage that yields rows wins.
        String key = raw == null ? "" : raw;
        if (key.equals(suggestCacheKey)) {
            return suggestCache;
        }
        List<String> out = new ArrayList<>();
        List<String> commits = new ArrayList<>();
        List<Integer> flags = new ArrayList<>();
        List<Integer> sources = new ArrayList<>();
        String rawStr = raw == null ? "" : raw.trim();
        // Trimmed empty input gets the "match" group and then the "number" group. Each group
        // appears only if at least one of its rows survives addSyntaxGroup's filters.
        if (rawStr.isEmpty()) {
            /* 空输入 → 分组语法行（匹配 / 数值）。 */
            addSyntaxGroup(out, commits, flags, sources, "sch.group.match");
            addSyntaxGroup(out, commits, flags, sources, "sch.group.number");
            cacheSuggestions(key, out, commits, flags, sources);
            return out;
        }
        /* 模组键为空时沿用整串。 */
        String kw = LeiSearchIndex.moduleKeyword(rawStr);
        if (kw.isEmpty() && !rawStr.isEmpty()) {
            kw = rawStr;
        }
        String k = kw.trim();
        if (k.isEmpty()) {
            cacheSuggestions(key, out, commits, flags, sources);
            return out;
        }
        /* 末段为「前缀:值」→ 取值联想。 */
        List<String> valueSug = valueSuggestions(rawStr);
        if (!valueSug.isEmpty()) {
            out.addAll(valueSug);
            // Value rows commit the earlier words plus the syntax part of the display text, taken
            // by syntaxPartOf; their flags are plain rows.
            int valueSp = rawStr.lastIndexOf(' ');
            // Example: rawStr "foo cl:re" gives valueHead "foo ", so a committed value keeps the
            // earlier word.
            String valueHead = valueSp < 0 ? "" : rawStr.substring(0, valueSp + 1);
            for (String v : valueSug) {
                commits.add(valueHead + syntaxPartOf(v));
                flags.add(0);
            }
            // One source entry per value row keeps suggestSource the same size as suggestions,
            // which cacheSuggestions requires before it keeps sources.
            addSource(sources, SOURCE_VALUE, valueSug.size());
            cacheSuggestions(key, out, commits, flags, sources);
            return out;
        }
        // This stage returns item or mod names found by searching the whole string. No commit
        // values are recorded, so selecting a row writes the name and runs a search.
        List<String> itemSug = prefixItemSuggestions(rawStr, sources);
        if (!itemSug.isEmpty()) {
            out.addAll(itemSug);
            cacheSuggestions(key, out, commits, flags, sources);
            return out;
        }
        /* 前导字符联想（lei: / # / @）。 */
        if (leadSuggestions(rawStr, out, commits, flags, sources)) {
            cacheSuggestions(key, out, commits, flags, sources);
            return out;
        }
        // Item hits are found with the keyword k, not rawStr. Rows without an item or display
        // name, duplicates and language-gated names are skipped.
        for (LeiSearchSession.SearchHit h : LeiSearchIndex.searchHits(k)) {
            if (h.item() == null || h.item().displayName() == null || out.contains(h.item().displayName())) {
                continue;
            }
            if (!langAllows(h.item().displayName())) {
                continue;
            }
            out.add(h.item().displayName());
            sources.add(SOURCE_ITEM);
            // Item rows stop at 100 so that codex rows still have room before the overall cap of
            // SUGGEST_CAPACITY.
            if (out.size() >= 100) {
                break;
            }
        }
        /* 百科条目并入联想。 */
        for (String s : LeiSearch.codexSuggestions(k)) {
            if (out.contains(s) || !langAllows(s)) {
                continue;
            }
            out.add(s);
            sources.add(SOURCE_CODEX);
            if (out.size() >= SUGGEST_CAPACITY) {
                break;
            }
        }
        // 百科条目名按子串或拼音匹配。
        if (out.size() < SUGGEST_CAPACITY) {
            // Pinyin matching is tried only when the lower-cased keyword is made of ASCII letters
            // a-z alone; any other keyword uses the substring test only.
            String lk = k.toLowerCase(Locale.ROOT);
            for (CodexEntry e : CodexContent.entries()) {
                if (out.size() >= SUGGEST_CAPACITY) {
                    break;
                }
                if (e.name() == null || out.contains(e.name()) || !langAllows(e.name())) {
                    continue;
                }
                if (e.name().toLowerCase(Locale.ROOT).contains(lk)
                        || (lk.matches("[a-z]+") && LeiPinyin.matches(e.name(), lk))) {
                    out.add(e.name());
                    sources.add(SOURCE_CODEX);
                }
            }
        }
        // Each path ends in cacheSuggestions, so an unchanged text skips all these lookups on
        // later frames.
        cacheSuggestions(key, out, commits, flags, sources);
        return out;
    }

    /**
     * Appends count copies of one tag so that sources stays index-aligned with a block of rows
     * added at once.
     */
    private static void addSource(List<Integer> sources, int source, int count) {
        for (int i = 0; i < count; i++) {
            sources.add(source);
        }
    }

    /** 整组语法行入联想（标题行 + 各语法行）；组内无可用行时整组不出。 */
    private static void addSyntaxGroup(List<String> out, List<String> commits, List<Integer> flags,
                                       List<Integer> sources, String groupKey) {
        // In SYNTAX_KEYS, row[4] is the group key, row[0] the syntax key and row[1] the commit
        // value. A row is dropped when syntaxMarkedOf returns empty or the key itself, or when the
        // language gate rejects it. The header row gets an empty commit, FLAG_GROUP_HEAD and
        // SOURCE_HEAD. Entries get FLAG_PREFIX, so selecting one inserts the syntax instead of
        // searching.
        List<String> texts = new ArrayList<>();
        List<String> vals = new ArrayList<>();
        for (String[] row : LeiSearch.SYNTAX_KEYS) {
            if (row.length > 4 && groupKey.equals(row[4])) {
                String text = LeiSearch.syntaxMarkedOf(row[0]);
                if (!text.isEmpty() && !text.equals(row[0]) && langAllows(text)) {
                    texts.add(LeiSuggestLogic.markedPart(text));
                    vals.add(row[1]);
                }
            }
        }
        if (texts.isEmpty()) {
            return;
        }
        out.add(LeiSearch.categoryTextOf(groupKey)); // 分组标题行（不可选、无角标）
        commits.add("");
        flags.add(FLAG_GROUP_HEAD);
        sources.add(SOURCE_HEAD);
        for (int i = 0; i < texts.size(); i++) {
            out.add(texts.get(i));
            commits.add(vals.get(i));
            flags.add(FLAG_PREFIX);
            sources.add(SOURCE_SYNTAX);
        }
    }

    /**
     * A new key resets scroll and selection so that a shorter list is never shown at an old
     * offset. Flags are stored only together with commits, so a computation without commits also
     * leaves no flags. Sources are kept only when their count equals the row count; otherwise
     * sourceOf falls back to SOURCE_ITEM for every row.
     */
    private static void cacheSuggestions(String key, List<String> out, List<String> commits,
                                         List<Integer> flags, List<Integer> sources) {
        /* 新键 → 滚动/选中作废。 */
        if (!key.equals(suggestCacheKey)) {
            suggestScroll = 0;
            suggestSel = -1;
        }
        suggestCacheKey = key;
        suggestCache.clear();
        suggestCache.addAll(out);
        suggestCommitCache.clear();
        suggestFlagCache.clear();
        if (!commits.isEmpty()) {
            suggestCommitCache.addAll(commits);
            suggestFlagCache.addAll(flags);
            suggestCommitCacheFilled = true;
        } else {
            suggestCommitCacheFilled = false;
        }
        suggestSourceCache.clear();
        if (sources == null || sources.size() != out.size()) {
            suggestSourceCacheFilled = false;
        } else {
            suggestSourceCache.addAll(sources);
            suggestSourceCacheFilled = true;
        }
    }

    /** 前缀取值联想：末段为 {@code 名:值前缀} 时列出该前缀的取值（显示 {@code 名:值文本}）。 */
    private static List<String> valueSuggestions(String rawStr) {
        // Only the last space-separated word is examined, and its colon must come after at least
        // one character. Example: "cl:re" gives name "cl" and value "re". The display uses the
        // name as typed, while lookups use the canonical prefix. Without a pool the result is
        // empty, and computeSuggestions moves on to the next stage.
        List<String> out = new ArrayList<>();
        int sp = rawStr.lastIndexOf(' ');
        String token = sp < 0 ? rawStr : rawStr.substring(sp + 1);
        int colon = token.indexOf(':');
        if (colon <= 0) {
            return out;
        }
        String name = token.substring(0, colon).toLowerCase(Locale.ROOT);
        String canonical = LeiSearchIndex.canonicalPrefix(name);
        String value = token.substring(colon + 1).trim().toLowerCase(Locale.ROOT);
        String pool = LeiSearchIndex.prefixPool(canonical);
        if (pool == null || pool.isEmpty()) {
            return out;
        }
        logValueSelfCheck(canonical, pool);
        /* 已键入值时只列前缀匹配的取值；未键入值时全列。合计封 200。 */
        List<String> starts = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        for (String v : LeiSearchIndex.prefixValues(pool)) {
            if (v == null || v.isEmpty()) {
                continue;
            }
            // With a typed value, non-matching values land in rest and are never shown. With an
            // empty value, everything lands in rest and all of it is listed.
            if (value.isEmpty() || !startsWithValue(canonical, v, value)) {
                rest.add(v);
                continue;
            }
            starts.add(v);
        }
        for (String v : starts) {
            out.add(valueRow(name, canonical, v));
        }
        if (value.isEmpty()) {
            for (String v : rest) {
                out.add(valueRow(name, canonical, v));
            }
        }
        // Matches come first, so the cap of 200 cuts only the tail.
        if (out.size() > SUGGEST_CAPACITY) {
            out.subList(SUGGEST_CAPACITY, out.size()).clear();
        }
        return out;
    }

    /** 取值联想自检日志：值文本能否回解回原值，以及首行提交值（去重）。 */
    private static void logValueSelfCheck(String prefix, String pool) {
        // Runs whenever valueSuggestions computes, which happens on each new text. For cl, rr and
        // ti it maps each value's display text back through the matching lookup and reports every
        // value that does not round-trip. Other prefixes are taken as identity. It also records
        // what the first row would commit.
        List<String> vals = LeiSearchIndex.prefixValues(pool);
        StringBuilder bad = new StringBuilder();
        List<String> names = registeredPrefixNames();
        int checked = 0;
        String commitSample = "";
        for (String v : vals) {
            String text = LeiSearchIndex.valueText(prefix, v);
            String back = switch (prefix) {
                case "cl" -> LeiSearchIndex.matchColor(text);
                case "rr" -> LeiSearchIndex.matchRarity(text);
                case "ti" -> LeiSearchIndex.matchTier(text);
                default -> v;
            };
            checked++;
            if (back == null || !back.equals(v)) {
                if (bad.length() > 0) {
                    bad.append(", ");
                }
                bad.append(text).append("→").append(back);
            }
            if (commitSample.isEmpty()) {
                commitSample = LeiSuggestLogic.syntaxPartOf(valueRow(prefix, prefix, v), names);
            }
        }
        String sig = "前缀=" + prefix + " 取值=" + checked + " 条 回喂失败="
                + (bad.length() == 0 ? "0" : bad.toString()) + " 首行落地=" + commitSample;
        if (sig.equals(valueCheckSig)) {
            return;
        }
        valueCheckSig = sig;
        LeiDiag.info("[LEI诊断] 取值自检：{}", sig);
    }

    private static String valueCheckSig = "";

    /** 取值或其显示文本是否以已键入片段起头。 */
    private static boolean startsWithValue(String prefix, String value, String typed) {
        // Both callers lower-case typed first. The raw value and its display text are each tested
        // case-insensitively, so a typed fragment can match either form.
        if (value.toLowerCase(Locale.ROOT).startsWith(typed)) {
            return true;
        }
        String text = LeiSearchIndex.valueText(prefix, value);
        return text.toLowerCase(Locale.ROOT).startsWith(typed);
    }

    /** 取值行文本：{@code {g}名:值文本{/}}。 */
    private static String valueRow(String display, String canonical, String value) {
        // The display name goes inside the marker while the value text is looked up with the
        // canonical prefix. The marker is what lets leftPart and syntaxPartOf split the row later.
        return "{g}" + display + ":" + LeiSearchIndex.valueText(canonical, value) + "{/}";
    }

    /** 前缀分组角标：按规范前缀（及别名）查句法表 → 分类文本；无则空。 */
    private static String categoryOfPrefix(String canonical) {
        // The alias list for the current language is used, or the canonical name alone when it has
        // no aliases. The first SYNTAX_KEYS row whose commit value, minus a trailing colon, or
        // whose pool name (row[2]) equals one of those names gives the category of row[3].
        // Example: aliases [cl, color] match a row whose commit is "color:".
        if (canonical == null || canonical.isEmpty()) {
            return "";
        }
        List<String> names = LeiPrefixAliases.aliases(canonical, LeiLang.isChinese());
        if (names.isEmpty()) {
            names = List.of(canonical);
        }
        for (String[] row : LeiSearch.SYNTAX_KEYS) {
            if (row.length <= 3 || row[1] == null) {
                continue;
            }
            String commit = row[1].endsWith(":") ? row[1].substring(0, row[1].length() - 1) : row[1];
            boolean byCommit = containsIgnoreCase(names, commit);
            boolean byPool = row[2] != null && !row[2].isEmpty() && containsIgnoreCase(names, row[2]);
            if (byCommit || byPool) {
                return LeiSearch.categoryTextOf(row[3]);
            }
        }
        return "";
    }

    /**
     * Null entries in the list are skipped instead of compared.
     */
    private static boolean containsIgnoreCase(List<String> names, String want) {
        for (String n : names) {
            if (n != null && n.equalsIgnoreCase(want)) {
                return true;
            }
        }
        return false;
    }

    /** 联想行 → 前缀名（角标分类用）：@/# 行取首字符；否则取首个冒号前末段；非前缀行空。 */
    private static String prefixOfRow(String rowText) {
        // A leading "-" is dropped so negated rows get the same badge. Example: body "a/cl:red"
        // gives "cl", "#c:ores" gives "#", and "iron ingot" gives "". The "" result leaves badgeOf
        // to use the source tag.
        String left = LeiSuggestLogic.leftPart(rowText);
        String body = left.startsWith("-") ? left.substring(1) : left;
        if (body.startsWith("@") || body.startsWith("#")) {
            return body.substring(0, 1);
        }
        int colon = body.indexOf(':');
        if (colon <= 0) {
            return "";
        }
        String head = body.substring(0, colon);
        int slash = head.lastIndexOf('/');
        return slash < 0 ? head : head.substring(slash + 1);
    }

    /** 末段是已登记前缀且冒号后有值 → 按整串搜索命中的物品/模组名联想。 */
    private static List<String> prefixItemSuggestions(String rawStr, List<Integer> sources) {
        // Applies only to a registered prefix with a non-empty value. Unlike the value stage, it
        // searches the whole rawStr. A hit without an item falls back to its mod name. When the
        // query is a creature query, every row is tagged SOURCE_CREATURE.
        List<String> out = new ArrayList<>();
        int sp = rawStr.lastIndexOf(' ');
        String token = sp < 0 ? rawStr : rawStr.substring(sp + 1);
        int colon = token.indexOf(':');
        if (colon <= 0) {
            return out;
        }
        String name = token.substring(0, colon).toLowerCase(Locale.ROOT);
        String value = token.substring(colon + 1).trim();
        if (value.isEmpty() || !LeiSearchIndex.isRegisteredPrefix(name)) {
            return out;
        }
        boolean creature = LeiSearchIndex.creatureQuery(rawStr);
        for (LeiSearchSession.SearchHit h : LeiSearchIndex.searchHits(rawStr)) {
            if (out.size() >= SUGGEST_CAPACITY) {
                break;
            }
            String dn = h.item() != null ? h.item().displayName()
                    : (h.mod() != null ? h.mod().name() : null);
            if (dn == null || dn.isEmpty() || out.contains(dn) || !langAllows(dn)) {
                continue;
            }
            out.add(dn);
            sources.add(creature ? SOURCE_CREATURE : SOURCE_ITEM);
        }
        return out;
    }

    /** 前导字符联想行：显示文与提交值分开存，不显示角标。 */
    private static void addLeadRow(List<String> out, List<String> commits, List<Integer> flags, List<Integer> sources,
                                   String shown, String commit) {
        // Every lead row is flagged FLAG_NO_BADGE, so the overlay skips the badge even though the
        // source is SOURCE_VALUE.
        out.add(shown);
        commits.add(commit);
        flags.add(FLAG_NO_BADGE);
        sources.add(SOURCE_VALUE);
    }

    /** 前导字符联想：lei: 标签路径 / # 标签 / @ 模组。 */
    private static boolean leadSuggestions(String rawStr, List<String> out, List<String> commits,
                                           List<Integer> flags, List<Integer> sources) {
        // head keeps the earlier words, and a leading "-" is carried into the commit prefix so
        // negation survives. Example: "iron -@min" gives head "iron ", lead "-" and body "@min",
        // which calls modLeadRows("min", "iron -"). Only the body is lower-cased for matching.
        int sp = rawStr.lastIndexOf(' ');
        String head = sp < 0 ? "" : rawStr.substring(0, sp + 1);
        String token = sp < 0 ? rawStr : rawStr.substring(sp + 1);
        String lead = token.startsWith("-") ? "-" : "";
        String body = lead.isEmpty() ? token : token.substring(1);
        String bl = body.toLowerCase(Locale.ROOT);
        if (bl.startsWith("lei:")) {
            return leiLeadRows(bl, head + lead, out, commits, flags, sources);
        }
        if (bl.startsWith("#")) {
            return tagLeadRows(bl.substring(1), head + lead, out, commits, flags, sources);
        }
        if (bl.startsWith("@")) {
            return modLeadRows(bl.substring(1), head + lead, out, commits, flags, sources);
        }
        return false;
    }

    /** lei: 标签树逐段联想（有子级的段尾带 /）。 */
    private static boolean leiLeadRows(String bl, String prefix, List<String> out, List<String> commits,
                                       List<Integer> flags, List<Integer> sources) {
        // Example: "lei:metal/ir" gives scope "lei:metal/" and partial "ir". Every tag under the
        // scope contributes its next segment, and a segment followed by more path is marked as
        // having children. The TreeSet lists segment names in sorted order. At the top level, the
        // kind segments are added even when no tag uses them.
        String rest = bl.substring("lei:".length());
        int slash = rest.lastIndexOf('/');
        String scope = slash < 0 ? "lei:" : "lei:" + rest.substring(0, slash + 1);
        String partial = slash < 0 ? rest : rest.substring(slash + 1);
        Set<String> names = new TreeSet<>();
        Set<String> withChild = new HashSet<>();
        /* 顶层补上种类段。 */
        if (slash < 0) {
            names.addAll(LeiTagKinds.kindSegments());
        }
        for (String tag : LeiMetaEngine.allTags()) {
            if (!tag.startsWith(scope)) {
                continue;
            }
            String tail = tag.substring(scope.length());
            int cut = tail.indexOf('/');
            String name = cut < 0 ? tail : tail.substring(0, cut);
            if (name.isEmpty()) {
                continue;
            }
            names.add(name);
            if (cut >= 0) {
                withChild.add(name);
            }
        }
        for (String name : names) {
            // Once the cap is reached, the loop keeps iterating but adds nothing more.
            if (out.size() >= SUGGEST_CAPACITY || !name.startsWith(partial)) {
                continue;
            }
            // A segment with children ends in "/", so committing it leads straight to the next
            // level. Example: tags under "lei:metal/iron/..." make the candidate
            // "lei:metal/iron/".
            String cand = scope + name + (withChild.contains(name) ? "/" : "");
            if (cand.equalsIgnoreCase(bl)) {
                continue; // 已完整键入，不再联想自身
            }
            String label = leiLabel(cand);
            String shown = prefix + mark(cand) + (label.isEmpty() ? "" : " " + label);
            addLeadRow(out, commits, flags, sources, shown, prefix + cand);
        }
        return !out.isEmpty();
    }

    /** 标签显示名：有登记名用登记名；目录段用词典名（与段名相同则不显示）。 */
    private static String leiLabel(String tag) {
        // A registered label wins. Otherwise only directory tags ending in "/" get a label, built
        // from their last segment. Example: "lei:metal/iron/" searches back from the character
        // before the final slash, giving "iron". The word name is hidden when it flattens to the
        // same token, so "iron_ore" and "Iron Ore" both become "ironore" and no label shows.
        String named = LeiTagLabels.labelOf(tag);
        if (!named.isEmpty()) {
            return named;
        }
        if (tag == null || !tag.endsWith("/") || tag.length() < 2) {
            return "";
        }
        String path = tag.substring(tag.lastIndexOf('/', tag.length() - 2) + 1, tag.length() - 1);
        String pretty = LeiSearchIndex.wordName(path);
        return flatToken(pretty).equals(flatToken(path)) ? "" : pretty;
    }

    /** # 标签联想：按路径、完整键或中文名匹配。 */
    private static boolean tagLeadRows(String typed, String prefix, List<String> out, List<String> commits,
                                       List<Integer> flags, List<Integer> sources) {
        // A tag is hit when its path starts with the typed text, when its lower-cased full key
        // does, or when its Chinese name contains it. A path equal to the typed text is skipped
        // because it is already complete. The label prefers an allowed Chinese name that differs
        // from the path, and otherwise uses the namespace.
        for (LeiSearchIndex.TagDef t : LeiSearchIndex.tags()) {
            if (out.size() >= SUGGEST_CAPACITY) {
                break;
            }
            String key = t.key();
            int colon = key.indexOf(':');
            String path = colon < 0 ? key : key.substring(colon + 1);
            boolean hit = path.startsWith(typed)
                    || key.toLowerCase(Locale.ROOT).startsWith(typed)
                    || (t.cn() != null && !t.cn().isEmpty() && t.cn().contains(typed));
            if (!hit || path.equals(typed)) {
                continue;
            }
            /* 有可用中文名则附中文名，否则附命名空间。 */
            String shown = mark("#" + path);
            String cn = t.cn();
            if (cn != null && !cn.isEmpty() && langAllows(cn)
                    && !flatToken(cn).equals(flatToken(path))) {
                shown += " " + cn;
            } else if (colon > 0) {
                shown += " " + key.substring(0, colon);
            }
            addLeadRow(out, commits, flags, sources, shown, prefix + "#" + path);
        }
        return !out.isEmpty();
    }

    /**
     * Folds case and removes underscores and spaces, so labels that differ only in those ways
     * count as equal. A null string yields "".
     */
    private static String flatToken(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replace("_", "").replace(" ", "");
    }

    /** 包上联想高亮标记。 */
    private static String mark(String s) {
        // Highlighted text sits between {g} and {/}, and renderSuggestOverlay splits rows on that
        // marker.
        return "{g}" + s + "{/}";
    }

    /** @ 模组联想：按模组 id、显示名或拼音匹配。 */
    private static boolean modLeadRows(String typed, String prefix, List<String> out, List<String> commits,
                                       List<Integer> flags, List<Integer> sources) {
        // A display name counts only when it differs from the id ignoring case. Such a name can be
        // matched by substring or, for an all-letter input, by pinyin. An id equal to the input is
        // skipped, and the commit always uses "@" plus the id.
        for (String id : LeiSearchIndex.modsWithItems()) {
            if (out.size() >= SUGGEST_CAPACITY) {
                break;
            }
            String name = LeiItemSource.modDisplayName(id);
            boolean named = name != null && !name.isEmpty() && !name.equalsIgnoreCase(id);
            boolean hit = id.toLowerCase(Locale.ROOT).startsWith(typed)
                    || (named && name.toLowerCase(Locale.ROOT).contains(typed))
                    || (named && typed.matches("[a-z]+") && LeiPinyin.matches(name, typed));
            if (!hit || id.equalsIgnoreCase(typed)) {
                continue;
            }
            String shown = named ? mark("@" + id) + " " + name : mark("@" + id);
            addLeadRow(out, commits, flags, sources, shown, prefix + "@" + id);
        }
        return !out.isEmpty();
    }

    /** 联想下拉点击：滚动条开始拖拽，或采纳命中行。返回是否由联想框消费。 */
    public static boolean hitSuggestDropdown(double screenX, double screenY) {
        // The scroll bar is tested first, in screen coordinates. A press there starts dragging and
        // jumps the scroll to the pressed position.
        if (suggestBarPressed(screenX, screenY)) {
            suggestBarDragging = true;
            suggestBarDragged(screenY);
            return true;
        }
        double localX = screenToLocalX(screenX);
        double localY = screenToLocalY(screenY);
        // Local coordinates are floored before the row test, because the row bounds are integer
        // panel-local values.
        int hit = suggestCellIndexLocal((int) Math.floor(localX), (int) Math.floor(localY));
        boolean inside = insideSuggestBoxLocal(localX, localY);
        logClick(hit, inside, localX, localY);
        // The visible row plus suggestScroll gives the candidate index, so a click maps correctly
        // on a scrolled page.
        if (hit >= 0) {
            int index = suggestScroll + hit;
            if (index >= 0 && index < suggestions.size()) {
                commitSuggestion(index);
                return true;
            }
        }
        // A click on a gap, a header or an out-of-range row is still consumed while it lies in the
        // box, so it does not reach items underneath.
        return inside;
    }

    /**
     * A scale within 0.001 of 1 returns the screen value unchanged. Otherwise the origin is
     * subtracted and the result divided. Example: origin 100, scale 2 and screen x 160 give local
     * 30.
     */
    private static double screenToLocalX(double screenX) {
        float scale = Math.max(0.01F, LeiPanel.inputScale());
        if (Math.abs(scale - 1.0F) <= 0.001F) {
            return screenX;
        }
        return (screenX - LeiPanel.inputOriginX()) / scale;
    }

    private static double screenToLocalY(double screenY) {
        float scale = Math.max(0.01F, LeiPanel.inputScale());
        if (Math.abs(scale - 1.0F) <= 0.001F) {
            return screenY;
        }
        return (screenY - LeiPanel.inputOriginY()) / scale;
    }

    /** 联想点击落格诊断日志（去重）。 */
    private static void logClick(int hit, boolean inside, double localX, double localY) {
        String sig = "落到第几格=" + hit + " 在框内=" + inside + " 局部=" + (int) localX + "," + (int) localY
                + " 滚动=" + suggestScroll + " 锚点=" + suggestHoverRow;
        if (sig.equals(clickLogSig)) {
            return;
        }
        clickLogSig = sig;
        LeiDiag.info("[LEI诊断] 点联想：{}", sig);
    }

    private static String clickLogSig = "";
    /** 滚动条抓取热区最小宽（px，绘制仍 3px）。 */
    private static final int SUGGEST_BAR_MIN_HIT = 9;

    /**
     * Zeroing the row count makes every hit test report "no dropdown" until the next overlay
     * render records rows again.
     */
    static void clearSuggestHit() {
        suggestRowCount = 0;
    }

    /**
     * 采纳联想行：前缀行替换末词并保留前面的词；其它行整串写入并执行搜索。分组标题不可采纳。
     */
    public static void commitSuggestion(int index) {
        // Prefix rows replace only the last word: "iron co" with value "color:" becomes "iron
        // color:". Focus stays on, and suggestShownKey is cleared so the next refresh treats the
        // list as new. Every other row goes through commitSearchText and then submitSearch, which
        // runs the search and drops focus.
        if (index < 0 || index >= suggestions.size() || isGroupHead(index)) {
            return;
        }
        String value = commitValueOf(index);
        if (isPrefixSuggestion(index)) {
            String cur = searchText.toString();
            int sp = cur.lastIndexOf(' ');
            if (sp < 0) {
                searchText.setLength(0);
                searchText.append(value);
            } else {
                searchText.setLength(sp + 1);
                searchText.append(value);
            }
            suggestSel = -1;
            suggestScroll = 0;
            suggestShownKey = "";
            LeiSearchIndex.cachedSearchHits = null;
            LeiPanel.saveState();
        } else {
            commitSearchText(value);
            submitSearch();
        }
    }

    /** 渲染联想下拉（框 + 可滚动候选行 + 右对齐角标），同时记录命中几何。 */
    static void renderSuggestOverlay(GuiGraphics g, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        // Geometry is reset before any early return, so a closed dropdown leaves no stale hit
        // rectangles or scroll bar for the mouse handlers.
        suggestRowCount = 0;
        suggestVisibleRows = 0;
        suggestBarRect[0] = -1; // 每帧重判
        // This return comes before renderSuggestFrame pushes the pose stack, so the popPose at the
        // end runs only on the drawing path, where it is balanced.
        if (suggestions.isEmpty() || !searchFocused) { return; }
        // The box sits at the hub card position. Its width reaches x 140 and never drops below 24,
        // and its height runs down to the content bottom.
        int sx = bx + LeiLayout.hubCardX(0);
        int sy = by + LeiLayout.hubCardRowY();
        int w = Math.max(24, 140 - LeiLayout.hubCardX(0));
        int boxH = Math.max(24, LeiLayout.contentBottom() - LeiLayout.hubCardRowY());
        int total = suggestions.size();
        float panelScale = Math.max(0.01F, LeiPanel.inputScale());
        int inner = Math.max(8, boxH - 1);
        /* 每页最多 20 行，超出的用滚轮翻。 */
        int slots = Math.max(1, Math.min(SUGGEST_CAPACITY, Math.min(20, Math.max(1, total))));
        int[] fit = LeiTooltipPlacement.fitRows(inner, slots,
                SUGGEST_GLYPH_H, SUGGEST_MAX_GAP);
        int glyphH = fit[0];
        // 9 is the vanilla font line height, so textScale shrinks full-size text to the fitted
        // glyph height.
        float textScale = glyphH / 9.0F;
        suggestVisibleRows = slots;
        suggestScroll = Math.max(0, Math.min(suggestScroll, Math.max(0, total - suggestVisibleRows)));
        int from = suggestScroll;
        int visible = Math.max(1, Math.min(slots, total - from));
        boolean scrollable = total > suggestVisibleRows;
        int barW = 3;
        /* 角标预留宽＝可见行里最宽的角标。 */
        int textW = Math.max(8, Math.round((w - 4) / Math.max(0.1f, textScale)));
        int badgeW = badgeReserve(mc, from, visible, textW);
        // Geometry is logged only when one of these values changes, not every frame.
        String geomSig = glyphH + "/" + fit[1] + "/" + slots + "/" + boxH
                + "/" + LeiLayout.stretchH() + "/" + badgeW;
        if (!geomSig.equals(suggestLoggedGeom)) {
            suggestLoggedGeom = geomSig;
            LeiDiag.info("[LEI诊断] 联想框：上={} 下={} 每条={}px×{} 条（每页最多 20 条，候选总数不限、超出的用滚轮翻；面板高={} 纵向拉伸={}）角标预留={}px（= 可见行里最宽的角标，含英文 syntax/codex；上限四成行宽）",
                    sy, sy + boxH, LeiTooltipPlacement.slotHeight(inner, slots), slots,
                    LeiLayout.bookH(), LeiLayout.stretchH(), badgeW);
        }
        renderSuggestFrame(g, sx, sy, w, boxH);
        int innerTop = sy + 1;
        int textH = Math.max(1, Math.round(9.0f * textScale));
        /* 右缘让出滚动条宽。 */
        int badgePad = scrollable ? barW + 3 : 3;
        // Badges are right-aligned. Their x is the right edge minus the padding minus the reserved
        // badge width converted to screen pixels.
        int badgeX = sx + w - badgePad - Math.round(badgeW * textScale);
        // The hovered row is worked out from mouseX/mouseY in the same coordinate space as sx and
        // w, with the same band layout as the rows drawn below.
        int hovered = LeiTooltipPlacement.hitRow(inner, slots, innerTop, visible, mouseX, mouseY, sx, w);
        logHover(mouseX, mouseY, hovered, sx, sy, w, boxH, fit);
        for (int row = 0; row < visible; row++) {
            int i = from + row;
            String text = suggestions.get(i);
            int bandTop = LeiTooltipPlacement.rowTopOf(inner, slots, innerTop, row);
            int bandH = LeiTooltipPlacement.rowHeightOf(inner, slots, row);
            /* 末行不越过框底。 */
            int bandBottom = Math.min(bandTop + bandH, sy + boxH - 1);
            boolean head = isGroupHead(i);
            boolean sel = !head && i == suggestSel; // 分组标题既不高亮也不采纳
            boolean hov = !head && hovered == row;
            if (sel || hov) {
                g.fill(sx + 1, bandTop, sx + w - 1, Math.max(bandTop + 1, bandBottom),
                        hov ? 0xCC2E6E9E : 0x992E6E9E);
            }
            int textY = bandTop + Math.max(0, (bandH - textH) / 2); // 行内上下居中
            // budget is in unscaled units. availBudget converts the gap between the text start and
            // 4 pixels before the badge back into unscaled units, and the smaller of the two wins.
            int budget = Math.max(8, textW - badgeW - 2);
            /* 文字不压到角标上。 */
            int availBudget = Math.max(0, Math.round((badgeX - 4 - (sx + 3)) / textScale));
            budget = Math.min(budget, availBudget);
            // Only marked rows are split; plain item or codex names are drawn whole.
            Component row0 = Component.literal(text.indexOf("{g}") >= 0 ? LeiSuggestLogic.leftPart(text) : text);
            String desc = LeiSuggestLogic.rightPart(text);
            /* 说明段最多占一半预算，右对齐到角标左侧。 */
            int descBudget = desc.isEmpty() ? 0 : Math.min(mc.font.width(desc), Math.max(0, budget / 2));
            // Example: budget 120 with a description 80 wide gives descBudget 60 and leftBudget
            // 120 - 60 - 4 = 56. leftBudget never drops below 10.
            int leftBudget = desc.isEmpty() ? Math.max(10, budget) : Math.max(10, budget - descBudget - 4);
            Component leftDraw = mc.font.width(row0) <= leftBudget ? row0
                    : Component.literal(LeiRenderUtil.clipStyled(mc, row0, leftBudget));
            LeiRenderUtil.drawScaledText(g, mc, leftDraw, sx + 3, textY,
                    head ? 0xFF878FA5 : (sel || hov ? 0xFFFFFFFF : 0xFFCFE4F5), textScale); // 悬停/选中字提亮
            if (!desc.isEmpty()) {
                // The description ends 4 pixels before the badge, but never starts left of the
                // row's text inset.
                int descX = Math.max(sx + 3, badgeX - 4 - Math.round(descBudget * textScale));
                LeiRenderUtil.drawScaledText(g, mc,
                        Component.literal(LeiRenderUtil.clipStyled(mc, Component.literal(desc), descBudget)),
                        descX, textY, 0xFF878FA5, textScale);
            }
            // Header rows and lead-character rows draw no badge, which matches badgeReserve
            // ignoring them when it sizes the reserve.
            if (!head && !isNoBadge(i)) {
                drawSourceBadge(g, mc, badgeOf(sourceOf(i), text), badgeX, textY, textScale, badgeW);
            }
            // Local and screen rectangles are written for the same row in the same pass, so the
            // local and screen hit tests see one layout. The height is at least 1 so even a
            // clipped last row stays hittable.
            suggestRowTop[row] = bandTop;
            /* 命中几何：本地坐标与屏幕坐标各记一份。 */
            suggestRowLocal[row * 4] = sx;
            suggestRowLocal[row * 4 + 1] = bandTop;
            suggestRowLocal[row * 4 + 2] = w;
            suggestRowLocal[row * 4 + 3] = Math.max(1, bandBottom - bandTop);
            suggestRowRect[row * 4] = localToScreenX(sx, panelScale);
            suggestRowRect[row * 4 + 1] = localToScreenY(bandTop, panelScale);
            suggestRowRect[row * 4 + 2] = Math.max(1, Math.round(w * panelScale));
            suggestRowRect[row * 4 + 3] = Math.max(1, Math.round((bandBottom - bandTop) * panelScale));
        }
        // The count is published only after every visible row is recorded, so a hit test never
        // reads a partly filled table.
        suggestRowCount = visible;
        if (scrollable) {
            renderSuggestScrollbar(g, sx, sy, w, boxH, barW, panelScale);
        }
        g.pose().popPose(); // 与 renderSuggestFrame 的 pushPose 配对
    }

    /** 联想框背景与边框；抬高 z 并压栈（由 {@link #renderSuggestOverlay} 出栈）。 */
    private static void renderSuggestFrame(GuiGraphics g, int sx, int sy, int w, int boxH) {
        // The pose is raised by 560 on z so the box draws above the panel content behind it. The
        // push is left open here and popped at the end of renderSuggestOverlay.
        g.pose().pushPose();
        g.pose().translate(0.0F, 0.0F, 560.0F);
        g.fill(sx, sy, sx + w, sy + boxH, 0xE6141A22);
        g.fill(sx, sy, sx + w, sy + 1, 0xFF2E3B4C);
        g.fill(sx, sy + boxH - 1, sx + w, sy + boxH, 0xFF2E3B4C);
        g.fill(sx, sy, sx + 1, sy + boxH, 0xFF2E3B4C);
        g.fill(sx + w - 1, sy, sx + w, sy + boxH, 0xFF2E3B4C);
    }

    /** 候选细滚动条：轨道 + 拇指，并记录加宽的拖拽命中框（屏幕坐标）。 */
    private static void renderSuggestScrollbar(GuiGraphics g, int sx, int sy, int w, int boxH,
                                               int barW, float panelScale) {
        // The knob size follows the visible share of the list and is at least 6. Example: trackH
        // 100, 20 visible rows and 50 total give knobH 40. A scroll of 15 out of a maximum of 30
        // puts the knob 30 pixels down the track.
        int total = suggestions.size();
        int from = suggestScroll;
        int trackX = sx + w - barW, trackTop = sy + 1, trackH = Math.max(1, boxH - 2);
        int knobH = Math.max(6, Math.round((float) trackH * suggestVisibleRows / total));
        int knobY = trackTop + Math.round((float) (trackH - knobH) * from / Math.max(1, total - suggestVisibleRows));
        g.fill(trackX, trackTop, trackX + barW, trackTop + trackH, 0x33FFFFFF);
        g.fill(trackX, knobY, trackX + barW, knobY + knobH, 0xFFFFFFFF);
        /* 命中框加宽居中。 */
        int hitW = Math.max(SUGGEST_BAR_MIN_HIT, Math.round((barW + 2) * panelScale));
        int pad = Math.max(0, (hitW - Math.round(barW * panelScale)) / 2);
        suggestBarRect[0] = localToScreenX(trackX, panelScale) - pad;
        suggestBarRect[1] = localToScreenY(trackTop, panelScale);
        suggestBarRect[2] = hitW;
        suggestBarRect[3] = Math.max(1, Math.round(trackH * panelScale));
        logBarRect(panelScale);
    }

    private static void logBarRect(float panelScale) {
        String sig = Arrays.toString(suggestBarRect) + " 缩放=" + panelScale;
        if (sig.equals(barLogSig)) {
            return; // 稳定不刷
        }
        barLogSig = sig;
        LeiDiag.info("[LEI诊断] 联想拉手：判定框={} 面板缩放={}", Arrays.toString(suggestBarRect), panelScale);
    }

    private static String barLogSig = "";

    /**
     * Adds the panel's screen origin to the scaled local value, which inverts screenToLocalX
     * whenever the scale is not 1.
     */
    private static int localToScreenX(int localX, float panelScale) {
        return LeiPanel.inputOriginX() + Math.round(localX * panelScale);
    }

    private static int localToScreenY(int localY, float panelScale) {
        return LeiPanel.inputOriginY() + Math.round(localY * panelScale);
    }

    /** 联想候选滚轮滚动（true=已消费）：仅在候选超出可见行且光标在联想列内时生效。 */
    static boolean suggestScrolled(double mx, double my, double deltaY,
                                   int screenWidth, int screenHeight) {
        // Wheel scrolling applies only outside adjust mode, with rows drawn, and when the list is
        // longer than one page; otherwise the event is passed on.
        if (LeiPanel.adjustMode || suggestRowCount <= 0 || suggestions.size() <= suggestVisibleRows) {
            return false;
        }
        // The test uses the screen-space column with 2 pixels of slack above and below, so the
        // wheel still scrolls right at the box edges.
        if (!insideSuggestColumn(mx, my)) {
            return false;
        }
        int max = Math.max(0, suggestions.size() - suggestVisibleRows);
        int before = suggestScroll;
        // Each notch moves exactly one row whatever its magnitude, because only the sign of deltaY
        // counts. A positive deltaY (wheel up) moves toward the top.
        suggestScroll = Math.max(0, Math.min(suggestScroll - (int) Math.signum(deltaY), max));
        /* 悬停锚点随滚动平移。 */
        shiftHoverAnchor(suggestScroll - before);
        logScroll(mx, my, deltaY, before);
        return true;
    }

    /** 联想滚轮诊断日志（去重）。 */
    private static void logScroll(double mx, double my, double deltaY, int before) {
        String sig = "滚前=" + before + " 滚后=" + suggestScroll
                + " 可见行=" + suggestVisibleRows + " 总候选=" + suggestions.size()
                + " delta=" + deltaY + " 光标=" + (int) mx + "," + (int) my
                + " 锚点=" + suggestHoverRow
                + " 首行=" + (suggestions.isEmpty() ? "-" : suggestions.get(Math.min(suggestScroll, suggestions.size() - 1)));
        if (sig.equals(scrollLogSig)) {
            return;
        }
        scrollLogSig = sig;
        LeiDiag.info("[LEI诊断] 联想滚轮：{}", sig);
    }

    private static String scrollLogSig = "";

    public static final float INDEX_HINT_SCALE = 1.0f;

    /** 是否按在联想滚动条命中框内（屏幕坐标）。 */
    public static boolean suggestBarPressed(double mx, double my) {
        // x = -1 marks a frame without a scroll bar, so no press can hit it.
        return suggestBarRect[0] >= 0
                && mx >= suggestBarRect[0] && mx < suggestBarRect[0] + suggestBarRect[2]
                && my >= suggestBarRect[1] && my < suggestBarRect[1] + suggestBarRect[3];
    }

    /** 光标是否在联想列区（屏幕坐标，上下各放宽 2px）。 */
    public static boolean insideSuggestColumn(double mx, double my) {
        // Built from the screen rectangles of the first and last visible rows, with 2 pixels of
        // slack above and below the box.
        if (suggestRowCount <= 0) {
            return false;
        }
        int x = suggestRowRect[0], w = suggestRowRect[2];
        int y = suggestRowRect[1], bh = suggestRowRect[(suggestRowCount - 1) * 4 + 1] + suggestRowRect[(suggestRowCount - 1) * 4 + 3] - y;
        return mx >= x && mx < x + w && my >= y - 2 && my < y + bh + 2;
    }

    /** 联想滚动条拖拽：按鼠标相对轨道位置映射首行下标。 */
    public static void suggestBarDragged(double my) {
        // The cursor's share of the track maps linearly onto the range 0..max. Example: trackTop
        // 50, trackH 100, y 75 and max 30 give ratio 0.25, and round(7.5) sets the scroll to 8.
        // Positions above or below the track clamp to the ends.
        if (suggestBarRect[0] < 0) {
            return;
        }
        int trackTop = suggestBarRect[1], trackH = Math.max(1, suggestBarRect[3]);
        int total = suggestions.size();
        int visible = Math.max(1, suggestVisibleRows);
        int max = Math.max(0, total - visible);
        float ratio = (float) (my - trackTop) / trackH;
        suggestScroll = Math.max(0, Math.min(Math.round(ratio * max), max));
    }

    /** 以「lei:」（含全角冒号）开头＝模组查询。 */
    public static boolean isModuleQuery(String q) {
        // Both the ASCII colon and the full-width colon U+FF1A count, after trimming and
        // lower-casing.
        String t = q.trim().toLowerCase(Locale.ROOT);
        return t.startsWith("lei:") || t.startsWith("lei：");
    }

    /** 索引构建进度提示；未在构建时返 null。 */
    public static Component indexHintText() {
        // Returns null while no index build runs. The translation with an ETA is used only when
        // the ETA is zero or more.
        if (!LeiRecipeCache.indexBuilding()) {
            return null;
        }
        int eta = LeiRecipeCache.indexEtaSeconds();
        return eta >= 0
                ? Component.translatable("gui.lazy_enough_items.lei.index_building_eta",
                LeiRecipeCache.indexProgressPercent(), eta)
                : Component.translatable("gui.lazy_enough_items.lei.index_building",
                LeiRecipeCache.indexProgressPercent());
    }

    /** 索引提示字号：默认字号放得下就用，否则按九分之一档缩小，低于 3/9 则不显示（返 0）。 */
    public static float indexHintScale(Minecraft mc, Component text, int room) {
        // No room means no hint. The default scale is kept when the text fits. Otherwise the scale
        // drops to whole ninths. Example: fullW 200 and room 80 give floor(3.6) = 3 and a scale of
        // 3/9, while room 60 gives floor(2.7) = 2 and the hint is hidden.
        if (room <= 0) {
            return 0.0F;
        }
        int fullW = Math.max(1, mc.font.width(LeiRenderUtil.globalBold(text)));
        float base = LeiRenderUtil.snappedScale(0.4F);
        if (Math.round(fullW * base) <= room) {
            return base;
        }
        int notch = (int) Math.floor(room * 9.0 / fullW);
        return notch >= 3 ? notch / 9.0F : 0.0F;
    }

    /** 渲染搜索框：输入文本、索引提示、✕ 清空与右侧帮助按钮，并刷新联想。 */
    public static void renderSearchBox(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        // The box starts 7 pixels in and 6 pixels down and is 14 high, the same band that
        // inSearchBarRow treats as the search row.
        int sx = bx + 6 + 1;
        int sy = by + 6;
        int sw = LeiLayout.contentWidth() - 2;
        int sh = 14;
        renderSearchFrame(graphics, sx, sy, sw, sh);
        String iconClear = "×";
        String iconRules = I18n.get("gui.lazy_enough_items.lei.icon_rules");
        String iconSyntax = I18n.get("gui.lazy_enough_items.lei.icon_syntax");
        String iconGesture = I18n.get("gui.lazy_enough_items.lei.icon_gesture");
        String pipe = " | ";
        // The joined help line is used only to pick one scale hs for all help glyphs. The pieces
        // are then measured at that scale one by one.
        String helpLine = iconClear + pipe + iconRules + pipe + iconSyntax + pipe + iconGesture;
        float hs = LeiRenderUtil.fitScale(mc, Component.literal(helpLine).withStyle(LeiRenderUtil.smallLabelStyle()),
                64, 0.4F, 0.3F);
        int wClear = Math.round(mc.font.width(Component.literal(iconClear).withStyle(LeiRenderUtil.smallLabelStyle()))
                * hs);
        int wR = Math.round(mc.font.width(Component.literal(iconRules).withStyle(LeiRenderUtil.smallLabelStyle())) * hs);
        int wS = Math.round(mc.font.width(Component.literal(iconSyntax).withStyle(LeiRenderUtil.smallLabelStyle())) * hs);
        int wG = Math.round(mc.font.width(Component.literal(iconGesture).withStyle(LeiRenderUtil.smallLabelStyle()))
                * hs);
        int wP = Math.round(mc.font.width(Component.literal(pipe).withStyle(LeiRenderUtil.smallLabelStyle())) * hs);
        /* 从右往左排：手势 | 语法 | 规则 | ✕。 */
        int hR = sx + sw - 5;
        int gEnd = hR;
        int gStart = hR - wG;
        hR -= wG + wP;
        int sEnd = hR;
        int sStart = hR - wS;
        hR -= wS + wP;
        int rEnd = hR;
        int rStart = hR - wR;
        hR -= wR + wP;
        int clearEnd = hR;
        int clearStart = hR - wClear;
        // Stored relative to sx so click handlers can compare them against a position measured
        // from the box's left edge.
        helpSegStart[2] = gStart - sx;
        helpSegEnd[2] = gEnd - sx;
        helpSegStart[0] = rStart - sx;
        helpSegEnd[0] = rEnd - sx;
        helpSegStart[1] = sStart - sx;
        helpSegEnd[1] = sEnd - sx;
        int textX = sx + 4;
        // Text stops 6 pixels before the clear button and keeps at least 24 pixels.
        int textW = Math.max(24, clearStart - 6 - textX);
        // Vertically centres text at scale 0.55: round(9 × 0.55) = 5, so ty = sy + (14 - 5 + 1) /
        // 2 = sy + 5.
        int ty = sy + (sh - Math.round(9 * 0.55F) + 1) / 2;
        String text = searchText.toString();
        // Input text is drawn first because its right end bounds the index hint drawn next.
        int rowTextEndX = renderSearchInputText(graphics, mc, textX, textW, sy, sh, ty, text, mouseX, mouseY);
        renderIndexHintAndClear(graphics, mc, sx, sy, sh, hs, text, mouseX, mouseY, clearStart, wClear, iconClear, pipe,
                rowTextEndX);
        int hty = sy + (sh - Math.round(mc.font.lineHeight * hs)) / 2;
        int clearDrawX = clearStart - 2;
        // Hover tests use the raw mouse position against the absolute button ranges computed
        // above, limited to the box's height.
        boolean magHover = mouseX >= rStart && mouseX < rEnd && mouseY >= sy && mouseY < sy + sh;
        LeiRenderUtil.renderTextButton(graphics, mc, rStart, hty,
                Component.literal(iconRules).withStyle(LeiRenderUtil.smallLabelStyle()), LeiSearch.rulesHelpOpen,
                magHover, hs);
        LeiRenderUtil.drawScaledText(graphics, mc,
                Component.literal(pipe).withColor(0xFF878FA5).withStyle(LeiRenderUtil.smallLabelStyle()), rEnd, hty,
                0xFF878FA5, hs);
        if (magHover) {
            LeiRenderUtil.renderTooltip(graphics, mc,
                    List.of(Component.translatable("gui.lazy_enough_items.module.desc.rules"),
                    Component.translatable("gui.lazy_enough_items.lei.help_click_full").withStyle(ChatFormatting.BOLD)),
                    mouseX, mouseY);
        }
        boolean bookHover = mouseX >= sStart && mouseX < sEnd && mouseY >= sy && mouseY < sy + sh;
        LeiRenderUtil.renderTextButton(graphics, mc, sStart, hty,
                Component.literal(iconSyntax).withStyle(LeiRenderUtil.smallLabelStyle()), LeiSearch.helpOpen, bookHover,
                hs);
        LeiRenderUtil.drawScaledText(graphics, mc,
                Component.literal(pipe).withColor(0xFF878FA5).withStyle(LeiRenderUtil.smallLabelStyle()), sEnd, hty,
                0xFF878FA5, hs);
        if (bookHover) {
            LeiRenderUtil.renderTooltip(graphics, mc,
                    List.of(Component.translatable("gui.lazy_enough_items.module.desc.syntax"),
                    Component.translatable("gui.lazy_enough_items.lei.help_click_full").withStyle(ChatFormatting.BOLD)),
                    mouseX, mouseY);
        }
        boolean handHover = mouseX >= gStart && mouseX < gEnd && mouseY >= sy && mouseY < sy + sh;
        LeiRenderUtil.renderTextButton(graphics, mc, gStart, hty,
                Component.literal(iconGesture).withStyle(LeiRenderUtil.smallLabelStyle()), LeiSearch.gestureHelpOpen,
                handHover, hs);
        if (handHover) {
            LeiRenderUtil.renderTooltip(graphics, mc,
                    List.of(Component.translatable("gui.lazy_enough_items.module.desc.gesture"),
                    Component.translatable("gui.lazy_enough_items.lei.help_click_full").withStyle(ChatFormatting.BOLD)),
                    mouseX, mouseY);
        }
        // The click tip shows only for an unfocused empty box, left of the clear area, and not
        // over the placeholder, which has its own tooltip.
        if (!searchFocused && text.isEmpty() && mouseY >= sy && mouseY < sy + sh && mouseX >= textX
                && mouseX < clearDrawX - 2 && (leiHintStart < 0 || mouseX < leiHintStart || mouseX >= leiHintEnd)) {
            LeiRenderUtil.renderTooltip(graphics, mc,
                    Component.translatable("gui.lazy_enough_items.lei.search_click_tip"), mouseX, mouseY);
        }
        // Refreshing last means the suggestion lists that the overlay and the key handlers read
        // reflect this frame's text.
        refreshSuggestions(text);
    }

    /** 搜索框底框：聚焦时用悬停样式，否则浅底 + 描边 + 内凹斜面。 */
    private static void renderSearchFrame(GuiGraphics graphics, int sx, int sy, int sw, int sh) {
        // Focus switches the frame to the entry-hover look; otherwise a filled box with a
        // one-pixel outline and an inset bevel is drawn.
        if (searchFocused) {
            LeiRenderUtil.drawEntryHover(graphics, sx, sy, sw, sh);
        } else {
            graphics.fill(sx, sy, sx + sw, sy + sh, 0xFFD3E3F4);
            graphics.fill(sx, sy, sx + sw, sy + 1, 0xFF46576C);
            graphics.fill(sx, sy + sh - 1, sx + sw, sy + sh, 0xFF46576C);
            graphics.fill(sx, sy, sx + 1, sy + sh, 0xFF46576C);
            graphics.fill(sx + sw - 1, sy, sx + sw, sy + sh, 0xFF46576C);
            LeiRenderUtil.drawInsetBevel(graphics, sx, sy, sw, sh);
        }
    }

    /**
     * 输入区文字：未聚焦且空 → 可点提示语；聚焦且空 → 灰色提示 + 光标；有文字 → 尾部可见文本、
     * 前缀补全幽灵字与光标。返回本行文字右端 x。
     */
    private static int renderSearchInputText(GuiGraphics graphics, Minecraft mc, int textX, int textW, int sy, int sh,
            int ty, String text, int mouseX, int mouseY) {
        // The hint and clear bounds are reset here every frame. renderIndexHintAndClear sets the
        // clear bounds again, so it must run after this method.
        int rowTextEndX = textX;
        leiHintStart = -1;
        leiHintEnd = -1;
        clearBtnStart = -1;
        clearBtnEnd = -1;
        // Three cases: unfocused and empty shows a clickable placeholder, focused and empty shows
        // a grey hint with a blinking caret, and non-empty text shows its visible tail.
        if (text.isEmpty() && !searchFocused) {
            String ph = I18n.get("gui.lazy_enough_items.lei.search");
            float phScale = 0.45F;
            Component phComp = Component.literal(ph).withStyle(LeiRenderUtil.smallLabelStyle());
            // Widths go through globalBold and snappedScale so they match how drawScaledText
            // renders, keeping the hover range on the drawn glyphs.
            int phW = Math.round(mc.font.width(LeiRenderUtil.globalBold(phComp)) * LeiRenderUtil.snappedScale(phScale));
            rowTextEndX = textX + phW;
            boolean phHover = mouseX >= textX && mouseX < textX + phW && mouseY >= sy && mouseY < sy + sh;
            int phTy = sy + (sh - Math.round(mc.font.lineHeight * phScale)) / 2;
            LeiRenderUtil.renderTextButton(graphics, mc, textX, phTy, phComp, false, phHover, phScale);
            leiHintStart = textX;
            leiHintEnd = textX + phW;
            if (phHover) {
                LeiRenderUtil.renderTooltip(graphics, mc,
                        LeiRenderUtil.markedText(I18n.get("gui.lazy_enough_items.lei.search_hover_tip")),
                        mouseX, mouseY);
            }
        } else if (text.isEmpty()) {
            // The hint is cut to textW in unscaled font units before being drawn at scale 0.45.
            String hint = mc.font.plainSubstrByWidth(I18n.get("gui.lazy_enough_items.lei.search_empty_hint"), textW);
            float hScale = 0.45F;
            int hTy = sy + (sh - Math.round(9.0F * hScale)) / 2;
            rowTextEndX = textX + Math.round(mc.font.width(LeiRenderUtil.globalBold(Component.literal(hint)))
                    * LeiRenderUtil.snappedScale(hScale));
            LeiRenderUtil.drawScaledText(graphics, mc,
                    Component.literal(hint).withStyle(LeiRenderUtil.smallLabelStyle()), textX, hTy, 0xFF878FA5, hScale);
            // The caret alternates every 500 milliseconds, visible during even half-second
            // intervals.
            if (searchFocused && System.currentTimeMillis() / 500L % 2L == 0L) {
                LeiRenderUtil.drawScaledText(graphics, mc, Component.literal("|"), textX, hTy, 0xFF413F54, hScale);
            }
        } else {
            String shown = text;
            // Characters are dropped from the front so the end of long input, where typing
            // happens, stays visible.
            String clipped = tailFitting(mc, shown, textW);
            LeiRenderUtil.drawScaledText(graphics, mc, Component.literal(clipped), textX, ty, 0xFF413F54, 0.55F);
            int clippedW = Math.round(mc.font.width(LeiRenderUtil.globalBold(Component.literal(clipped)))
                    * LeiRenderUtil.snappedScale(0.55F));
            int caretX = textX + clippedW;
            rowTextEndX = textX + clippedW;
            if (searchFocused) {
                /* 前缀补全的剩余部分以灰字画在光标后。 */
                String sug = suggestPrefix();
                if (sug != null) {
                    String last = text.substring(text.lastIndexOf(' ') + 1);
                    if (sug.length() > last.length()) {
                        LeiRenderUtil.drawScaledText(graphics, mc, Component.literal(sug.substring(last.length())),
                                caretX, ty, 0xFF878FA5, 0.55F);
                        rowTextEndX = Math.max(rowTextEndX,
                                caretX + Math.round(mc.font.width(sug.substring(last.length()))
                                * LeiRenderUtil.snappedScale(0.55F)));
                    }
                }
            }
            // The caret is drawn at the end of the real text, so it sits before any ghost
            // completion.
            if (searchFocused && System.currentTimeMillis() / 500L % 2L == 0L) {
                LeiRenderUtil.drawScaledText(graphics, mc, Component.literal("|"), caretX, ty, 0xFF413F54, 0.55F);
            }
        }
        return rowTextEndX;
    }

    /** 索引构建提示（✕ 左侧，放得下才画）与 ✕ 清空按钮及其提示。 */
    private static void renderIndexHintAndClear(GuiGraphics graphics, Minecraft mc, int sx, int sy, int sh, float hs,
            String text, int mouseX, int mouseY, int clearStart, int wClear, String iconClear, String pipe,
            int rowTextEndX) {
        // The hint must fit between the end of the input text plus 4 pixels and 6 pixels before
        // the clear button. indexHintScale returns 0 when it cannot, and nothing is drawn.
        Component idxText = indexHintText();
        if (idxText != null) {
            int idxRight = clearStart - 6;
            float idxScale = indexHintScale(mc, idxText, idxRight - rowTextEndX - 4);
            if (idxScale > 0.0F) {
                int idxW = Math.round(mc.font.width(LeiRenderUtil.globalBold(idxText)) * idxScale);
                LeiRenderUtil.drawScaledText(graphics, mc, idxText, idxRight - idxW,
                        sy + (sh - Math.round(9.0F * idxScale)) / 2, 0xFF3E82AC, idxScale);
            }
        }
        int hty = sy + (sh - Math.round(mc.font.lineHeight * hs)) / 2;
        int clearEnd = clearStart + wClear;
        boolean clearActive = !text.isEmpty();
        int clearDrawX = clearStart - 2;
        int clearDrawY = hty;
        // The clickable area reaches CLEAR_HIT_PAD pixels past each side of the drawn ✕, which
        // eases clicking a small glyph.
        int clearHitX = clearDrawX - CLEAR_HIT_PAD;
        int clearHitW = wClear + 2 * CLEAR_HIT_PAD;
        boolean clearHover = mouseX >= clearHitX && mouseX < clearHitX + clearHitW && mouseY >= sy && mouseY < sy + sh;
        // Hovering an active button turns it red, an active button is grey, and an empty box uses
        // the idle colour.
        int clearColor = clearHover && clearActive ? 0xFFB85C5C : clearActive ? 0xFF878FA5 : COLOR_CLEAR_IDLE;
        LeiRenderUtil.drawScaledText(graphics, mc,
                Component.literal(iconClear).withColor(clearColor).withStyle(LeiRenderUtil.smallLabelStyle()),
                clearDrawX, clearDrawY, clearColor, hs);
        LeiRenderUtil.drawScaledText(graphics, mc,
                Component.literal(pipe).withColor(0xFF878FA5).withStyle(LeiRenderUtil.smallLabelStyle()), clearEnd, hty,
                0xFF878FA5, hs);
        // Only a non-empty box exposes clear bounds, so clicks on the idle ✕ do nothing.
        if (clearActive) {
            clearBtnStart = clearHitX - sx;
            clearBtnEnd = clearHitX + clearHitW - sx;
        }
        if (clearHover) {
            LeiRenderUtil.renderTooltip(graphics, mc, Component.translatable("gui.lazy_enough_items.lei.clear"), mouseX,
                    mouseY);
        } else if (searchFocused && mouseX >= sx && mouseX < clearHitX && mouseY >= sy && mouseY < sy + sh) {
            LeiRenderUtil.renderTooltip(graphics, mc,
                    Component.translatable("gui.lazy_enough_items.lei.right_click_back"), mouseX, mouseY);
        }
    }

    /** 按当前文本重建展示用联想列表（聚焦且开启联想时）；文本变了则复位滚动与选中。 */
    private static void refreshSuggestions(String text) {
        // The displayed lists are rebuilt from scratch every frame. They stay empty when the box
        // is unfocused or suggestions are turned off in preferences.
        suggestions.clear();
        suggestCommit.clear();
        suggestFlags.clear();
        suggestSource.clear();
        suggestRowCount = 0;
        if (searchFocused && LeiUiPrefs.isSuggestEnabled()) {
            String key = text;
            // Any difference from the text shown last frame resets scroll, selection and hover
            // anchor, so a new list never opens at an old offset.
            boolean changed = !key.equals(suggestShownKey);
            List<String> list = computeSuggestions(text);
            if (!list.isEmpty()) {
                suggestions.addAll(list);
                // Commits and flags are copied only when the cache holds them. Otherwise
                // suggestCommit stays empty and commitValueOf derives each value from the display
                // text.
                if (suggestCommitCacheFilled) {
                    suggestCommit.addAll(suggestCommitCache);
                    suggestFlags.addAll(suggestFlagCache);
                }
                if (suggestSourceCacheFilled) {
                    suggestSource.addAll(suggestSourceCache);
                }
                if (changed) {
                    suggestScroll = 0;
                    suggestSel = -1;
                    suggestHoverRow = -1;
                }
                // Keeps a keyboard selection inside the rebuilt list. Example: selection 12 with 5
                // rows becomes 4.
                if (suggestSel >= Math.min(suggestions.size(), SUGGEST_CAPACITY)) {
                    suggestSel = Math.min(suggestions.size(), SUGGEST_CAPACITY) - 1;
                }
            } else if (changed) {
                suggestScroll = 0;
            }
            suggestShownKey = key;
            logSuggestContent(key);
        } else {
            // Clearing the shown key makes the next focus count as a change and reset the dropdown
            // state.
            suggestShownKey = "";
            suggestScroll = 0;
        }
    }

    /** 联想行的提交值：有登记提交值用之，否则从显示文本取语法部分；去掉标记。 */
    public static String commitValueOf(int index) {
        // When commit values exist they are index-parallel with suggestions; when they do not,
        // suggestCommit is empty and every row falls back to syntaxPartOf. Either way the markers
        // are stripped. An out-of-range index yields "".
        if (index >= 0 && index < suggestions.size()) {
            String raw = index < suggestCommit.size() ? suggestCommit.get(index) : syntaxPartOf(suggestions.get(index));
            return stripMarkers(raw);
        }
        return "";
    }

    /**
     * Splits using the prefix names currently in SYNTAX_KEYS, so display text is reduced to the
     * syntax a row would insert.
     */
    private static String syntaxPartOf(String shown) {
        return LeiSuggestLogic.syntaxPartOf(shown, registeredPrefixNames());
    }

    /** 句法表里以冒号结尾的前缀名（不含冒号）。 */
    private static List<String> registeredPrefixNames() {
        // Rebuilt on every call. A row is kept only when row[1] ends in ":" and is longer than the
        // colon: "color:" gives "color", while ":" alone is skipped.
        List<String> out = new ArrayList<>();
        for (String[] row : LeiSearch.SYNTAX_KEYS) {
            if (row.length > 1 && row[1] != null && row[1].endsWith(":") && row[1].length() > 1) {
                out.add(row[1].substring(0, row[1].length() - 1));
            }
        }
        return out;
    }

    /**
     * Delegates so that commit paths and callers outside this class strip markers the same way.
     */
    public static String stripMarkers(String s) {
        return LeiSuggestLogic.stripMarkers(s);
    }

    /**
     * Rows without a recorded source, for example when cacheSuggestions dropped mismatched
     * sources, badge as items.
     */
    private static int sourceOf(int index) {
        return index >= 0 && index < suggestSource.size() ? suggestSource.get(index) : SOURCE_ITEM;
    }

    /** 行角标：前缀行显示其分类，否则按来源显示。 */
    private static Component badgeOf(int source, String rowText) {
        // A prefix category takes priority over the source tag. Example: a row whose left part
        // starts with "cl:" shows the category of the syntax row for that prefix, whatever its
        // source.
        String cat = categoryOfPrefix(LeiSearchIndex.canonicalPrefix(prefixOfRow(rowText)));
        if (!cat.isEmpty()) {
            return Component.literal(cat).withColor(0xFF878FA5);
        }
        String s;
        switch (source) {
            case SOURCE_CODEX:
                s = "gui.lazy_enough_items.suggest.badge_codex";
                break;
            case SOURCE_VALUE:
                s = "gui.lazy_enough_items.suggest.badge_value";
                break;
            case SOURCE_SYNTAX:
                s = "gui.lazy_enough_items.suggest.badge_syntax";
                break;
            case SOURCE_CREATURE:
                s = "gui.lazy_enough_items.suggest.badge_creature";
                break;
            default:
                s = "gui.lazy_enough_items.suggest.badge_item";
                break;
        }
        return MutableComponent.create(Component.translatable(s).getContents()).withColor(0xFF878FA5);
    }

    /** 角标预留宽：可见行里最宽的角标，上限为行宽四成（不低于 12）。 */
    private static int badgeReserve(Minecraft mc, int from, int visible, int textW) {
        // Only badge-carrying rows on the visible page count. Example: textW 174 caps the reserve
        // at max(12, 174 × 2 / 5 = 69) = 69. With no badges the reserve is 0 and text gets the
        // full width.
        int w = 0;
        for (int row = 0; row < visible; row++) {
            int i = from + row;
            if (i >= 0 && i < suggestions.size() && !isGroupHead(i) && !isNoBadge(i)) {
                w = Math.max(w, mc.font.width(badgeOf(sourceOf(i), suggestions.get(i))));
            }
        }
        return w <= 0 ? 0 : Math.min(w, Math.max(12, textW * 2 / 5));
    }

    private static void drawSourceBadge(GuiGraphics graphics, Minecraft mc, Component badge, int x, int y,
            float textScale, int budget) {
        // The badge is clipped to the reserved width in unscaled units before being drawn at the
        // row's text scale, so a long category cannot overrun the row.
        LeiRenderUtil.drawScaledText(graphics, mc, Component.literal(LeiRenderUtil.clipStyled(mc, badge, budget)), x, y,
                0xFF878FA5, textScale);
    }

    /** Tab 取值循环：上次补全后的整串与所选候选；文本变了即失效。 */
    private static String valueCycleBase = null;
    /**
     * valueCycleBase is the full text right after the last Tab completion, and valueCycleAt is the
     * candidate it inserted. Any edit makes the text differ from the base, which restarts the
     * cycle.
     */
    private static String valueCycleAt = null;
    /** Tab 取值循环：首次补全时的候选列表。 */
    private static List<String> valueCycleCands = null;
    private static final int BADGE_W = 12;
    /** 清空 ✕ 命中区左右外扩（px）。 */
    private static final int CLEAR_HIT_PAD = 4;

    /**
     * Resets all three fields together so a stale candidate list is never reused with a new base.
     */
    private static void clearValueCycle() {
        valueCycleBase = null;
        valueCycleAt = null;
        valueCycleCands = null;
    }

    /** Tab 取值补全：末段替换为下一个取值候选，连续 Tab 循环；无候选返 false。 */
    private static boolean completeValue() {
        // The candidate list is reused only while the text still equals the text left by the
        // previous Tab. Example: candidates [A, B, C] give A on the first Tab, then B, then C, and
        // the fourth Tab wraps back to A.
        String text = searchText.toString();
        List<String> cands = text.equals(valueCycleBase) && valueCycleCands != null
                ? valueCycleCands : suggestValues();
        int sp = text.lastIndexOf(' ');
        // Without candidates the cycle is cleared and false is returned, so completePrefix moves
        // on to prefix completion.
        if (cands == null || cands.isEmpty()) {
            clearValueCycle();
            return false;
        }
        int next = 0;
        if (text.equals(valueCycleBase) && valueCycleAt != null) {
            int at = cands.indexOf(valueCycleAt);
            next = at < 0 ? 0 : (at + 1) % cands.size();
        }
        String chosen = cands.get(next);
        // Only the last word is replaced; earlier words and their trailing space stay.
        searchText.setLength(sp < 0 ? 0 : sp + 1);
        searchText.append(chosen);
        valueCycleAt = chosen;
        valueCycleCands = cands;
        valueCycleBase = searchText.toString();
        LeiSearchIndex.cachedSearchHits = null;
        LeiPanel.saveState();
        return true;
    }

    /** 联想行是否词法前缀联想（点选补全前缀，不直接搜索）。 */
    public static boolean isPrefixSuggestion(int index) {
        // Flags are compared by equality, so each row carries exactly one flag value and a row
        // without a flag entry is an ordinary row.
        return index >= 0 && index < suggestFlags.size() && suggestFlags.get(index) == FLAG_PREFIX;
    }

    /** 联想行是否分组标题（不可选）。 */
    public static boolean isGroupHead(int index) {
        return index >= 0 && index < suggestFlags.size() && suggestFlags.get(index) == FLAG_GROUP_HEAD;
    }

    /** 联想行是否不显示角标。 */
    public static boolean isNoBadge(int index) {
        return index >= 0 && index < suggestFlags.size() && suggestFlags.get(index) == FLAG_NO_BADGE;
    }

    /** 从 {@code from} 朝 {@code dir}（±1）找下一条非标题行。 */
    private static int nextSelectable(int from, int dir) {
        // The array is capped at SUGGEST_CAPACITY rows, and rows without a flag entry count as 0,
        // so they are selectable.
        int[] flags = new int[Math.min(suggestions.size(), SUGGEST_CAPACITY)];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = i < suggestFlags.size() ? suggestFlags.get(i) : 0;
        }
        return LeiSuggestLogic.nextSelectable(flags, flags.length, from, dir, FLAG_GROUP_HEAD);
    }

    /** 末词的前缀补全：末词是某前缀的开头（不含冒号、不以 @/# 起头）时返回补全文本；否则 null。 */
    public static String suggestPrefix() {
        // The last word is lower-cased. Words containing a colon, or starting with @ or #, are
        // left to the value and lead stages. The first completion entry whose key starts with the
        // word, and is not equal to it, wins, so list order decides.
        String text = searchText.toString();
        int sp = text.lastIndexOf(' ');
        String last = text.substring(sp + 1).toLowerCase(Locale.ROOT);
        if (last.isEmpty() || last.indexOf(':') >= 0 || last.startsWith("@") || last.startsWith("#")) {
            return null;
        }
        for (String[] n : LeiSearchIndex.prefixCompletions()) {
            if (n[0].startsWith(last) && !last.equals(n[0])) {
                return n[1];
            }
        }
        return null;
    }

    /** 末段为 {@code 名:值前缀} 时的取值补全候选（{@code 名:值文本}）；无则 null。 */
    public static List<String> suggestValues() {
        // Unlike valueSuggestions, this reads searchText directly. An empty value matches every
        // entry because every string starts with "". Entries are "name:valueText" without markers,
        // and null stands for no candidates.
        String text = searchText.toString();
        String token = text.substring(text.lastIndexOf(' ') + 1);
        int colon = token.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        String name = token.substring(0, colon).toLowerCase(Locale.ROOT);
        String canonical = LeiSearchIndex.canonicalPrefix(name);
        String value = token.substring(colon + 1).trim().toLowerCase(Locale.ROOT);
        String pool = LeiSearchIndex.prefixPool(canonical);
        if (pool == null || pool.isEmpty()) {
            return null;
        }
        List<String> starts = new ArrayList<>();
        for (String v : LeiSearchIndex.prefixValues(pool)) {
            if (v == null || v.isEmpty() || !startsWithValue(canonical, v, value)) {
                continue;
            }
            starts.add(name + ":" + LeiSearchIndex.valueText(canonical, v));
        }
        return starts.isEmpty() ? null : starts;
    }

    /** Tab：先试取值补全，再试前缀补全。 */
    public static boolean completePrefix() {
        // Value completion goes first, so Tab after "name:" cycles values instead of completing a
        // prefix.
        if (completeValue()) {
            return true;
        }
        String sug = suggestPrefix();
        if (sug == null) {
            return false;
        }
        String text = searchText.toString();
        int sp = text.lastIndexOf(' ');
        // The last word is replaced by the completion text while earlier words are kept.
        searchText.setLength(sp < 0 ? 0 : sp + 1);
        searchText.append(sug);
        // Prefix completion ends any value cycle, so the next Tab starts fresh on the new text.
        clearValueCycle();
        LeiSearchIndex.cachedSearchHits = null;
        LeiPanel.saveState();
        return true;
    }

    /** 当前搜索词（小写修剪）。 */
    static String searchQuery() {
        // Trimmed and lower-cased, so matchesSearch compares against one normal form.
        return searchText.toString().trim().toLowerCase(Locale.ROOT);
    }

    /** 物品是否匹配当前搜索：空格分词全部命中（「-」开头的词须不命中），再过滤器。 */
    static boolean matchesSearch(ItemStack stack) {
        // An empty stack or an empty query matches nothing. Every token must hit, except tokens
        // starting with "-", which must miss. Example: "iron -nugget" keeps iron items whose terms
        // do not match "nugget". A lone "-" is treated as an ordinary token.
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        String q = searchQuery();
        if (q.isEmpty()) {
            return false;
        }
        String registryPath = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        String modId = BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace();
        String display = stack.getHoverName().getString();
        for (String t : LeiSearchIndex.tokenize(q)) {
            boolean neg = t.length() > 1 && t.startsWith("-");
            String test = neg ? t.substring(1) : t;
            boolean hit = LeiSearchIndex.itemTermMatches(stack, display, registryPath, modId, test);
            if (neg) {
                if (hit) {
                    return false;
                }
            } else if (!hit) {
                return false;
            }
        }
        // Reached only when every token passed; the filter check runs after the text tests.
        return LeiSearchIndex.itemPassesFilters(stack);
    }

    /**
     * 页面输入模式：借用搜索框的文本与按键处理。
     * <p>{@link #pageInputLimit}＝最大字数；{@link #pageInputMultiline}＝按光标位置编辑。
     */
    static boolean pageInput = false;
    /**
     * Maximum search text length enforced by searchCharTyped; 128 unless page input sets another
     * limit.
     */
    static int pageInputLimit = 128;
    static boolean pageInputMultiline = false;
    /** 多行页面输入的光标位置（字符下标）。 */
    static int pageInputCaret = 0;

    /** 搜索框键盘：Esc/↑↓/Backspace/←→/Home/End/Enter/Tab；聚焦时吃掉其余按键。 */
    static boolean searchKeyPressed(int keyCode) {
        // Keys are handled only on the hub tab or during page input, and only while focused.
        // Returning false in every other case lets other handlers receive the key.
        if (!LeiPanel.isHubTab() && !pageInput) {
            return false;
        }
        if (!searchFocused) {
            return false;
        }
        if (keyCode == KEY_ESCAPE) {
            /* 先按层回退搜索词，已无可回退则收起焦点。 */
            String back = LeiSuggestLogic.backOneLevel(searchText.toString());
            if (back == null) {
                searchFocused = false;
                suggestSel = -1;
            } else {
                searchText.setLength(0);
                searchText.append(back);
                LeiSearchIndex.cachedSearchHits = null;
                suggestSel = -1;
                LeiPanel.saveState();
            }
            return true;
        }
        if (keyCode == KEY_UP || keyCode == KEY_DOWN) {
            if (!suggestions.isEmpty()) {
                // With no selection, Down starts from -1 and Up from 0, and nextSelectable moves
                // from there while skipping headers.
                int from = suggestSel < 0 ? (keyCode == KEY_UP ? 0 : -1) : suggestSel;
                suggestSel = nextSelectable(from, keyCode == KEY_UP ? -1 : 1);
            }
            return true; // 联想为空时仍吃掉箭头
        }
        if (keyCode == KEY_BACKSPACE) {
            // Multiline mode deletes the character before the caret. Otherwise the last character
            // is deleted, which is also the caret position in single-line input.
            if (pageInputMultiline) {
                /* 多行模式删光标前一字符。 */
                int at = Math.max(0, Math.min(pageInputCaret, searchText.length()));
                if (at > 0) {
                    searchText.deleteCharAt(at - 1);
                    pageInputCaret = at - 1;
                    LeiSearchIndex.cachedSearchHits = null;
                    suggestSel = -1;
                    LeiPanel.saveState();
                }
            } else if (searchText.length() > 0) {
                searchText.setLength(searchText.length() - 1);
                LeiSearchIndex.cachedSearchHits = null;
                suggestSel = -1;
                LeiPanel.saveState();
            }
            return true;
        }
        // Left and Right move the caret only in multiline mode. Otherwise they fall through to the
        // final return and are swallowed.
        if (pageInputMultiline && (keyCode == KEY_LEFT || keyCode == KEY_RIGHT)) {
            int at = Math.max(0, Math.min(pageInputCaret, searchText.length()));
            pageInputCaret = Math.max(0, Math.min(searchText.length(), at + (keyCode == KEY_RIGHT ? 1 : -1)));
            return true;
        }
        if (keyCode == KEY_HOME || keyCode == KEY_END) {
            Math.max(0, Math.min(pageInputCaret, searchText.length()));
            // Single-line input always puts the caret at the end, since typing there appends.
            pageInputCaret = keyCode == KEY_HOME ? 0 : searchText.length();
            if (!pageInputMultiline) {
                pageInputCaret = searchText.length();
            }
            return true;
        }
        if (keyCode == KEY_ENTER || keyCode == KEY_KP_ENTER) {
            /* 有键盘选中行则先采纳，再执行搜索。 */
            if (suggestSel >= 0 && suggestSel < suggestions.size()) {
                commitSuggestion(suggestSel);
            }
            submitSearch();
            return true;
        }
        if (keyCode == KEY_TAB) {
            // Tab is consumed even when completePrefix finds nothing to complete.
            completePrefix();
            return true;
        }
        // Every other key is swallowed while focused, so typing does not trigger other panel
        // shortcuts.
        return true; // 搜索框聚焦时吃掉其余按键，防串键
    }

    /** 从头部截掉字符直到能放进给定像素宽（显示文本尾部）。 */
    private static String tailFitting(Minecraft mc, String text, int width) {
        // One character is dropped from the front at a time until the width at scale 0.55 fits. At
        // least one character is always kept, even if it is too wide.
        float scale = LeiRenderUtil.snappedScale(0.55F); // 输入文字字号 0.55
        String s = text;
        while (s.length() > 1 && Math.round(mc.font.width(LeiRenderUtil.globalBold(Component.literal(s))) * scale) > width) {
            s = s.substring(1);
        }
        return s;
    }

    /** 搜索框字符输入：未超字数上限时追加（多行模式在光标处插入）。 */
    static boolean searchCharTyped(char ch) {
        // Uses the same gating as searchKeyPressed: hub tab or page input, plus focus.
        if (!LeiPanel.isHubTab() && !pageInput) {
            return false;
        }
        if (!searchFocused) {
            return false;
        }
        // At the length limit the character is still consumed but not added. Multiline mode
        // inserts at the clamped caret and advances it, while single-line mode appends.
        if (searchText.length() < pageInputLimit) {
            if (pageInputMultiline) {
                int at = Math.max(0, Math.min(pageInputCaret, searchText.length()));
                searchText.insert(at, ch);
                pageInputCaret = at + 1;
            } else {
                searchText.append(ch);
            }
            LeiSearchIndex.cachedSearchHits = null;
            suggestSel = -1;
            LeiPanel.saveState();
        }
        return true;
    }

}

/*
 * Keeps the client-side state and actions behind a search panel: a stack of template ids sets
 * three mutually exclusive document flags, and renderActiveTemplate draws whichever flag is set.
 * The organize and fill actions gather one sample of each distinct stack in the open menu, order
 * the samples, and send them to the server in a packet. openModule clears the search box and all
 * document state, then routes an action string to a screen or document. filterItems memoizes its
 * result by source list identity and filter revision. Help documents are built from translation
 * keys, wrapped with {g}…{/} highlight markup, and cached per language, width and one-second tick
 * bucket.
 */
package com.brirotra.dondong.client.panel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * 搜索面板:文档模板、一键整理/填充、命令模块分发与全局过滤。
 */
public final class LeiSearch {

    /**
     * True while template 1 is shown. renderActiveTemplate checks it first, and only
     * applyTemplate, closeTemplates and openModule change it.
     */
    public static boolean helpOpen = false;

    /**
     * Index of the first visible document row. It is reset to 0 whenever a template is applied or
     * closed, and drawDocPanel clamps it every frame, so outside writes may go past the range.
     */
    public static int helpDocScroll = 0;

    public static boolean gestureHelpOpen = false;

    public static boolean rulesHelpOpen = false;

    /**
     * The top entry is the template being shown. openTemplate pushes only onto an empty stack, and
     * backTemplate pops entries off the top.
     */
    public final static java.util.List<Integer> TEMPLATE_STACK = new java.util.ArrayList<>();

    /**
     * Set when the template was opened while the search box held a module query. In that case
     * backTemplate closes everything at once instead of popping one level.
     */
    public static boolean templateFromLei = false;

    /**
     * Returns -1 when no template is open.
     */
    public static int currentTemplate() {
        return TEMPLATE_STACK.isEmpty() ? -1 : TEMPLATE_STACK.get(TEMPLATE_STACK.size() - 1);
    }

    /**
     * Works as a toggle. If any template is already open, it closes all of them and does not open
     * id, so openTemplate(1) while template 0 is showing leaves nothing shown.
     */
    public static void openTemplate(int id) {
        if (!TEMPLATE_STACK.isEmpty()) {
            closeTemplates();
            return;
        }
        // The search text is sampled before the push, so the flag describes the state that led to
        // opening the template.
        templateFromLei = LeiSearchBar.isModuleQuery(LeiSearchBar.searchText.toString());
        TEMPLATE_STACK.add(id);
        applyTemplate(id);
    }

    /**
     * Maps id 0 to rules, 1 to syntax help and 2 to gestures. Any other id clears all three flags,
     * and renderActiveTemplate then draws nothing. Resetting the scroll means the new document
     * always starts at its top.
     */
    private static void applyTemplate(int id) {
        helpOpen = id == 1;
        gestureHelpOpen = id == 2;
        rulesHelpOpen = id == 0;
        helpDocScroll = 0;
        LeiKeysView.closeSilently();
    }

    /**
     * Restores every piece of template state to its default, including the module-query flag.
     */
    public static void closeTemplates() {
        TEMPLATE_STACK.clear();
        helpOpen = false;
        gestureHelpOpen = false;
        rulesHelpOpen = false;
        helpDocScroll = 0;
        LeiKeysView.closeSilently();
        templateFromLei = false;
    }

    /**
     * Returns false only when no template is open, so the caller can handle "back" some other way.
     */
    public static boolean backTemplate() {
        if (TEMPLATE_STACK.isEmpty()) {
            return false;
        }
        if (templateFromLei) {
            closeTemplates();
            return true;
        }
        // Pops the current template. If the stack is now empty, everything closes; otherwise the
        // new top is reapplied and its scroll resets.
        TEMPLATE_STACK.remove(TEMPLATE_STACK.size() - 1);
        if (TEMPLATE_STACK.isEmpty()) {
            closeTemplates();
        } else {
            applyTemplate(TEMPLATE_STACK.get(TEMPLATE_STACK.size() - 1));
        }
        return true;
    }

    /**
     * Draws at most one document, checking help, then gesture, then rules. It returns true when it
     * drew one, so the caller can skip its normal panel content.
     */
    public static boolean renderActiveTemplate(net.minecraft.client.gui.GuiGraphics graphics, Minecraft mc, int bx, int by) {
        if (helpOpen) {
            renderHelp(graphics, mc, bx, by);
            return true;
        }
        if (gestureHelpOpen) {
            renderGestureHelp(graphics, mc, bx, by);
            return true;
        }
        if (rulesHelpOpen) {
            renderRulesHelp(graphics, mc, bx, by);
            return true;
        }
        return false;
    }

    /**
     * 上次采样时的页码与总页数(-1 表示未知)。
     */
    public static int activeCurPage = -1;

    /**
     * Paired with activeCurPage, and -1 here also means unknown.
     */
    public static int activeTotalPages = -1;

    public static int codexSearchReturn = 0;

    public static String codexSearchSaved = "";

    // === 一键整理的快捷通道 ===

    public static void smartOrganize(boolean containerOnly, boolean vertical) {
        smartOrganize(containerOnly, vertical, false);
    }

    /**
     * The server does the actual item moving. This method only decides the order by sending one
     * sample stack per distinct item and components. With containerOnly true the external
     * container slots are scanned; otherwise the player's bag slots are.
     */
    public static void smartOrganize(boolean containerOnly, boolean vertical, boolean showFeedback) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.world.entity.player.Player player = mc.player;
        // With no player or no open menu there is nothing to organize, and no packet is sent.
        if (player == null || player.containerMenu == null) {
            return;
        }
        net.minecraft.world.inventory.AbstractContainerMenu menu = player.containerMenu;

        java.util.List<net.minecraft.world.item.ItemStack> samples = new java.util.ArrayList<>();
        for (net.minecraft.world.inventory.Slot s : menu.slots) {
            boolean playerSlot = com.brirotra.dondong.common.util.LeiSlots.isBag(s, player);
            boolean external = com.brirotra.dondong.common.util.LeiSlots.isContainer(s, player);
            boolean inScope = containerOnly ? external : playerSlot;
            if (!inScope) {
                continue;
            }
            net.minecraft.world.item.ItemStack it = s.getItem();
            if (it == null || it.isEmpty()) {
                continue;
            }
            // Deduplicates by item and data components while ignoring count, so two stacks of the
            // same item with equal components produce one sample.
            boolean dup = false;
            for (net.minecraft.world.item.ItemStack e : samples) {
                if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(e, it)) {
                    dup = true;
                    break;
                }
            }
            if (!dup) {
                // A copy is stored so the sample does not change if the slot's stack changes
                // later.
                samples.add(it.copy());
            }
        }
        // When no stack is in scope, no packet is sent and no feedback is shown.
        if (samples.isEmpty()) {
            return;
        }

        // A sample is a hit when it passes the active search filters and its registry namespace is
        // among the selected mods. An empty mod selection counts every namespace as a hit.
        boolean[] hitFlags = new boolean[samples.size()];
        for (int i = 0; i < samples.size(); i++) {
            net.minecraft.world.item.ItemStack s = samples.get(i);
            boolean dimHit = LeiSearchIndex.itemPassesFilters(s);
            String ns = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace();
            boolean modHit = LeiItemSource.selectedMods.isEmpty() || LeiItemSource.selectedMods.contains(ns);
            hitFlags[i] = dimHit && modHit;
        }

        java.util.List<Integer> orderIdx = new java.util.ArrayList<>();
        for (int i = 0; i < samples.size(); i++) {
            orderIdx.add(i);
        }
        // Indices are sorted instead of the stacks because hitFlags is addressed by original
        // sample position. The keys are the group from the hit flag, then the creative rank, then
        // the registry id string, which breaks ties so equal ranks get a fixed order.
        orderIdx.sort(java.util.Comparator
                .comparingInt((Integer i) -> com.brirotra.dondong.client.panel.LeiCreativeOrder.groupOf(hitFlags[i]))
                .thenComparingInt(i -> com.brirotra.dondong.client.panel.LeiCreativeOrder.rankOf(samples.get(i)))
                .thenComparing(i -> net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .getKey(samples.get(i).getItem()).toString()));
        java.util.List<net.minecraft.world.item.ItemStack> ordered = new java.util.ArrayList<>();
        for (int i : orderIdx) {
            ordered.add(samples.get(i));
        }

        // The menu's containerId lets the server apply the order to the menu that is currently
        // open.
        com.brirotra.dondong.common.cloud.CloudPackets.sendSmartOrganize(
                menu.containerId, containerOnly, vertical, ordered);
        if (showFeedback) {
            com.brirotra.dondong.client.panel.LeiHints.show("gui.lazy_enough_items.tool.organize_done");
        }
    }

    /**
     * True as soon as any slot of the open menu counts as an external container. It is false when
     * there is no player or no menu.
     */
    public static boolean openMenuHasExternalContainer() {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.world.entity.player.Player player = mc.player;
        if (player == null || player.containerMenu == null) {
            return false;
        }
        for (net.minecraft.world.inventory.Slot s : player.containerMenu.slots) {
            if (com.brirotra.dondong.common.util.LeiSlots.isContainer(s, player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refuses with a hint when the menu has no external container. Otherwise it sends a top-up
     * request using the fill level and allow-new-stack preferences, with ItemStack.EMPTY as the
     * item argument, and then organizes the side that received items.
     */
    public static void smartFill(boolean toContainer) {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.world.entity.player.Player player = mc.player;
        if (player == null || player.containerMenu == null) {
            return;
        }
        if (!openMenuHasExternalContainer()) {
            com.brirotra.dondong.client.panel.LeiHints.show("gui.lazy_enough_items.tool.fill_no_container");
            return;
        }
        int level = com.brirotra.dondong.client.state.LeiUiPrefs.getFillLevel();
        boolean allowNewStack = com.brirotra.dondong.client.state.LeiUiPrefs.isFillAllowNewStack();
        com.brirotra.dondong.common.cloud.CloudPackets.sendContainerTopup(
                player.containerMenu.containerId, toContainer,
                net.minecraft.world.item.ItemStack.EMPTY, level, allowNewStack);
        // toContainer doubles as containerOnly here, so filling the container reorders container
        // slots and filling the bag reorders bag slots. No hint is shown.
        smartOrganize(toContainer, false, false);
    }

    /**
     * Returns up to three distinct codex entry names that LeiPinyin.matches accepts for the
     * keyword. A null or blank keyword gives an empty list.
     */
    public static java.util.List<String> codexSuggestions(String keyword) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (keyword == null || keyword.trim().isEmpty()) {
            return out;
        }
        String k = keyword.trim().toLowerCase(java.util.Locale.ROOT);
        // After trimming and lower-casing, only ASCII letters are accepted: " Zhu" becomes "zhu"
        // and is searched, while "zhu1" returns an empty list.
        if (!k.matches("[a-z]+")) {
            return out;
        }
        for (com.brirotra.dondong.client.codex.CodexEntry e
                : com.brirotra.dondong.client.codex.CodexContent.entries()) {
            if (e.name() == null) {
                continue;
            }
            if (com.brirotra.dondong.client.panel.LeiPinyin.matches(e.name(), k)
                    && !out.contains(e.name())) {
                out.add(e.name());
                // Stops scanning after the third match, so later entries are never checked.
                if (out.size() >= 3) {
                    break;
                }
            }
        }
        return out;
    }

    // === 命令模块调度 ===

    /**
     * 打开命令对应的模块,先清空搜索框与各文档/按键视图状态。
     */
    public static void openModule(String action) {
        // Clearing the text and dropping cachedSearchHits together keeps the next search from
        // reusing hits computed for the old query.
        LeiSearchBar.searchText.setLength(0);
        LeiSearchIndex.cachedSearchHits = null;
        LeiSearchBar.searchFocused = false;
        // The stack is cleared directly instead of through closeTemplates, which leaves
        // templateFromLei as it was.
        TEMPLATE_STACK.clear();
        helpOpen = false;
        gestureHelpOpen = false;
        rulesHelpOpen = false;
        LeiKeysView.closeSilently();
        // The codex is closed first so every branch starts from the same state. Branches that need
        // the codex reopen it themselves.
        LeiNav.closeCodex();
        // An unrecognized action that matches no prefix below only clears state and opens nothing.
        switch (action) {
            case "cloud" -> LeiNav.openStorage();
            case "workshop" -> LeiNav.openWorkshop();
            case "codex" -> LeiNav.openCodex();
            case "codex_handbook" ->
                LeiNav.openWorkshopModule("workshop.patchouli");
            case "codex_ageratum" ->
                LeiNav.openWorkshopModule("workshop.ageratum");
            case "config" -> LeiNav.openConfig();
            case "options" -> openVanillaOptions();
            case "lang" -> toggleLanguageModule();
            case "keys" -> com.brirotra.dondong.client.panel.LeiKeysView.open();
            case "rules" -> openTemplate(0);
            case "syntax" -> openTemplate(1);
            case "gesture" -> openTemplate(2);
            default -> {
                // "codex_entry:book/entry" splits at the first slash, so "codex_entry:a/b/c" opens
                // book "a", entry "b/c", page 0. Without a slash at position 1 or later, only the
                // codex opens.
                if (action.startsWith("codex_entry:")) {
                    String rest = action.substring("codex_entry:".length());
                    int slash = rest.indexOf('/');
                    LeiNav.openCodex();
                    if (slash > 0) {
                        com.brirotra.dondong.client.compat.LeiPatchouliCompat.openEntry(
                                rest.substring(0, slash), rest.substring(slash + 1), 0);
                    }
                } else if (action.startsWith("codex_book:")) {
                    // Unlike codex_entry, a value without a slash still does something: it opens
                    // the whole book by its id.
                    String bid = action.substring("codex_book:".length());
                    int slash = bid.indexOf('/');
                    LeiNav.openCodex();
                    if (slash > 0) {
                        com.brirotra.dondong.client.compat.LeiPatchouliCompat.openEntry(
                                bid.substring(0, slash), bid.substring(slash + 1), 0);
                    } else {
                        com.brirotra.dondong.client.compat.LeiPatchouliCompat.openBook(bid);
                    }
                } else if (action.startsWith("ageratum_doc:")) {
                    // This prefix opens no codex. Without a slash after the first character,
                    // nothing is opened at all.
                    String rest = action.substring("ageratum_doc:".length());
                    int slash = rest.indexOf('/');
                    if (slash > 0) {
                        com.brirotra.dondong.client.compat.LeiAgeratumCompat.openDoc(
                                rest.substring(0, slash), rest.substring(slash + 1));
                    }
                }
            }
        }
    }

    /** 打开原版游戏设置界面。 */
    private static void openVanillaOptions() {
        Minecraft mc = Minecraft.getInstance();
        // The current screen is passed as the parent, so closing the options screen returns to it.
        mc.setScreen(new net.minecraft.client.gui.screens.options.OptionsScreen(mc.screen, mc.options));
    }

    /** 切换语言模块:在中文(zh_cn)与英文(en_us)间切换并立即生效。 */
    private static void toggleLanguageModule() {
        Minecraft mc = Minecraft.getInstance();
        net.minecraft.client.resources.language.LanguageManager lm = mc.getLanguageManager();
        String cur = lm.getSelected();
        // Any selected code starting with "zh" switches to en_us, and everything else, including
        // null, switches to zh_cn.
        String next = (cur != null && cur.startsWith("zh")) ? "en_us" : "zh_cn";
        if (next.equals(cur)) return;
        // The manager and the saved options are both updated, so the choice is applied now and
        // kept on the next launch.
        lm.setSelected(next);
        mc.options.languageCode = next;
        mc.options.save();
        // Resource packs are reloaded so the new language strings load, and then cached books are
        // invalidated so they rebuild with those strings.
        mc.reloadResourcePacks();
        com.brirotra.dondong.client.compat.LeiPatchouliCompat.invalidateBooks();
    }

    // === 全局过滤 ===

    public static java.util.List<net.minecraft.world.item.ItemStack> filterItems(java.util.List<net.minecraft.world.item.ItemStack> src) {
        // With no source items or no active filters, the source list itself is returned, not a
        // copy.
        if (src == null || src.isEmpty() || LeiSearchIndex.ACTIVE_FILTERS.isEmpty()) {
            return src;
        }
        // 同一源列表且过滤版本未变时复用上次结果
        int rev = LeiSearchIndex.filtersRevision();
        // The memo is keyed by list identity, not contents. A new list object or a bumped filter
        // revision causes a recompute.
        if (src == lastFilterSrc && rev == lastFilterRev && lastFilterOut != null) {
            return lastFilterOut;
        }
        java.util.List<net.minecraft.world.item.ItemStack> out = new java.util.ArrayList<>();
        for (net.minecraft.world.item.ItemStack s : src) {
            if (LeiSearchIndex.itemPassesFilters(s)) {
                out.add(s);
            }
        }
        lastFilterSrc = src;
        lastFilterRev = rev;
        lastFilterOut = out;
        return out;
    }

    /**
     * Source list from the last computation, compared by reference.
     */
    private static java.util.List<net.minecraft.world.item.ItemStack> lastFilterSrc = null;

    private static java.util.List<net.minecraft.world.item.ItemStack> lastFilterOut = null;

    /**
     * Starts at -1, so the first call with a non-empty source and active filters always computes.
     */
    private static int lastFilterRev = -1;

    /**
     * The class holds only static state and methods, so it is never instantiated.
     */
    private LeiSearch() {
    }

    // === 文档渲染 ===

    private static final int DOC_PITCH = 8;

    /**
     * 文档行种类:标题 / 卡片头 / 正文 / 分割线。
     */
    private static final int DOC_KIND_TITLE = 0, DOC_KIND_HEAD = 1, DOC_KIND_TEXT = 2, DOC_KIND_RULE = 3;

    /** 文档标题色。 */
    private static final int DOC_TITLE_COLOR = 0xFF1B1F2A;

    /** 文档正文行内缩。 */
    private static final int DOC_TEXT_INSET = 5;

    /**
     * 粗体字宽补偿系数:折行与裁切容量按 scale×系数 反算。
     */
    private static final float BOLD_WIDTH_FACTOR = 1.18f;

    /** 文档面板矩形 {x0, x1, y0, y1}。 */
    private static int[] helpDocRect(int bx, int by) {
        // The panel spans bx+7 to bx+140, so areaW is 133. Its vertical extent comes from
        // LeiLayout.
        int x0 = bx + 6 + 1;
        int x1 = bx + 141 - 1;
        int y0 = by + LeiLayout.hubCardRowY();
        int y1 = by + LeiLayout.contentBottom() - 1;
        return new int[]{x0, x1, y0, y1};
    }

    /**
     * Splits text into [text, flag] runs, with flag "1" for highlighted text. "a{g}b{/}c" gives
     * a/0, b/1, c/0. A "{g}" inside a highlight stays literal text, and "{g}{/}" yields an empty
     * run that later steps skip.
     */
    private static List<String[]> markRuns(String raw) {
        List<String[]> runs = new ArrayList<>();
        int i = 0;
        while (i < raw.length()) {
            int b = raw.indexOf("{g}", i);
            if (b < 0) {
                if (i < raw.length()) {
                    runs.add(new String[]{raw.substring(i), "0"});
                }
                break;
            }
            if (b > i) {
                runs.add(new String[]{raw.substring(i, b), "0"});
            }
            // The search starts after "{g}" so the closing marker cannot overlap the opening one.
            int e = raw.indexOf("{/}", b + 3);
            if (e < 0) {
                // 未闭合:标记后的全文都按高亮处理
                runs.add(new String[]{raw.substring(b + 3), "1"});
                break;
            }
            runs.add(new String[]{raw.substring(b + 3, e), "1"});
            i = e + 3;
        }
        return runs;
    }

    /**
     * Highlighted runs get the highlight colour, and plain runs keep the default style.
     */
    private static Component docLine(List<String[]> runs) {
        net.minecraft.network.chat.MutableComponent line = Component.empty();
        for (String[] r : runs) {
            if (r[0].isEmpty()) {
                continue;
            }
            line.append("1".equals(r[1]) ? Component.literal(r[0]).withColor(0xFF3E82AC) : Component.literal(r[0]));
        }
        return line;
    }

    /**
     * 按宽度把带 {g}…{/} 标记的文字折成多行,高亮片段跨行时保留高亮。
     */
    private static List<Component> docLines(Minecraft mc, String rawMarked, float sc, int areaW) {
        // The marker-free text is used only to measure the fast path.
        String stripped = rawMarked.replace("{g}", "").replace("{/}", "");
        List<Component> out = new ArrayList<>();
        List<String[]> runs = markRuns(rawMarked);
        // At scale 0.40 with areaW 133, the wrap width is 123, giving maxUnits
        // round(123/(0.40×1.18)) = 261.
        int maxUnits = paintBudget(areaW - DOC_TEXT_INSET * 2, sc);
        if (mc.font.width(Component.literal(stripped)) <= maxUnits) {
            out.add(docLine(runs)); // 快径:整行放得下
            return out;
        }
        // No single piece may exceed maxRun, so with maxUnits 261 that is round(261/1.18) = 221.
        // Cuts fall at character positions, not word boundaries.
        int maxRun = Math.max(4, Math.round(maxUnits / BOLD_WIDTH_FACTOR));
        List<String[]> line = new ArrayList<>();
        int lineW = 0;
        for (String[] r : runs) {
            String s = r[0];
            String mark = r[1];
            if (s.isEmpty()) {
                continue;
            }
            int w = mc.font.width(s);
            while (s.length() > 0) {
                String part = s;
                int pw = w;
                if (pw > maxRun) {
                    part = mc.font.plainSubstrByWidth(s, maxRun);
                    pw = mc.font.width(part);
                }
                // A new line is started only when the current one is non-empty, so each line holds
                // at least one piece.
                if (lineW > 0 && lineW + pw > maxUnits) {
                    out.add(docLine(line));
                    line = new ArrayList<>();
                    lineW = 0;
                }
                line.add(new String[]{part, mark});
                lineW += pw;
                // When the whole remainder fit, this run is finished. Otherwise the rest is
                // measured again and the loop continues.
                if (part.length() == s.length()) {
                    break;
                }
                s = s.substring(part.length());
                w = mc.font.width(s);
            }
        }
        // Flushes the last partial line. Input made only of empty runs produces no lines.
        if (lineW > 0) {
            out.add(docLine(line));
        }
        return out;
    }

    /** 文档画布:底色、逐行绘制(带滚动)与外框,各文档共用。 */
    private static void drawDocPanel(GuiGraphics graphics, Minecraft mc, int bx, int by,
                                     List<Component> rows, List<Integer> kinds) {
        // Drawing uses only cached rows and kinds; no wrapping happens here.
        int[] r = helpDocRect(bx, by);
        int x0 = r[0], x1 = r[1], y0 = r[2], y1 = r[3];
        int total = rows.size();
        // Rows that fit after 4 px of top and bottom padding, at least one. A height of 100 gives
        // (100-8)/8 = 11 rows.
        int areaRows = Math.max(1, (y1 - y0 - 8) / DOC_PITCH);
        int maxScroll = Math.max(0, total - areaRows);
        // Publishes the scroll maximum to LeiLayout each frame.
        LeiLayout.publishScrollMax(6, maxScroll);
        helpDocScroll = Math.max(0, Math.min(helpDocScroll, maxScroll));

        graphics.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFFAEBACC);
        int y = y0 + 4;
        // Only rows from helpDocScroll up to the visible count are drawn, with one pitch of
        // vertical space per row.
        for (int i = helpDocScroll; i < Math.min(total, helpDocScroll + areaRows); i++) {
            int kind = kinds.get(i);
            int rowY = y;
            y += DOC_PITCH;
            if (kind == DOC_KIND_RULE) {
                // A divider is drawn halfway down its row, at rowY+4.
                LeiRenderUtil.drawDivider(graphics, x0 + 5, x1 - 5, rowY + 4);
                continue;
            }
            if (kind == DOC_KIND_TITLE || kind == DOC_KIND_HEAD) {
                // 标题与卡片头以「」括起
                float sc = kind == DOC_KIND_TITLE ? 0.5f : 0.45f;
                drawDocText(graphics, mc, Component.literal("「" + rows.get(i).getString() + "」"),
                        x0 + DOC_TEXT_INSET, rowY, 0xFF413F54, DOC_TITLE_COLOR, sc, x0, x1);
            } else {
                drawDocText(graphics, mc, rows.get(i), x0 + DOC_TEXT_INSET, rowY, 0xFF413F54, 0xFF413F54, 0.4f,
                        x0, x1);
            }
        }
        LeiRenderUtil.drawFrame(graphics, x0, y0, x1 - x0, y1 - y0, -1);
    }

    /** 绘制一行文档文字:超宽时裁切,并在行高内垂直居中。 */
    private static void drawDocText(GuiGraphics graphics, Minecraft mc, Component text, int x, int y, int fallback,
                                    int color, float scale, int x0, int x1) {
        // The budget covers the span from x to x1 minus the inset. With x at x0+5, that is a width
        // of x1-x0-10.
        int budget = paintBudget(x1 - DOC_TEXT_INSET - x, scale);
        // A clipped line is rebuilt as one literal string, so it is drawn entirely in the given
        // colour.
        Component out = mc.font.width(text) > budget ? Component.literal(LeiRenderUtil.clipStyled(mc, text, budget)) : text;
        // At scale 0.4 the text is round(3.6) = 4 px tall and sits (8-4)/2 = 2 px down. At 0.5 it
        // is 5 px tall and sits 1 px down.
        int textH = Math.max(1, Math.round(9 * scale));
        int yCentered = y + Math.max(0, (DOC_PITCH - textH) / 2);
        LeiRenderUtil.drawScaledText(graphics, mc, out.copy().withColor(color), x, yCentered, fallback, scale);
    }

    /** 绘制容量反算(scale × 粗体补宽)。 */
    private static int paintBudget(int paintW, float scale) {
        // Converts painted pixels into unscaled font units with bold-width headroom, and never
        // returns less than 8.
        return Math.max(8, Math.round(paintW / (scale * BOLD_WIDTH_FACTOR)));
    }

    /**
     * A built document is reused only while its language, tick bucket and area width all still
     * match.
     */
    private record DocCache(String lang, long stamp, int areaW, List<Component> rows, List<Integer> kinds) {
    }

    // 各文档的缓存
    private static DocCache gestureCache;

    private static DocCache rulesCache;

    private static DocCache helpCache;

    private static long docStamp(Minecraft mc) {
        // Gui ticks divided by 20 change about once a second at the standard tick rate, so each
        // open document is rebuilt at most that often. It is 0 while there is no gui.
        return mc.gui == null ? 0L : mc.gui.getGuiTicks() / 20L;
    }

    private static boolean docCacheValid(DocCache c, String lang, long stamp, int areaW) {
        // A null cache is always invalid, which forces the first build.
        return c != null && c.areaW() == areaW && c.stamp() == stamp && c.lang().equals(lang);
    }

    /**
     * 是否有文档模板正在显示。
     */
    static boolean templatesShowing() {
        // The three flags are kept exclusive by applyTemplate, so at most one is true.
        return helpOpen || gestureHelpOpen || rulesHelpOpen;
    }

    /**
     * Bounds are inclusive on all sides, and the result is always false while no template is
     * showing.
     */
    static boolean insideHelpDoc(double mx, double my, int bx, int by) {
        if (!templatesShowing()) {
            return false;
        }
        int[] r = helpDocRect(bx, by);
        return mx >= r[0] && mx <= r[1] && my >= r[2] && my <= r[3];
    }

    private static void addLine(List<DocRow> out, String lang, int kind, String key) {
        // The text is a plain literal whose {g}…{/} markers are still in place. toCache parses
        // them later.
        out.add(new DocRow(kind, Component.literal(kdoc(lang, key))));
    }

    private static void addRule(List<DocRow> out) {
        out.add(new DocRow(DOC_KIND_RULE, Component.empty()));
    }

    private static String kdoc(String lang, String key) {
        // The lookup uses I18n's currently loaded language under the gui.lazy_enough_items.
        // prefix.
        return net.minecraft.client.resources.language.I18n.get("gui.lazy_enough_items." + key);
    }

    /**
     * One unwrapped source line. toCache expands it into several wrapped rows that all share its
     * kind.
     */
    private record DocRow(int kind, Component text) {
    }

    private static DocCache toCache(Minecraft mc, String lang, long stamp, int areaW, List<DocRow> src) {
        List<Component> rows = new ArrayList<>(src.size());
        List<Integer> kinds = new ArrayList<>(src.size());
        for (DocRow row : src) {
            // getString flattens the literal back to marked-up text for docLines. Every kind is
            // wrapped at 0.40, whatever scale it is later drawn at.
            for (Component line : docLines(mc, row.text().getString(), 0.40f, areaW)) {
                rows.add(line);
                kinds.add(row.kind());
            }
        }
        return new DocCache(lang, stamp, areaW, rows, kinds);
    }

    /**
     * Rebuilds the gesture document only when its cache is stale, then draws it. The rules and
     * help renderers follow the same pattern, each with its own cache.
     */
    static void renderGestureHelp(GuiGraphics graphics, Minecraft mc, int bx, int by) {
        int[] r = helpDocRect(bx, by);
        int areaW = r[1] - r[0];
        long stamp = docStamp(mc);
        String lang = com.brirotra.dondong.client.panel.LeiLang.langCode();
        if (!docCacheValid(gestureCache, lang, stamp, areaW)) {
            gestureCache = buildGestureDoc(mc, areaW, lang, stamp);
        }
        DocCache cache = gestureCache;
        drawDocPanel(graphics, mc, bx, by, cache.rows(), cache.kinds());
    }

    /**
     * Lays out a title, then sections, each a head followed by text lines and separated by
     * dividers. Insertion order is display order.
     */
    private static DocCache buildGestureDoc(Minecraft mc, int areaW, String lang, long stamp) {
        List<DocRow> out = new ArrayList<>();
        addLine(out, lang, DOC_KIND_TITLE, "lei.gesture_help_title");
        addRule(out);
        addLine(out, lang, DOC_KIND_HEAD, "lei.gesture_head_items");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_item_recipe");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_item_take");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_item_overview");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_item_pin");
        addRule(out);
        addLine(out, lang, DOC_KIND_HEAD, "lei.gesture_head_cloud");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_cloud_recipe");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_cloud_take");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_cloud_target");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_cloud_assign");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_cloud_pin");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_cloud_count");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_cloud_pref");
        addRule(out);
        addLine(out, lang, DOC_KIND_HEAD, "lei.gesture_head_codex");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_codex_page");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_codex_door");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_codex_search");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_codex_pin");
        addRule(out);
        addLine(out, lang, DOC_KIND_HEAD, "lei.gesture_head_panel");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_badge");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_rail");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_pager");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_list");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_projection");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_fullscreen");
        addRule(out);
        addLine(out, lang, DOC_KIND_HEAD, "lei.gesture_head_tools");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_tool_fill");
        addLine(out, lang, DOC_KIND_TEXT, "tool.fill_shift_tip");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_tool_organize");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_tool_clean");
        addLine(out, lang, DOC_KIND_TEXT, "lei.gesture_tool_cheat");
        return toCache(mc, lang, stamp, areaW, out);
    }

    /**
     * Same flow as renderGestureHelp, backed by rulesCache.
     */
    static void renderRulesHelp(GuiGraphics graphics, Minecraft mc, int bx, int by) {
        int[] r = helpDocRect(bx, by);
        int areaW = r[1] - r[0];
        long stamp = docStamp(mc);
        String lang = com.brirotra.dondong.client.panel.LeiLang.langCode();
        if (!docCacheValid(rulesCache, lang, stamp, areaW)) {
            rulesCache = buildRulesDoc(mc, areaW, lang, stamp);
        }
        DocCache cache = rulesCache;
        drawDocPanel(graphics, mc, bx, by, cache.rows(), cache.kinds());
    }

    /**
     * Same section layout, built from rules keys.
     */
    private static DocCache buildRulesDoc(Minecraft mc, int areaW, String lang, long stamp) {
        List<DocRow> out = new ArrayList<>();
        addLine(out, lang, DOC_KIND_TITLE, "lei.rules_help_title");
        addRule(out);
        addLine(out, lang, DOC_KIND_HEAD, "lei.rules_head_box");
        addLine(out, lang, DOC_KIND_TEXT, "lei.rules_scope");
        addLine(out, lang, DOC_KIND_TEXT, "lei.rules_ops");
        addLine(out, lang, DOC_KIND_TEXT, "lei.rules_suggest");
        addLine(out, lang, DOC_KIND_TEXT, "lei.rules_prefix");
        addRule(out);
        addLine(out, lang, DOC_KIND_HEAD, "lei.rules_head_filter");
        addLine(out, lang, DOC_KIND_TEXT, "lei.rules_dim");
        addLine(out, lang, DOC_KIND_TEXT, "lei.rules_mod");
        addLine(out, lang, DOC_KIND_TEXT, "lei.rules_priority");
        addLine(out, lang, DOC_KIND_TEXT, "lei.rules_corner_line");
        addLine(out, lang, DOC_KIND_TEXT, "lei.rules_result");
        addLine(out, lang, DOC_KIND_TEXT, "lei.rules_target");
        addLine(out, lang, DOC_KIND_TEXT, "lei.rules_recipe");
        addLine(out, lang, DOC_KIND_TEXT, "lei.rules_fill");
        addRule(out);
        addLine(out, lang, DOC_KIND_HEAD, "lei.rules_head_match");
        addLine(out, lang, DOC_KIND_TEXT, "lei.rules_fuzzy_line");
        addLine(out, lang, DOC_KIND_TEXT, "lei.rules_blacklist");
        addLine(out, lang, DOC_KIND_TEXT, "lei.rules_nodes");
        addRule(out);
        addLine(out, lang, DOC_KIND_HEAD, "lei.rules_head_misc");
        addLine(out, lang, DOC_KIND_TEXT, "lei.rules_keys");
        addLine(out, lang, DOC_KIND_TEXT, "lei.rules_settings");
        addLine(out, lang, DOC_KIND_TEXT, "lei.rules_admin");
        return toCache(mc, lang, stamp, areaW, out);
    }

    /**
     * Same flow, backed by helpCache.
     */
    static void renderHelp(GuiGraphics graphics, Minecraft mc, int bx, int by) {
        int[] r = helpDocRect(bx, by);
        int areaW = r[1] - r[0];
        long stamp = docStamp(mc);
        String lang = com.brirotra.dondong.client.panel.LeiLang.langCode();
        if (!docCacheValid(helpCache, lang, stamp, areaW)) {
            helpCache = buildHelpDoc(mc, areaW, lang, stamp);
        }
        DocCache cache = helpCache;
        drawDocPanel(graphics, mc, bx, by, cache.rows(), cache.kinds());
    }

    /** 语法表:每行为 {说明键, 前缀, 简写, 分类键, 分组键}。 */
    public final static String[][] SYNTAX_KEYS = {{
            "sch.mod", "@", "", "sch.cat.mod", "sch.group.match"
    }, {"sch.tag", "#", "", "sch.cat.tag", "sch.group.match"},
            {"sch.color", "color:", "cl", "sch.cat.color", "sch.group.match"},
            {"sch.tier", "tier:", "ti", "sch.cat.tier", "sch.group.match"},
            {"sch.component", "component:", "cp", "sch.cat.component", "sch.group.match"},
            {"sch.rarity", "rarity:", "rr", "sch.cat.rarity", "sch.group.match"},
            {"sch.drop", "drop:", "", "sch.cat.drop", "sch.group.match"},
            {"sch.lei", "lei:", "", "sch.cat.lei", "sch.group.match"},
            {"sch.armor", "armor:", "", "sch.cat.armor", "sch.group.number"},
            {"sch.attack", "attack:", "", "sch.cat.attack", "sch.group.number"},
            {"sch.hpdmg", "hp:", "", "sch.cat.hp", "sch.group.number"}};

    /**
     * Equals the fifth column of the match rows in SYNTAX_KEYS.
     */
    public final static String GROUP_MATCH = "sch.group.match";

    /**
     * Equals the fifth column of the number rows in SYNTAX_KEYS.
     */
    public final static String GROUP_NUMBER = "sch.group.number";

    /** 分类键对应的本地化文字;键为空时返回空串。 */
    public static String categoryTextOf(String key) {
        if (key == null || key.isEmpty()) {
            return "";
        }
        // Whitespace is trimmed so padded translations compare and lay out cleanly.
        return net.minecraft.client.resources.language.I18n.get("gui.lazy_enough_items." + key).trim();
    }

    /**
     * 语法行的说明文字(去掉高亮标记)。
     */
    public static String syntaxText(String[] row) {
        // Uses only the first column, the description key.
        return syntaxTextOf(row[0]);
    }

    /** 同上,按说明键取去掉高亮标记的文字。 */
    public static String syntaxTextOf(String suffix) {
        return syntaxMarkedOf(suffix).replace("{g}", "").replace("{/}", "").trim();
    }

    /**
     * 带 {g}…{/} 高亮标记的语法说明文字。
     */
    public static String syntaxMarkedOf(String suffix) {
        String raw = net.minecraft.client.resources.language.I18n.get("gui.lazy_enough_items." + suffix);
        // A null lookup becomes an empty string, so callers can chain string calls without a null
        // check.
        return raw == null ? "" : raw.trim();
    }

    private static void addSyntaxLines(List<DocRow> out, String lang) {
        for (String[] row : SYNTAX_KEYS) {
            String text = syntaxTextOf(row[0]);
            // A row is skipped when its text is empty or equals the bare description key, so only
            // rows with usable text appear in the help document.
            if (!text.isEmpty() && !text.equals(row[0])) {
                addLine(out, lang, DOC_KIND_TEXT, row[0]);
            }
        }
    }

    private static DocCache buildHelpDoc(Minecraft mc, int areaW, String lang, long stamp) {
        List<DocRow> out = new ArrayList<>();
        addLine(out, lang, DOC_KIND_TITLE, "help.title");
        addRule(out);
        addLine(out, lang, DOC_KIND_HEAD, "help.head_combine");
        addLine(out, lang, DOC_KIND_TEXT, "help.syntax_line");
        addLine(out, lang, DOC_KIND_TEXT, "help.tab_complete");
        addRule(out);
        addLine(out, lang, DOC_KIND_HEAD, "help.head_match");
        // Syntax rows are inserted in SYNTAX_KEYS order, between the match head and the next
        // divider.
        addSyntaxLines(out, lang);
        addRule(out);
        addLine(out, lang, DOC_KIND_HEAD, "help.head_page");
        addLine(out, lang, DOC_KIND_TEXT, "help.sch_none");
        return toCache(mc, lang, stamp, areaW, out);
    }

}

/*
 * Draws the panel's hub screen: a row of five entry cards, an item grid, search results in one or
 * two framed areas, and the plain item-list grid. It also builds item tooltips by stacking the
 * game's own lines with pinned/hidden, description, tag, provider, guide-book and NBT-variant
 * lines. Each frame, renderHubMode decides what to draw from the trimmed query, the open dropdown
 * and the help or key-view flags. Shared state lives in static fields of LeiItemSource,
 * LeiSearchIndex and LeiPanel. Picking a mod or a filter clears the cached hits and item lists,
 * then saves state. Each grid publishes its scroll maximum under a region number (0 hub, 1 and 2
 * search, 3 list) and clamps its own offset.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.compat.LeiGuideHint;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.lei.LeiEnchantMeta;
import com.brirotra.dondong.client.lei.LeiMetaEngine;
import com.brirotra.dondong.client.recipe.LeiRecipeCache;
import com.brirotra.dondong.client.state.LeiUiPrefs;
import com.brirotra.dondong.lei.data.MetaEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 物品格渲染与 hover —— 主页入口卡、模组格、搜索结果区与物品列表格（基础部件见 LeiRenderUtil）。 */
public final class LeiGrid {

    /**
     * No instances are made; every member is static, and the class keeps its state in static
     * fields.
     */
    private LeiGrid() { }

    /**
     * 模组入口盒 —— 主页入口卡之一：点开为接管式模组多选下拉，选中的模组过滤下方物品。
     * header 提示显示模组个数。
     */
    private static final LeiExpandGroup MOD_GROUP = new LeiExpandGroup("mod", LeiExpandGroup.Mode.TAKE_OVER)
            .clickToggle()
            .header(new LeiExpandGroup.Item(new ItemStack(Items.GRASS_BLOCK),
                    Component.translatable("gui.lazy_enough_items.lei.mod_entry"), false, () -> {},
                    () -> List.<Component>of(
                            Component.translatable("gui.lazy_enough_items.lei.mod_entry_filter"),
                            Component.translatable("gui.lazy_enough_items.lei.hub_count",
                                    LeiItemSource.modButtons().size()))));

    /** 模组多选下拉实例，供外部事件处理使用。 */
    public static LeiExpandGroup modGroup() { return MOD_GROUP; }

    /** 模组下拉 items —— 从 modButtons() 动态生成，选中项高亮。 */
    public static List<LeiExpandGroup.Item> modGroupItems() {
        // Builds a new list on every call, so each item's selected flag is read from the current
        // mod selection. It runs every frame the mod dropdown is drawn.
        List<LeiExpandGroup.Item> out = new ArrayList<>();
        for (LeiSearchSession.ModButton mb : LeiItemSource.modButtons()) {
            // The pick action and the tooltip are lambdas that capture this button. Their counts
            // are read when the tooltip is shown, not when this list is built.
            out.add(new LeiExpandGroup.Item(mb.icon(), Component.literal(mb.name()),
                    LeiItemSource.isModSelected(mb.modId()),
                    () -> onModGroupPick(mb.modId()),
                    () -> modTooltipLines(mb.name(), mb.modId())));
        }
        return out;
    }

    /** 标签下拉各项图标 —— 按 FILTER_KEYS 顺序一一对应。 */
    private static final ItemStack[] DIM_CARD_ICONS = {
            new ItemStack(Items.CRAFTING_TABLE),
            new ItemStack(Items.FURNACE),
            new ItemStack(Items.WITHER_SKELETON_SKULL),
            new ItemStack(Items.BRICK),
            new ItemStack(Items.ELYTRA),
    };

    /**
     * Clamps the index into the icon array instead of throwing: -1 gives the first icon and 9
     * gives the last one (index 4).
     */
    public static ItemStack dimCardIcon(int i) { return DIM_CARD_ICONS[Math.max(0, Math.min(DIM_CARD_ICONS.length - 1, i))]; }

    /** 标签多选下拉 —— 就地展开，可同时选中多个筛选标签。 */
    private static final LeiExpandGroup DIM_GROUP = new LeiExpandGroup("dim", LeiExpandGroup.Mode.IN_PLACE)
            .clickToggle()
            .header(new LeiExpandGroup.Item(new ItemStack(Items.CRAFTING_TABLE),
                    Component.translatable("gui.lazy_enough_items.lei.dim_entry"), false, () -> {},
                    () -> List.<Component>of(
                            Component.translatable("gui.lazy_enough_items.lei.dim_entry_filter"),
                            Component.translatable("gui.lazy_enough_items.lei.hub_count",
                                    LeiSearchIndex.FILTER_KEYS.length))));
    /**
     * Gives outside event handlers access to the tag dropdown, as modGroup() does for the mod
     * dropdown.
     */
    public static LeiExpandGroup dimGroup() { return DIM_GROUP; }

    /**
     * Item i reads FILTER_KEYS[i], FILTER_LABELS[i] and DIM_CARD_ICONS[i] side by side, so the
     * three arrays must line up index by index. The list is rebuilt on every call.
     */
    public static List<LeiExpandGroup.Item> dimGroupItems() {
        List<LeiExpandGroup.Item> out = new ArrayList<>();
        for (int i = 0; i < LeiSearchIndex.FILTER_KEYS.length; i++) {
            String key = LeiSearchIndex.FILTER_KEYS[i];
            // The selected state comes from ACTIVE_FILTERS at build time. The tooltip key is built
            // as dim_<key>_tip, so each filter key needs a matching language key.
            out.add(new LeiExpandGroup.Item(DIM_CARD_ICONS[i],
                    Component.translatable(LeiSearchIndex.FILTER_LABELS[i]),
                    LeiSearchIndex.ACTIVE_FILTERS.contains(key),
                    () -> toggleDimFilter(key),
                    () -> List.<Component>of(Component.translatable("gui.lazy_enough_items.lei.dim_" + key + "_tip"))));
        }
        return out;
    }

    /**
     * Flips one filter, then clears the cached search hits and both item lists that were computed
     * under the old filter set. saveState then stores the change.
     */
    private static void toggleDimFilter(String key) {
        LeiSearchIndex.toggleFilter(key);
        LeiSearchIndex.cachedSearchHits = null;
        LeiItemSource.items = null;
        LeiItemSource.itemsTab = null;
        LeiPanelService.saveState();
    }

    /** 云端入口卡的提示内容（由 LeiNav 提供）。 */
    private static Component cloudEntryTip() {
        // Delegates fully to LeiNav; the tip is fetched again each time the cloud card is drawn.
        return LeiNav.hubCloudTip();
    }

    /** 模组下拉项 tooltip 行 —— 标题 + 物品数 + 配方数（灰）。 */
    private static List<Component> modTooltipLines(String name, String modId) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(name));
        // 有筛选标签时显示选中该模组后的匹配数，否则显示该模组物品数。
        boolean filtered = !LeiSearchIndex.ACTIVE_FILTERS.isEmpty();
        // With filters active, n is the match count the mod would give if it were selected;
        // without filters, it is the mod's plain item count. A negative n adds no line.
        int n = filtered
                ? LeiItemSource.matchCountIfModSelected(modId)
                : LeiItemSource.modItemCount(modId);
        if (n >= 0) lines.add(Component.translatable(filtered
                        ? "gui.lazy_enough_items.lei.match_count"
                        : "gui.lazy_enough_items.lei.item_count", n)
                .withColor(0xFF4C4C60));
        // Recipe counts are looked up for the current dimension, and a negative rc skips the
        // recipe line. For example, rc 12 with kinds 5 uses recipe_count_kinds(12, 5), while rc 12
        // with kinds 0 uses recipe_count(12).
        int rc = LeiRecipeCache.recipeCountForProvider(modId, LeiItemSource.currentDim());
        if (rc >= 0) {
            // 有产物种类数才一并显示，否则只给配方总数。
            int kinds = LeiRecipeCache.recipeKindCountForProvider(modId, LeiItemSource.currentDim());
            lines.add((kinds > 0
                            ? Component.translatable("gui.lazy_enough_items.lei.recipe_count_kinds", rc, kinds)
                            : Component.translatable("gui.lazy_enough_items.lei.recipe_count", rc))
                    .withColor(0xFF4C4C60));
        }
        return lines;
    }

    /** 模组下拉点击 —— 点到 mod → 切换选中；modId=null → 清空。 */
    static void onModGroupPick(String modId) {
        // A null id is the clear-all pick: it empties selectedMods instead of toggling one mod.
        if (modId == null) {
            LeiItemSource.selectedMods.clear();
        } else {
            LeiItemSource.toggleMod(modId);
        }
        // In both branches the cached hits and item lists are cleared. The mod grid's scroll goes
        // back to 0 because the list under the old offset has changed, and then state is saved.
        LeiSearchIndex.cachedSearchHits = null;
        LeiItemSource.items = null;
        LeiItemSource.itemsTab = null;
        LeiItemSource.modScrollOffset = 0;
        LeiPanelService.saveState();
    }

    /** 主页展示格 —— 按已选模组与模块组合出的列表（{@link LeiItemSource#displayList}）。 */
    public static List<ItemStack> hubCombinedItems() {
        // Reads the live mod and nav selection. It stores the list size in lastFilteredCount as a
        // side effect, so that count is only current after this runs.
        List<ItemStack> list = LeiItemSource.displayList(
                LeiItemSource.selectedMods, LeiItemSource.selectedNav);
        // 同步写 lastFilteredCount，供显示过滤后的数量。
        LeiItemSource.lastFilteredCount = list.size();
        return list;
    }

    /**
     * 模组格主页默认态 —— 无任何选择（无模组/模块/筛选）时只展示 {@code minecraft} 的物品。
     * 有选择时走 {@link #hubCombinedItems}。
     */
    public static List<ItemStack> hubDefaultItems() {
        // Uses a fixed one-element set, "minecraft", with no nav selection. Like hubCombinedItems,
        // it writes lastFilteredCount.
        List<ItemStack> list = LeiItemSource.displayList(java.util.Set.of("minecraft"), null);
        LeiItemSource.lastFilteredCount = list.size();
        // 诊断：默认态原版物品数 + 置顶数（值变才打一行）
        String sig = list.size() + "|" + LeiItemSource.pinnedItems.size();
        if (!sig.equals(lastDefaultDiag)) {
            lastDefaultDiag = sig;
            LeiDiag.info("[LEI诊断] 主页默认展区（无任何选择）：原版物品 {} 项（收藏 {} 项已置顶）",
                    list.size(), LeiItemSource.pinnedItems.size());
        }
        return list;
    }

    /**
     * Last signature logged by hubDefaultItems. A signature always contains "|", so it never
     * equals this empty start value and the first call always logs.
     */
    private static String lastDefaultDiag = "";

    /**
     * 主页格内容在区域内垂直居中的起始 y —— {@link LeiLayout#centerY} 按绘制行数 drawRows×pitch 算。
     */
    public static int hubGridTop(int by, int areaTop, int count, boolean scrollable) {
        // gp is the 1 px gap between cells. The pitch already includes it, which is why the block
        // height below subtracts one trailing gap.
        int gp = 1;
        int pitch = LeiLayout.cellPitchY();
        int cols = Math.max(1, LeiLayout.gridCols());
        int areaBottom = by + LeiLayout.contentBottom();
        // Ceiling division with at least one row, even for count 0. For example, 20 items in 9
        // columns give 3 rows.
        int totalRows = Math.max(1, (count + cols - 1) / cols);
        int drawRows = totalRows;
        if (scrollable) {
            // 可滚：绘制行数不超过可见行数。
            int visRows = Math.max(1, (areaBottom - areaTop + gp) / pitch);
            drawRows = Math.min(totalRows, visRows);
        }
        // The block height is drawRows*pitch - gp; for example, 3 rows at pitch 19 give 56 px,
        // centred between areaTop and areaBottom.
        return LeiLayout.centerY(areaTop, areaBottom, drawRows * pitch - gp);
    }

    /**
     * 区域自 areaTop 到面板底的可见行数 —— 滚动上限与 renderModItemsRow 视口同用此值。
     */
    public static int hubVisibleRows(int by, int areaTop) {
        // Same formula as the scrollable branch of hubGridTop (gap 1), so the scroll limit and the
        // centring agree. The result is at least 1 even when areaTop is below the panel bottom.
        int pitch = LeiLayout.cellPitchY();
        return Math.max(1, (by + LeiLayout.contentBottom() - areaTop + 1) / pitch);
    }

    /** 模组格模式入口 —— 搜索框 + 各视图的渲染分派。 */
    static void renderHubMode(GuiGraphics graphics, Minecraft mc,
                              int bx, int by, int mouseX, int mouseY) {
        // Cleared at the start of every frame. The entry cards, dropdowns and cells set it again
        // while drawing if the mouse is over them, so it only describes this frame.
        LeiItemSource.hubCellHovered = false;
        LeiSearchBar.renderSearchBox(graphics, mc, bx, by, mouseX, mouseY);
        // 帮助视图或键位视图打开时只画对应内容并返回。
        String query = LeiSearchBar.searchText.toString().trim();
        boolean keysShown = LeiKeysView.active;
        // 模组下拉展开时：仅空搜索或模块搜索、且没有其它视图打开时接管，否则收起。
        if (MOD_GROUP.isExpanded()) {
            // An open mod dropdown fills the view only for an empty query or a module query, and
            // only when no help or key view is open. Otherwise it is collapsed here so it does not
            // stay open behind another view.
            boolean takeOver = (query.isEmpty() || LeiSearchBar.isModuleQuery(query))
                    && !keysShown && !LeiSearch.helpOpen && !LeiSearch.gestureHelpOpen && !LeiSearch.rulesHelpOpen;
            if (takeOver) { MOD_GROUP.renderExpanded(graphics, mc, modGroupItems(), mouseX, mouseY); return; }
            MOD_GROUP.collapse();
        }
        // For a non-empty query without the key view, help views win, and otherwise the entry row
        // is drawn and then the results. With the key view open, this branch is skipped and
        // control reaches the key view below.
        if (!query.isEmpty() && !keysShown) {
            // 有搜索词：帮助视图优先。
            if (LeiSearch.helpOpen) { LeiSearch.renderHelp(graphics, mc, bx, by); return; }
            if (LeiSearch.gestureHelpOpen) { LeiSearch.renderGestureHelp(graphics, mc, bx, by); return; }
            if (LeiSearch.rulesHelpOpen) { LeiSearch.renderRulesHelp(graphics, mc, bx, by); return; }
            // 入口盒与搜索结果共存：入口盒在搜索框下、结果之前。
            renderHubEntryRow(graphics, mc, bx, by, mouseX, mouseY);
            renderSearchResults(graphics, mc, bx, by, mouseX, mouseY, query);
            return;
        }
        // 入口盒：键位视图与帮助视图打开时不画。
        if (!keysShown && !LeiSearch.helpOpen && !LeiSearch.gestureHelpOpen
                && !LeiSearch.rulesHelpOpen) {
            renderHubEntryRow(graphics, mc, bx, by, mouseX, mouseY);
        }
        // 帮助 / 键位视图分派
        if (LeiSearch.helpOpen) { LeiSearch.renderHelp(graphics, mc, bx, by); return; }
        if (LeiSearch.gestureHelpOpen) { LeiSearch.renderGestureHelp(graphics, mc, bx, by); return; }
        if (LeiSearch.rulesHelpOpen) { LeiSearch.renderRulesHelp(graphics, mc, bx, by); return; }
        // The key view is reached only when no help view is open, so a help view takes priority
        // over it.
        if (keysShown) { LeiKeysView.render(graphics, mc, bx, by, mouseX, mouseY); return; }
        // 空搜索画模组格，否则画搜索结果。
        if (query.isEmpty()) {
            renderModGrid(graphics, mc, bx, by, mouseX, mouseY);
        } else {
            renderSearchResults(graphics, mc, bx, by, mouseX, mouseY, query);
        }
    }

    /** 描述标签行显示的标签名。 */
    private static final String DESC_TAG_NAME = "lei:desc/note";
    /** 区域框相对左列让出的 1px。 */
    static final int LEI_HALF_GAP = 1;

    /**
     * Five cards sit on one row at hubCardX(0) to hubCardX(4): mod dropdown, cloud, workshop,
     * codex and tag dropdown.
     */
    static void renderHubEntryRow(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        int y = by + LeiLayout.hubCardRowY();
        // 标签下拉展开时就地占用整行。
        if (DIM_GROUP.isExpanded()) {
            DIM_GROUP.renderExpanded(graphics, mc, dimGroupItems(), mouseX, mouseY);
            return;
        }
        // renderCollapsed returns whether the card is hovered. The boolean before the mouse
        // position marks the card active while any mod is selected.
        if (MOD_GROUP.renderCollapsed(graphics, mc, bx + LeiLayout.hubCardX(0), y,
                modGroupItems(), !LeiItemSource.selectedMods.isEmpty(), mouseX, mouseY))
            LeiItemSource.hubCellHovered = true;
        renderEntryCard(graphics, mc, bx + LeiLayout.hubCardX(1), y, new ItemStack(Items.ENDER_CHEST),
                Component.translatable("gui.lazy_enough_items.module.name.cloud"), cloudEntryTip(), mouseX, mouseY);
        // 工作台入口
        renderEntryCard(graphics, mc, bx + LeiLayout.hubCardX(2), y, new ItemStack(Items.ENCHANTING_TABLE),
                Component.translatable("gui.lazy_enough_items.module.name.workshop"),
                Component.translatable("gui.lazy_enough_items.workshop.entry_desc"), mouseX, mouseY);
        // 档案入口
        renderEntryCard(graphics, mc, bx + LeiLayout.hubCardX(3), y, new ItemStack(Items.KNOWLEDGE_BOOK),
                Component.translatable("gui.lazy_enough_items.module.name.codex"),
                Component.translatable("gui.lazy_enough_items.lei.codex_entry_tip"), mouseX, mouseY);
        // 标签入口（筛选标签多选）
        DIM_GROUP.renderCollapsed(graphics, mc, bx + LeiLayout.hubCardX(4), y,
                dimGroupItems(), !LeiSearchIndex.ACTIVE_FILTERS.isEmpty(), mouseX, mouseY);
    }

    /** 入口盒单卡渲染 + hover tooltip。 */
    private static void renderEntryCard(GuiGraphics graphics, Minecraft mc, int x, int y,
                                        ItemStack icon, Component name, Component tip, int mouseX, int mouseY) {
        // The hit box is a fixed 25×22 and matches the size passed to renderModuleCard, so the two
        // must change together.
        boolean hover = mouseX >= x && mouseX < x + 25
                && mouseY >= y && mouseY < y + 22;
        LeiRenderUtil.renderModuleCard(graphics, mc, x, y, 25, 22,
                icon, name, Component.literal(""), hover, false);
        // On hover, the card marks the hub as hovered and shows its name followed by the tip in
        // gray. The tip is copied before recolouring, so the caller's component keeps its own
        // style.
        if (hover) {
            LeiItemSource.hubCellHovered = true;
            List<Component> lines = new ArrayList<>();
            lines.add(name);
            lines.add(tip.copy().withColor(0xFF4C4C60));
            LeiRenderUtil.renderTooltip(graphics, mc, lines, mouseX, mouseY);
        }
    }

    /** 标签行渲染 —— 每个筛选标签一个按钮，selected 里的高亮，hover 出说明。 */
    public static void renderDimRowAt(GuiGraphics graphics, Minecraft mc,
                                      int bx, int by, int mouseX, int mouseY,
                                      int yx, int w, int pitch, int h,
                                      java.util.List<String> selected) {
        // Starts 6 px in plus the half gap, the same left edge used by the area frames.
        int xx = bx + 6 + LEI_HALF_GAP;
        // 按最宽标签求全行统一的文字缩放。
        int maxLabelW = 0;
        // This first pass only measures the width of the widest translated label across all
        // filters.
        for (int i = 0; i < LeiSearchIndex.FILTER_KEYS.length; i++)
            maxLabelW = Math.max(maxLabelW, mc.font.width(
                    net.minecraft.network.chat.Component.translatable(LeiSearchIndex.FILTER_LABELS[i])));
        // 粗体时缩放下限更低。
        float scale = Math.max(LeiRenderUtil.chineseBold() ? 0.32f : 0.34f, Math.min(0.40f, (w - 4f) / maxLabelW));
        for (int i = 0; i < LeiSearchIndex.FILTER_KEYS.length; i++) {
            // Buttons are spaced by pitch from xx, and all of them sit on row yx.
            int x = xx + i * pitch, y = yx;
            boolean sel = selected.contains(LeiSearchIndex.FILTER_KEYS[i]);
            boolean hovered = LeiRenderUtil.renderModuleButton(graphics, mc, x, y, w, h,
                    net.minecraft.network.chat.Component.translatable(LeiSearchIndex.FILTER_LABELS[i]), sel, scale, mouseX, mouseY);
            if (hovered) LeiRenderUtil.renderTooltip(graphics, mc,
                    net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.lei.dim_" + LeiSearchIndex.FILTER_KEYS[i] + "_tip"),
                    mouseX, mouseY);
        }
    }

    /** 模组格模式的物品区 —— 画区域框，按有无选择展示默认列表或组合列表。 */
    private static void renderModGrid(GuiGraphics graphics, Minecraft mc,
                                      int bx, int by, int mouseX, int mouseY) {
        int sz = LeiLayout.slotSize();
        int gp = 1;
        int pitch = sz + gp;
        int areaBottom = by + LeiLayout.contentBottom();
        int contentY = by + LeiLayout.hubItemAreaTop();
        // 物品区画一框（背景 + 白框）
        int fL = bx + 6 + LEI_HALF_GAP, fR = bx + 141 - LEI_HALF_GAP;
        int frameBottom = areaBottom;
        LeiRenderUtil.drawAreaBg(graphics, fL + 1, contentY, fR - fL - 2, frameBottom - contentY);
        LeiRenderUtil.drawFrame(graphics, fL, contentY - 1, fR - fL, frameBottom - contentY + 2, 0xFFFFFFFF);
        // Items are drawn only when the area is at least 2 px tall; the frame and background are
        // drawn in every case.
        if (contentY + 1 < areaBottom) {
            // 无任何选择 → 默认列表；否则 → 组合列表。
            List<ItemStack> shown;
            // Any single selection switches to the combined list. A filter alone, with no mod or
            // nav picked, already counts as a selection.
            if (LeiItemSource.selectedNav == null && LeiItemSource.selectedMods.isEmpty()
                    && LeiSearchIndex.ACTIVE_FILTERS.isEmpty()) {
                shown = hubDefaultItems();
            } else {
                shown = hubCombinedItems();
            }
            renderModItemsRow(graphics, mc, bx, by, contentY, mouseX, mouseY, sz, gp, pitch, shown);
        }
        // 没有悬停物品时才出区域说明。
        if (LeiPanel.hoveredStack.isEmpty()) {
            LeiRenderUtil.renderScrollHint(graphics, mc, bx + LeiLayout.gridInnerLeft(), contentY,
                    LeiLayout.gridInnerWidth(), by + LeiLayout.contentBottom() - contentY,
                    mouseX, mouseY, "gui.lazy_enough_items.lei.hub_area_tip");
        }
    }

    /** 模组格物品渲染 + 滚动上限发布。 */
    private static void renderModItemsRow(GuiGraphics graphics, Minecraft mc,
                                          int bx, int by, int startY, int mouseX, int mouseY,
                                          int sz, int gp, int pitch, List<ItemStack> items) {
        // An empty list returns before region 0's scroll maximum is published and before
        // modScrollOffset is clamped.
        if (items.isEmpty()) return;
        int cols = Math.max(1, LeiLayout.gridCols());
        int areaBottom = by + LeiLayout.contentBottom();
        int visibleRows = hubVisibleRows(by, startY);
        // For example, 50 items in 9 columns give 6 rows; with 4 visible rows, maxScroll is 2.
        int totalRows = (items.size() + cols - 1) / cols;
        int maxScroll = Math.max(0, totalRows - visibleRows);
        // 区域 0 = 模组格滚动（modScrollOffset）
        LeiLayout.publishScrollMax(0, maxScroll);
        // Clamps after the list may have shrunk: an offset of 5 with maxScroll 2 becomes 2.
        LeiItemSource.modScrollOffset = Math.max(0, Math.min(LeiItemSource.modScrollOffset, maxScroll));
        // Passes scrollable=true, so the vertical centring uses the same visible-row cap as the
        // scroll limit.
        int gy0 = hubGridTop(by, startY, items.size(), true);

        // 格下垫 labelH 画物品名
        int labelH = LeiLayout.cellNameLine(sz);
        // Rows are not limited by the grid object. This loop and the bottom-edge check below
        // decide how many rows are drawn.
        CellGrid grid = new CellGrid(bx + LeiLayout.gridStartX(cols), gy0, sz, gp, labelH,
                cols, Integer.MAX_VALUE);
        // Drawing starts at the first item of the scrolled row; an offset of 2 with 9 columns
        // starts at index 18.
        int idx = LeiItemSource.modScrollOffset * cols;
        for (int r = 0; r < visibleRows && idx < items.size(); r++) {
            for (int c = 0; c < cols && idx < items.size(); c++, idx++) {
                ItemStack stack = items.get(idx);
                int gx = grid.cellX(c);
                int gy = grid.cellY(r);
                // 格子 + 名字越过区域底就跳
                if (gy + sz + labelH > areaBottom) break;
                LeiRenderUtil.renderNamedItemCell(graphics, mc, gx, gy, sz, LeiLayout.iconScale, stack, 0, pitch);
                // 数量角标等状态标记
                LeiRenderUtil.drawStackMarks(graphics, gx, gy, sz, stack);
                // The hover box covers the cell plus the name strip under it, not just the icon.
                if (mouseX >= gx && mouseX < gx + sz && mouseY >= gy && mouseY < gy + sz + labelH) {
                    LeiItemSource.hubCellHovered = true;
                    LeiPanel.hoveredStack = stack;
                    LeiRenderUtil.drawHoverFrame(graphics, gx, gy, sz, sz);
                    renderSlotOpsTooltip(graphics, mc, stack, mouseX, mouseY);
                }
            }
        }
    }

    /** 就地格子 hover tooltip（不显示云端精确数）。 */
    static void renderSlotOpsTooltip(GuiGraphics graphics, Minecraft mc, ItemStack stack, int mouseX, int mouseY) {
        // Hub cells use this overload, which never adds the exact cloud count.
        renderSlotOpsTooltip(graphics, mc, stack, mouseX, mouseY, false);
    }

    /**
     * 物品 tooltip —— 系统行 + 云端精确数（cloudCount 且超过 99 时）+ 置顶/描述/元数据/提供者/
     * 图鉴/NBT 变体行。
     */
    static void renderSlotOpsTooltip(GuiGraphics graphics, Minecraft mc,
                                     ItemStack stack, int mouseX, int mouseY, boolean cloudCount) {
        // Both buffers are shared static lists, cleared before the suppression check. A tooltip's
        // lines therefore stay valid only until the next call.
        TIP_SCRATCH.clear(); PLAIN_SCRATCH.clear();  // 每帧复用缓冲，不新分配
        if (LeiSearchBar.suppressItemTooltip() || LeiRenderUtil.tooltipsSuppressed()) return;
        List<LeiTipLine> lines = TIP_SCRATCH;
        // 原版系统 tooltip 行（含其它模组追加的行）
        for (Component c : stack.getTooltipLines(Item.TooltipContext.of(mc.level), mc.player,
                mc.options.advancedItemTooltips ? TooltipFlag.ADVANCED : TooltipFlag.NORMAL))
            lines.add(LeiTipLine.of(c));
        // 云端存量精确数
        if (cloudCount) {
            long have = LeiCloud.countOf(stack);
            // Only counts above 99 get an exact line: 150 adds one, 99 does not.
            if (have > 99L) lines.add(LeiTipLine.of(Component.translatable(
                            "gui.lazy_enough_items.lei.count_exact", have).withColor(0xFF4C4C60)));
        }
        // The extra lines come in this order: pinned/hidden, description, tags, provider, guide
        // book, NBT variants.
        List<Component> plain = PLAIN_SCRATCH;
        appendPinnedLine(plain, stack);
        appendDescLines(plain, stack);
        addPlainLines(lines, plain);
        appendMetaLines(lines, stack);
        // 配方提供者行
        plain.clear();
        appendProviderLine(plain, stack);
        addPlainLines(lines, plain);
        // 图鉴提示：物品记录在哪本书里
        LeiGuideHint hint = LeiGuideHint.forItem(stack);
        // A null hint adds no line.
        if (hint != null) lines.add(LeiTipLine.of(Component.translatable(
                        "gui.lazy_enough_items.codex.book_hint", hint.label()).withColor(0xFF3E82AC)));
        // 同物品的 NBT 变体 —— 有则附带变体物品一起渲染
        List<ItemStack> variants = LeiItemSource.nbtVariantsOf(stack);
        // When variants exist, a different renderer draws the lines together with the variant
        // stacks, highlighting mergedVariantIndex, and the plain renderer below is skipped.
        if (!variants.isEmpty()) {
            lines.add(LeiTipLine.of(Component.translatable("gui.lazy_enough_items.lei.nbt_variants", variants.size())
                    .withColor(0xFF4C4C60)));
            LeiRenderUtil.renderTipLinesWithItems(graphics, mc, lines, variants,
                    LeiItemSource.mergedVariantIndex(stack), mouseX, mouseY);
            return;
        }
        LeiRenderUtil.renderTipLines(graphics, mc, lines, mouseX, mouseY);
    }

    /** 纯文本行 → LeiTipLine。 */
    private static void addPlainLines(List<LeiTipLine> out, List<Component> src) {
        for (Component c : src) out.add(LeiTipLine.of(c));
    }

    /** 物品提示「描述」行 —— 读 {@link LeiMetaEngine} 的描述，外加附魔与药水说明。
     *  按住 Shift 时不出；无描述则无行。 */
    static void appendDescLines(List<Component> lines, ItemStack stack) {
        // Two gates: the master switch, and Shift. Holding Shift hides description text, while
        // appendMetaLines lists every tag instead of a summary.
        if (!LeiMetaEngine.tooltipEnabled()) return;  // 描述/标签进 tooltip 的总开关
        if (Screen.hasShiftDown()) return;
        List<Component> descs = new ArrayList<>();
        com.brirotra.dondong.lei.data.ItemRef ref = com.brirotra.dondong.client.lei.LeiMetaBridge.refOf(stack);
        // Null or blank lines are skipped and the rest are trimmed. A line matching an observed
        // system line for the same item is dropped.
        List<String> desc = LeiMetaEngine.displayDesc(ref);
        for (String line : desc) {
            if (line == null || line.isBlank()) continue;
            String t = line.trim();
            // 与已观察到的系统行重复的描述不再出。
            if (com.brirotra.dondong.client.lei.LeiObservation.duplicatesObserved(ref, t)) continue;
            descs.add(Component.literal(t).withColor(0xFF3E82AC));
        }
        // 附魔说明
        collectEnchantDescs(descs, stack);
        // 药水效果说明
        collectPotionDescs(descs, stack);
        if (descs.isEmpty()) return;
        // Descriptions are collected in every case but added only when moreDesc is on; otherwise
        // this method adds nothing.
        if (LeiMetaEngine.moreDesc()) lines.addAll(descs);
    }

    /** tooltip 附魔/药水说明各最多显示几条。 */
    private static final int MAX_ENCHANT_DESC = 3;

    /**
     * Takes the first three rows in order, each clipped by clipDesc.
     */
    private static void collectEnchantDescs(List<Component> out, ItemStack stack) {
        List<String> rows = LeiEnchantMeta.descsOf(stack);
        int shown = 0;
        for (String row : rows) {
            if (shown >= MAX_ENCHANT_DESC) break;
            out.add(Component.literal(clipDesc(row)).withColor(0xFF3E82AC));
            shown++;
        }
    }

    /** 药水效果说明（LeiPotionMeta）。 */
    private static void collectPotionDescs(List<Component> out, ItemStack stack) {
        // Same cap and clipping as collectEnchantDescs, applied to potion rows.
        int shown = 0;
        for (String row : com.brirotra.dondong.client.lei.LeiPotionMeta.descsOf(stack)) {
            if (shown >= MAX_ENCHANT_DESC) break;
            out.add(Component.literal(clipDesc(row)).withColor(0xFF3E82AC));
            shown++;
        }
    }

    /** 单行封顶 300 码点，超出截断并加省略号。 */
    private static String clipDesc(String desc) {
        // Counts code points, not chars, so a surrogate pair counts as one. A 305-code-point row
        // keeps its first 300, and offsetByCodePoints never splits a pair, before the ellipsis is
        // added.
        if (desc.codePointCount(0, desc.length()) > 300)
            return desc.substring(0, desc.offsetByCodePoints(0, 300)) + "…";
        return desc;
    }

    /** 物品提示元数据行 —— 先加物品自带属性行；标签与描述默认只出摘要两行，
     *  展开设置开启或按住 Shift 时按分类逐个列出。 */
    static void appendMetaLines(List<LeiTipLine> lines, ItemStack stack) {
        // Item fact lines are added even when the meta tooltip is off; this is the only step
        // before the switch.
        lines.addAll(LeiItemFacts.lines(stack));   // 物品自带属性行
        if (!LeiMetaEngine.tooltipEnabled()) return;
        MetaEntry meta = LeiMetaEngine.metaOf(stack);
        // Insertion order is kept and duplicates across the three tag sources are dropped.
        java.util.Set<String> shownTags = new java.util.LinkedHashSet<>();
        if (meta != null) shownTags.addAll(meta.tags());
        // 附魔词条标签
        shownTags.addAll(LeiEnchantMeta.carriedTags(stack));
        // 药水效果标签
        shownTags.addAll(com.brirotra.dondong.client.lei.LeiEffectMeta.carriedTags(stack));
        // Each entry is {shown key, note, axis heading}, already ordered and de-duplicated.
        List<String[]> entries = orderedTagLines(shownTags);          // {key, note, axis}
        boolean hasDesc = hasDescription(stack);
        // With no tags and no description, only the fact lines remain.
        if (entries.isEmpty() && !hasDesc) return;
        // Collapsed view: the summary count is tags plus one if there is a description, so 4 tags
        // and a description show 5, followed by the hint line.
        if (!LeiMetaEngine.tooltipExpanded() && !Screen.hasShiftDown()) {
            lines.add(LeiTipLine.of(Component.translatable("gui.lazy_enough_items.meta.summary",
                    entries.size() + (hasDesc ? 1 : 0)).withColor(0xFF4C4C60)));
            lines.add(LeiTipLine.of(Component.translatable("gui.lazy_enough_items.meta.summary_hint")
                    .withColor(0xFF4C4C60)));
            return;
        }
        // The bracket and separator strings come from the language file and are resolved once per
        // call.
        String open = Component.translatable("gui.lazy_enough_items.meta.key_open").getString();
        String close = Component.translatable("gui.lazy_enough_items.meta.key_close").getString();
        String sep = Component.translatable("gui.lazy_enough_items.meta.item_sep").getString();
        // Starts as null, so the first non-empty axis always prints a heading.
        String lastAxis = null;
        for (String[] e : entries) {
            // 分类变化时先出一行分类标题。
            String axis = e.length > 2 ? e[2] : "";
            if (axis != null && !axis.isEmpty() && !axis.equals(lastAxis))
                lines.add(LeiTipLine.of(Component.literal(axis).withColor(0xFF878FA5)));   // 分类标题
            lastAxis = axis;
            lines.add(LeiTipLine.of(tagRow(open, close, sep, e[0], e[1])));
        }
        // The description appears as a pseudo-tag named DESC_TAG_NAME under its own heading. Its
        // note is empty, so no separator follows.
        if (hasDesc) {
            lines.add(LeiTipLine.of(Component.literal(Component.translatable("gui.lazy_enough_items.meta.desc_tag").getString()).withColor(0xFF878FA5)));
            lines.add(LeiTipLine.of(tagRow(open, close, sep, DESC_TAG_NAME, "")));
        }
    }

    /** 元数据键整行：open+name+close；note 非空时追加分隔符与 open+note+close。 */
    private static MutableComponent tagRow(String open, String close, String sep,
                                           String name, String note) {
        // Builds open+name+close in blue. A note adds the separator and open+note+close in gray.
        MutableComponent row = Component.literal(open + name + close).withColor(0xFF3E82AC);
        if (note != null && !note.isEmpty())
            row.append(Component.literal(sep).withColor(0xFF4C4C60)).append(Component.literal(open + note + close).withColor(0xFF4C4C60));
        return row;
    }

    /** 物品是否有描述（引擎描述 / 附魔说明 / 药水说明）。 */
    private static boolean hasDescription(ItemStack stack) {
        // Reads the same three sources as appendDescLines, but ignores Shift, blank lines,
        // observed duplicates and moreDesc. It can therefore return true while appendDescLines
        // adds no lines.
        com.brirotra.dondong.lei.data.ItemRef ref = com.brirotra.dondong.client.lei.LeiMetaBridge.refOf(stack);
        return !LeiMetaEngine.displayDesc(ref).isEmpty()
                || LeiEnchantMeta.hasEnchantDescription(stack)
                || com.brirotra.dondong.client.lei.LeiPotionMeta.hasDescription(stack);
    }

    /** 标签行排序去重 —— 镜射标签显示时 {@code tag:} 前缀换成 {@code lei:}，同名只出一行。 */
    private static List<String[]> orderedTagLines(java.util.Collection<String> tags) {
        List<String> ordered = LeiMetaTags.ordered(tags);
        List<String[]> out = new ArrayList<>();   // {显示 key, note, axis 分类头}
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        for (String t : ordered) {
            // A tag is kept if its name is valid or if it is a mirrored tag.
            if (!com.brirotra.dondong.lei.query.MetaValidation.isValidTagName(t)
                    && !com.brirotra.dondong.client.lei.LeiNativeMetaSource.isMirroredTag(t)) continue;
            // For a mirrored tag, the first four characters ("tag:") are swapped for "lei:", so
            // "tag:foo" is shown as "lei:foo".
            String shown = com.brirotra.dondong.client.lei.LeiNativeMetaSource.isMirroredTag(t)
                    ? "lei:" + t.substring("tag:".length())
                    : t;
            // The note and the axis are looked up from the original tag t, not from the shown key.
            String note = LeiTagLabels.labelOf(t);
            // The first tag producing a given shown key wins; later ones with the same key are
            // dropped along with their notes.
            if (!seen.add(shown)) continue;
            out.add(new String[]{shown, note, LeiTagAxes.axisLabel(t)});
        }
        return out;
    }

    /** 置顶 / 隐藏状态行（见 LeiItemPolicy）。 */
    static void appendPinnedLine(List<Component> lines, ItemStack stack) {
        // Pinned line first, then the hidden line.
        LeiItemPolicy.appendPinnedLine(lines, stack);
        LeiItemPolicy.appendHiddenLine(lines, stack);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("LEI");
    /** 提供者行出错后只记一次警告。 */
    private static boolean providerLineDegraded;

    /** 物品提示「配方提供者」行 —— 仅配方维选中且提供方不少于两个时出。 */
    static void appendProviderLine(List<Component> lines, ItemStack stack) {
        try {
            // Only shown while the recipe dimension is selected.
            if (!LeiItemSource.recipeDimSelected()) return;
            List<String> provs = LeiSearchIndex.providersOf(LeiItemSource.itemKey(stack));
            // With one provider or none, no line is added.
            if (provs.size() < 2) return;
            // 模组 id → 显示名，拼成一行
            List<String> names = new ArrayList<>();
            for (String ns : provs) names.add(LeiItemSource.modDisplayName(ns));
            // Display names are joined with the "、" list separator into one translated line.
            lines.add(Component.translatable("gui.lazy_enough_items.lei.providers", String.join("、", names)).withColor(0xFF4C4C60));
        } catch (Throwable ignored) {
            // 显示用行静默降级 —— 单行缺失不连带整条 tooltip。
            if (!providerLineDegraded) {
                // The flag is set before the warning, so the full stack trace is logged only for
                // the first failure.
                providerLineDegraded = true;
                LOGGER.warn("[LEI降级] 物品提示「配方提供者」行生成失败（本条后续静默跳过）", ignored);
            }
        }
    }

    /** ＋ 角标相对格子左上角的偏移。 */
    static final int CRAFT_PLUS_DX = 6, CRAFT_PLUS_DY = 5;

    /**
     * Draws a 7×7 square outline with a plus inside it, offset by (6, 5) from the cell. With gx =
     * gy = 0, the centre is (9, 8) and the horizontal bar covers x 7–10, y 7–8.
     */
    static void drawCraftPlus(GuiGraphics graphics, int gx, int gy) {
        int s = 7;
        int color = 0xFF5A9E5A;
        int px = gx + CRAFT_PLUS_DX, py = gy + CRAFT_PLUS_DY;
        graphics.fill(px, py, px + s, py + 1, color);                 // 上方框线
        graphics.fill(px, py + s - 1, px + s, py + s, color);         // 下方框线
        graphics.fill(px, py, px + 1, py + s, color);                 // 左方框线
        graphics.fill(px + s - 1, py, px + s, py + s, color);         // 右方框线
        int cx = px + s / 2, cy = py + s / 2;    // 加号正中央
        graphics.fill(cx - 2, cy - 1, cx + 2, cy + 1, color);         // 加号横杠
        graphics.fill(cx - 1, cy - 2, cx + 1, cy + 2, color);         // 加号竖杠
    }

    /** ＋ 角标命中判定（7×7）。 */
    static boolean hitCraftPlus(double mx, double my, int gx, int gy) {
        // Uses the same 7 px size as s in drawCraftPlus, so the two must change together. Bounds
        // are half-open.
        return mx >= gx + CRAFT_PLUS_DX && mx < gx + CRAFT_PLUS_DX + 7
                && my >= gy + CRAFT_PLUS_DY && my < gy + CRAFT_PLUS_DY + 7;
    }

    /** 结果区空态提示 —— 空提示文案；单区时再附搜索语法两行。 */
    private static void drawAreaHints(GuiGraphics graphics, Minecraft mc, int bx, int by,
                                      int areaTop, int areaBottom, String emptyKey,
                                      boolean single, int mouseX, int mouseY) {
        // The hint is placed in the inner grid width, between areaTop and areaBottom measured from
        // by.
        int innerW = LeiLayout.gridInnerWidth();
        int innerL = bx + LeiLayout.gridInnerLeft();
        int top = by + areaTop, bottom = by + areaBottom;
        java.util.List<Component> lines = new java.util.ArrayList<>(3);
        // The first line comes from emptyKey. A single area adds the two search-syntax lines.
        lines.add(Component.literal(hintPlainText(emptyKey)));
        if (single) {
            lines.add(Component.literal(hintPlainText("gui.lazy_enough_items.lei.search_prefix_tip")));
            lines.add(Component.literal(hintPlainText("gui.lazy_enough_items.lei.search_ops_tip")));
        }
        LeiRenderUtil.renderEmptyHint(graphics, mc, mouseX, mouseY, innerL, top, innerL + innerW, bottom, lines);
    }

    /** 去掉语言键里的 {g}/{/} 色块标记。 */
    private static String hintPlainText(String key) {
        // Only the exact markers {g} and {/} are removed from the translated text.
        return I18n.get(key).replace("{g}", "").replace("{/}", "");
    }

    /** 搜索结果 —— 模块搜索分上下两区（上为物品，下为非物品项），生物搜索与普通搜索为单区。 */
    private static void renderSearchResults(GuiGraphics graphics, Minecraft mc, int bx, int by,
                                            int mouseX, int mouseY, String query) {
        // Three layouts: a module query splits the results into two areas, while a creature query
        // or a plain query uses one area.
        List<LeiSearchSession.SearchHit> hits = LeiSearchIndex.searchHits(query);
        if (LeiSearchBar.isModuleQuery(query)) {
            // 前 split 项为物品，其余为非物品项
            int split = Math.max(0, Math.min(LeiSearchIndex.lastLeiSplit, hits.size()));
            // Logs once per distinct query, listing up to six ids from the bottom area, with "?"
            // for a hit without a mod.
            if (LeiDiag.enabled() && !query.equals(leiDiagQuery)) {
                leiDiagQuery = query;
                StringBuilder ids = new StringBuilder();
                for (int i = split; i < Math.min(hits.size(), split + 6); i++)
                    ids.append(hits.get(i).mod() == null ? "?" : hits.get(i).mod().modId()).append(' ');
                LeiDiag.info("[LEI诊断] lei双区：命中 {}（物品 {} / 非物品 {}），下区顶={} 底={}，下区前几个 id={}",
                        hits.size(), split, hits.size() - split, leiBottomAreaTop(), leiBottomAreaBottom(),
                        ids.toString().trim());
            }
            // Both areas read the same hits list, over the ranges [0, split) and [split, size).
            renderResultArea(graphics, mc, bx, by, hits, 0, split, leiTopSpec(), mouseX, mouseY,
                    "gui.lazy_enough_items.lei.half_empty_items");
            renderResultArea(graphics, mc, bx, by, hits, split, hits.size(), leiBottomSpec(), mouseX, mouseY,
                    "gui.lazy_enough_items.lei.half_empty_codex");
            return;
        }
        if (LeiSearchIndex.creatureQuery(query)) {
            renderResultArea(graphics, mc, bx, by, hits, 0, hits.size(), creatureSpec(), mouseX, mouseY,
                    "gui.lazy_enough_items.lei.no_match_creature");
            return;
        }
        renderResultArea(graphics, mc, bx, by, hits, 0, hits.size(), plainSpec(), mouseX, mouseY,
                "gui.lazy_enough_items.lei.no_match_search");
    }

    static int leiTopAreaTop() {
        return LeiLayout.searchResultsY();
    }

    /** 上区底 = 结果区上半（中间留 1px 缝）。 */
    static int leiTopAreaBottom() {
        // Takes the half of the result space after a 1 px seam. With search top 50 and content
        // bottom 200, h is 149, the top area ends at 124 and the bottom area starts at 125.
        int h = LeiLayout.contentBottom() - leiTopAreaTop() - 1;
        return leiTopAreaTop() + h / 2;
    }

    static int leiBottomAreaTop() {
        return leiTopAreaBottom() + 1;
    }

    static int leiBottomAreaBottom() {
        return LeiLayout.contentBottom();
    }

    /** 结果区参数：上下边界（相对 by）、是否画名字、滚动偏移、缩放、滚动区域号。 */
    record AreaSpec(int top, int bottom, boolean label, int scrollOffset, float zoom, int region) {}

    /**
     * Shares scroll offset and region 1 with the plain search but applies its own zoom.
     */
    static AreaSpec leiTopSpec() {
        return new AreaSpec(leiTopAreaTop(), leiTopAreaBottom(), LeiUiPrefs.isShowItemNames(),
                LeiSearchIndex.searchScrollOffset, LeiSearchIndex.leiTopAreaZoom, 1);
    }

    /**
     * Names are always drawn in the bottom area, whatever the item-name preference says.
     */
    static AreaSpec leiBottomSpec() {
        return new AreaSpec(leiBottomAreaTop(), leiBottomAreaBottom(), true, LeiSearchIndex.leiBottomScrollOffset,
                LeiSearchIndex.leiBottomAreaZoom, 2);
    }

    /**
     * The zoom is fixed at 1.0.
     */
    static AreaSpec plainSpec() {
        return new AreaSpec(LeiLayout.searchResultsY(), LeiLayout.contentBottom(), LeiUiPrefs.isShowItemNames(),
                LeiSearchIndex.searchScrollOffset, 1.0f, 1);
    }

    /**
     * Like plainSpec, but with names always drawn.
     */
    static AreaSpec creatureSpec() {
        return new AreaSpec(LeiLayout.searchResultsY(), LeiLayout.contentBottom(), true,
                LeiSearchIndex.searchScrollOffset, 1.0f, 1);
    }

    /** 结果区排版结果：列数、可见行数、夹紧后的滚动、格距、名字缩放、格大小、图标缩放、起始 y。 */
    record AreaGeom(int cols, int rowsVisible, int scroll, int pitchX, int pitchY, float labelScale, int slot,
                    float iconScale, int originY) {}

    /** 按缩放与区域高度算结果区排版；内容不满一屏时垂直居中。 */
    static AreaGeom leiAreaGeom(List<LeiSearchSession.SearchHit> hits, int from, int to, AreaSpec spec) {
        int gp = 1;
        float isc = LeiLayout.iconScale * spec.zoom();
        // The slot size never drops below 8 px: a 0.25 zoom on 16 gives 4, which is raised to 8.
        int sz = Math.max(8, Math.round(LeiLayout.slotSize() * spec.zoom()));
        int pitchX = sz + gp;
        // With labels off, the label scale is 0 and the row pitch equals the column pitch.
        float lsc = spec.label() ? LeiLayout.cellLabelScale(sz) : 0.0f;
        int pitchY = pitchX + (spec.label() ? LeiLayout.cellLabelHeight(lsc) : 0);
        int count = Math.max(0, to - from);
        // Example: 16 px slots at zoom 1.5 give sz 24 and pitch 25; an inner width of 128 allows
        // (128+1)/25 = 5 columns.
        int maxCols = Math.max(1, (LeiLayout.gridInnerWidth() + gp) / pitchX);
        // The column count never exceeds the hit count, so 3 hits form a 3-column block that
        // areaStartX then centres.
        int cols = Math.min(Math.max(1, count), Math.min(Math.max(1, LeiLayout.gridCols()), maxCols));
        int areaH = spec.bottom() - spec.top();
        int rowsVisible = Math.max(1, (areaH + gp) / pitchY);
        int totalRows = (count + cols - 1) / cols;
        int maxScroll = Math.max(0, totalRows - rowsVisible);
        int scroll = Math.max(0, Math.min(spec.scrollOffset(), maxScroll));
        // Counts the rows left after scrolling, at least 1, and uses them only for centring.
        int drawnRows = Math.max(1, Math.min(rowsVisible, totalRows - scroll));
        int blockH = drawnRows * pitchY - gp;
        // Example: a 100 px area with 2 rows at pitch 25 gives blockH 49 and originY top+25. A
        // block taller than the area stays at the top.
        int originY = spec.top() + Math.max(0, (areaH - blockH) / 2);
        return new AreaGeom(cols, rowsVisible, scroll, pitchX, pitchY, lsc, sz, isc, originY);
    }

    /** 结果格块在内区水平居中的起始 x（相对 bx）。 */
    static int areaStartX(int cols, int pitchX) {
        // Example: 5 columns at pitch 25 give blockW 124, and an inner width of 128 offsets the
        // block by 2.
        int blockW = cols * pitchX - 1;
        return LeiLayout.gridInnerLeft() + Math.round((LeiLayout.gridInnerWidth() - blockW) / 2.0f);
    }

    /** 鼠标所在结果格的 hits 下标；不在格上返回 -1。 */
    static int resultIndexAt(List<LeiSearchSession.SearchHit> hits, int from, int to, AreaSpec spec,
                             int bx, int by, double mx, double my) {
        // An empty range returns -1 without computing the layout.
        if (from >= to) return -1;
        AreaGeom gm = leiAreaGeom(hits, from, to, spec);
        int startX = bx + areaStartX(gm.cols(), gm.pitchX());
        int originY = by + gm.originY();
        // floor, not an int cast, so a position just left of the grid gives -1 instead of 0 and is
        // rejected.
        int c = (int) Math.floor((mx - startX) / gm.pitchX());
        int r = (int) Math.floor((my - originY) / gm.pitchY());
        if (c >= 0 && c < gm.cols() && r >= 0 && r < gm.rowsVisible()) {
            // Example: from 10, scroll 2, 4 columns, row 1, column 3 gives 10+12+3 = 25. A slot
            // past the last hit in a partial row returns -1.
            int idx = from + (gm.scroll() + r) * gm.cols() + c;
            return idx >= from && idx < to ? idx : -1;
        }
        return -1;
    }

    /** 单个结果区：框 + 背景；空时画提示，否则画物品格或模块格并处理 hover。 */
    private static void renderResultArea(GuiGraphics graphics, Minecraft mc, int bx, int by,
                                         List<LeiSearchSession.SearchHit> hits, int from, int to, AreaSpec spec,
                                         int mouseX, int mouseY, String emptyKey) {
        // Uses the same frame edges as renderModGrid, from bx+7 to bx+140.
        int sBoxL = bx + 6 + LEI_HALF_GAP, sBoxR = bx + 141 - LEI_HALF_GAP;
        int top = by + spec.top();
        int h = spec.bottom() - spec.top();
        LeiRenderUtil.drawAreaBg(graphics, sBoxL + 1, top, sBoxR - sBoxL - 2, h);
        LeiRenderUtil.drawFrame(graphics, sBoxL, top - 1, sBoxR - sBoxL, h + 2, 0xFFFFFFFF);
        int count = Math.max(0, to - from);
        if (count == 0) {
            // Records compare by value, so a freshly built spec equals plainSpec() whenever all of
            // its components match.
            boolean single = spec == plainSpec() || spec.equals(plainSpec());
            drawAreaHints(graphics, mc, bx, by, spec.top(), spec.bottom(), emptyKey, single, mouseX, mouseY);
            return;
        }
        AreaGeom gm = leiAreaGeom(hits, from, to, spec);
        // Example: 30 hits in 6 columns is 5 rows; with 3 visible rows the region's maximum is 2.
        LeiLayout.publishScrollMax(spec.region(), Math.max(0, (count + gm.cols() - 1) / gm.cols() - gm.rowsVisible()));
        int sz = gm.slot();
        int effCols = gm.cols();
        int rowsVisible = gm.rowsVisible();
        int scroll = gm.scroll();
        int totalRows = (count + effCols - 1) / effCols;
        int startX = bx + areaStartX(effCols, gm.pitchX());
        int originY = by + gm.originY();
        int start = from + scroll * effCols;
        // Draws at most one screen of cells and never goes past to.
        int end = Math.min(to, start + rowsVisible * effCols);
        boolean cellHovered = false;
        for (int i = start; i < end; i++) {
            int c = (i - start) % effCols;
            int r = (i - start) / effCols;
            int gx = startX + c * gm.pitchX();
            int gy = originY + r * gm.pitchY();
            // The hover box is the whole pitch cell, gap and label included, not just the slot.
            boolean hovered = mouseX >= gx && mouseX < gx + gm.pitchX() && mouseY >= gy && mouseY < gy + gm.pitchY();
            cellHovered |= hovered;
            LeiSearchSession.SearchHit hit = hits.get(i);
            if (hit.item() != null) {
                LeiRenderUtil.renderNamedItemCell(graphics, mc, gx, gy, sz, gm.iconScale(), hit.item().stack(), 0L,
                        gm.pitchX());
                LeiRenderUtil.renderInventoryBadge(graphics, mc, gx, gy, sz, LeiCloud.countOf(hit.item().stack()));
                LeiRenderUtil.drawStackMarks(graphics, gx, gy, sz, hit.item().stack());
                if (hovered) {
                    LeiRenderUtil.drawHoverFrame(graphics, gx, gy, sz, sz);
                    LeiPanel.hoveredStack = hit.item().stack();
                    // A translucent dark overlay over the hovered slot. Search and list tooltips
                    // pass true, so they show the exact cloud count.
                    graphics.fill(gx, gy, gx + sz, gy + sz, 0x1A000000);
                    renderSlotOpsTooltip(graphics, mc, hit.item().stack(), mouseX, mouseY, true);
                }
            } else {
                // 非物品项：图标 + 名字
                LeiRenderUtil.renderItemCell(graphics, mc, gx, gy, sz, gm.iconScale(), hit.mod().icon(), 0L);
                if (spec.label()) {
                    // A null name is drawn as an empty label.
                    String nm = hit.mod().name() == null ? "" : hit.mod().name();
                    LeiRenderUtil.renderCellLabel(graphics, mc, Component.literal(nm), gx, gy, sz, gm.pitchX(),
                            gm.labelScale(), 0xFF413F54);
                }
                if (hovered) {
                    LeiRenderUtil.drawHoverFrame(graphics, gx, gy, sz, sz);
                    LeiRenderUtil.renderTooltip(graphics, mc,
                            Component.literal(hit.mod().name() == null ? "" : hit.mod().name()), mouseX, mouseY);
                }
            }
        }
        // The scroll hint is skipped when a cell here is hovered or any stack is marked hovered.
        if (!cellHovered && LeiPanel.hoveredStack.isEmpty()) {
            LeiRenderUtil.renderScrollHint(graphics, mc, sBoxL, top - 1, sBoxR - sBoxL, h + 2, mouseX, mouseY,
                    "gui.lazy_enough_items.lei.list_scroll_zoom_tip");
        }
    }

    /** 物品列表格实际绘制的行数（至少 1 行，不超过可见行数）。 */
    public static int gridDrawnRows(int total, int scrollOffset) {
        int cols = Math.max(1, LeiLayout.gridCols());
        // An empty list still counts as one row. For example, 20 items in 9 columns give 3 rows,
        // and scrolling by 2 leaves 1 row drawn.
        int rows = (Math.max(1, total) + cols - 1) / cols;
        return Math.max(1, Math.min(LeiLayout.visibleRows(), rows - Math.max(0, scrollOffset)));
    }

    /** 物品列表格 —— 含库存角标与 hover tooltip；空列表画空态提示。 */
    static void renderGrid(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        List<ItemStack> list = LeiItemSource.currentItems();
        // The grid is sized to the rows actually drawn, so the frame below fits its content.
        CellGrid grid = CellGrid.standard(bx, by, gridDrawnRows(list.size(), LeiPanel.scrollOffset));
        int sz = grid.slotSize();
        int gp = grid.pitch() - sz;
        int cols = grid.cols();
        int rowsVisible = grid.rowsVisible();
        // 区域 3 = 物品列表滚动
        LeiLayout.publishScrollMax(3, 0);
        if (!list.isEmpty()) {
            int rows = (list.size() + cols - 1) / cols;
            int maxScroll = Math.max(0, rows - rowsVisible);
            LeiLayout.publishScrollMax(3, maxScroll);
            LeiPanel.scrollOffset = Math.max(0, Math.min(LeiPanel.scrollOffset, maxScroll));
            int gxx = grid.cellX(0);
            int gyx = grid.cellY(0);
            // The frame height follows the visible rows, or fewer when the whole list is shorter.
            int actualRows = Math.min(rowsVisible, rows);
            int fL = gxx - 1;
            // The frame sits 1 px outside the outer cells, and the fill just inside it is drawn
            // before any cell.
            int fR = gxx + cols * (sz + gp) - gp + 1;
            int fT = gyx - 1;
            int fB = gyx + actualRows * grid.pitchY() - gp + 1;
            graphics.fill(fL + 1, fT + 1, fR - 1, fB - 1, 0xFFAEBACC);
            ItemStack hovered = null;
            for (int r = 0; r < rowsVisible; r++) {
                for (int c = 0; c < cols; c++) {
                    // Leaving the column loop at the end of the list is enough, since every later
                    // row is also past the end.
                    int index = (LeiPanel.scrollOffset + r) * cols + c;
                    if (index >= list.size()) break;
                    ItemStack stack = list.get(index);
                    int gx = grid.cellX(c);
                    int gy = grid.cellY(r);
                    LeiRenderUtil.renderNamedItemCell(graphics, mc, gx, gy, sz, LeiLayout.iconScale, stack, 0L,
                            grid.pitch());
                    LeiRenderUtil.renderInventoryBadge(graphics, mc, gx, gy, sz, LeiCloud.countOf(stack));
                    LeiRenderUtil.drawStackMarks(graphics, gx, gy, sz, stack);
                    // Hover covers the slot plus the label strip below it, using pitchY.
                    if (mouseX >= gx && mouseX < gx + sz && mouseY >= gy && mouseY < gy + grid.pitchY()) {
                        hovered = stack;
                        LeiPanel.hoveredStack = stack;
                        LeiRenderUtil.drawHoverFrame(graphics, gx, gy, sz, sz);
                    }
                }
            }
            // tooltip 在所有格画完后再画，避免被后面的格盖住
            if (hovered != null) renderSlotOpsTooltip(graphics, mc, hovered, mouseX, mouseY, true);
            // The frame is drawn after the cells, so the border stays on top of them.
            LeiRenderUtil.drawFrame(graphics, fL, fT, fR - fL, fB - fT, 0xFFFFFFFF);
            if (hovered == null) {
                LeiRenderUtil.renderScrollHint(graphics, mc, fL, fT, fR - fL, fB - fT, mouseX, mouseY,
                        "gui.lazy_enough_items.lei.list_scroll_zoom_tip");
            }
        } else {
            renderEmpty(graphics, mc, bx, by, mouseX, mouseY);
        }
    }

    /** 空列表提示（导航模式 12 不画）。 */
    private static void renderEmpty(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        // Nav mode 12 draws no empty hint.
        if (LeiItemSource.navMode == 12) return;
        LeiRenderUtil.renderEmptyHint(graphics, mc, mouseX, mouseY, bx + LeiLayout.gridInnerLeft(), by + 6,
                bx + LeiLayout.gridInnerRight(), by + LeiLayout.contentBottom(),
                Component.translatable("gui.lazy_enough_items.lei.empty"));
    }

    /** 上次打过诊断的模块搜索词（同词不重复打）。 */
    private static String leiDiagQuery;

    /** tooltip 行复用缓冲（每帧复用，不现分配）。 */
    private static final List<LeiTipLine> TIP_SCRATCH = new ArrayList<>();
    /**
     * Second reusable buffer, holding the plain Component lines before they are wrapped into
     * TIP_SCRATCH.
     */
    private static final List<Component> PLAIN_SCRATCH = new ArrayList<>();
}

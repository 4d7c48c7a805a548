/*
 * Drives a rules page made of a search bar, a row of five cards and three framed areas below it: a
 * display area, a white list and a black list. Rendering and click handling each rebuild the same
 * geometry from the panel origin (bx, by), so hit tests land on what was drawn. All page state is
 * static: the selected mode ordinal, the target list, and per-area scroll and zoom. It also keeps
 * the area under the mouse and a reset-confirm flag. openForMode sets that state and pushes the
 * LIST view, and register wires the render, click, scroll and Esc handlers into the view registry.
 * List edits change the LeiRules lists in place and then call LeiRules.save(). Mod and dimension
 * filter toggles go through LeiCloudFilters, followed by LeiPanelService.saveState().
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.client.interact.LeiInteractEngine;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.panel.LeiExpandGroup;
import com.brirotra.dondong.client.panel.LeiGrid;
import com.brirotra.dondong.client.panel.LeiItemPolicy;
import com.brirotra.dondong.client.panel.LeiItemSource;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiPanelService;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiSearch;
import com.brirotra.dondong.client.panel.LeiSearchBar;
import com.brirotra.dondong.client.panel.LeiSearchIndex;
import com.brirotra.dondong.client.panel.LeiSearchSession;
import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewRegistry;
import com.brirotra.dondong.client.panel.LeiViewStack;
import com.brirotra.dondong.client.state.LeiCloudFilters;
import com.brirotra.dondong.client.state.LeiInteractState;
import com.brirotra.dondong.common.cloud.AutoStoreRules;
import com.brirotra.dondong.common.cloud.CloudMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Has only static members and a private constructor. Selection, zoom and the mod/dimension group
 * state last between openings until openForMode or resetToPicker reset them.
 */
public final class LeiRulesView {

    /* ---- 库存交互状态：转发 {@link LeiInteractState} ---- */
    public static int leftKeyMode() { return LeiInteractState.leftKeyMode(); }
    public static int rightKeyMode() { return LeiInteractState.rightKeyMode(); }
    /**
     * Key modes are ints that cardLayoutClicked cycles through 0, 1 and 2. interactLabel and
     * renderInteractKeyCard treat 1 as click, 2 as hold and any other value as off.
     */
    public static void setLeftKeyMode(final int v) { LeiInteractState.setLeftKeyMode(v); }
    public static void setRightKeyMode(final int v) { LeiInteractState.setRightKeyMode(v); }
    public static boolean autoSeek() { return LeiInteractState.autoSeek(); }
    public static void setAutoSeek(final boolean v) { LeiInteractState.setAutoSeek(v); }
    public static boolean digSameLayer() { return LeiInteractState.digSameLayer(); }
    public static void setDigSameLayer(final boolean v) { LeiInteractState.setDigSameLayer(v); }
    /** 名单页：当前模块；-1 = 未进入。 */
    private static int selectedMode = -1;

    /** 名单页多名单：0 展示 / 1 白名单 / 2 黑名单。 */
    private static int targetList = 0;
    /**
     * First visible row for each area, indexed by column (0 display, 1 white, 2 black). areaGrid
     * clamps it to 0..maxScroll on every render and every hit test.
     */
    private static final int[] AREA_SCROLL = new int[3];
    /**
     * openForMode and resetToPicker clear scroll but leave these zoom indexes as they were.
     */
    private static final int[] AREA_ZOOM = new int[3]; // 缩放预设索引
    private static final int AREA_DEFAULT_ZOOM = 5;    // 默认 0.85×
    /**
     * Column under the mouse at the last render, or -1. areasScrolled relies on it because scroll
     * events reach this class without coordinates.
     */
    private static int hoverArea = -1;
    /** 二次确认：首次点重置只进"再点一次"，确认后才真正清空。 */
    private static boolean resetArmed = false;

    /* ---- 模组/维度 群：绘制与点击均走 renderCardLayout/cardLayoutClicked 的同一组装路径 ---- */
    private static final LeiExpandGroup MOD_GROUP = new LeiExpandGroup("rules_mod", LeiExpandGroup.Mode.TAKE_OVER)
            .clickToggle()
            .header(new LeiExpandGroup.Item(new ItemStack(Items.GRASS_BLOCK),
                    Component.translatable("gui.lazy_enough_items.lei.mod_entry"), false,
                    () -> {}, () -> List.of(
                            Component.translatable("gui.lazy_enough_items.lei.mod_entry_filter"),
                            Component.translatable("gui.lazy_enough_items.lei.hub_count",
                                    modButtons().size()))));
    /**
     * When MOD_GROUP is expanded it replaces the whole layout: renderCardLayout returns right
     * after drawing it, and cardLayoutClicked hands every click to it. When DIM_GROUP is expanded
     * it is drawn instead of the card row, and the three areas still render below. The header
     * tooltips are suppliers, so their counts are read again each time they are shown.
     */
    private static final LeiExpandGroup DIM_GROUP = new LeiExpandGroup("rules_dim", LeiExpandGroup.Mode.IN_PLACE)
            .clickToggle()
            .header(new LeiExpandGroup.Item(new ItemStack(Items.CRAFTING_TABLE),
                    Component.translatable("gui.lazy_enough_items.lei.dim_entry"), false,
                    () -> {}, () -> List.of(
                            Component.translatable("gui.lazy_enough_items.lei.dim_entry_filter"),
                            Component.translatable("gui.lazy_enough_items.lei.hub_count",
                                    LeiSearchSession.dimCount()))));
    /** 鼠标最新坐标（供滚轮判定展开群）。 */
    private static int lastMouseX = -1, lastMouseY = -1;
    /** 休眠模式名牌灰点（ARGB）。 */
    private static final int COLOR_DOT_IDLE = -7695450;
    /** 三区缩放预设。 */
    private static final float[] AREA_ZOOM_PRESETS = {0.3F, 0.35F, 0.4F, 0.5F, 0.65F, 0.85F, 1.0F, 1.25F};

    static {
        // Starts every area at preset index 5 (0.85×). Without this the int array would default to
        // index 0, the smallest preset.
        Arrays.fill(AREA_ZOOM, AREA_DEFAULT_ZOOM);
    }

    private LeiRulesView() {}

    /** 注册本页渲染/点击委托到 {@link LeiViewRegistry}。 */
    public static void register() {
        // Binds the four delegates, in order render, click, scroll and Esc, to the LIST view.
        LeiViewRegistry.register(LeiView.LIST, LeiViewRegistry.ILeiView.of(
                LeiRulesView::renderListPage, LeiRulesView::listMouseClicked,
                LeiRulesView::listMouseScrolled, LeiRulesView::escapeTop));
    }

    /** Esc：先收起展开的群，否则弹出本页。 */
    public static boolean escapeTop() {
        // An expanded mod or dimension group uses up the first Esc; the page itself is popped only
        // when nothing is expanded.
        if (backFromMode()) return true; // 收起模组/维度展开
        // Both branches report the key as handled, so Esc never passes through this page.
        LeiViewStack.pop();              // 回上一页
        return true;
    }

    /* ================= 名单页：搜索（复用） → 卡片布局 ================= */

    public static void renderListPage(final GuiGraphics graphics, final Minecraft mc,
                                       final int bx, final int by, final int mouseX, final int mouseY) {
        // Saved for listMouseScrolled, which gets only the wheel delta and must test expanded
        // groups against the last drawn mouse position.
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        // The search box is drawn before the template check, so it stays visible while a help
        // template takes over the body.
        LeiSearchBar.renderSearchBox(graphics, mc, bx, by, mouseX, mouseY);
        // 搜索模板激活时由模板展示接管；否则走模块卡片布局
        if (LeiSearch.renderActiveTemplate(graphics, mc, bx, by)) return;
        renderCardLayout(graphics, mc, bx, by, mouseX, mouseY);
    }

    /** 卡片布局：模组/维度 兄弟卡 + 规则卡 + 重置卡 + 三目标区。 */
    private static void renderCardLayout(final GuiGraphics g, final Minecraft mc,
                                          final int bx, final int by, final int mx, final int my) {
        // 全屏模组群：仅在无搜索词时保持展开，有搜索词则收起
        if (MOD_GROUP.isExpanded()) {
            // A non-blank search collapses the mod group on this frame, so the search hits appear
            // in the normal layout instead of the full-screen list.
            if (LeiSearchSession.searchText().trim().isEmpty()) { MOD_GROUP.renderExpanded(g, mc, modGroupItems(), mx, my); return; }
            MOD_GROUP.collapse();
        }
        // The expanded dimension group is drawn in place of the whole card row; the target areas
        // are still drawn afterwards.
        if (DIM_GROUP.isExpanded()) DIM_GROUP.renderExpanded(g, mc, dimGroupItems(), mx, my);
        else {
            final int y = by + LeiLayout.hubCardRowY();
            // The boolean passed here tells the card whether this mode has any mod filter
            // selected; the dimension card below gets the same for dimension filters.
            MOD_GROUP.renderCollapsed(g, mc, bx + LeiLayout.hubCardX(0), y, modGroupItems(), !cloudMods().isEmpty(), mx, my);
            DIM_GROUP.renderCollapsed(g, mc, bx + LeiLayout.hubCardX(1), y, dimGroupItems(), !cloudDims().isEmpty(), mx, my);
            // Only the INTERACT mode turns cards 2 and 3 into left/right key-mode toggles; every
            // other mode shows the white/black quick-add cards.
            if (interactActive()) {
                // 库存交互：卡2/卡3 = 鼠标左键/右键模式循环开关
                renderInteractKeyCard(g, mc, bx, by, 2, mx, my);
                renderInteractKeyCard(g, mc, bx, by, 3, mx, my);
            } else {
                renderRuleCard(g, mc, bx, by, 2, mx, my); // 卡2 = 白名单一键添加
                renderRuleCard(g, mc, bx, by, 3, mx, my); // 卡3 = 黑名单一键添加
            }
            renderResetCard(g, mc, bx, by, mx, my);   // 卡4 = 重置（二次确认）
        }
        // Reached in both branches, so the display/white/black areas sit under either the card row
        // or the expanded dimension group.
        renderTargetAreas(g, mc, bx, by, mx, my);
    }

    /** 规则动作卡（卡2=白 / 卡3=黑）：将准星目标一键加入对应名单。 */
    private static void renderRuleCard(final GuiGraphics g, final Minecraft mc,
                                        final int bx, final int by, final int slot,
                                        final int mx, final int my) {
        final int x = bx + LeiLayout.hubCardX(slot);
        final int y = by + LeiLayout.hubCardRowY();
        final boolean hover = cardHovered(mx, my, x, y);
        // The 25×22 size must match cardHovered and cardSlotAt, or hover and clicks would drift
        // from the drawn card.
        LeiRenderUtil.renderModuleCard(g, mc, x, y, 25, 22,
                ruleCardIcon(slot), ruleCardName(slot), null, hover, false);
        if (hover) LeiRenderUtil.renderTooltip(g, mc, Component.translatable(ruleCardTipKey(slot)), mx, my);
    }

    /** 库存交互按键卡：左键/右键模式循环开关（关/点按/长按）。 */
    private static void renderInteractKeyCard(final GuiGraphics g, final Minecraft mc,
                                               final int bx, final int by, final int slot,
                                               final int mx, final int my) {
        // Slot 2 is the left key; any other slot is handled as the right key.
        final boolean left = slot == 2;
        final int x = bx + LeiLayout.hubCardX(slot);
        final int y = by + LeiLayout.hubCardRowY();
        final boolean hover = cardHovered(mx, my, x, y);
        final Component name = Component.translatable(left
                ? "gui.lazy_enough_items.storage.interact_left"
                : "gui.lazy_enough_items.storage.interact_right");
        final int mode = left ? leftKeyMode() : rightKeyMode();
        // Mode 1 and mode 2 each get their own dot colour; any other value falls back to the idle
        // grey.
        final int dot = mode == 1 ? -10838438 : mode == 2 ? -2448096 : COLOR_DOT_IDLE;
        LeiRenderUtil.renderModuleCard(g, mc, x, y, 25, 22,
                new ItemStack(left ? Items.IRON_SWORD : Items.SHIELD), name,
                null, hover, false, new LeiRenderUtil.ModuleCardStyle(0, dot));
        // The tooltip's first line is the live label from interactLabel, so it shows the current
        // mode, for example the left side with "hold".
        if (hover) LeiRenderUtil.renderTooltip(g, mc, List.of(interactLabel(left),
                Component.translatable("gui.lazy_enough_items.storage.interact_cycle_tip"),
                Component.translatable("gui.lazy_enough_items.storage.interact_left_tip").withColor(-11776928)),
                mx, my);
    }

    /** 重置卡：首点进入二次确认（标签变色），再点才清空白/黑名单。 */
    private static void renderResetCard(final GuiGraphics g, final Minecraft mc,
                                         final int bx, final int by, final int mx, final int my) {
        // The reset card has the fixed slot 4, which cardLayoutClicked also checks when it disarms
        // the confirm.
        final int x = bx + LeiLayout.hubCardX(4);
        final int y = by + LeiLayout.hubCardRowY();
        final boolean hover = cardHovered(mx, my, x, y);
        final Component label = Component.translatable(resetArmed
                ? "gui.lazy_enough_items.storage.rules_reset_ask"
                : "gui.lazy_enough_items.storage.rules_card_reset");
        // While armed, both the label and the card tint change, so the second click is clearly a
        // confirmation.
        LeiRenderUtil.renderModuleCard(g, mc, x, y, 25, 22,
                ruleCardIcon(4), label, null, hover, false, resetArmed ? -4694948 : 0);
        if (hover) LeiRenderUtil.renderTooltip(g, mc,
                Component.translatable(resetArmed
                        ? "gui.lazy_enough_items.storage.rules_reset_ask"
                        : "gui.lazy_enough_items.storage.rules_reset_tip").withColor(resetArmed ? -4694948 : -12501164), mx, my);
    }

    /**
     * Only slots 2 and 3 get their own names; slot 4 and any other value fall to the reset name.
     */
    private static Component ruleCardName(final int slot) {
        return switch (slot) {
            case 2 -> Component.translatable("gui.lazy_enough_items.storage.rules_card_white");
            case 3 -> Component.translatable("gui.lazy_enough_items.storage.rules_card_black");
            default -> Component.translatable("gui.lazy_enough_items.storage.rules_card_reset");
        };
    }

    private static ItemStack ruleCardIcon(final int slot) {
        return switch (slot) {
            case 2 -> new ItemStack(Items.WHITE_DYE);
            case 3 -> new ItemStack(Items.BLACK_DYE);
            default -> new ItemStack(Items.LAVA_BUCKET);
        };
    }

    private static String ruleCardTipKey(final int slot) {
        return switch (slot) {
            case 2 -> "gui.lazy_enough_items.storage.module_add_white_tip";
            case 3 -> "gui.lazy_enough_items.storage.module_add_black_tip";
            default -> "gui.lazy_enough_items.storage.rules_reset_tip";
        };
    }

    /**
     * Half-open bounds: x from x up to x+24 and y from y up to y+21, so a pixel on a shared edge
     * belongs to one card only.
     */
    private static boolean cardHovered(final int mx, final int my, final int x, final int y) {
        return mx >= x && mx < x + 25 && my >= y && my < y + 22;
    }

    /** 卡槽号 0..4，不命中 -1。 */
    private static int cardSlotAt(final double mx, final double my, final int bx, final int by) {
        // Checks the row band first and then scans slots 0 to 4, returning the first slot whose
        // 25-px span contains mx. Outside the row, or between cards, it returns -1.
        final int y = by + LeiLayout.hubCardRowY();
        if (my < y || my >= y + 22) return -1;
        for (int slot = 0; slot < 5; slot++) {
            final int x = bx + LeiLayout.hubCardX(slot);
            if (mx >= x && mx < x + 25) return slot;
        }
        return -1;
    }

    /* ================= 模组/维度 卡片（供 renderCardLayout 走 LeiExpandGroup） ================= */

    /** 模组列表：复用 LeiItemSource。 */
    private static List<LeiSearchSession.ModButton> modButtons() {
        // Rebuilt on every call from the current search text's module keyword, so the order
        // follows the search as it is typed.
        return LeiItemSource.modButtonsSortedForSearch(
                LeiSearchIndex.moduleKeyword(LeiSearchSession.searchText()));
    }

    /**
     * Built fresh on every render and click. Each item's selected flag is whether its mod id is in
     * this mode's mod filter, and picking it toggles that id.
     */
    private static List<LeiExpandGroup.Item> modGroupItems() {
        List<LeiExpandGroup.Item> out = new ArrayList<>();
        java.util.Set<String> sel = cloudMods();
        for (LeiSearchSession.ModButton mb : modButtons())
            out.add(new LeiExpandGroup.Item(mb.icon(), Component.literal(mb.name()),
                    sel.contains(mb.modId()), () -> onModPick(mb.modId())));
        return out;
    }

    /** 维度卡：按维度筛选标签名列出。 */
    private static List<LeiExpandGroup.Item> dimGroupItems() {
        List<LeiExpandGroup.Item> out = new ArrayList<>();
        List<String> sel = cloudDims();
        // Index i links three things: the dimension icon, its label key and filterKeys()[i]. The
        // key is captured as a final local so each item toggles and describes its own dimension.
        for (int i = 0; i < LeiSearchSession.dimCount(); i++) {
            final String key = LeiSearchSession.filterKeys()[i];
            out.add(new LeiExpandGroup.Item(LeiGrid.dimCardIcon(i),
                    Component.translatable(LeiSearchSession.dimLabelKey(i)),
                    sel.contains(key), () -> toggleDim(key),
                    // hover 显示维度说明
                    () -> List.of(Component.translatable("gui.lazy_enough_items.lei.dim_" + key + "_tip"))));
        }
        return out;
    }

    private static void onModPick(final String modId) {
        // Saves the panel state right after the toggle, so the filter change is stored without
        // waiting for the screen to close.
        LeiCloudFilters.toggleMod(modeKey(), modId);
        LeiPanelService.saveState();
    }

    private static void toggleDim(final String key) {
        LeiCloudFilters.toggleDim(modeKey(), key);
        LeiPanelService.saveState();
    }

    /** 重置：只清『本模块的白名单 + 黑名单』。 */
    private static void resetRuleLists() {
        // Cleared before the guards, so even an ignored reset leaves the card unarmed.
        resetArmed = false;
        // With no valid mode selected (for example -1 before any mode is opened) nothing is
        // cleared.
        if (selectedMode < 0 || selectedMode >= CloudMode.values().length) return;
        final CloudMode m = CloudMode.values()[selectedMode];
        if (!hasRuleLists(m)) return;
        // Clears the shared LeiRules lists in place, so every reader of this mode's rules sees
        // them empty at once.
        whiteOf(m).clear();
        blackOf(m).clear();
        LeiRules.save();
        // Both list areas are now empty, so their scroll is set back to the top; areaGrid would
        // clamp it anyway, but this avoids a frame at a stale offset.
        AREA_SCROLL[1] = 0; // 两侧列表都空了，滚动复位
        AREA_SCROLL[2] = 0;
    }

    private static boolean hasRuleLists(final CloudMode m) {
        // These seven modes are exactly the ones whiteOf and blackOf map to real lists. Every
        // other mode gets an immutable List.of(), so callers check this before they modify a list.
        return switch (m) {
            case PICKUP, MAGNET, DESTROY, FILL, RESTOCK, INTERACT, FEED -> true;
            default -> false;
        };
    }

    /** 当前是否"库存交互"模块（右两区改显左右键名单）。 */
    private static boolean interactActive() {
        // Compares ordinals, so an unselected page (-1) never counts as INTERACT.
        return selectedMode == CloudMode.INTERACT.ordinal();
    }

    /* ---- 名单页：搜索栏下三区（展示 + 白名单 + 黑名单） ---- */

    /** 三区边框起点（标签条上一像素）。 */
    private static int areasFrameTop(final int by) { return by + LeiLayout.entryAreaTop() - 1; }
    /** 标签条区起点。 */
    private static int areasTop(final int by) { return by + LeiLayout.entryAreaTop(); }
    /** 格子网格起点 = 标签条下。 */
    private static int areasGridTop(final int by) { return areasTop(by) + 10; }


    /* ================= 名单渲染（三区） ================= */

    /** 门控标签：按当前左/右键模式显"关/点按/长按"。 */
    public static Component interactLabel(final boolean left) {
        // Joins the side name and the mode name with "·". For example, right key in mode 1 gives
        // the right-key text, then "·", then the click text.
        final int m = left ? leftKeyMode() : rightKeyMode();
        final String modeKey = switch (m) {
            case 1 -> "gui.lazy_enough_items.storage.interact_click";
            case 2 -> "gui.lazy_enough_items.storage.interact_hold";
            default -> "gui.lazy_enough_items.storage.interact_off";
        };
        final String sideKey = left ? "gui.lazy_enough_items.storage.interact_left"
                : "gui.lazy_enough_items.storage.interact_right";
        return Component.translatable(sideKey).append("·").append(Component.translatable(modeKey));
    }

    /** 准星目标形态 → 加入指定名单，并在动作栏提示结果。 */
    private static void addCrosshairTarget(final int col) {
        // The crosshair target comes from LeiInteractEngine. An empty stack means nothing usable
        // is targeted, and only a hint is shown in the action bar.
        final Minecraft mc = Minecraft.getInstance();
        final ItemStack form = LeiInteractEngine.targetForm(mc);
        if (form.isEmpty()) {
            if (mc.player != null) mc.player.displayClientMessage(Component.translatable(
                    "gui.lazy_enough_items.storage.interact_add_none"), true);
            return;
        }
        // The rule value is the item's registry id as text, such as "minecraft:stone", which
        // ruleIcon can parse back into an icon.
        final String id = String.valueOf(BuiltInRegistries.ITEM.getKey(form.getItem()));
        // Type 3 rules are item-id rules; ruleIcon's default branch resolves them through the item
        // registry. Column 1 is the white list and column 2 the black list.
        addToTarget(col, new AutoStoreRules.Rule(3, id, form.getHoverName().getString()));
        if (mc.player != null) mc.player.displayClientMessage(Component.translatable(
                "gui.lazy_enough_items.storage.interact_add_done", form.getHoverName()), true); // 动作栏确认
    }

    /**
     * slot is the square cell size; pitch = slot + 1 is the horizontal step; lineH is the name
     * line under each cell; pitchY = pitch + lineH is the vertical step. ox/oy give the top-left
     * of the first cell, scroll is the clamped row offset, and scale is the icon scale.
     */
    private record AreaGrid(int slot, int pitch, int lineH, int pitchY, int cols,
                            int ox, int oy, int visRows, int scroll, float scale) {}

    /** 按缩放预设计算格子网格：图标=16×scale，格=图标+留白；内容不满一屏时居中。 */
    private static AreaGrid areaGrid(final int col, final int x, final int w,
                                      final int top, final int bottom, final int count) {
        // The stored zoom index is clamped into the preset range and written back, so a bad value
        // is fixed the first time it is used.
        final int zi = Math.max(0, Math.min(AREA_ZOOM_PRESETS.length - 1, AREA_ZOOM[col]));
        AREA_ZOOM[col] = zi;
        final float scale = AREA_ZOOM_PRESETS[zi];
        // For example, preset 0.3 becomes icon scale 0.375: icon round(16 × 0.375) = 6, padding 2,
        // slot max(8, 8) = 8.
        final float iconScale = Math.max(0.375F, scale);   // 图标最小 6px
        final int icon = Math.round(16F * iconScale);
        final int cellPad = scale < 0.5F ? 2 : 4;          // 极小格紧凑，不留大空隙
        // At the default 0.85: icon round(13.6) = 14, padding 4, slot 18 and pitch 19.
        final int slot = Math.max(8, icon + cellPad);
        final int pitch = slot + 1;
        final int lineH = LeiLayout.cellNameLine(slot);
        final int pitchY = pitch + lineH;
        // Adding 1 to w accounts for the last column having no trailing gap. With w = 100 and
        // pitch 19 this gives 101 / 19 = 5 columns, using 5 × 19 − 1 = 94 px.
        final int cols = Math.max(1, (w + 1) / pitch);
        final int areaH = bottom - top - 4;
        final int visRows = Math.max(1, areaH / pitchY);
        // Ceiling division: 11 entries in 5 columns need 3 rows.
        final int totalRows = (count + cols - 1) / cols;
        final int maxScroll = Math.max(0, totalRows - visRows);
        // Fixes both overscroll left by areasScrolled, which has no upper bound, and a list that
        // shrank after entries were removed.
        AREA_SCROLL[col] = Math.max(0, Math.min(AREA_SCROLL[col], maxScroll));
        final int usedW = cols * pitch - 1;
        final int ox = LeiLayout.centerX(x, x + w, usedW);
        int oy = top + 2;
        // Content that fits on one screen is centred vertically; otherwise it starts 2 px below
        // the top so rows scroll from a fixed edge.
        if (totalRows <= visRows) {
            final int usedH = totalRows * pitchY - 1;
            oy = LeiLayout.centerY(top + 2, bottom - 2, usedH);
        }
        // Returns the icon scale rather than the raw preset, so the smallest presets still draw
        // icons at 6 px.
        return new AreaGrid(slot, pitch, lineH, pitchY, cols, ox, oy, visRows, AREA_SCROLL[col], iconScale);
    }

    /** 底部三等分：展示 / 白名单 / 黑名单（各区带边框与背景，标题在格子上方）。 */
    private static void renderTargetAreas(final GuiGraphics g, final Minecraft mc,
                                           final int bx, final int by, final int mx, final int my) {
        // Computed every frame; displayHits caches the no-query case so this stays cheap.
        final List<LeiSearchSession.SearchHit> hits = displayHits();
        // Content origin bx + 7. areaClick, displayHit, listHit and searchChromeClicked repeat the
        // same constant, so all of them must change together.
        final int ex = bx + 6 + 1;
        final int ew = LeiLayout.contentWidth() - 2;
        // The width is split into thirds and the last column takes the remainder. For ew = 200:
        // seg = 66, columns start at ex, ex + 66 and ex + 132, and the last is 68 wide.
        final int seg = ew / 3;
        final int frameTop = areasFrameTop(by);
        final int top = areasTop(by);
        final int gridTop = areasGridTop(by);
        final int bottom = by + LeiLayout.contentBottom();
        // Reset every frame, so a mouse that has left all three areas reads as -1 for the next
        // scroll event.
        hoverArea = -1;
        for (int col = 0; col < 3; col++) {
            final int x = ex + col * seg;
            final int w = (col == 2) ? (ex + ew - x) : seg;
            LeiRenderUtil.drawFrame(g, x, frameTop, w, bottom - frameTop, 0xFFFFFFFF);
            LeiRenderUtil.drawAreaBg(g, x + 1, frameTop + 1, w - 2, bottom - frameTop - 2);
            renderAreaLabel(g, mc, col, x, w, top, mx, my);
            if (mx >= x && mx < x + w && my >= top && my < bottom) hoverArea = col;
            if (col == 0) {
                // The grid gets the inner bounds x + 1 and w − 2, so cells stay inside the 1-px
                // frame.
                final AreaGrid grid = areaGrid(col, x + 1, w - 2, gridTop, bottom, hits.size());
                if (hits.isEmpty()) {
                    LeiRenderUtil.renderEmptyHint(g, mc, mx, my, x, gridTop, x + w, bottom,
                            Component.translatable("gui.lazy_enough_items.storage.no_items"));
                } else {
                    // Only visible rows are drawn: entries from scroll × cols up to scroll × cols
                    // + visRows × cols, cut at the list end.
                    final int start = grid.scroll() * grid.cols();
                    final int end = Math.min(hits.size(), start + grid.visRows() * grid.cols());
                    for (int i = start; i < end; i++) {
                        final int idx = i - start;
                        final int r = idx / grid.cols(), c = idx % grid.cols();
                        final int gx = grid.ox() + c * grid.pitch(), gy = grid.oy() + r * grid.pitchY();
                        final LeiSearchSession.SearchHit h = hits.get(i);
                        ItemStack stack;
                        // A hit is either an item entry or a mod entry. Mod entries have no
                        // named-item cell, so their label is drawn separately, and only when the
                        // zoom leaves room for a name line.
                        if (h.item() != null) {
                            stack = h.item().stack();
                            LeiRenderUtil.renderNamedItemCell(g, mc, gx, gy, grid.slot(), grid.scale(), stack, 0L, grid.pitch());
                        } else {
                            stack = h.mod().icon();
                            LeiRenderUtil.renderItemCell(g, mc, gx, gy, grid.slot(), grid.scale(), stack, 0L);
                            if (grid.lineH() > 0) {
                                final String nm = h.mod().name() == null ? "" : h.mod().name();
                                LeiRenderUtil.renderCellLabel(g, mc, Component.literal(nm), gx, gy,
                                        grid.slot(), grid.pitch(), LeiLayout.cellLabelScale(grid.slot()), -12501164);
                            }
                        }
                        // The hover box includes the name line under the cell, matching the hit
                        // test in displayHit and listHit.
                        if (mx >= gx && mx < gx + grid.slot() && my >= gy && my < gy + grid.slot() + grid.lineH()) {
                            LeiRenderUtil.drawHoverFrame(g, gx, gy, grid.slot(), grid.slot());
                            if (h.item() != null) LeiRenderUtil.renderTooltip(g, mc, stack, mx, my);
                            else LeiRenderUtil.renderTooltip(g, mc,
                                    Component.literal(h.mod().name() == null ? "" : h.mod().name()), mx, my);
                        }
                    }
                }
            } else {
                // In INTERACT mode these same white and black lists appear under the left-key and
                // right-key titles chosen by areaLabelKey.
                final List<AutoStoreRules.Rule> list = col == 1 ? whiteList() : blackList();
                final AreaGrid grid = areaGrid(col, x + 1, w - 2, gridTop, bottom, list.size());
                if (list.isEmpty()) {
                    LeiRenderUtil.renderEmptyHint(g, mc, mx, my, x, gridTop, x + w, bottom,
                            Component.translatable("gui.lazy_enough_items.storage.list_empty_mark"));
                } else {
                    final int start = grid.scroll() * grid.cols();
                    final int end = Math.min(list.size(), start + grid.visRows() * grid.cols());
                    for (int i = start; i < end; i++) {
                        final int idx = i - start;
                        final int r = idx / grid.cols(), c = idx % grid.cols();
                        final int gx = grid.ox() + c * grid.pitch(), gy = grid.oy() + r * grid.pitchY();
                        LeiRenderUtil.renderNamedItemCell(g, mc, gx, gy, grid.slot(), grid.scale(),
                                ruleIcon(list.get(i)), 0L, grid.pitch());
                        if (mx >= gx && mx < gx + grid.slot() && my >= gy && my < gy + grid.slot() + grid.lineH()) {
                            LeiRenderUtil.drawHoverFrame(g, gx, gy, grid.slot(), grid.slot());
                            final ItemStack rs = ruleIcon(list.get(i));
                            if (!rs.isEmpty()) LeiRenderUtil.renderTooltip(g, mc, rs, mx, my);
                        }
                    }
                }
            }
        }
    }

    /** 区标题：hover=说明；当前目标名单标题加底色高亮并显白字。 */
    private static void renderAreaLabel(final GuiGraphics g, final Minecraft mc,
                                         final int col, final int x, final int w, final int top,
                                         final int mx, final int my) {
        final Component name = Component.translatable(areaLabelKey(col));
        final boolean cur = targetList == col;
        if (cur) { // 当前目标名单：标题底色
            // The highlight width is the title's font width scaled by 0.4, padded 2 px on each
            // side and starting at x + 5, within the 10-px label strip.
            final int tw = Math.round(mc.font.width(name) * 0.4F);
            g.fill(x + 5 - 2, top + 1,
                    x + 5 + tw + 2, top + 10 - 1, -1085374554);
        }
        LeiRenderUtil.renderRegionLabel(g, mc, name, x, top, cur ? 0xFFFFFFFF : -12680532);
        // The tooltip appears only over the 10-px title strip, the same band areaClick uses to
        // switch the target list.
        if (areaLabelHit(mx, my, x, w, top))
            LeiRenderUtil.renderTooltip(g, mc,
                    Component.translatable(col == 0 ? "gui.lazy_enough_items.storage.area_display_tip"
                            : "gui.lazy_enough_items.storage.module_select_tip"), mx, my);
    }

    private static String areaLabelKey(final int col) {
        if (col == 0) return "gui.lazy_enough_items.storage.area_display";
        // INTERACT reuses the white and black columns as the left-key and right-key lists, so only
        // the titles change.
        if (interactActive()) return col == 1
                ? "gui.lazy_enough_items.storage.area_interact_left"
                : "gui.lazy_enough_items.storage.area_interact_right";
        return col == 1 ? "gui.lazy_enough_items.storage.list_white"
                : "gui.lazy_enough_items.storage.list_black";
    }

    private static boolean areaLabelHit(final double mx, final double my,
                                         final int x, final int w, final int top) {
        return my >= top && my < top + 10 && mx >= x && mx < x + w;
    }

    /** 无搜索词时展示命中的缓存：源列表与模组筛选不变则复用。 */
    private static List<ItemStack> lastHitsSrc = null;
    /**
     * The cache key is the identity of the source list plus a copy of the mod set. A different
     * list object from the index, or a changed mod selection, forces a rebuild.
     */
    private static java.util.Set<String> lastHitsMods = null;
    private static List<LeiSearchSession.SearchHit> lastHits = null;

    /** 展示区内容：有搜索词走搜索命中，否则按本模块的模组/维度筛选列出物品。 */
    private static List<LeiSearchSession.SearchHit> displayHits() {
        final java.util.Set<String> mods = cloudMods();
        final var dims = cloudDims();
        // The try/finally ensures endFilterScope runs on every exit, including the early returns
        // and any exception, so the scope opened with this mode's filters is always closed.
        LeiSearchIndex.beginFilterScope(dims, mods);
        try {
            final String q = LeiSearchSession.searchText().trim();
            // Search results are returned as they are and are not cached here.
            if (!q.isEmpty()) return LeiSearchIndex.searchHits(q);
            // With no query and no filters the display area is empty and shows the empty hint.
            if (mods.isEmpty() && dims.isEmpty()) return List.of(); // 无词无筛选：空
            // 无词但有筛选：取筛选后物品，再按模组命名空间过滤
            final List<ItemStack> src = LeiSearchIndex.allFilteredItemsView();
            // Reused only when the view is the very same object as last time (==) and the mod set
            // is equal.
            if (lastHits != null && src == lastHitsSrc && lastHitsMods.equals(mods)) return lastHits;
            final List<LeiSearchSession.SearchHit> out = new ArrayList<>();
            for (final ItemStack s : src) {
                final String reg = String.valueOf(BuiltInRegistries.ITEM.getKey(s.getItem()));
                // The namespace is the part before the first colon: "minecraft:stone" gives
                // "minecraft". An id without a colon, or one starting with a colon, is treated as
                // "minecraft".
                final int ci = reg.indexOf(':');
                final String ns = ci > 0 ? reg.substring(0, ci) : "minecraft";
                // An empty mod set means only dimension filters are active, so no namespace
                // filtering is applied.
                if (!mods.isEmpty() && !mods.contains(ns)) continue;
                out.add(new LeiSearchSession.SearchHit(new LeiSearchSession.SearchEntry(
                        s, null, -1, s.getHoverName().getString(), reg, ns), null));
            }
            lastHitsSrc = src;
            // A copy is stored, so later changes to the live filter set cannot change the cache
            // key.
            lastHitsMods = java.util.Set.copyOf(mods);
            lastHits = out;
            return out;
        } finally {
            LeiSearchIndex.endFilterScope();
        }
    }

    private static ItemStack ruleIcon(final AutoStoreRules.Rule r) {
        // Types 0, 1 and 2 have fixed icons. Any other type is read as an item registry id and
        // shown as that item.
        return switch (r.type()) {
            case 0 -> new ItemStack(Items.CHEST);
            case 1 -> new ItemStack(Items.WRITTEN_BOOK);
            case 2 -> new ItemStack(Items.PAPER);
            default -> { // 按注册名查物品图标，查不到用屏障
                final ResourceLocation rl = ResourceLocation.tryParse(r.value());
                // tryParse returns null for text that is not a valid resource location, which is
                // shown as a barrier.
                if (rl == null) yield new ItemStack(Items.BARRIER);
                final Item item = BuiltInRegistries.ITEM.get(rl);
                // An id that is not registered resolves to air in the item registry, so air is
                // also treated as missing.
                yield (item != null && item != Items.AIR) ? new ItemStack(item) : new ItemStack(Items.BARRIER);
            }
        };
    }

    /** 当前模块的白/黑名单。 */
    private static List<AutoStoreRules.Rule> whiteList() { return whiteOf(CloudMode.values()[selectedMode]); }
    private static List<AutoStoreRules.Rule> blackList() { return blackOf(CloudMode.values()[selectedMode]); }
    /**
     * Both lookups cover the same seven modes as hasRuleLists and return the shared LeiRules
     * lists, so changes made through them edit the stored rules directly.
     */
    private static List<AutoStoreRules.Rule> whiteOf(final CloudMode m) {
        return switch (m) {
            case PICKUP -> LeiRules.STORE_WHITE;
            case MAGNET -> LeiRules.MAGNET_WHITE;
            case DESTROY -> LeiRules.DESTROY_WHITE;
            case FILL -> LeiRules.FILL_WHITE;
            case RESTOCK -> LeiRules.RESTOCK_WHITE;
            case INTERACT -> LeiRules.INTERACT_WHITE;
            case FEED -> LeiRules.FEED_WHITE;
            default -> List.of();
        };
    }
    private static List<AutoStoreRules.Rule> blackOf(final CloudMode m) {
        return switch (m) {
            case PICKUP -> LeiRules.STORE_BLACK;
            case MAGNET -> LeiRules.MAGNET_BLACK;
            case DESTROY -> LeiRules.DESTROY_BLACK;
            case FILL -> LeiRules.FILL_BLACK;
            case RESTOCK -> LeiRules.RESTOCK_BLACK;
            case INTERACT -> LeiRules.INTERACT_BLACK;
            case FEED -> LeiRules.FEED_BLACK;
            default -> List.of();
        };
    }

    /* ================= 点击/滚动 ================= */

    public static boolean listMouseClicked(final double mx, final double my, final int button,
                                             final int bx, final int by) {
        // Clicks are ignored unless the LIST view is on top, so this handler does nothing for
        // other pages.
        if (!LeiViewStack.is(LeiView.LIST)) return false;
        // The search bar gets the first chance at every click; the card layout sees only clicks it
        // did not use.
        if (searchChromeClicked(mx, my, button, bx, by)) return true;
        return cardLayoutClicked(mx, my, button, bx, by);
    }

    /** 卡片布局点击：展开群 → 收起的模组/维度卡 → 卡槽 → 三区 → 其余吞掉。 */
    private static boolean cardLayoutClicked(final double mx, final double my, final int button,
                                                final int bx, final int by) {
        // Any click that is not on slot 4 disarms the reset, so the confirm needs two clicks in a
        // row on the reset card.
        if (cardSlotAt(mx, my, bx, by) != 4) resetArmed = false;
        // While the mod group is expanded it decides every click, and its result is returned as it
        // is.
        if (MOD_GROUP.isExpanded()) return MOD_GROUP.clickExpanded(mx, my, modGroupItems());
        // The expanded dimension group consumes only clicks it handles; others fall through to the
        // cards and areas.
        if (DIM_GROUP.isExpanded() && DIM_GROUP.clickExpanded(mx, my, dimGroupItems())) return true;
        final int y = by + LeiLayout.hubCardRowY();
        if (MOD_GROUP.clickCollapsed(mx, my, bx + LeiLayout.hubCardX(0), y, modGroupItems())) return true;
        if (DIM_GROUP.clickCollapsed(mx, my, bx + LeiLayout.hubCardX(1), y, dimGroupItems())) return true;
        final int slot = cardSlotAt(mx, my, bx, by);
        if (slot == 2 || slot == 3) {
            // Slot 2 maps to column 1 (white or left key) and slot 3 to column 2 (black or right
            // key).
            final int col = slot - 1; // col1=白 / col2=黑
            if (interactActive()) {
                if (button == 1) addCrosshairTarget(col); // 右键：加入准星目标
                else if (button == 0) { // 左键：循环对应门控 关→点按→长按
                    // Cycles 0 → 1 → 2 → 0. Column 1 changes the left-key mode and column 2 the
                    // right-key mode, and the panel state is saved right after.
                    if (col == 1) setLeftKeyMode((leftKeyMode() + 1) % 3);
                    else setRightKeyMode((rightKeyMode() + 1) % 3);
                    LeiPanelService.saveState();
                }
            } else if (button == 0) addCrosshairTarget(col);
            return true; // 卡片消费点击
        }
        if (slot == 4) {
            if (button == 0) { // 二次确认重置（第一下只进入确认，第二下清空）
                // First left click arms the reset, second clears the lists; resetRuleLists disarms
                // again.
                if (resetArmed) resetRuleLists(); else resetArmed = true;
            }
            return true;
        }
        // From the area titles to the content bottom every button is consumed, but only the left
        // button acts.
        if (my >= areasTop(by) && my < by + LeiLayout.contentBottom()) {
            if (button == 0) areaClick(mx, my, bx, by);
            return true; // 三区任何键都吞
        }
        return true; // 行/区外：吞掉不放行
    }

    /** 搜索框及其帮助按钮的点击；命中即消费。 */
    static boolean searchChromeClicked(final double mx, final double my, final int button,
                                        final int bx, final int by) {
        // The search row starts 6 px below by and is 14 px tall.
        final int sy = by + 6, h = 14;
        if (my >= sy && my < sy + h) {
            // Converted to an offset from the content origin bx + 7, the coordinate system the
            // clear and help button ranges use.
            final int dx = (int) (mx - (bx + 6 + 1));
            // A negative start means the clear button is not shown, so its range is skipped.
            if (LeiSearchSession.clearBtnStart() >= 0
                    && dx >= LeiSearchSession.clearBtnStart() && dx < LeiSearchSession.clearBtnEnd()) {
                LeiSearchSession.clearSearchTextAndCache(); // 清空按钮
                return true;
            }
            // Segments are tested from 2 down to 0, and the first one whose range holds dx opens
            // its template.
            for (int seg = 2; seg >= 0; seg--) { // 帮助按钮：命中即打开对应模板
                if (dx >= LeiSearchSession.helpSegStart(seg) && dx < LeiSearchSession.helpSegEnd(seg)) {
                    LeiSearch.openTemplate(seg);
                    return true;
                }
            }
            // A click elsewhere in the row focuses the search box and is consumed.
            LeiSearchSession.setSearchFocused(true);
            return true;
        }
        // Outside the row, a click is consumed only while a help template is open; otherwise it
        // passes on to the card layout.
        return LeiSearchSession.anyHelpOpen(); // 帮助打开时整屏吞点击
    }

    private static void areaClick(final double mx, final double my, final int bx, final int by) {
        final int ex = bx + 6 + 1;
        final int ew = LeiLayout.contentWidth() - 2;
        final int seg = ew / 3;
        final int top = areasTop(by);
        final int bottom = by + LeiLayout.contentBottom();
        for (int col = 0; col < 3; col++) {
            final int x = ex + col * seg;
            final int w = (col == 2) ? (ex + ew - x) : seg;
            // Repeats the column geometry of renderTargetAreas; a click outside every column does
            // nothing.
            if (mx < x || mx >= x + w || my < top || my >= bottom) continue;
            // A click on a title sets that column (0, 1 or 2) as the target list.
            if (areaLabelHit(mx, my, x, w, top)) { targetList = col; return; } // 标题=切目标
            if (col == 0) { // 展示区：左键=加入目标名单
                // With the display area itself as the target, clicking an item adds nothing.
                if (targetList == 0) return; // 目标为展示区时不加
                displayHit(mx, my, bx, by);
                return;
            }
            // Clicking a cell in a list area removes that rule.
            listHit(mx, my, bx, by, col); // col1=白 / col2=黑：点击删除
            return;
        }
    }

    /** 展示格命中：加入当前目标名单。 */
    private static boolean displayHit(final double mx, final double my, final int bx, final int by) {
        final List<LeiSearchSession.SearchHit> hits = displayHits();
        final int ex = bx + 6 + 1;
        final int ew = LeiLayout.contentWidth() - 2;
        final int seg = ew / 3, x = ex, w = seg;
        // Rebuilds the hits and column-0 grid exactly as renderTargetAreas did, so the index
        // matches the drawn cell.
        final AreaGrid grid = areaGrid(0, x + 1, w - 2, areasGridTop(by), by + LeiLayout.contentBottom(), hits.size());
        // The int cast rounds toward zero, so a point up to one pitch left of or above the grid
        // still gives 0. The cell bounds check below rejects it.
        final int c = (int) ((mx - grid.ox()) / grid.pitch());
        final int r = (int) ((my - grid.oy()) / grid.pitchY());
        if (c < 0 || c >= grid.cols() || r < 0 || r >= grid.visRows()) return false;
        final int gx = grid.ox() + c * grid.pitch(), gy = grid.oy() + r * grid.pitchY();
        // Also rejects the 1-px gap between cells, which the division alone would assign to a
        // cell.
        if (mx < gx || mx >= gx + grid.slot() || my < gy || my >= gy + grid.slot() + grid.lineH()) return false;
        // Adds back the scrolled rows. With scroll 2, 5 columns, row 1 and column 3: 10 + 5 + 3 =
        // 18.
        final int idx = grid.scroll() * grid.cols() + r * grid.cols() + c;
        if (idx >= hits.size()) return false;
        final LeiSearchSession.SearchHit h = hits.get(idx);
        // Mod entries cannot become rules, so clicking them does nothing.
        if (h.item() == null) return false;
        // If the global modifier-click handler takes the stack, nothing is added to the list.
        if (LeiItemPolicy.handleGlobalModifierClick(h.item().stack(), 0)) return true; // 全局修饰键点击优先
        final String id = LeiItemSource.itemKey(h.item().stack());
        // targetList is 1 or 2 here, since areaClick returns early for 0.
        addToTarget(targetList, new AutoStoreRules.Rule(3,
                id, h.item().displayName()));
        return true;
    }

    /** 名单格命中：按当前模块删规则。 */
    private static void listHit(final double mx, final double my, final int bx, final int by, final int col) {
        final List<AutoStoreRules.Rule> list = col == 1 ? whiteList() : blackList();
        final int ex = bx + 6 + 1;
        final int ew = LeiLayout.contentWidth() - 2;
        final int seg = ew / 3;
        final int x = ex + col * seg;
        final int w = (col == 2) ? (ex + ew - x) : seg;
        // Uses the same column geometry and clamped scroll as the render, so idx addresses the
        // cell under the mouse.
        final AreaGrid grid = areaGrid(col, x + 1, w - 2, areasGridTop(by), by + LeiLayout.contentBottom(), list.size());
        final int c = (int) ((mx - grid.ox()) / grid.pitch());
        final int r = (int) ((my - grid.oy()) / grid.pitchY());
        if (c < 0 || c >= grid.cols() || r < 0 || r >= grid.visRows()) return;
        final int gx = grid.ox() + c * grid.pitch(), gy = grid.oy() + r * grid.pitchY();
        if (mx < gx || mx >= gx + grid.slot() || my < gy || my >= gy + grid.slot() + grid.lineH()) return;
        final int idx = grid.scroll() * grid.cols() + r * grid.cols() + c;
        if (idx < list.size()) {
            final AutoStoreRules.Rule rule = list.get(idx);
            // Only item-id rules go to the modifier-click handler; if it handles the click, the
            // rule is kept.
            if (rule.type() == 3 && LeiItemPolicy.handleGlobalModifierClick(ruleIcon(rule), 0)) return; // 全局修饰键点击优先
            // Removed in place from the shared list and saved at once.
            list.remove(idx);
            LeiRules.save();
        }
    }

    /** 加入目标名单（白/黑），同值去重、即时落盘。 */
    private static void addToTarget(final int target, final AutoStoreRules.Rule rule) {
        // Modes without rule lists are skipped before the lists are touched, since their lookups
        // return immutable empty lists.
        if (!hasRuleLists(CloudMode.values()[selectedMode])) return;
        // Target 1 adds to the white list; any other target adds to the black list.
        final List<AutoStoreRules.Rule> list = target == 1 ? whiteList() : blackList();
        // A rule already present with the same type and value is not added again; the display name
        // is not compared.
        for (final AutoStoreRules.Rule old : list)
            if (old.type() == rule.type() && old.value().equals(rule.value())) return;
        list.add(rule);
        LeiRules.save();
    }

    public static boolean listMouseScrolled(final double deltaY, final boolean ctrl) {
        if (!LeiViewStack.is(LeiView.LIST)) return false;
        // Expanded groups are tested against the mouse position saved at the last render; a group
        // that does not handle the scroll passes it on.
        if (MOD_GROUP.isExpanded() && MOD_GROUP.scrollExpanded(lastMouseX, lastMouseY, deltaY, ctrl, modGroupItems().size())) return true;
        if (DIM_GROUP.isExpanded() && DIM_GROUP.scrollExpanded(lastMouseX, lastMouseY, deltaY, ctrl, dimGroupItems().size())) return true;
        return areasScrolled(deltaY, ctrl);
    }

    private static boolean areasScrolled(final double deltaY, final boolean ctrl) {
        // Scrolling outside the three areas is still consumed.
        if (hoverArea < 0 || hoverArea > 2) return true;
        final int dir = (int) Math.signum(deltaY);
        if (ctrl) { // Ctrl+滚轮：缩放，夹在预设范围
            // With Ctrl, a positive delta raises the zoom index by one and a negative delta lowers
            // it, kept within the presets.
            AREA_ZOOM[hoverArea] = Math.max(0, Math.min(AREA_ZOOM_PRESETS.length - 1, AREA_ZOOM[hoverArea] + dir));
        } else { // 滚轮：滚动
            // Without Ctrl, scrolling with a positive delta moves up one row, stopping at 0. For
            // example, scroll 0 with delta −1 becomes 1. The upper limit is applied by areaGrid on
            // the next render.
            AREA_SCROLL[hoverArea] = Math.max(0, AREA_SCROLL[hoverArea] - dir);
        }
        return true;
    }

    /** 返回键/ESC：收起模组/维度展开；返回是否消费了（无展开则 false）。 */
    public static boolean backFromMode() {
        // Returns false when nothing is expanded, which lets escapeTop pop the page.
        if (!MOD_GROUP.isExpanded() && !DIM_GROUP.isExpanded()) return false;
        MOD_GROUP.collapse(); // 只收起模组/维度展开，保留选中模块
        DIM_GROUP.collapse();
        resetArmed = false;
        return true;
    }

    public static void resetToPicker() { // 选中模块复位 + 收起模组/维度展开
        // Sets mode 0 rather than -1 and clears the target, confirm, groups and scroll; zoom
        // levels stay as they are.
        selectedMode = 0;
        targetList = 0;
        resetArmed = false;
        MOD_GROUP.collapse();
        DIM_GROUP.collapse();
        Arrays.fill(AREA_SCROLL, 0);
    }

    public static void openForMode(final CloudMode m) {
        // Resets the per-page state before pushing the view, so the first render shows the new
        // mode's lists from the top with the display area as the target.
        selectedMode = m.ordinal();
        targetList = 0;
        resetArmed = false;
        MOD_GROUP.collapse();
        DIM_GROUP.collapse();
        Arrays.fill(AREA_SCROLL, 0);
        // 诊断：当前模块筛选数/名单项数
        LeiDiag.info(
                "[LEI诊断] 名单页：{} 版面=卡片方案 | 本模块筛选 模组 {} 项/维度 {} 项 | 白名单 {} 项 / 黑名单 {} 项",
                m.key, cloudMods().size(), cloudDims().size(),
                hasRuleLists(m) ? whiteOf(m).size() : -1, hasRuleLists(m) ? blackOf(m).size() : -1);
        // Pushed only after all state is set, so the first render of the LIST view sees the new
        // mode.
        LeiViewStack.push(LeiView.LIST);
    }

    /* ---- 筛选真源：转发 {@link LeiCloudFilters} ---- */
    /** 当前模块 key；未选模块时为空串。 */
    private static String modeKey() {
        // With no valid mode selected the key is the empty string, and filters are read and
        // toggled under that key.
        return (selectedMode >= 0 && selectedMode < CloudMode.values().length)
                ? CloudMode.values()[selectedMode].key : "";
    }

    /**
     * Both filter readers go through modeKey, so they follow the currently selected mode.
     */
    private static java.util.Set<String> cloudMods() { return LeiCloudFilters.mods(modeKey()); }
    private static List<String> cloudDims() { return LeiCloudFilters.dims(modeKey()); }

}

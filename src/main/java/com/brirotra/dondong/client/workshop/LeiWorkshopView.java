/*
 * Drives the workshop screen of the LEI panel. It draws an entry row, made of a mod filter group
 * and one expandable group per category, above a result grid. The grid holds the filtered modules,
 * the items of an opened module, or a drill-down page that may end in wrapped, scrollable detail
 * text. All state is static: openModuleId and jumpModuleId select the module level, pageStack
 * holds the pages above it, and the expand groups record which entry is open. Render, click and
 * scroll rebuild their cell lists from LeiWorkshopModules and LeiWorkshopState on each call and
 * share areaGrid's geometry, so hits land on what was drawn. register() wires the handlers, and
 * open() pushes the view.
 */
package com.brirotra.dondong.client.workshop;

import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.panel.INav;
import com.brirotra.dondong.client.panel.LeiExpandGroup;
import com.brirotra.dondong.client.panel.LeiItemSource;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiSearchSession;
import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewRegistry;
import com.brirotra.dondong.client.panel.LeiViewStack;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 工坊视图。分类/模块数据来自 {@link LeiWorkshopModules}。
 * <p>
 * 顶行为入口：MOD 入口（展开为可勾选的模组列表，按所选模组过滤）与各分类入口（展开为该分类的模块）。
 * 结果区显示过滤后的模块；点击模块进入其功能项，功能项可继续下钻到内容页或明细长文。
 * Esc 逐级回退：字典 → 内容页 → 模块 → 收起展开的入口组 → 退出工坊。
 */
public final class LeiWorkshopView {

    /**
     * When this group is expanded, render draws only the mod list and returns, and the result area
     * is not drawn under it.
     */
    private static final LeiExpandGroup MOD_GROUP =
            new LeiExpandGroup("ws.mod", LeiExpandGroup.Mode.TAKE_OVER);
    /**
     * EnumMap iterates in declaration order, which is the same left-to-right slot order used both
     * when drawing the entry cards and when hit-testing them.
     */
    private static final Map<LeiWorkshopModules.Category, LeiExpandGroup> CAT_GROUPS =
            new EnumMap<>(LeiWorkshopModules.Category.class);

    /**
     * Toasted by openModuleById when the requested module exists but the player is not allowed to
     * use it.
     */
    private static final Component NEED_ADMIN =
            Component.translatable("gui.lazy_enough_items.need_admin");

    /** 内容区格子基准边长；实际尺寸由工坊缩放状态换算。 */
    private static final int CELL_BASE = 14;

    /** 结果区中的一个格子（模块或功能项）。 */
    private record Cell(ItemStack icon, Component name, Component desc, boolean allowed,
                        boolean empty, boolean selected, Runnable action,
                        LeiWorkshopModules.Item item) {
        /**
         * Non-clickable cells are drawn greyed, and clicks on them are consumed without running
         * anything.
         */
        boolean clickable() { return allowed && !empty; }
    }

    /**
     * A non-null detail makes renderArea draw text instead of the grid; cells is null when the
     * item had no children, and areaCells then yields an empty list.
     */
    private record Page(Component name, List<Cell> cells, String detail) {}

    /**
     * Never instantiated; everything is driven through the static methods and fields.
     */
    private LeiWorkshopView() {}

    static {
        // The tip supplier runs lazily, so the mod count shown reflects the mod buttons present
        // when the tooltip is drawn; the header is always allowed.
        MOD_GROUP.clickToggle().header(entryHeader(new ItemStack(Items.GRASS_BLOCK),
                "gui.lazy_enough_items.workshop.entry.mod",
                () -> List.of(Component.translatable("gui.lazy_enough_items.lei.mod_entry_filter"),
                        Component.translatable("gui.lazy_enough_items.lei.hub_count",
                                LeiItemSource.modButtons().size())),
                true));
        // The tip count is recomputed each time the supplier runs, but the allowed flag is
        // computed once here, from the items and the mod filter present when the class
        // initializes.
        for (LeiWorkshopModules.Category c : LeiWorkshopModules.Category.values()) {
            CAT_GROUPS.put(c, new LeiExpandGroup("ws." + c.key(), LeiExpandGroup.Mode.IN_PLACE)
                    .clickToggle()
                    .header(entryHeader(c.icon(), "gui.lazy_enough_items.workshop.entry." + c.key(),
                            () -> List.of(Component.translatable(
                                            "gui.lazy_enough_items.workshop.entry_filter", c.label()),
                                    Component.translatable(
                                            "gui.lazy_enough_items.workshop.entry_count",
                                            categoryItems(c).size())),
                            categoryItems(c).stream().anyMatch(LeiExpandGroup.Item::allowed))));
        }
    }

    /** 构造入口组的表头项：图标 + 本地化名称 + 提示行。 */
    private static LeiExpandGroup.Item entryHeader(ItemStack icon, String nameKey,
                                                   Supplier<List<Component>> tip,
                                                   boolean allowed) {
        // The header is never shown as selected, and its own action does nothing.
        Component name = Component.translatable(nameKey);
        return new LeiExpandGroup.Item(icon, name, false, () -> {}, tip, allowed);
    }

    /**
     * 缩放后的格子几何：
     *  - cell()   ：格子边长
     *  - pitchX()：列槽距（相邻列左缘距离）
     *  - pitchY()：行槽距（相邻行上缘距离）
     *  - labelScale()：标签缩放
     */
    static int panelWidth() { return LeiLayout.contentWidth(); }
    /**
     * These values are read from LeiWorkshopState on every call, so a zoom change applies on the
     * next render and click without any cached geometry.
     */
    private static int cell()   { return LeiWorkshopState.cellSize(CELL_BASE); }
    private static int pitchX() { return LeiWorkshopState.cellPitchX(CELL_BASE); }
    private static int pitchY() { return LeiWorkshopState.cellPitchY(CELL_BASE); }
    private static float labelScale() { return LeiWorkshopState.cellLabelScale(); }

    // ==================== 模块 ====================

    /** 当前打开的模块 id；null 表示显示模块列表。 */
    private static String openModuleId;

    /** 经 openModuleById 直接打开的模块 id；该模块不受当前过滤影响。 */
    private static String jumpModuleId;

    /**
     * Looks the open module up again in the current filtered list on every call. If a category or
     * mod filter change removed it, the state quietly falls back to the module list, unless the
     * module was opened directly by id.
     */
    private static LeiWorkshopModules.Module openModule() {
        // A null id means the list level, so no lookup is needed.
        if (openModuleId == null) return null;
        for (LeiWorkshopModules.Module m
                : LeiWorkshopModules.filtered(LeiWorkshopState.categories(), LeiWorkshopState.mods())) {
            // The filtered list is searched first, so a module that is still visible under the
            // current category and mod selection stays open.
            if (m.id().equals(openModuleId)) return m;
        }
        // Only a module reached through openModuleById is looked up in the unfiltered list, which
        // keeps it open even when the current filters hide it.
        if (openModuleId.equals(jumpModuleId)) {
            for (LeiWorkshopModules.Module m : LeiWorkshopModules.all()) {
                if (m.id().equals(openModuleId)) return m;
            }
        }
        // Clearing the id makes the fallback stick, so later calls return null at once instead of
        // searching again.
        openModuleId = null;           // 已不在当前过滤结果中，回落列表
        return null;
    }

    /**
     * Serves as the action of module cells and of category group items; null or disallowed modules
     * are ignored.
     */
    private static void enterModule(LeiWorkshopModules.Module m) {
        if (m == null || !LeiWorkshopModules.allowed(m)) return;
        // The tags module never becomes openModuleId; it switches to its own editor view instead.
        if ("workshop.tags".equals(m.id())) {
            LeiTagEditView.open();
            return;
        }
        openModuleId = m.id();
        // Expanded groups are collapsed so the result area showing the module's items is drawn,
        // and old pages are dropped so they cannot stack on the new module.
        collapseAll();
        clearPages();
        LeiWorkshopState.resetScroll();
    }

    /**
     * Does nothing at the list level, so the scroll position is kept there; jumpModuleId is left
     * as it is.
     */
    private static void leaveModule() {
        if (openModuleId != null) {
            openModuleId = null;
            clearPages();
            LeiWorkshopState.resetScroll();
        }
    }

    // ==================== 内容页下钻栈 ====================

    private static final List<Page> pageStack = new ArrayList<>();

    /**
     * The last element is the deepest page; null means the view is at the module level or the list
     * level.
     */
    private static Page topPage() {
        return pageStack.isEmpty() ? null : pageStack.get(pageStack.size() - 1);
    }

    /** 当前层级的明细文本；非 null 表示显示长文明细而非格子。 */
    private static String pageDetail() {
        Page p = topPage();
        return p == null ? null : p.detail();
    }

    /**
     * Item cells are never marked empty. Selection mirrors on(), and the item is kept so a click
     * can choose between drilling down and running open().
     */
    private static Cell cellOf(LeiWorkshopModules.Item it) {
        return new Cell(it.icon(), it.name(), it.desc(),
                LeiWorkshopModules.allowed(it), false, it.on(), it.open(), it);
    }

    /** 下钻进入功能项的内容页。 */
    private static void enterPage(LeiWorkshopModules.Item it) {
        // Only page items drill down; the click handler runs the action of other items instead.
        if (it == null || !it.isPage()) return;
        List<Cell> cells = null;
        // Children are read once, when the page is entered, and stored in the Page, so the page
        // does not change until it is left and entered again. Without children, cells stays null
        // and the page becomes a detail page.
        if (it.children() != null) {
            List<LeiWorkshopModules.Item> kids = it.childrenNow();
            cells = new ArrayList<>(kids.size());
            for (LeiWorkshopModules.Item k : kids) cells.add(cellOf(k));
        }
        // Pushing the page and resetting the scroll makes the new level start at its top row.
        pageStack.add(new Page(it.name(), cells, it.detail()));
        LeiWorkshopState.resetScroll();
        if (LeiDiag.enabled()) {
            LeiDiag.info("[LEI诊断] 工坊内容页：{}（{}）", it.name().getString(), detailTag(cells));
        }
    }

    /**
     * Gives the detail label for a text page, or the cell count, e.g. "3 项" for three children.
     */
    private static String detailTag(List<Cell> cells) {
        return cells == null ? "明细" : cells.size() + " 项";
    }

    /** 弹出栈顶内容页，返回上一级。 */
    private static void leavePage() {
        // Safe to call with an empty stack, where it does nothing, including not resetting the
        // scroll.
        if (!pageStack.isEmpty()) {
            pageStack.remove(pageStack.size() - 1);
            LeiWorkshopState.resetScroll();
        }
    }

    /** 清空内容页下钻栈。 */
    private static void clearPages() {
        pageStack.clear();
    }

    // ==================== 生命周期 ====================

    /** 工坊持久状态是否已载入。 */
    private static boolean stateLoaded;

    /** 在 LEI 视图注册表中登记工坊视图。 */
    public static void register() {
        // escapeTop is registered as the Esc handler, so the stepwise back-out is also what the
        // registry calls.
        LeiViewRegistry.register(LeiView.WORKSHOP, LeiViewRegistry.ILeiView.of(
                LeiWorkshopView::render,
                LeiWorkshopView::mouseClicked,
                LeiWorkshopView::mouseScrolled,
                LeiWorkshopView::escapeTop));
    }

    public static boolean isActive() { return LeiViewStack.is(LeiView.WORKSHOP); }

    /**
     * Fails without a player and then touches no state, which is why openModuleById checks the
     * result first.
     */
    public static boolean open() {
        if (Minecraft.getInstance().player == null) return false;
        // Persisted state is loaded only once, on the first open; later opens reuse the values
        // already in memory.
        if (!stateLoaded) {
            LeiWorkshopState.load();
            stateLoaded = true;
        }
        LeiWorkshopState.resetScroll();
        openModuleId = null;
        jumpModuleId = null;
        clearPages();              // 每次进入工坊都从模块列表开始
        collapseAll();
        // The view is pushed last, after the module, page and group state has been reset.
        LeiViewStack.push(LeiView.WORKSHOP);
        return true;
    }

    /**
     * 打开工坊并直接进入指定模块；无权限时提示，标签模块转到标签编辑视图。
     */
    public static void openModuleById(String moduleId) {
        // open() has already reset the module, the pages and the groups. An id that matches no
        // module leaves the workshop open on the module list.
        if (!open() || moduleId == null || moduleId.isBlank()) return;
        for (LeiWorkshopModules.Module m : LeiWorkshopModules.all()) {
            if (moduleId.equals(m.id())) {
                if (!LeiWorkshopModules.allowed(m)) {
                    LeiDebugUtil.toast(NEED_ADMIN);
                    return;
                }
                if ("workshop.tags".equals(moduleId)) {
                    LeiTagEditView.open();
                } else {
                    // Setting both ids lets openModule() find this module in the unfiltered list
                    // even when the current category or mod filters hide it.
                    openModuleId = moduleId;
                    jumpModuleId = moduleId;
                }
                return;
            }
        }
    }

    /** 工坊全部模块的导航目标，名称为本地化名称。 */
    public static List<INav.NavTarget> moduleTargets() {
        // Covers every module regardless of filters or permission. Names are resolved with
        // getString() at call time, in the current language.
        List<INav.NavTarget> out = new ArrayList<>();
        for (LeiWorkshopModules.Module m : LeiWorkshopModules.all()) {
            out.add(new INav.NavTarget(m.id(), m.name().getString(), m.icon()));
        }
        return out;
    }

    /**
     * Does nothing if the workshop is not the active view; jumpModuleId is left for the next
     * open() to clear.
     */
    public static void exit() {
        if (isActive()) {
            LeiDictView.close();
            openModuleId = null;
            clearPages();
            collapseAll();
            LeiViewStack.pop();
        }
    }

    /**
     * Esc 逐级回退：
     *   字典 → 弹出内容页 → 离开模块 → 收起展开的入口组 → 退出工坊。
     */
    public static boolean escapeTop() {
        // Each step returns at the first level that can back out. The open dictionary gets the key
        // first, and only its result is passed on.
        if (LeiDictView.isActive()) return LeiDictView.escape();
        if (!pageStack.isEmpty()) { leavePage(); return true; }
        if (openModule() != null) { leaveModule(); return true; }
        // The workshop is exited only when no entry group is expanded; otherwise this Esc only
        // collapses the groups.
        if (!MOD_GROUP.isExpanded() && expandedCategory() == null) {
            collapseAll();
            exit();
            return true;
        }
        collapseAll();             // Esc：收起当前展开的入口组，留在工坊
        return true;
    }

    private static void collapseAll() {
        MOD_GROUP.collapse();
        for (LeiExpandGroup g : CAT_GROUPS.values()) g.collapse();
    }

    // ==================== 各入口组展开项 ====================

    private static List<LeiExpandGroup.Item> modItems() {
        // Rebuilt on each call, so the selection marks follow LeiWorkshopState.mods() right after
        // each toggle.
        List<LeiExpandGroup.Item> out = new ArrayList<>();
        for (LeiSearchSession.ModButton mb : LeiItemSource.modButtons()) {
            out.add(new LeiExpandGroup.Item(mb.icon(), Component.literal(mb.name()),
                    LeiWorkshopState.mods().contains(mb.modId()),
                    () -> LeiWorkshopState.toggleMod(mb.modId())));
        }
        return out;
    }

    /**
     * Lists the category's modules under the current mod filter; each item's action enters the
     * module, and its allowed flag comes from the module. An empty result makes render draw a
     * disabled card.
     */
    private static List<LeiExpandGroup.Item> categoryItems(LeiWorkshopModules.Category c) {
        List<LeiExpandGroup.Item> out = new ArrayList<>();
        for (LeiWorkshopModules.Module m : LeiWorkshopModules.forEntry(c, LeiWorkshopState.mods())) {
            out.add(new LeiExpandGroup.Item(m.icon(), m.name(), false, () -> enterModule(m),
                    null, LeiWorkshopModules.allowed(m)));
        }
        return out;
    }

    private static boolean categorySelected(LeiWorkshopModules.Category c) {
        return LeiWorkshopState.categories().contains(c);
    }

    /**
     * 结果区为空时的提示文案：模块内为空、所选模组均无模块、扩展项、
     * 开发中分类（服务端/元数据）或其余分类各给出对应文案。
     */
    private static Component emptyText(LeiWorkshopModules.Category c) {
        // Checks run in order: inside a module, then a mod filter with no modules, then the
        // category-specific texts, then the generic text.
        if (openModule() != null) {
            return Component.translatable("gui.lazy_enough_items.workshop.empty.module");
        }
        // 按模组过滤时，所选模组都没有模块则提示换模组
        if (!LeiWorkshopState.allMods()) {
            // Only applies when the filter is narrowed to some mods; e.g. with mods {a, b} and
            // neither having modules, mod_none is returned whatever the category.
            boolean any = false;
            for (String mod : LeiWorkshopState.mods()) {
                if (LeiWorkshopModules.hasModules(mod)) { any = true; break; }
            }
            if (!any) return Component.translatable("gui.lazy_enough_items.workshop.empty.mod_none");
        }
        // The extension category has a separate text for when a mod filter is active.
        if (c == LeiWorkshopModules.Category.EXTENSION) {
            if (!LeiWorkshopState.allMods()) {
                return Component.translatable("gui.lazy_enough_items.workshop.empty.mod_no_extension");
            }
            return Component.translatable("gui.lazy_enough_items.workshop.empty.extension");
        }
        if (c == LeiWorkshopModules.Category.SERVER
                || c == LeiWorkshopModules.Category.METADATA) {
            return Component.translatable("gui.lazy_enough_items.workshop.empty.dev");
        }
        return Component.translatable("gui.lazy_enough_items.workshop.empty.category");
    }

    /** 给空提示用：当前只选了一个分类则取它，否则 null。 */
    private static LeiWorkshopModules.Category areaEmptyCategory() {
        // E.g. {CLIENT} yields CLIENT, while no selection or two selected categories yield null,
        // which makes emptyText fall through to the generic category text.
        Set<LeiWorkshopModules.Category> sel = LeiWorkshopState.categories();
        return sel.size() == 1 ? sel.iterator().next() : null;
    }

    /**
     * 结果区当前层级的格子：
     *  - 有下钻栈：栈顶内容页的格子（明细页为空列表）。
     *  - 打开了模块：该模块的功能项；否则：过滤后的模块列表。
     */
    private static List<Cell> areaCells() {
        // The page level comes first, so a drilled-down page hides both the module items and the
        // module list.
        Page top = topPage();
        if (top != null) return top.cells() == null ? List.of() : top.cells();
        List<Cell> out = new ArrayList<>();
        // Items are read fresh on each call, so toggles that change an item's on() state show on
        // the next frame.
        LeiWorkshopModules.Module opened = openModule();
        if (opened != null) {
            for (LeiWorkshopModules.Item it : opened.itemsNow()) out.add(cellOf(it));
            return out;
        }
        // A module with no items right now is marked empty, which makes its cell non-clickable and
        // shows the empty hint in its tooltip.
        for (LeiWorkshopModules.Module m
                : LeiWorkshopModules.filtered(LeiWorkshopState.categories(), LeiWorkshopState.mods())) {
            out.add(new Cell(m.icon(), m.name(), m.desc(),
                    LeiWorkshopModules.allowed(m), m.itemsNow().isEmpty(), false,
                    () -> enterModule(m), null));
        }
        return out;
    }

    // ==================== 渲染 ====================

    public static void render(GuiGraphics graphics, Minecraft mc, int bx, int by,
                              int mouseX, int mouseY) {
        if (!isActive()) return;
        // The dictionary takes the whole panel, and only a title-bar scroll hint is drawn over it.
        if (LeiDictView.isActive()) {
            LeiDictView.render(graphics, mc, bx, by, mouseX, mouseY);
            LeiRenderUtil.renderTitleBarHint(graphics, mc, bx, by,
                    "gui.lazy_enough_items.lei.list_scroll_tip", mouseX, mouseY);
            return;
        }
        // The mouse position is stored for mouseScrolled, which receives no coordinates of its
        // own.
        lastMouseX = mouseX;
        lastMouseY = mouseY;
        LeiWorkshopModules.Module opened = openModule();
        Component title = Component.translatable("gui.lazy_enough_items.workshop.title");
        // Inside a module, the title is the top page name, or the module name when no page is
        // open; otherwise it is the workshop title.
        if (opened != null) {
            Page top = topPage();
            title = top != null ? top.name() : opened.name();
        }
        LeiRenderUtil.renderTitleBar(graphics, mc, bx, by, title);
        int rowY = by + LeiLayout.entryRowY();

        // Item lists are built before the early returns, so each branch below works from the same
        // snapshot for this frame.
        List<LeiExpandGroup.Item> modItems = modItems();
        Map<LeiWorkshopModules.Category, List<LeiExpandGroup.Item>> catItems =
                new EnumMap<>(LeiWorkshopModules.Category.class);
        for (LeiWorkshopModules.Category c : LeiWorkshopModules.Category.values()) {
            catItems.put(c, categoryItems(c));
        }
        // The cells and the diagnostic log are computed even when an expanded group covers the
        // area, so the log follows state changes every frame.
        List<Cell> cells = areaCells();
        logDiag(cells);

        // The mod group takes over the panel: neither the entry row nor the result area is drawn
        // while it is expanded.
        if (MOD_GROUP.isExpanded()) {
            MOD_GROUP.renderExpanded(graphics, mc, modItems, mouseX, mouseY);
            return;
        }
        LeiWorkshopModules.Category exp = expandedCategory();
        if (exp != null) {
            LeiExpandGroup g = CAT_GROUPS.get(exp);
            List<LeiExpandGroup.Item> items = catItems.get(exp);
            g.renderExpanded(graphics, mc, items, mouseX, mouseY);
            // 展开只占一行时，结果区仍照常绘制
            if (g.expandedRows(items.size()) <= 1) {
                renderArea(graphics, mc, bx, by, mouseX, mouseY, cells, exp);
            }
            return;
        }

        // 收起态：MOD 入口后依次排列各分类入口卡片
        MOD_GROUP.renderCollapsed(graphics, mc, bx + LeiLayout.entryRowLeft(), rowY,
                modItems, !LeiWorkshopState.allMods(), mouseX, mouseY);
        // Slot 0 is the mod card at entryRowLeft, so the category cards start at slot 1, which
        // matches the slot counting in mouseClicked.
        int slot = 1;
        for (LeiWorkshopModules.Category c : LeiWorkshopModules.Category.values()) {
            int x = bx + LeiLayout.hubCardX(slot);
            List<LeiExpandGroup.Item> items = catItems.get(c);
            // A category with no modules under the current mod filter gets a greyed card with no
            // group behind it, so clicking it opens nothing.
            if (items.isEmpty()) {
                renderDisabledEntry(graphics, mc, x, rowY, c, mouseX, mouseY);
            } else {
                CAT_GROUPS.get(c).renderCollapsed(graphics, mc, x, rowY, items,
                        categorySelected(c), mouseX, mouseY);
            }
            slot++;
        }
        // A null hint category makes the empty hint use the single selected category, if there is
        // one.
        renderArea(graphics, mc, bx, by, mouseX, mouseY, cells, null);
    }

    /** 该入口下无模块：绘制置灰卡片，悬停提示为空。 */
    private static void renderDisabledEntry(GuiGraphics graphics, Minecraft mc, int x, int y,
                                            LeiWorkshopModules.Category c, int mouseX, int mouseY) {
        // The 25×22 card box is the same one mouseClicked uses to hit the entry cards.
        boolean hover = mouseX >= x && mouseX < x + 25
                && mouseY >= y && mouseY < y + 22;
        // The card gets an empty description, and its tooltip comes only from the hover branch
        // below.
        LeiRenderUtil.renderModuleCard(graphics, mc, x, y, 25, 22,
                c.icon(), c.label(), Component.literal(""), false, false);
        LeiRenderUtil.drawDisabled(graphics, x, y, 25, 22);
        if (hover) {
            LeiRenderUtil.renderTooltip(graphics, mc,
                    Component.translatable("gui.lazy_enough_items.workshop.disabled.empty"), mouseX, mouseY);
        }
    }

    /**
     * Returns the first expanded group in declaration order, or null when none is expanded.
     */
    private static LeiWorkshopModules.Category expandedCategory() {
        for (LeiWorkshopModules.Category c : LeiWorkshopModules.Category.values()) {
            if (CAT_GROUPS.get(c).isExpanded()) return c;
        }
        return null;
    }

    /**
     * hintCat is the expanded category when one is shown; null leaves the empty hint to
     * areaEmptyCategory.
     */
    private static void renderArea(GuiGraphics graphics, Minecraft mc, int bx, int by,
                                   int mouseX, int mouseY, List<Cell> cells,
                                   LeiWorkshopModules.Category hintCat) {
        // 明细页：框内可滚动长文
        if (pageDetail() != null) {
            renderDetail(graphics, mc, bx, by, mouseX, mouseY);
            return;
        }
        // 内容区：底色 + 外框
        int contentY = by + LeiLayout.entryAreaTop();
        int fL = bx + LeiLayout.entryRowLeft();
        int fR = bx + 141 - 1;
        int frameBottom = by + LeiLayout.contentBottom();
        // The background is inset one pixel inside the frame, and the frame sits one pixel outside
        // the content on both vertical edges.
        LeiRenderUtil.drawAreaBg(graphics, fL + 1, contentY, fR - fL - 2, frameBottom - contentY);
        LeiRenderUtil.drawContentFrame(graphics, fL, contentY - 1, fR, frameBottom + 1);
        // An empty level draws only the hint and skips the grid geometry, so the scroll limit is
        // not published for it.
        if (cells.isEmpty()) {
            Component hint = emptyText(hintCat != null ? hintCat : areaEmptyCategory());
            LeiRenderUtil.renderEmptyHint(graphics, mc, mouseX, mouseY, fL, contentY, fR, frameBottom, hint);
            return;
        }

        // 可视网格与点击命中同用 areaGrid
        int[] gr = areaGrid(bx, by, cells.size());
        int cols = gr[0], rowsVis = gr[1], gx = gr[2], gy = gr[3];
        int scroll = LeiWorkshopState.areaScroll();
        int cell = cell();
        int pitchX = pitchX();
        int pitchY = pitchY();
        float labelScale = labelScale();
        boolean anyHover = false;
        // Only the visible rows are drawn: e.g. cols 6, rowsVis 3 and scroll 2 draw indices 12 to
        // 29.
        for (int i = scroll * cols; i < cells.size() && i < (scroll + rowsVis) * cols; i++) {
            Cell c = cells.get(i);
            // E.g. i 14 with cols 6 and scroll 2 gives column 2 of the first visible row, since 14
            // / 6 − 2 = 0.
            int x = gx + (i % cols) * pitchX;
            int y = gy + (i / cols - scroll) * pitchY;
            boolean hover = mouseX >= x && mouseX < x + cell && mouseY >= y && mouseY < y + cell;
            anyHover |= hover;
            // 选中格：选中框 + 图标；其余按普通物品格绘制
            if (c.selected()) {
                LeiRenderUtil.drawSelectedFrame(graphics, x, y, cell, cell);
                LeiRenderUtil.renderCellIcon(graphics, x, y, cell, cell / 16f, c.icon());
            } else {
                LeiRenderUtil.renderItemCell(graphics, mc, x, y, cell, cell / 16f, c.icon(), 0L);
            }
            if (hover) LeiRenderUtil.drawHoverFrame(graphics, x, y, cell, cell);
            // 名称标签宽度为 pitchX；不可点灰色、选中白色、其余深色
            LeiRenderUtil.renderCellLabel(graphics, mc, c.name(), x, y, cell, pitchX, labelScale,
                    !c.clickable() ? 0xFF878FA5 : c.selected() ? 0xFFFFFFFF : 0xFF413F54);
            // The disabled overlay is drawn after the label and covers only the icon square.
            if (!c.clickable()) LeiRenderUtil.drawDisabled(graphics, x, y, cell, cell);
            if (hover) {
                List<Component> lines = new ArrayList<>();
                lines.add(c.name());
                // The description line is optional; item and module cells may have none.
                if (c.desc() != null) lines.add(c.desc().copy().withColor(0xFF4C4C60));
                // A missing permission takes priority over the empty notice in the tooltip.
                if (!c.allowed()) {
                    lines.add(Component.translatable(
                                    "gui.lazy_enough_items.need_admin").withColor(0xFFB85C5C));
                } else if (c.empty()) {
                    lines.add(Component.translatable(
                                    "gui.lazy_enough_items.workshop.disabled.empty").withColor(0xFF878FA5));
                }
                LeiRenderUtil.renderTooltip(graphics, mc, lines, mouseX, mouseY);
            }
        }

        // 未悬停任何格子时显示操作提示；可滚动时提示滚动 + 缩放，否则仅提示缩放
        {
            int total = cells.size();
            // E.g. 20 cells at 6 columns fill 4 rows; with 3 visible rows maxScroll is 1, so the
            // scroll-and-zoom tip is chosen.
            int maxScroll = Math.max(0, (Math.max(1, (total + cols - 1) / cols)) - rowsVis);
            // The hint is shown only when the pointer is over no cell, so it never competes with a
            // cell tooltip.
            if (!anyHover) {
                LeiRenderUtil.renderScrollHint(graphics, mc, fL, contentY,
                        fR - fL, frameBottom - contentY, mouseX, mouseY,
                        maxScroll > 0 ? "gui.lazy_enough_items.lei.list_scroll_zoom_tip"
                                : "gui.lazy_enough_items.workshop.area_zoom_tip");
            }
        }
    }

    /** 明细页：框内按行折叠、可上下滚动的长文。 */
    private static void renderDetail(GuiGraphics graphics, Minecraft mc, int bx, int by,
                                     int mouseX, int mouseY) {
        String detail = pageDetail();
        int contentY = by + LeiLayout.entryAreaTop();
        int fL = bx + LeiLayout.entryRowLeft();
        int fR = bx + 141 - 1;
        int frameBottom = by + LeiLayout.contentBottom();
        LeiRenderUtil.drawAreaBg(graphics, fL + 1, contentY, fR - fL - 2, frameBottom - contentY);
        LeiRenderUtil.drawContentFrame(graphics, fL, contentY - 1, fR, frameBottom + 1);
        // Empty detail text leaves only the framed background, with no hint and no scroll limit.
        if (detail == null || detail.isEmpty()) return;

        // 文字缩放 = 基准 × 结果区缩放
        float scale = Math.max(0.25f, DETAIL_SCALE_BASE * LeiWorkshopState.areaZoom());
        int pad = 4;
        // The wrap width is measured in unscaled font units: e.g. 100 px between the frame edges,
        // minus 8 px padding, at scale 0.55 gives round(92 / 0.55) = 167.
        int wrapW = Math.max(32, Math.round((fR - fL - pad * 2) / scale));
        List<FormattedCharSequence> lines = wrapLines(mc, detail, wrapW);
        // E.g. scale 0.55 gives round(4.95) + 2 = 7 px per line, and never less than 6 px.
        int lineH = Math.max(6, Math.round(9 * scale) + 2);
        // E.g. a 120 px area minus 8 px padding holds 112 / 7 = 16 lines, and always at least 1.
        int visible = Math.max(1, (frameBottom - contentY - pad * 2) / lineH);
        int maxScroll = Math.max(0, lines.size() - visible);
        // Channel 7 is shared with areaGrid, so the scroll step in mouseScrolled uses whichever
        // limit was published last.
        LeiLayout.publishScrollMax(7, maxScroll);
        // The clamped value is written back, so a zoom change that shortens the text cannot leave
        // the scroll past its end.
        int scroll = Math.min(LeiWorkshopState.areaScroll(), maxScroll);
        LeiWorkshopState.setAreaScroll(scroll);
        for (int i = scroll; i < lines.size() && i < scroll + visible; i++) {
            LeiRenderUtil.drawScaledText(graphics, mc, lines.get(i),
                    fL + pad,
                    contentY + pad + (i - scroll) * lineH, 0xFF413F54, scale);
        }
        if (maxScroll > 0) {
            LeiRenderUtil.renderScrollHint(graphics, mc, fL, contentY,
                    fR - fL, frameBottom - contentY, mouseX, mouseY,
                    "gui.lazy_enough_items.lei.list_scroll_zoom_tip");
        }
    }

    private static List<FormattedCharSequence> wrapLines(Minecraft mc, String text, int wrapW) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, so blank lines, including one after a final
        // newline, stay as rows.
        for (String raw : text.split("\n", -1)) {
            // Each empty segment is added as one blank row without going through the font.
            if (raw.isEmpty()) {
                out.add(FormattedCharSequence.EMPTY);
                continue;
            }
            // Each paragraph is wrapped on its own to wrapW, so explicit line breaks are always
            // kept.
            for (FormattedCharSequence seq : mc.font.split(Component.literal(raw), wrapW)) {
                out.add(seq);
            }
        }
        return out;
    }

    /**
     * 工坊结果区可视网格 {cols, rows, gx, gy}：cols 按内框宽度自适应，rows 按行槽距 pitchY 计，
     * 实绘行在内容区内垂直居中。同时发布滚动上限（总行数 − 可视行数）并夹紧 areaScroll。
     */
    private static int[] areaGrid(int bx, int by, int total) {
        int contentY = by + LeiLayout.entryAreaTop();
        int frameBottom = by + LeiLayout.contentBottom();
        int areaH = frameBottom - contentY;
        int cell = cell();
        int pitchX = pitchX();
        int pitchY = pitchY();
        // The gap between columns is never negative, even if pitchX is smaller than the cell.
        int gapX = Math.max(0, pitchX - cell);        // 列间隙
        int labelH = LeiLayout.cellLabelHeight(labelScale());   // 标签高度随缩放变化
        int rowBlock = cell + labelH;                 // 一行格子 + 标签的高度
        // The last column needs no trailing gap: e.g. inner width 120, cell 16 and pitchX 18 give
        // (120 + 2) / 18 = 6 columns, which use 106 px.
        int cols = Math.max(1, (LeiLayout.gridInnerWidth() + gapX) / pitchX);
        // The last row needs only the cell plus its label: e.g. areaH 100, pitchY 24 and rowBlock
        // 22 give (100 + 2) / 24 = 4 rows, which use 94 px.
        int rows = Math.max(1, (areaH + (pitchY - rowBlock)) / pitchY);           // 内容区能放下的行数
        int totalRows = Math.max(1, (total + cols - 1) / cols);
        int rowsDrawn = Math.min(rows, totalRows);               // 垂直居中按实绘行计
        LeiLayout.publishScrollMax(7, Math.max(0, totalRows - rows));
        // Clamping here means a zoom or filter change that shrinks the grid corrects the scroll
        // during the next render or hit test.
        LeiWorkshopState.setAreaScroll(Math.min(LeiWorkshopState.areaScroll(),
                Math.max(0, totalRows - rows)));
        int usedH = rowsDrawn * pitchY - (pitchY - rowBlock);    // 末行不计行间距
        int gx = bx + LeiLayout.areaStartX(cols, pitchX);
        // E.g. 4 drawn rows using 94 px of 100 put the first row 3 px below contentY.
        int gy = contentY + Math.max(0, (areaH - usedH) / 2);    // 格子群在内容区垂直居中
        return new int[]{cols, rows, gx, gy};
    }

    /** 命中网格格子：返回格子下标，未命中 -1（与渲染同一网格几何）。 */
    private static int hitCell(double mx, double my, int bx, int by, int total) {
        // Zero cells return at once, without computing the grid and without clamping the scroll.
        if (total <= 0) return -1;
        // Recomputing areaGrid here keeps hits matched to the drawn layout, and it clamps the
        // scroll as well.
        int[] gr = areaGrid(bx, by, total);
        int cols = gr[0], rowsVis = gr[1], gx = gr[2], gy = gr[3];
        int cell = cell();
        int pitchX = pitchX();
        int pitchY = pitchY();
        int scroll = LeiWorkshopState.areaScroll();
        for (int i = scroll * cols; i < total && i < (scroll + rowsVis) * cols; i++) {
            int x = gx + (i % cols) * pitchX;
            int y = gy + (i / cols - scroll) * pitchY;
            // Only the icon square counts; the label strip and the gaps hit nothing.
            if (mx >= x && mx < x + cell && my >= y && my < y + cell) return i;
        }
        return -1;
    }

    // ==================== 输入 ====================

    /**
     * @param bx 主面板左上角 x
     * @param by 主面板左上角 y
     */
    public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        if (!isActive()) return false;
        // While the dictionary is open, it alone receives clicks.
        if (LeiDictView.isActive()) return LeiDictView.mouseClicked(mx, my, button, bx, by);
        int rowY = by + LeiLayout.entryRowY();

        // MOD 展开时交给展开组处理
        if (MOD_GROUP.isExpanded() && MOD_GROUP.clickExpanded(mx, my, modItems())) return true;

        // 任一分类展开：交给对应展开组处理
        for (LeiWorkshopModules.Category c : LeiWorkshopModules.Category.values()) {
            LeiExpandGroup g = CAT_GROUPS.get(c);
            // An expanded group that does not claim the click lets it fall through to the entry
            // row and result area checks below.
            if (g.isExpanded() && g.clickExpanded(mx, my, categoryItems(c))) return true;
        }

        // 收起态入口行：MOD 卡片 + 各分类卡片
        if (my >= rowY && my < rowY + 22) {
            // The mod group gets first chance at a click on its card; only an unclaimed click on
            // the card clears the mod filter below.
            if (MOD_GROUP.clickCollapsed(mx, my, bx + LeiLayout.entryRowLeft(), rowY, modItems())) return true;
            if (mx >= bx + LeiLayout.entryRowLeft() && mx < bx + LeiLayout.entryRowLeft() + 25) {
                // MOD 卡片上未被展开组接管的点击：清除模组过滤
                LeiWorkshopState.clearMods();
                // The mod group is also collapsed after the filter is cleared.
                MOD_GROUP.collapse();
                return true;
            }
            int slot = 1;
            for (LeiWorkshopModules.Category c : LeiWorkshopModules.Category.values()) {
                int x = bx + LeiLayout.hubCardX(slot);
                if (mx >= x && mx < x + 25) {
                    // The group's result is ignored, and any click on a category card is consumed.
                    CAT_GROUPS.get(c).clickCollapsed(mx, my, x, rowY, categoryItems(c));
                    return true;
                }
                slot++;
            }
            // Clicks between the cards in the entry row are consumed as well, so they never reach
            // the result area.
            return true;
        }

        // 结果区点击：命中格子 → 下钻或执行动作；
        // 否则点在结果区空白处返回上一级：有下钻栈 → 弹栈；无栈 → 离开模块
        List<Cell> cells = areaCells();
        // The click is tested against the same list the area shows, and with the grid geometry of
        // the render.
        int idx = hitCell(mx, my, bx, by, cells.size());
        if (idx >= 0) {
            Cell c = cells.get(idx);
            // Greyed cells swallow the click instead of letting it fall through to the back-out
            // logic.
            if (!c.clickable()) return true;
            // Page items drill down. Other cells run their action: module cells enter their
            // module, and item cells run the item's open().
            if (c.item() != null && c.item().isPage()) {
                enterPage(c.item());
            } else if (c.action() != null) {
                c.action().run();
            }
            return true;
        }
        // Only the vertical band is checked, so a click beside the grid but within its rows counts
        // as a click in the area.
        boolean inArea = my >= by + LeiLayout.entryAreaTop()
                && my < by + LeiLayout.contentBottom();
        // Only one level is backed out per click: a page if any is open, otherwise the module.
        if (!pageStack.isEmpty() && inArea) { leavePage(); return true; }
        // Every click that gets this far is consumed, even when nothing changes.
        if (openModule() != null && inArea) leaveModule();
        return true;
    }

    /** 最近一次渲染时的鼠标位置，供滚轮命中展开组。 */
    private static int lastMouseX = -1;
    private static int lastMouseY = -1;

    /** 明细页文字的基准缩放。 */
    private static final float DETAIL_SCALE_BASE = 0.55f;

    /**
     * 滚轮：Ctrl 缩放结果区；入口组展开时由展开组处理滚动；否则滚动结果区并保存状态。
     */
    public static Boolean mouseScrolled(double deltaY, boolean ctrl) {
        // A zero delta or an inactive view reports the event as unhandled.
        if (!isActive() || deltaY == 0) return false;
        if (LeiDictView.isActive()) return LeiDictView.mouseScrolled(deltaY, ctrl);
        // Ctrl zooms by one step in the direction of the wheel, no matter where the pointer is.
        if (ctrl) {
            LeiWorkshopState.zoomArea(deltaY > 0 ? 1 : -1);
            return true;
        }
        // Groups are hit-tested at the last rendered mouse position; if a group declines, the
        // wheel scrolls the result area instead.
        if (MOD_GROUP.isExpanded()
                && MOD_GROUP.scrollExpanded(lastMouseX, lastMouseY, deltaY, ctrl, modItems().size())) return true;
        LeiWorkshopModules.Category exp = expandedCategory();
        if (exp != null && CAT_GROUPS.get(exp).scrollExpanded(lastMouseX, lastMouseY, deltaY, ctrl,
                categoryItems(exp).size())) return true;
        // Channel 7 matches the scroll limit published in areaGrid or renderDetail. The next render
        // clamps the result again.
        LeiWorkshopState.setAreaScroll(LeiLayout.scrollStep(7,
                LeiWorkshopState.areaScroll(), deltaY));
        // Only plain area scrolling reaches this save; the zoom branch returns earlier.
        LeiWorkshopState.save();
        return true;
    }

    /* ==================== 诊断 ==================== */
    private static String lastDiag = "";

    /** 启用诊断时打印工坊结果区状态（状态不变则不重复打印）：层级、缩放、滚动及各格子名称。 */
    private static void logDiag(List<Cell> cells) {
        // No work is done while diagnostics are off, so the per-frame call costs nothing then.
        if (!LeiDiag.enabled()) return;
        StringBuilder ids = new StringBuilder();
        // A detail page is logged with its character count, since it has no cells to list.
        if (pageDetail() != null) ids.append("(明细页 ").append(pageDetail().length()).append(" 字)");
        for (Cell c : cells) {
            if (ids.length() > 0) ids.append(' ');
            ids.append(c.name().getString());
        }
        LeiWorkshopModules.Module opened = openModule();
        String level = opened == null ? "第1级(模块列表)" : "第2级(" + opened.name().getString() + ")";
        if (!pageStack.isEmpty()) {
            StringBuilder path = new StringBuilder();
            for (Page p : pageStack) {
                if (path.length() > 0) path.append(" · ");
                path.append(p.name().getString());
            }
            // The page depth maps to the level number: one page is level 3, two pages are level 4.
            level = "第" + (3 + pageStack.size() - 1) + "级(" + path + ")";
        }
        String sig = LeiWorkshopState.categories() + "|" + LeiWorkshopState.mods() + "|" + level
                + "|z" + LeiWorkshopState.areaZoom() + "|s" + LeiWorkshopState.areaScroll() + "|" + ids;
        // The signature covers filters, level, zoom, scroll and cell names, so a frame that
        // changes none of them logs nothing.
        if (sig.equals(lastDiag)) return;
        lastDiag = sig;
        // An empty cell list logs the empty-state marker instead of names.
        LeiDiag.info("[LEI诊断] 工坊：入口[模组|客户端|服务端|元数据|扩展项] 选中分类={} 选中模组={} 层级={} 结果区缩放 {}% 滚动 {} 结果区 {} 项：{}",
                LeiWorkshopState.categories(), LeiWorkshopState.mods(), level,
                Math.round(LeiWorkshopState.areaZoom() * 100), LeiWorkshopState.areaScroll(), cells.size(),
                ids.length() == 0 ? "（空态提示）" : ids.toString());
    }
}

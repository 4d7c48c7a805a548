/*
 * Shows a two-half recipe page for one item or substance: the upper half pages through recipes
 * that produce the subject, the lower half through recipes that consume it. open, openSubstance
 * and openSpecific snapshot the current page onto HISTORY, overwrite the shared static page state
 * (subject, substanceTitle, the two entry lists and their indices) and push the RECIPE view.
 * render, mouseClicked and mouseScrolled then read that same state on every call. When the current
 * entry needs a big grid or sequenced-assembly layout it takes the whole page through BigPage, and
 * machine overview work is handed to LeiMachineView. Drawing and hit-testing call the same
 * geometry helpers (dividerY, zoneLabelY, pagerGeom, layoutSlots, fillPlusPos) so clicks land
 * where things were drawn.
 */
package com.brirotra.dondong.client.recipe;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.client.codex.vanilla.VanillaCodexData;
import com.brirotra.dondong.client.compat.LeiGuideHint;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.panel.LeiCodex;
import com.brirotra.dondong.client.panel.LeiItemPolicy;
import com.brirotra.dondong.client.panel.LeiItemSource;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiNav;
import com.brirotra.dondong.client.panel.LeiPanelService;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiSearchIndex;
import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewRegistry;
import com.brirotra.dondong.client.panel.LeiViewStack;
import com.brirotra.dondong.core.environment.LeiEnvironment;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * LEI 的「配方」视图：上半显示主产物的来源配方，下半显示该物品的用途
 * （它作为原料参与的其它配方），各自独立翻页。
 *
 * <p>进入配方视图时会把来源/用途预先收集好缓存，翻页不重复扫描。
 */
public final class LeiRecipeView {
    /**
     * Panel-local y of the upper half's label and content; unlike the lower-half values these stay
     * fixed when the panel grows taller than 166.
     */
    static final int SEC1_LABEL_Y = 23;
    static final int SEC1_CONTENT_Y = 33;
    /**
     * Values for the default 166-pixel panel height; dividerY, zoneLabelY and zoneContentY add
     * stretchHalf to them so the lower half slides down as the panel stretches.
     */
    private static final int DIVIDER_Y_BASE = 91;
    private static final int SEC2_LABEL_Y_BASE = 96;
    private static final int SEC2_CONTENT_Y_BASE = 106;
    private static final int DIVIDER_INSET_X = 4;
    private static final int DIVIDER_RIGHT_X = 143;
    private static final int LABEL_INSET_X = 7;
    /**
     * Zone ids used by zoneHeight, zoneContentY, zoneLabelY, drawHint and
     * LeiRecipeLayout.contentTop: 0 is the source half, 1 is the uses half.
     */
    static final int ZONE_RECIPE = 0;
    static final int ZONE_USE = 1;
    /**
     * The pager window is anchored by its right edge at this panel-local x; PAGER_HIT_W is the
     * width handed to hitLeft and hitRight when testing clicks on its arrows.
     */
    static final int PAGER_RIGHT_X = 140;
    static final int PAGER_HIT_W = 10;

    private LeiRecipeView() {
    }

    /** 注册配方视图到视图注册表。 */
    public static void register() {
        // The click handler is pageClicked rather than mouseClicked so that buttons other than
        // left, right and middle are consumed before reaching the dispatcher.
        LeiViewRegistry.register(LeiView.RECIPE, LeiViewRegistry.ILeiView.of(
                LeiRecipeView::render, LeiRecipeView::pageClicked, LeiRecipeView::mouseScrolled,
                LeiRecipeView::escapeTop));
    }

    /**
     * 配方页的点击入口：左/中/右键交给 {@link #mouseClicked}，其余按键吞掉不透传。
     */
    private static boolean pageClicked(double mx, double my, int button, int bx, int by) {
        return button == 0 || button == 1 || button == 2
                ? mouseClicked(mx, my, button, bx, by) : true;
    }

    /** ESC 顶格：机器总览退回本页；本页再退上一页（历史），历史用完则回到搜索返回点。 */
    public static boolean escapeTop() {
        // The machine overview lives inside the same RECIPE view, so it must be closed before
        // history is consulted; returning true always consumes the ESC key.
        if (isMachineView()) {
            exitMachineView();
        } else if (!exit()) {
            // Reached when exit() returned false: the recipe view was not on top, or history was
            // empty and the page has just been popped.
            LeiPanelService.restoreCodexSearchReturn();
        }
        return true;
    }

    /** 鼠标是否落在上半（divider 上方 = 来源区，反之用途区），与 render 的分栏判定同口径。 */
    private static boolean mouseInUpperSection() {
        // Scrolling gets no mouse coordinates, so the position is read from the mouse handler and
        // converted here.
        Minecraft mc = Minecraft.getInstance();
        Window win = mc.getWindow();
        // 面板在 GUI（缩放）坐标系定位，鼠标是窗口像素：换到 GUI 坐标再与 panelY 比。
        if (win == null || win.getScreenHeight() <= 0) {
            // A missing window or zero screen height would break the pixel-to-GUI division below,
            // so the source half is assumed.
            return true;
        }
        // Example: a 960-pixel-high window with a GUI-scaled height of 240 gives a factor of 0.25,
        // so a mouse at pixel 400 becomes GUI y 100.
        double my = mc.mouseHandler.ypos() * win.getGuiScaledHeight() / win.getScreenHeight();
        int by;
        // Container screens place the panel relative to their own left edge and size; any other
        // screen uses left 0 and the full scaled window.
        if (mc.screen instanceof AbstractContainerScreen<?> acs) {
            by = LeiPanelService.panelY(acs.getGuiLeft(), acs.width, acs.height);
        } else {
            by = LeiPanelService.panelY(0, win.getGuiScaledWidth(), win.getGuiScaledHeight());
        }
        by += LeiPanelService.hideOffsetY();
        // Strictly-less means a pointer exactly on the divider counts as the lower half. Example
        // at default height: panel top 40 and mouse 120 give local 80, which is below 91, so the
        // upper half.
        return (my - by) < dividerY();
    }

    /**
     * Clamps into 0..size-1 and returns 0 for an empty list, matching the reset value used
     * whenever a page is opened. Example: size 3 maps -5 to 0 and 7 to 2. Scrolling clamps through
     * this, while pager clicks wrap around instead.
     */
    private static int clampIndex(int v, int size) {
        if (size <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(size - 1, v));
    }

    /** 退出机器总览视图，回到原主物品的配方页。 */
    public static void exitMachineView() {
        LeiMachineView.exitMachineView();
    }

    /**
     * 退出配方页：有历史时弹回上一页并返回 true；否则出栈并清空本页状态，返回 false。
     * 本页不在栈顶时直接返回 false。
     */
    public static boolean exit() {
        // Guard keeps exit from popping some other view that happens to be on top of the stack.
        if (!LeiViewStack.is(LeiView.RECIPE)) {
            return false;
        }
        // A history pop leaves the RECIPE view on the stack and only swaps the page contents.
        if (popHistory()) {
            return true;
        }
        // Every page field is reset after the pop so that a later open does not hit its same-item
        // shortcut and render does not show stale entries; the machine overview is closed too so
        // it cannot reappear on the next open.
        LeiViewStack.pop();
        HISTORY.clear();
        subject = ItemStack.EMPTY;
        substanceTitle = null;
        recipeEntries = List.of();
        useEntries = List.of();
        recipeIndex = 0;
        useIndex = 0;
        LeiMachineView.exitMachineView();
        return false;
    }

    /** 配方页是否在视图栈顶。 */
    public static boolean isActive() {
        return LeiViewStack.is(LeiView.RECIPE);
    }

    /** 配方页当前是否处于机器总览子视图。 */
    public static boolean isMachineView() {
        return LeiMachineView.isMachineView();
    }

    /** 翻页 / 机器总览滚动。 */
    static boolean mouseScrolled(double deltaY, boolean ctrl) {
        // While the machine overview is showing, it owns the wheel completely and its handler's
        // result is returned.
        if (LeiMachineView.isMachineView()) {
            return LeiMachineView.mouseScrolledMachine(deltaY, ctrl);
        }
        // Only the sign is used, so any wheel delta moves by one step. Scrolling up (positive)
        // lowers the index: with 10 entries, index 7 and Ctrl held, one notch up gives 2 and one
        // notch down from 2 gives 7; further down clamps at 9.
        int dir = (int) Math.signum(deltaY);
        if (dir == 0) {
            // A zero delta is consumed without moving either half.
            return true;
        }
        int step = ctrl ? 5 : 1;   // Ctrl+滚轮：步长5，扫大量配方/用途更快
        // 大页：只翻它所属的那一半。
        BigPage big = currentBigPage();
        // A big page fills the whole panel, so the pointer position is ignored and only the half
        // that owns the big entry moves.
        if (big != null) {
            if (big.recipes()) {
                recipeIndex = clampIndex(recipeIndex - dir * step, recipeEntries.size());
            } else {
                useIndex = clampIndex(useIndex - dir * step, useEntries.size());
            }
            return true;
        }
        // 上半区有 ≥2 条时滚来源；下半区条目不足 2 条时透给来源。
        boolean upper = mouseInUpperSection();
        // Truth table: pointer in the upper half scrolls sources only when there are at least two,
        // otherwise uses; pointer in the lower half scrolls uses only when there are at least two,
        // otherwise sources. Example: 1 source and 5 uses with the pointer on the sources moves
        // the uses.
        boolean scrollRecipes = upper ? recipeEntries.size() >= 2 : useEntries.size() < 2;
        if (scrollRecipes) {
            // Both branches fall through to return true, so the wheel is consumed even when the
            // index is already at an end.
            recipeIndex = clampIndex(recipeIndex - dir * step, recipeEntries.size());
        } else {
            useIndex = clampIndex(useIndex - dir * step, useEntries.size());
        }
        return true;
    }

    // ===== 分栏布局（公共：渲染 + 点击 坐标一致）=====
    // 面板高超出默认 166 的部分分给两半，divider 随之下移。
    private static int stretchHalf() {
        // Integer division drops an odd pixel; zoneHeight hands that pixel to the lower half.
        // Example: bookH 177 gives extra 11 and stretchHalf 5, so the divider moves from 91 to 96.
        return (LeiLayout.bookH() - 166) / 2;
    }

    /** 该半区的内容高度，随面板拉伸。 */
    static int zoneHeight(int zone) {
        // The two zone heights always add up to 108 plus the extra height. Example: bookH 177
        // gives 59 for zone 0 and 60 for zone 1.
        int extra = LeiLayout.bookH() - 166;
        return 54 + (zone == 0 ? stretchHalf() : extra - stretchHalf());
    }
    /** 该半区内容起点的 panel 局部 y。 */
    static int zoneContentY(int zone) {
        // Only the lower half's start moves with stretchHalf; the upper half always begins at 33.
        return zone == 0 ? SEC1_CONTENT_Y : SEC2_CONTENT_Y_BASE + stretchHalf();
    }
    static int zoneLabelY(int zone) {
        return zone == 0 ? SEC1_LABEL_Y : SEC2_LABEL_Y_BASE + stretchHalf();
    }
    /**
     * Shared by render, drawHint and mouseInUpperSection so the drawn line, the empty-hint bounds
     * and the scroll split agree.
     */
    static int dividerY() {
        return DIVIDER_Y_BASE + stretchHalf();
    }

    /**
     * Empty on substance pages; substanceTitle is non-null only on substance pages and then
     * replaces the item name in the title bar.
     */
    private static ItemStack subject = ItemStack.EMPTY;
    private static Component substanceTitle = null;
    /**
     * Both entry lists are replaced as a whole when a page opens rather than edited in place;
     * recipeEntries and recipeIndex are package-visible, unlike the use-side fields.
     */
    static List<LeiRecipeCache.Entry> recipeEntries = List.of();
    private static List<LeiRecipeCache.Entry> useEntries = List.of();
    /**
     * Readers take Math.min(index, size - 1) before calling get, so an index past the end still
     * shows the last entry.
     */
    static int recipeIndex = 0;
    private static int useIndex = 0;

    /**
     * 配方页历史：每次改页前压一份当前内容快照；退出时先弹历史，
     * 用完才真正退出（{@link #exit}）。
     */
    private record PageState(ItemStack subject, Component substanceTitle,
                             List<LeiRecipeCache.Entry> recipeEntries,
                             List<LeiRecipeCache.Entry> useEntries,
                             int recipeIndex, int useIndex,
                             boolean machineView, ItemStack machineSubject,
                             String machineTypeTitle, List<LeiRecipeCache.Entry> machineEntries,
                             int machineIndex) {
    }

    /**
     * Used as a stack: push and poll work at the head, and removeLast drops the oldest snapshots
     * once the depth passes MAX_HISTORY.
     */
    private static final Deque<PageState> HISTORY = new ArrayDeque<>();
    private static final int MAX_HISTORY = 32;

    /** 压入「将被新页面覆盖」的当前内容。空会话不入历史。 */
    private static void pushHistory() {
        // Must run before a page overwrites the fields, since the snapshot reads the current ones;
        // open, openSubstance and openSpecific all call it first.
        if (!isActive()) {
            // 不在配方页：陈旧快照清掉，不带进新会话。
            HISTORY.clear();
            return;
        }
        // A blank page with no machine overview is not saved, so ESC never steps back onto an
        // empty page.
        if (subject.isEmpty() && substanceTitle == null && !LeiMachineView.isMachineView()) {
            return;
        }
        // The item stacks are copied because ItemStack is mutable; the entry lists are stored as
        // they are, which works because this class only ever replaces them.
        HISTORY.push(new PageState(subject.copy(), substanceTitle,
                recipeEntries, useEntries, recipeIndex, useIndex,
                LeiMachineView.isMachineView(), LeiMachineView.machineSubject.copy(),
                LeiMachineView.machineTypeTitle, LeiMachineView.machineEntries,
                LeiMachineView.machineIndex));
        // Keeps at most 32 snapshots; pushing a 33rd drops the oldest.
        while (HISTORY.size() > MAX_HISTORY) {
            HISTORY.removeLast();
        }
        LeiDiag.info("[LEI诊断] 配方页历史 压入「{}」（深度 {}）", pageName(subject, substanceTitle), HISTORY.size());
    }

    /**
     * Only used to build readable names for the diagnostic log lines.
     */
    private static String pageName(ItemStack stack, Component substance) {
        if (substance != null) {
            return "物质:" + substance.getString();
        }
        return stack == null || stack.isEmpty() ? "(空)" : LeiItemSource.itemKey(stack);
    }

    /** 弹一份历史回到上一页；栈空返回 false。 */
    private static boolean popHistory() {
        // ArrayDeque.poll returns null when empty, which is the signal that history is used up.
        PageState s = HISTORY.poll();
        if (s == null) {
            return false;
        }
        subject = s.subject();
        substanceTitle = s.substanceTitle();
        recipeEntries = s.recipeEntries();
        useEntries = s.useEntries();
        recipeIndex = s.recipeIndex();
        useIndex = s.useIndex();
        // Machine overview state is restored together with the page so stepping back onto an
        // overview reopens it exactly as it was.
        LeiMachineView.restore(s.machineView(), s.machineSubject(), s.machineTypeTitle(),
                s.machineEntries(), s.machineIndex());
        LeiDiag.info("[LEI诊断] 配方页历史 弹回「{}」{}（剩余深度 {}）",
                pageName(subject, substanceTitle), s.machineView() ? " [机器总览]" : "", HISTORY.size());
        return true;
    }

    /**
     * 打开某物品的配方页：收集来源与用途（优先按搜索范围过滤，过滤后为空则用全部），
     * 合并等价配方后入页。已在同一物品页时直接返回 true；都收集不到返回 false。
     */
    public static boolean open(ItemStack stack) {
        // Returns false without touching any state or history for empty stacks or when no world is
        // loaded.
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return false;
        }
        // Shortcut only for a plain item page (not substance, not machine overview); both the item
        // and its itemKey must match. It returns before pushHistory, so clicking the current
        // subject again does not grow history.
        if (substanceTitle == null && !LeiMachineView.isMachineView() && !subject.isEmpty()
                && subject.is(stack.getItem())
                && LeiItemSource.itemKey(subject).equals(LeiItemSource.itemKey(stack))) {
            return true;
        }
        // 装有物质的桶：转到物质页，再并入桶自身的来源/用途。
        String subKey = LeiRecipeLayout.substanceKeyOfBucket(stack);
        if (subKey != null && (!LeiRecipeCache.collectSubstance(mc, subKey, false).isEmpty()
                || !LeiRecipeCache.collectSubstance(mc, subKey, true).isEmpty())) {
            // openSubstance pushes history and the view; the bucket's own entries are then
            // appended after the substance entries, and on a shared id the substance entry wins.
            // These bucket entries skip scope filtering and mergeEquivalent.
            openSubstance(subKey, stack.getHoverName());
            recipeEntries = mergeById(recipeEntries, LeiRecipeCache.collect(mc, stack, false));
            useEntries = mergeById(useEntries, LeiRecipeCache.collect(mc, stack, true));
            return true;
        }
        // Each half falls back to the unfiltered list independently. Example: no in-scope sources
        // but 3 in-scope uses gives all sources plus those 3 uses.
        List<LeiRecipeCache.Entry> recipes = LeiSearchIndex.scopeRecipeEntries(LeiRecipeCache.collect(mc, stack,
                false));
        List<LeiRecipeCache.Entry> uses = LeiSearchIndex.scopeRecipeEntries(LeiRecipeCache.collect(mc, stack, true));
        if (recipes.isEmpty()) {
            recipes = LeiRecipeCache.collect(mc, stack, false);
        }
        if (uses.isEmpty()) {
            uses = LeiRecipeCache.collect(mc, stack, true);
        }
        // Nothing to show: the current page stays as it was and no history entry is added.
        if (recipes.isEmpty() && uses.isEmpty()) {
            return false;
        }
        // Snapshot taken before the fields below are overwritten.
        pushHistory();
        subject = stack.copy();
        // Equivalent recipes are merged after filtering; the dev log reports counts before and
        // after this step.
        recipeEntries = LeiRecipeCache.mergeEquivalent(recipes);
        useEntries = LeiRecipeCache.mergeEquivalent(uses);
        recipeIndex = 0;
        useIndex = 0;
        // Diagnostic output is written only in the development environment.
        if (LeiEnvironment.isDev()) {
            LazyEnoughItems.LOGGER.info("[LEI诊断] 配方页 主体={} 来源 {}→{} 条 / 用途 {}→{} 条（合并后）",
                    LeiItemSource.itemKey(stack), recipes.size(), recipeEntries.size(), uses.size(),
                    useEntries.size());
            logDiagnostic("来源", recipeEntries);
            logDiagnostic("用途", useEntries);
        }
        // The view is pushed only after all page fields are set, so the next render sees the new
        // content.
        LeiViewStack.push(LeiView.RECIPE);
        return true;
    }

    public static boolean openMachine(ItemStack machine) {
        return LeiMachineView.openMachine(machine);
    }

    /** 该物品是否有机器总览可看（作为机器有配方，或其所属配方类型下有配方）。 */
    public static boolean hasMachineOverview(ItemStack item) {
        // Returns false for empty stacks or when no world is loaded; the cheaper direct machine
        // lookup runs first, then each machine type is tried until one has recipes.
        if (item == null || item.isEmpty()) {
            return false;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return false;
        }
        if (!LeiRecipeCache.collectForMachine(mc, item).isEmpty()) {
            return true;
        }
        for (String typeId : LeiRecipeCache.machineTypesForItem(item)) {
            if (!LeiRecipeCache.collectForRecipeType(mc, typeId).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** 槽位右键：有机器总览则打开并返回 true。 */
    private static boolean rightClickSlotOverview(ItemStack stack) {
        // Empty stacks skip the recipe lookups entirely; a true result tells callers the right
        // click is handled.
        if (!stack.isEmpty() && hasMachineOverview(stack)) {
            LeiMachineView.openMachine(stack);
            return true;
        }
        return false;
    }

    // ===== 标题栏提示图标的命中区（渲染时登记，点击用）=====
    static LeiGuideHint guideHint = null;
    static int bookHintX = -1, bookHintY = -1;
    /** Codex 跳转：物品出现在这些生物的掉落表里。 */
    static List<String> codexCreatures = List.of();
    static int codexHintX = -1, codexHintY = -1;

    /** 渲染「该物品作为掉落出现在哪些生物」提示图标。
     *  @return 是否渲染了（{@link #renderBookHint} 据此把图标右移让位，两图标不重叠）。 */
    static boolean renderCodexHint(GuiGraphics graphics, Minecraft mc, int xx, int xy,
            ItemStack subject, int mouseX, int mouseY) {
        // Recomputed on every render, and the x is reset before the early return so a subject
        // without drops leaves no clickable icon behind.
        codexCreatures = VanillaCodexData.creaturesDropping(subject);
        codexHintX = -1;
        if (codexCreatures.isEmpty()) {
            return false;
        }
        // Uses title-icon position 0; renderBookHint moves to position 1 when this one is shown.
        codexHintX = LeiRenderUtil.titleBookX(xx, 0);
        codexHintY = LeiRenderUtil.titleBookY(xy);
        LeiRenderUtil.renderTitleBook(graphics, mc, xx, xy, 0);
        if (LeiRenderUtil.hitTitleBook(mouseX, mouseY, xx, xy, 0)) {
            List<Component> tl = new ArrayList<>();
            tl.add(Component.translatable(
                    "gui.lazy_enough_items.codex.vanilla.codex_jump_hint",
                    codexCreatures.size()).withColor(0xFF3E82AC));
            // 列出最多 5 个生物名。
            for (int i = 0; i < Math.min(5, codexCreatures.size()); i++) {
                // Creatures without info are skipped, so the tooltip can list fewer names than the
                // count in its first line.
                var ci = VanillaCodexData.creatureInfo(codexCreatures.get(i));
                if (ci != null) {
                    tl.add(Component.literal(ci.name()).withColor(0xFF413F54));
                }
            }
            LeiRenderUtil.renderTooltip(graphics, mc, tl, Optional.empty(), mouseX, mouseY);
        }
        return true;
    }

    /** 点 Codex 跳转图标 → 打开 Codex 生物分类，分页显示掉落该物品的生物。 */
    static boolean clickCodexHint(double mx, double my, int xx, int xy) {
        // codexHintX below 0 means no Codex icon was drawn on the last render; the hit test itself
        // recomputes the icon box from xx and xy.
        if (codexCreatures.isEmpty() || codexHintX < 0) {
            return false;
        }
        if (LeiRenderUtil.hitTitleBook(mx, my, xx, xy, 0)) {
            // 先退出配方页再开 Codex（exit 会改动 codexCreatures 所在的页面状态，先拷一份）。
            List<String> ids = new ArrayList<>(codexCreatures);
            // Order: leave the recipe page, open the Codex, add the creatures filter, open the
            // paged detail from page 0, then save panel state last so it reflects all of these
            // changes.
            exit();
            LeiNav.openCodex();
            LeiCodex.categoryFilters().add("creatures");
            LeiNav.openCodexDetailPaged(ids, 0);
            LeiPanelService.saveState();
            return true;
        }
        return false;
    }

    /** 渲染指南书提示图标（Codex 图标在时右移一格），@return 是否渲染了。 */
    static boolean renderBookHint(GuiGraphics graphics, Minecraft mc, int xx, int xy,
            ItemStack subject, int mouseX, int mouseY, boolean codexShown) {
        // A null hint means the item has no guide; the x is reset first so clickBookHint ignores
        // this frame.
        guideHint = LeiGuideHint.forItem(subject);
        bookHintX = -1;
        if (guideHint == null) {
            return false;
        }
        int ix = LeiRenderUtil.titleBookX(xx, codexShown ? 1 : 0);
        // The icon box is 13 by 13 starting 5 px under the title top; clickBookHint tests the same
        // box from the stored position.
        int sy = xy + 5;
        bookHintX = ix;
        bookHintY = sy;
        // Drawn at 0.72 scale one pixel in from the box edge.
        LeiRenderUtil.renderItemScaled(graphics, new ItemStack(Items.KNOWLEDGE_BOOK), ix + 1, sy,
                0.72f);
        if (mouseX >= ix && mouseX < ix + 13 && mouseY >= sy && mouseY < sy + 13) {
            LeiRenderUtil.renderTooltip(graphics, mc,
                    Component.translatable("gui.lazy_enough_items.codex.book_hint",
                            guideHint.label()), mouseX, mouseY);
        }
        return true;
    }

    /** 点指南书图标 → 跳转对应引导。用坐标命中。 */
    static boolean clickBookHint(double mx, double my, int xx, int xy) {
        if (guideHint == null || bookHintX < 0) {
            return false;
        }
        // Same 13-pixel box that renderBookHint used for hover, read back from the stored
        // position.
        if (mx >= bookHintX && mx < bookHintX + 13 && my >= bookHintY && my < bookHintY + 13) {
            LeiGuideHint.jump(guideHint);
            return true;
        }
        return false;
    }

    /** 标题栏悬停时，若主体作为机器有配方则提示可打开机器总览（左键由 {@link #mouseClicked} 处理）。 */
    private static void renderMachineOverviewHint(GuiGraphics graphics, Minecraft mc,
            int xx, int xy, int mouseX, int mouseY) {
        // The hover area starts 7 px in from the panel, is 14 px high, and stops 30 px short of
        // the content width so the right-hand title icons do not trigger it.
        int sx = xx + 6 + 1, sy = xy + 6;
        int sw = LeiLayout.contentWidth() - 2;
        if (mouseX < sx || mouseX >= sx + sw - 30 || mouseY < sy || mouseY >= sy + 14) {
            return;      // 只在标题栏左侧（避开右侧提示图标）上 hover 才给提示
        }
        // The tooltip shows only when the subject has recipes as a machine.
        if (!LeiRecipeCache.collectForMachine(mc, subject).isEmpty()) {
            LeiRenderUtil.renderTooltip(graphics, mc,
                    Component.translatable("gui.lazy_enough_items.lei.machine_overview_hint"),
                    mouseX, mouseY);
        }
    }

    /** 渲染配方查询视图。 */
    public static void render(GuiGraphics graphics, Minecraft mc, int xx, int xy, int mouseX, int mouseY) {
        // Does nothing unless the recipe view is on top of the stack.
        if (!isActive()) {
            return;
        }
        // The machine overview replaces the whole page, including the title bar.
        if (LeiMachineView.machineView) {
            LeiMachineView.renderMachineView(graphics, mc, xx, xy, mouseX, mouseY);
            return;
        }
        // An empty page calls exit, which first tries history, so this usually falls back to the
        // previous page rather than closing.
        if (substanceTitle == null && subject.isEmpty() && recipeEntries.isEmpty()
                && useEntries.isEmpty()) {
            exit();   // 页面无任何内容：退出
            return;
        }
        // A substance page titles itself with the substance name; otherwise the subject's hover
        // name is used.
        LeiRenderUtil.renderTitleBar(graphics, mc, xx, xy,
                substanceTitle != null ? substanceTitle : subject.getHoverName());
        // Codex 跳转按钮 + 指南书提示：两图标在标题栏从右锚点排（见 titleBookX）。
        boolean codexShown = renderCodexHint(graphics, mc, xx, xy, subject, mouseX, mouseY);
        renderBookHint(graphics, mc, xx, xy, subject, mouseX, mouseY, codexShown);
        renderMachineOverviewHint(graphics, mc, xx, xy, mouseX, mouseY);
        // A big-grid or sequenced entry in either half takes over the whole page; the split view
        // below is drawn only when neither does.
        BigPage big = currentBigPage();
        if (big != null) {
            if (big.mode() == 1) {
                renderSequencedPage(graphics, mc, xx, xy, mouseX, mouseY, big);
            } else {
                renderBigPage(graphics, mc, xx, xy, mouseX, mouseY, big);
            }
            return;
        }
        // ===== 上：配方（来源）=====
        if (recipeEntries.isEmpty()) {
            drawHint(graphics, mc, xx, 0, emptyHint("gui.lazy_enough_items.lei.no_recipes"), mouseX, mouseY);
        } else {
            // Index is clamped the same way as in renderSection so the quick-fill button matches
            // the card that is drawn.
            LeiRecipeCache.Entry ce = recipeEntries.get(Math.min(recipeIndex, recipeEntries.size() - 1));
            renderSection(graphics, mc, xx, xy, 0, "gui.lazy_enough_items.lei.recipes", recipeEntries, recipeIndex, mouseX, mouseY);
            // fillPlusPos gives the panel-local [x, y] of the quick-fill button; mouseClicked
            // calls it with the same entry for its 7 by 7 hit box.
            int[] p1 = LeiQuickFill.fillPlusPos(0, ce);
            LeiQuickFill.drawFillPlus(graphics, mc, xx, xy, p1[0], p1[1], recipeEntries, recipeIndex, 0, mouseX, mouseY);
        }
        // 分隔线
        graphics.fill(xx + DIVIDER_INSET_X, xy + dividerY(), xx + DIVIDER_RIGHT_X, xy + dividerY() + 1, 0xFF99A1AC);
        // ===== 下：用途 =====
        if (useEntries.isEmpty()) {
            // Zone 1 places the hint below the divider.
            drawHint(graphics, mc, xx, 1, emptyHint("gui.lazy_enough_items.lei.no_uses"), mouseX, mouseY);
        } else {
            LeiRecipeCache.Entry ue = useEntries.get(Math.min(useIndex, useEntries.size() - 1));
            renderSection(graphics, mc, xx, xy, 1, "gui.lazy_enough_items.lei.uses", useEntries, useIndex, mouseX, mouseY);
            int[] p2 = LeiQuickFill.fillPlusPos(1, ue);
            LeiQuickFill.drawFillPlus(graphics, mc, xx, xy, p2[0], p2[1], useEntries, useIndex, 1, mouseX, mouseY);
        }
    }

    /**
     * 占满整页的配方大图页描述。
     *
     * @param entry 当前展示条目
     * @param labelKey 区段标题翻译键
     * @param recipes true=来源半区，false=用途半区
     * @param count 本半区条目数（页码分母）
     * @param index 本半区当前页码（页码分子）
     * @param mode 0 = 大网格，1 = 序列组装
     */
    private record BigPage(LeiRecipeCache.Entry entry, String labelKey, boolean recipes, int count,
                           int index, int mode) {
    }

    /**
     * The source half is checked first, so a big source entry wins even if the current use entry
     * is also big. Re-evaluated on every render, click and scroll, so paging can switch between
     * big and split layouts. Returns null when neither current entry needs a big page.
     */
    private static BigPage currentBigPage() {
        if (!recipeEntries.isEmpty()) {
            LeiRecipeCache.Entry e = recipeEntries.get(Math.min(recipeIndex, recipeEntries.size() - 1));
            if (LeiRecipeLayout.isBigGrid(e.recipe())) {
                return new BigPage(e, "gui.lazy_enough_items.lei.recipes", true, recipeEntries.size(), recipeIndex, 0);
            }
            if (LeiRecipeLayout.isSequencedAssembly(e.recipe())) {
                return new BigPage(e, "gui.lazy_enough_items.lei.recipes", true, recipeEntries.size(), recipeIndex, 1);
            }
        }
        if (!useEntries.isEmpty()) {
            LeiRecipeCache.Entry e = useEntries.get(Math.min(useIndex, useEntries.size() - 1));
            if (LeiRecipeLayout.isBigGrid(e.recipe())) {
                return new BigPage(e, "gui.lazy_enough_items.lei.uses", false, useEntries.size(), useIndex, 0);
            }
            if (LeiRecipeLayout.isSequencedAssembly(e.recipe())) {
                return new BigPage(e, "gui.lazy_enough_items.lei.uses", false, useEntries.size(), useIndex, 1);
            }
        }
        return null;
    }

    /**
     * 大网格页（单条占满整页）：标题行 + 页码窗 + 材料网格 + 两个竖向箭头。
     */
    private static void renderBigPage(GuiGraphics graphics, Minecraft mc, int xx, int xy,
            int mouseX, int mouseY, BigPage big) {
        // The label always sits at the upper-half label row, whichever half the big entry belongs
        // to, and its budget leaves room for the pager.
        Component label = sectionLabel(big.entry(), big.labelKey(),
                labelBudget(mc, xx, xy, SEC1_LABEL_Y, big.count(), big.index()));
        LeiRenderUtil.drawScaledText(graphics, mc, label.copy()
                        .withStyle(Style.EMPTY.withBold(true)),
                xx + LABEL_INSET_X, xy + SEC1_LABEL_Y, 0xFF878FA5, 0.55f);
        // Call order matters: sectionLabelFull returns the full text cached by the sectionLabel
        // call just above.
        drawLabelTip(graphics, mc, label, sectionLabelFull(),
                xx + LABEL_INSET_X, xy + SEC1_LABEL_Y, big.labelKey() + "_tip", mouseX, mouseY);
        // 多条时的页码窗 —— draw+hit 用同一 PagerGeom。
        drawPageGroupWithHint(graphics, mc, xx, xy, SEC1_LABEL_Y, big.count(), big.index(), mouseX, mouseY);
        // Slots are built with the GUI tick so alternating ingredients cycle; handleBigPageClick
        // uses the same tick source for hit-testing.
        List<LeiRecipeLayout.Slot> slots = LeiRecipeLayout.bigGridSlots(big.entry(), mc.gui.getGuiTicks());
        for (LeiRecipeLayout.Slot slot : slots) {
            // Each slot is a 16 by 16 cell, the same box handleBigPageClick tests.
            boolean hovered = mouseX >= xx + slot.x() && mouseX < xx + slot.x() + 16
                    && mouseY >= xy + slot.y() && mouseY < xy + slot.y() + 16;
            drawSlot(graphics, mc, xx + slot.x(), xy + slot.y(), slot.stack(),
                    slot.substance(), hovered, mouseX, mouseY,
                    slot.isMachine() ? LeiRecipeLayout.machineAlts(big.entry()) : null, null, slot.isMachine());
        }
        // 左侧向下、右侧向上的两个竖向箭头。
        int[] org = LeiRecipeLayout.bigGridOrigin();
        // The down arrow sits 3 px into the left column and the up arrow six cells (96 px) to the
        // right; both start 18 px below the top row.
        int lx = org[0], topY = org[1];
        int ax = 3;
        int ay = topY + 16 + 2;
        drawArrowVertical(graphics, xx + lx + ax, xy + ay, true);
        drawArrowVertical(graphics, xx + lx + 96 + ax, xy + ay, false);
    }

    /** 打开流体等物质的配方视图（主体物品为空，标题用物质名）。无来源也无用途时不改页。 */
    public static void openSubstance(String key, Component name) {
        // Requires a key, a name and a loaded world; otherwise the current page is left unchanged.
        Minecraft mc = Minecraft.getInstance();
        if (key == null || name == null || mc.level == null) {
            return;
        }
        List<LeiRecipeCache.Entry> recipes = LeiRecipeCache.collectSubstance(mc, key, false);
        List<LeiRecipeCache.Entry> uses = LeiRecipeCache.collectSubstance(mc, key, true);
        // Checked before pushHistory so a failed open leaves history untouched.
        if (recipes.isEmpty() && uses.isEmpty()) {
            return;
        }
        pushHistory();
        // The subject is cleared so the title falls back to substanceTitle; substance entries are
        // used as collected, without scope filtering or merging.
        subject = ItemStack.EMPTY;
        substanceTitle = name;
        recipeEntries = recipes;
        useEntries = uses;
        recipeIndex = 0;
        useIndex = 0;
        LeiViewStack.push(LeiView.RECIPE);
    }

    /**
     * 配方格子点击：全局修饰键优先；右键 = 机器总览，没有则打开配方页；
     * Shift+左 = 设为合成目标；左键 = 打开配方页；无物品的格子左键 → {@link #openSpecific}。
     */
    static boolean slotAction(ItemStack stack, int button, LeiRecipeCache.Entry entry) {
        // Returns false when a global modifier or the machine overview handled the click, true
        // when a recipe page, craft target or specific recipe opened, and false otherwise.
        if (stack != null && !stack.isEmpty()) {
            if (LeiItemPolicy.handleGlobalModifierClick(stack, button)) {
                return false;
            }
            if (button == 1) {
                // Right click prefers the machine overview and opens the recipe page only when
                // there is none.
                return openMachine(stack) ? false : open(stack);
            }
            if (button == 0 && Screen.hasShiftDown()) {
                LeiNav.openCraftTarget(stack);
                return true;
            }
            // Buttons other than left fall through to false; a left click returns whatever open
            // returns.
            return button == 0 && open(stack);
        }
        // A slot with no item but a known entry opens that exact recipe.
        if (button == 0 && entry != null) {
            openSpecific(entry.holder());
            return true;
        }
        return false;
    }

    /**
     * 直接打开一个具体配方：它是唯一的来源条目，产物的用途照常收集。
     */
    public static void openSpecific(RecipeHolder<?> holder) {
        // Does nothing without a holder or a loaded world.
        Minecraft mc = Minecraft.getInstance();
        if (holder == null || mc.level == null) {
            return;
        }
        // The recipe's result becomes the subject and its only source entry; uses are collected in
        // full, without scope filtering or merging.
        ItemStack result = LeiRecipeCache.resultItemOf(holder.value(), mc.level.registryAccess());
        pushHistory();
        subject = result.copy();
        recipeEntries = List.of(new LeiRecipeCache.Entry(holder, holder.value(), result));
        useEntries = LeiRecipeCache.collect(mc, result, true);   // 该产物作原料的用法仍查全
        recipeIndex = 0;
        useIndex = 0;
        LeiViewStack.push(LeiView.RECIPE);
    }

    /**
     * 在当前 RecipeManager 里找持有该配方实例的句柄：先按实例相同；否则同类型 + 同产物 +
     * 原料逐一相等。找不到 → null。
     */
    private static RecipeHolder<?> findHolderOf(Recipe<?> inner) {
        // Returns null when no world is loaded. The first pass matches by object identity; the
        // second pass is a structural fallback.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        RecipeManager rm = mc.level.getRecipeManager();
        RegistryAccess regs = mc.level.registryAccess();
        for (RecipeHolder<?> h : rm.getRecipes()) {
            if (h.value() == inner) {
                return h;
            }
        }
        ItemStack target = LeiRecipeCache.resultItemOf(inner, regs);
        List<Ingredient> tIngs = LeiRecipeLayout.recipeIngredients(inner);
        for (RecipeHolder<?> h : rm.getRecipes()) {
            Recipe<?> v = h.value();
            // Types are compared by identity, as the registered RecipeType objects are singletons.
            if (v.getType() != inner.getType()) {
                continue;
            }
            // Only the result item is compared, not count or components.
            if (!LeiRecipeCache.resultItemOf(v, regs).is(target.getItem())) {
                continue;
            }
            // Ingredients are compared position by position with equals, so the same ingredients
            // in a different order do not match; the first passing holder in manager order is
            // returned.
            List<Ingredient> vIngs = LeiRecipeLayout.recipeIngredients(v);
            if (vIngs.size() != tIngs.size()) {
                continue;
            }
            boolean ok = true;
            for (int i = 0; i < tIngs.size(); i++) {
                if (!vIngs.get(i).equals(tIngs.get(i))) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                return h;
            }
        }
        return null;
    }

    // 序列组装页的箭头列。
    private static final int[] SEQ_ARROW_COLS_TRANS = {3, 5};      // 首行横向箭头
    /**
     * Columns are counted in 16-pixel cells from the grid origin; step-row arrows sit in odd
     * columns between the step cells.
     */
    private static final int[] SEQ_ARROW_COLS_STEP = {1, 3, 5};    // 步骤行横向箭头
    /**
     * Down arrows run from the top row into the step row, under the even columns.
     */
    private static final int[] SEQ_ARROW_COLS_DOWN = {2, 4, 6};    // 向下箭头
    // 循环次数标签的位置。
    private static final int LOOPS_LABEL_CENTER_DIV = 2;   // 结果格居中
    /**
     * Row 5 puts the loop count 80 px below the grid top, plus the 2 px offset below.
     */
    private static final int LOOPS_LABEL_SLOT_ROW = 5;     // 所在行（按格高计）
    private static final int LOOPS_LABEL_OFFSET_Y = 2;     // 额外下移
    /**
     * Cache key for sectionLabel, compared by identity.
     */
    private static LeiRecipeCache.Entry secLabelEntry;

    /** 序列组装页：标签行追加步骤链，格子 + 箭头，循环次数 >1 时在结果下方标注。 */
    private static void renderSequencedPage(GuiGraphics graphics, Minecraft mc, int xx, int xy,
            int mouseX, int mouseY, BigPage big) {
        // The budget is computed once and used both to clip the section label and to decide
        // whether the step chain fits.
        int budget = labelBudget(mc, xx, xy, SEC1_LABEL_Y, big.count(), big.index());
        Component label = sectionLabel(big.entry(), big.labelKey(), budget);
        Component full = sectionLabelFull();
        // 步骤链：放得下就接在标签后，放不下就只加省略号；完整串进 hover 提示。
        List<String> steps = LeiRecipeLayout.sequencedStepNames(big.entry());
        // The chain is appended only if the whole chain fits after the label; otherwise just "..."
        // is added. The full text always gets the chain for the hover tip.
        if (!steps.isEmpty()) {
            Component chain = Component.literal(String.join(" → ", steps));
            full = full.copy().append(" · ").append(chain);
            Component shown = label.copy().append(" · ").append(chain);
            label = mc.font.width(shown) <= budget ? shown
                    : label.copy().append(Component.literal("..."));
        }
        // Drawn bold at 0.55 scale, the same style as the split-view labels.
        LeiRenderUtil.drawScaledText(graphics, mc, label.copy().withStyle(Style.EMPTY.withBold(true)),
                xx + LABEL_INSET_X, xy + SEC1_LABEL_Y, 0xFF878FA5, 0.55f);
        drawLabelTip(graphics, mc, label, full, xx + LABEL_INSET_X, xy + SEC1_LABEL_Y,
                big.labelKey() + "_tip", mouseX, mouseY);
        // 多条时的页码窗 —— draw+hit 用同一 PagerGeom。
        drawPageGroupWithHint(graphics, mc, xx, xy, SEC1_LABEL_Y, big.count(), big.index(), mouseX, mouseY);
        // Sequenced slots use the GUI tick too, and handleBigPageClick rebuilds the same slots for
        // hit-testing.
        List<LeiRecipeLayout.Slot> slots = LeiRecipeLayout.sequencedSlots(big.entry(), mc.gui.getGuiTicks());
        for (LeiRecipeLayout.Slot slot : slots) {
            boolean hovered = mouseX >= xx + slot.x() && mouseX < xx + slot.x() + 16
                    && mouseY >= xy + slot.y() && mouseY < xy + slot.y() + 16;
            drawSlot(graphics, mc, xx + slot.x(), xy + slot.y(), slot.stack(),
                    slot.substance(), hovered, mouseX, mouseY,
                    slot.isMachine() ? LeiRecipeLayout.machineAlts(big.entry()) : null, null, slot.isMachine());
        }
        int[] org = LeiRecipeLayout.bigGridOrigin();
        int lx = org[0], topY = org[1];
        // A count of 1 or less draws no loop label.
        int loops = LeiRecipeLayout.sequencedLoops(big.entry().recipe());
        if (loops > 1) {
            Component loopsText = Component.translatable("leirecipe.loops", loops);
            // The text is drawn at 0.6 scale, so its width is scaled too for centring. Example: 40
            // px of text becomes 24 and starts 12 px left of centre.
            int tw = Math.round(mc.font.width(loopsText) * 0.6f);
            // Centre of the result cell in column 6: origin plus 96 plus 8, i.e. 104 px right of
            // the origin.
            int resultCx = xx + lx + 6 * 16 + 16 / LOOPS_LABEL_CENTER_DIV;
            // 5 × 16 + 2 gives 82 px below the grid top.
            int ly = xy + topY + LOOPS_LABEL_SLOT_ROW * 16 + LOOPS_LABEL_OFFSET_Y;
            LeiRenderUtil.drawScaledText(graphics, mc, loopsText, resultCx - tw / 2, ly, 0xFF878FA5, 0.6f);
        }
        // Arrows in the top row sit 3 px down; arrows in the step row sit two cells lower (32 px).
        for (int col : SEQ_ARROW_COLS_TRANS) {
            drawArrow(graphics, xx + lx + col * 16 + 2, xy + topY + 3);
        }
        for (int col : SEQ_ARROW_COLS_STEP) {
            drawArrow(graphics, xx + lx + col * 16 + 2, xy + topY + 32 + 3);
        }
        // Down arrows start 18 px below the top row, just under the first row of cells.
        for (int col : SEQ_ARROW_COLS_DOWN) {
            drawArrowVertical(graphics, xx + lx + col * 16 + 3, xy + topY + 16 + 2, true);
        }
        // A last down arrow in column 6, starting 50 px down, leads from the step row toward the
        // result.
        drawArrowVertical(graphics, xx + lx + 96 + 3, xy + topY + 48 + 2, true);
    }

    /** 竖向箭头：down=true 朝下（箭头在底），否则朝上。 */
    private static void drawArrowVertical(GuiGraphics graphics, int x, int y, boolean down) {
        // Down: a 2 px shaft over 7 rows, then a head whose rows narrow by 2 px each. Up: a head
        // widening by 2 px per row over 5 rows, then a shaft from row 5 to row 12.
        int color = 0xFF878FA5;
        if (down) {
            graphics.fill(x + 4, y, x + 6, y + 7, color);
            for (int i = 0; i < 5; i++) {
                graphics.fill(x + i + 1, y + 6 + i, x + 9 - i, y + 7 + i, color);
            }
        } else {
            for (int i = 0; i < 5; i++) {
                graphics.fill(x + 5 - i, y + i, x + 6 + i, y + 1 + i, color);
            }
            graphics.fill(x + 4, y + 5, x + 6, y + 12, color);
        }
    }

    /**
     * 标签悬停时显示完整串 + 说明行（tipKey 的本地化文本）。
     */
    private static void drawLabelTip(GuiGraphics graphics, Minecraft mc, Component shown, Component full,
            int lx, int ly, String tipKey, int mouseX, int mouseY) {
        // The hit width is the shown label's width at the 0.55 draw scale; the height is 8 px from
        // the label row.
        int w = Math.round(mc.font.width(shown) * 0.55f);
        if (mouseX >= lx && mouseX < lx + w && mouseY >= ly && mouseY < ly + 8) {
            List<Component> lines = new ArrayList<>(2);
            lines.add(full.copy().withColor(0xFF413F54));
            // The second line comes from tipKey, which callers build as the label key plus "_tip".
            lines.add(LeiRenderUtil.markedText(I18n.get(tipKey)));
            LeiRenderUtil.renderTooltip(graphics, mc, lines, mouseX, mouseY);
        }
    }

    /**
     * Single-slot cache for sectionLabel: the last entry, key, language and budget it saw, and the
     * short and full texts it built.
     */
    private static String secLabelKey = "";
    private static String secLabelLang = "";
    private static int secLabelBudget = -1;
    private static Component secLabelValue = Component.empty();
    private static Component secLabelFullValue = Component.empty();
    private static final int PLUS_ARM_START = 4;
    private static final int PLUS_ARM_END = 14;
    private static final int PLUS_CROSS_START = 8;
    private static final int PLUS_CROSS_END = 10;
    private static final int ARROW_W = 12;
    private static final int ARROW_H = 10;
    private static final int VARROW_W = 10;
    private static final int VARROW_H = 12;
    private static final int ARROW_SHAFT_OFFSET = 4;
    private static final int ARROW_SHAFT_FAR = 6;
    private static final int ARROW_SHAFT_SPAN = 7;
    private static final int VARROW_HEAD_INSET = 6;
    private static final int VARROW_HEAD_X1 = 9;
    private static final int VARROW_HEAD_ROWS = 5;
    private static final int VARROW_TAIL_Y1 = 12;
    private static final int FLUID_OVERLAY_INSET_X = 7;
    private static final int FLUID_OVERLAY_INSET_Y = 8;
    private static final int FLUID_OVERLAY_RIGHT = 11;
    private static final int FLUID_OVERLAY_BOTTOM = 13;
    private static final int FLUID_TINT_WHITE = 16777215;
    private static final int FLUID_SHADOW_COLOR = 805306368;
    private static final int FLUID_SHADOW_INSET = 3;

    /** 区段标签可用的预算像素：标签起点到页码窗左缘之间的像素，按 0.55 缩放换算回字体像素。 */
    static int labelBudget(Minecraft mc, int xx, int xy, int labelY, int count, int index) {
        // Example: a pager whose left edge is xx + 100 gives 100 - 7 - 4 = 89 local pixels, and 89
        // / 0.55 rounds to 162 font pixels; the local width never drops below 24.
        int pagerLeft = LeiRenderUtil.pagerGeom(mc, xx + PAGER_RIGHT_X, xy + labelY, count, index).left();
        int local = Math.max(24, pagerLeft - (xx + LABEL_INSET_X) - 4);
        return Math.max(12, Math.round(local / 0.55f));
    }

    private static Component sectionLabel(LeiRecipeCache.Entry cur, String labelKey, int budgetPx) {
        // A cached label is reused only if entry (by identity), key, language and budget all
        // match; a language change therefore rebuilds the text.
        String lang = LeiLang.langCode();
        if (cur == secLabelEntry && labelKey.equals(secLabelKey) && lang.equals(secLabelLang)
                && budgetPx == secLabelBudget) {
            return secLabelValue;
        }
        Minecraft mc = Minecraft.getInstance();
        // 类型与统计依次追加到标签；完整串另存，供 hover 提示用。
        Component label = Component.translatable(labelKey);
        Component full = label;
        boolean clipped = false;     // 一旦某段塞不下就停止追加，末尾加省略号
        // A null type segment adds nothing to either text.
        Component typeSeg = typeLabel(cur.recipe());
        if (typeSeg != null) {
            full = full.copy().append(" · ").append(typeSeg);
            Component next = label.copy().append(" · ").append(typeSeg);
            if (mc.font.width(next) <= budgetPx) {
                label = next;
            } else {
                clipped = true;
            }
        }
        // Once clipping starts, later stats still go into the full text but none are added to the
        // shown label, so the shown label is always a leading part of the full text.
        for (Component stat : LeiRecipeLayout.recipeStats(cur.recipe())) {
            full = full.copy().append(" · ").append(stat);
            if (clipped) {
                continue;
            }
            Component next = label.copy().append(" · ").append(stat);
            if (mc.font.width(next) > budgetPx) {
                clipped = true;
                continue;
            }
            label = next;
        }
        // The ellipsis is added after the budget checks, so the final label can run past the
        // budget by its width.
        if (clipped) {
            label = label.copy().append(Component.literal("..."));           // 截断追省略号
        }
        // Both texts are stored so sectionLabelFull can return the full text for this same call.
        secLabelEntry = cur;
        secLabelKey = labelKey;
        secLabelLang = lang;
        secLabelBudget = budgetPx;
        secLabelValue = label;
        secLabelFullValue = full;
        return secLabelValue;
    }


    /**
     * Only meaningful right after sectionLabel: it returns the full text of the most recent call,
     * whichever entry that was.
     */
    private static Component sectionLabelFull() {
        return secLabelFullValue;
    }

    // ===== 渲染 =====

    /** 渲染一个半区：标签 + 页码窗 + 配方卡。 */
    private static void renderSection(GuiGraphics graphics, Minecraft mc, int xx, int xy, int zone,
            String labelKey, List<LeiRecipeCache.Entry> entries, int index, int mouseX, int mouseY) {
        // Index clamped to the last entry, matching the other readers of the entry lists.
        LeiRecipeCache.Entry cur = entries.get(Math.min(index, entries.size() - 1));
        int labelY = zoneLabelY(zone);
        Component label = sectionLabel(cur, labelKey,
                labelBudget(mc, xx, xy, labelY, entries.size(), index));
        LeiRenderUtil.drawScaledText(graphics, mc, label.copy()
                .withStyle(Style.EMPTY.withBold(true)), xx + LABEL_INSET_X, xy + labelY, 0xFF878FA5, 0.55f);
        // Must follow the sectionLabel call above so sectionLabelFull returns this section's full
        // text.
        drawLabelTip(graphics, mc, label, sectionLabelFull(),
                xx + LABEL_INSET_X, xy + labelY, labelKey + "_tip", mouseX, mouseY);
        // 多条时的页码窗 —— draw+hit 用同一 PagerGeom。
        drawPageGroupWithHint(graphics, mc, xx, xy, labelY, entries.size(), index, mouseX, mouseY);
        LeiRecipeCache.Entry entry = entries.get(Math.min(index, entries.size() - 1));
        // contentTop(entry, zone) is the same y that clickSlotFor passes to slotAt, keeping drawn
        // and clicked slots aligned.
        drawRecipeCard(graphics, mc, xx, xy, entry, LeiRecipeLayout.contentTop(entry, zone), mouseX, mouseY);
    }

    /** 画一张配方卡：按布局得到的槽位逐格绘制。 */
    static void drawRecipeCard(GuiGraphics graphics, Minecraft mc, int xx, int xy, LeiRecipeCache.Entry entry,
                               int ly, int mouseX, int mouseY) {
        // Slots use the GUI tick for cycling, and slotAt is handed the same tick source when
        // clicking.
        List<LeiRecipeLayout.Slot> slots = LeiRecipeLayout.layoutSlots(entry, ly, mc.gui.getGuiTicks());
        drawCardSlots(graphics, mc, xx, xy, entry, slots, 0, mouseX, mouseY);
    }

    /** 逐槽绘制（dx 为水平偏移），随后画卡内装饰。 */
    static void drawCardSlots(GuiGraphics graphics, Minecraft mc, int xx, int xy, LeiRecipeCache.Entry entry,
            List<LeiRecipeLayout.Slot> slots, int dx, int mouseX, int mouseY) {
        for (LeiRecipeLayout.Slot slot : slots) {
            // dx shifts only x; the hover test uses the shifted position so it matches what is
            // drawn.
            int sx = xx + dx + slot.x(), sy = xy + slot.y();
            boolean hovered = mouseX >= sx && mouseX < sx + 16
                    && mouseY >= sy && mouseY < sy + 16;
            // Machine alternatives are fetched only for machine slots; drawSlot lists them in the
            // tooltip when there are two or more.
            List<ItemStack> alts = slot.isMachine() ? LeiRecipeLayout.machineAlts(entry) : null;
            drawSlot(graphics, mc, sx, sy, slot.stack(), slot.substance(), hovered,
                    mouseX, mouseY, alts, slot.extraTip(), slot.isMachine());
        }
        drawCardDecorations(graphics, xx + dx, xy, slots);
    }

    /**
     * 卡内装饰：首格是机器时在其右侧画加号；每个结果格左侧画横向箭头。
     */
    private static void drawCardDecorations(GuiGraphics graphics, int xx, int xy, List<LeiRecipeLayout.Slot> slots) {
        // The plus is drawn in the cell right of the machine slot: a 2 px vertical bar from 4 to
        // 14 and a 2 px horizontal bar from 4 to 14.
        if (!slots.isEmpty() && slots.get(0).isMachine()) {
            LeiRecipeLayout.Slot m = slots.get(0);
            int sx = xx + m.x() + 16, sy = xy + m.y();
            graphics.fill(sx + 8, sy + 4, sx + 10, sy + 14, 0xFF878FA5);   // +
            graphics.fill(sx + 4, sy + 8, sx + 14, sy + 10, 0xFF878FA5);
        }
        for (LeiRecipeLayout.Slot s : slots) {
            if (!s.isResult()) {
                continue;
            }
            // The arrow starts 15 px left of the result slot and, being 12 px wide, ends 4 px
            // before it.
            int zoneX = xx + s.x() - 17 + 2;
            int zoneY = xy + s.y();
            drawArrow(graphics, zoneX, zoneY + 3);
        }
    }

    /** 局部坐标下命中的槽；未命中返回 null。 */
    static LeiRecipeLayout.Slot slotAt(LeiRecipeCache.Entry entry, int ly, long tick, double localX, double localY) {
        // Returns the first slot in layout order whose 16 by 16 box holds the point; coordinates
        // must already be panel-local.
        for (LeiRecipeLayout.Slot s : LeiRecipeLayout.layoutSlots(entry, ly, tick)) {
            if (localX >= s.x() && localX < s.x() + 16 && localY >= s.y() && localY < s.y() + 16) {
                return s;
            }
        }
        return null;
    }

    /** 配方类型标签：原版合成区分有序/无序，原版烹饪/切石/锻造用本地化键，模组类型用其类型名；其余 null。 */
    static Component typeLabel(Recipe<?> recipe) {
        // Crafting recipes that are neither shaped nor shapeless get no type label.
        RecipeType<?> t = recipe.getType();
        if (t == RecipeType.CRAFTING) {
            if (recipe instanceof ShapedRecipe) {
                return Component.translatable("gui.lazy_enough_items.lei.craft_ordered");
            }
            if (recipe instanceof ShapelessRecipe) {
                return Component.translatable("gui.lazy_enough_items.lei.craft_unordered");
            }
            return null;
        }
        String key = null;
        if (t == RecipeType.SMELTING) {
            key = "gui.lazy_enough_items.lei.sub_recipes_smelting";
        } else if (t == RecipeType.BLASTING) {
            key = "gui.lazy_enough_items.lei.sub_recipes_blasting";
        } else if (t == RecipeType.SMOKING) {
            key = "gui.lazy_enough_items.lei.sub_recipes_smoking";
        } else if (t == RecipeType.CAMPFIRE_COOKING) {
            key = "gui.lazy_enough_items.lei.sub_recipes_campfire";
        } else if (t == RecipeType.STONECUTTING) {
            key = "gui.lazy_enough_items.lei.sub_synthesis_stonecutting";
        } else if (t == RecipeType.SMITHING) {
            key = "gui.lazy_enough_items.lei.sub_synthesis_smithing";
        }
        if (key != null) {
            return Component.translatable(key);
        }
        // 非 minecraft 命名空间的配方类型：用其类型名。
        ResourceLocation typeId = BuiltInRegistries.RECIPE_TYPE.getKey(t);
        // Types in the minecraft namespace that are not listed above get no label.
        if (typeId != null && !"minecraft".equals(typeId.getNamespace())) {
            return Component.literal(LeiItemSource.recipeKindName(typeId.toString()));
        }
        return null;
    }

    /** 横向箭头。 */
    static void drawArrow(GuiGraphics graphics, int x, int y) {
        // A 7 by 3 shaft at rows 4 to 6, then five 1-pixel columns shrinking from 10 rows to 2,
        // making a 12 by 10 arrow.
        int color = 0xFF878FA5;
        graphics.fill(x, y + 4, x + 7, y + 7, color);
        for (int i = 0; i < 5; i++) {
            graphics.fill(x + 6 + i, y + i, x + 7 + i, y + 10 - i, color);
        }
    }

    /** 页码窗 + 滚动提示。 */
    static void drawPageGroupWithHint(GuiGraphics graphics, Minecraft mc, int xx, int xy, int labelY,
                                      int count, int index, int mouseX, int mouseY) {
        // 绘制与命中同源（PagerGeom），改序只改 LeiRenderUtil 一处。
        LeiRenderUtil.PagerGeom pg = LeiRenderUtil.drawPager(graphics, mc,
                xx + PAGER_RIGHT_X, xy + labelY,
                count, index, LeiRenderUtil.PAGER_STYLE_WRAP, mouseX, mouseY);
        // The scroll hint covers the pager box padded by 2 px on each side, 12 px tall.
        LeiRenderUtil.renderScrollHint(graphics, mc, pg.left() - 2, pg.y() - 2,
                pg.right() - pg.left() + 4, 12, mouseX, mouseY);
    }

    /** 页码窗命中：返回 -1=左、+1=右、0=未中（点击用，与绘制坐标同源）。 */
    static int pagerHit(Minecraft mc, int xx, int xy, int labelY, int count, int index, double mx, double my) {
        // Same arguments as drawPageGroupWithHint, so the hit geometry matches the drawn pager;
        // the left arrow is tested first.
        LeiRenderUtil.PagerGeom pg = LeiRenderUtil.pagerGeom(mc,
                xx + PAGER_RIGHT_X, xy + labelY, count, index);
        if (pg.hitLeft(mx, my, PAGER_HIT_W)) {
            return -1;
        }
        if (pg.hitRight(mx, my, PAGER_HIT_W)) {
            return 1;
        }
        return 0;
    }

    /** 半区空提示：来源区（上）/用途区（下）各自显示。 */
    static void drawHint(GuiGraphics graphics, Minecraft mc, int xx, int zone, Component text, int mouseX, int mouseY) {
        // The vertical bounds are passed as panel-local values while the horizontal bounds include
        // xx; the upper half spans from 20 to the divider, the lower half from just below it to
        // the content bottom.
        int top = zone == 0 ? 20 : dividerY() + 1;
        int bottom = zone == 0 ? dividerY() : LeiLayout.contentBottom();
        LeiRenderUtil.renderEmptyHint(graphics, mc, mouseX, mouseY, xx + 6, top,
                xx + 6 + 135, bottom, text);
    }

    /** 空提示文本；索引构建中时改为显示构建进度。 */
    private static Component emptyHint(String key) {
        // While the recipe index is still building, both halves show its progress instead of the
        // empty message.
        if (LeiRecipeCache.indexBuilding()) {
            return Component.translatable("gui.lazy_enough_items.lei.index_building",
                    Integer.valueOf(LeiRecipeCache.indexProgressPercent()));
        }
        return Component.translatable(key);
    }

    /** 配方格里的物品图标（0.6 缩放）。 */
    static void slotIcon(GuiGraphics graphics, int x, int y, ItemStack stack) {
        LeiRenderUtil.renderCellIcon(graphics, x, y, 16, 0.6f, stack);
    }

    /** 绘制一个配方格：物品或物质图标、角标，悬停时画框并给出提示。 */
    static void drawSlot(GuiGraphics graphics, Minecraft mc, int x, int y, ItemStack stack,
                         LeiRecipeLayout.FluidSlot substance, boolean hovered,
                         int mouseX, int mouseY, List<ItemStack> machineAlts,
                         List<Component> extraTip, boolean isMachine) {
        // The slot background is drawn first; a substance takes precedence over the item stack.
        LeiRenderUtil.drawSlot(graphics, x, y, 16);
        if (substance != null) {
            // A fluid with its own bucket icon shows that icon; otherwise a plain bucket is drawn
            // with a 4 by 5 patch of the fluid colour on it.
            if (substance.fluid() != null) {
                ItemStack bucket = substance.icon();
                if (!bucket.isEmpty() && !bucket.is(Items.BUCKET)) {
                    slotIcon(graphics, x, y, bucket);   // 有自己的桶图标：直接画
                } else {
                    slotIcon(graphics, x, y, new ItemStack(Items.BUCKET));
                    // 空桶上叠一块流体颜色。
                    graphics.fill(x + 7, y + 8, x + 11, y + 13,
                            0xFF000000 | fluidTint(substance.fluid()));
                }
            } else if (substance.color() < 0) {
                // A negative colour means no colour patch; an empty icon leaves the slot blank.
                if (!substance.icon().isEmpty()) {
                    slotIcon(graphics, x, y, substance.icon());   // 无颜色：只画图标
                }
            } else {
                // 色块充满内框，图标叠在上面。
                int c = 0xFF000000 | substance.color();
                // Fills the 14 by 14 inner box inside the 1-pixel border, forced fully opaque.
                graphics.fill(x + 1, y + 1, x + 16 - 1, y + 16 - 1, c);
                slotIcon(graphics, x, y, substance.icon());
            }
        } else if (!stack.isEmpty()) {
            slotIcon(graphics, x, y, stack);
            // 机器格不画数量角标。
            LeiRenderUtil.drawStackMarks(graphics, x, y, 16, stack);
            // The count badge uses the stack's own count.
            if (!isMachine) {
                LeiRenderUtil.renderStackBadge(graphics, mc, x, y, 16, stack.getCount(),
                        0xFF878FA5);
            }
        }
        // The hover frame is always drawn; the tooltip differs for substances and items.
        if (hovered) {
            LeiRenderUtil.drawHoverFrame(graphics, x, y, 16, 16);
            if (substance != null) {
                List<FormattedCharSequence> sl = new ArrayList<>();
                sl.add(substance.label().getVisualOrderText());
                sl.add(Component.translatable("gui.lazy_enough_items.lei.substance_tip").getVisualOrderText());
                LeiRenderUtil.renderTooltipFormatted(graphics, mc, sl, mouseX, mouseY);
            } else if (!stack.isEmpty()) {
                // Reads the player's level and uses advanced tooltips when the game option is on;
                // the list is copied so lines can be added.
                List<Component> lines = new ArrayList<>(stack.getTooltipLines(Item.TooltipContext.of(mc.player.level()), mc.player,
                        mc.options.advancedItemTooltips ? TooltipFlag.ADVANCED : TooltipFlag.NORMAL));
                LeiItemPolicy.appendPinnedLine(lines, stack);
                // Extra layout lines are added in a grey tint after the item's own tooltip.
                if (extraTip != null && !extraTip.isEmpty()) {
                    for (Component t : extraTip) {
                        lines.add(t.copy().withColor(0xFF4C4C60));
                    }
                }
                // 多台机器可用时列出全部机器名。
                if (machineAlts != null && machineAlts.size() >= 2) {
                    // Names are joined with "、" into a single line.
                    List<String> names = new ArrayList<>();
                    for (ItemStack m : machineAlts) {
                        names.add(m.getHoverName().getString());
                    }
                    lines.add(Component.translatable("gui.lazy_enough_items.lei.machines",
                            String.join("、", names)).withColor(0xFF4C4C60));
                }
                // The stack is passed along with the lines so the tooltip renders for that item.
                LeiRenderUtil.renderTooltip(graphics, mc, lines, Optional.empty(), stack, mouseX, mouseY);
            }
        }
    }

    /** 按配方 id 合并两个列表，保持先后顺序，重复 id 保留先出现的。 */
    private static List<LeiRecipeCache.Entry> mergeById(List<LeiRecipeCache.Entry> first,
            List<LeiRecipeCache.Entry> second) {
        // Keyed by the string form of the recipe id; putIfAbsent keeps the first entry. Example:
        // [a, b] and [b, c] give [a, b, c] with b taken from the first list.
        LinkedHashMap<String, LeiRecipeCache.Entry> byId = new LinkedHashMap<>();
        if (first != null) {
            for (LeiRecipeCache.Entry e : first) {
                byId.putIfAbsent(String.valueOf(e.holder().id()), e);
            }
        }
        if (second != null) {
            for (LeiRecipeCache.Entry e : second) {
                byId.putIfAbsent(String.valueOf(e.holder().id()), e);
            }
        }
        return new ArrayList<>(byId.values());
    }

    /** 开发环境诊断：列出前 12 条配方，其余只报数量。 */
    private static void logDiagnostic(String section, List<LeiRecipeCache.Entry> list) {
        // The index is bumped before printing, so numbers start at 1. Example: 15 entries print 12
        // lines and then "…3 more".
        int i = 0;
        for (LeiRecipeCache.Entry e : list) {
            if (i++ >= 12) {
                LeiDiag.info("[LEI诊断]   {} …还有 {} 条", section, list.size() - 12);
                break;
            }
            LeiDiag.info("[LEI诊断]   {}[{}] {} type={} provider={} → {}", section, i, e.holder().id(),
                    e.recipe().getType(), e.holder().id().getNamespace(), LeiItemSource.itemKey(e.result()));
        }
    }

    private static List<String> providersOfResult(ItemStack stack) {
        // Any Throwable, not just exceptions, yields an empty list, as do null or empty stacks.
        try {
            if (stack == null || stack.isEmpty()) {
                return List.of();
            }
            return LeiSearchIndex.providersOfItemAll(LeiItemSource.itemKey(stack));
        } catch (Throwable t) {
            return List.of();
        }
    }

    // ===== 流体绘制 =====

    /** 流体颜色：优先按玩家所在位置取色，取不到或为纯白时用默认水色。 */
    private static int fluidTint(FluidStack fluid) {
        // -1 stands for "no colour yet": the position-based tint is tried first, then the stack's
        // tint, then the default.
        int tint = -1;
        try {
            IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(fluid.getFluidType());
            Minecraft mc = Minecraft.getInstance();
            if (mc.level != null && mc.player != null) {
                tint = ext.getTintColor(fluid.getFluid().defaultFluidState(), mc.level, mc.player.blockPosition());
            }
            if (tint < 0) {
                tint = ext.getTintColor(fluid);
            }
        } catch (RuntimeException e) {
            // 取色失败：走下面的默认色
        }
        // Negative results and plain white 0xFFFFFF both fall back to the default blue.
        if (tint < 0 || tint == 0xFFFFFF) {
            tint = 0x3F76E4;
        }
        return tint;
    }

    /**
     * Fills a 14 by 14 box with the fluid colour and darkens 2 px bands at the top and bottom with
     * translucent black.
     */
    private static void drawFluidSlot(GuiGraphics graphics, Minecraft mc, int x, int y, FluidStack fluid) {
        int tint = fluidTint(fluid);
        int c = 0xFF000000 | tint;
        int w = 14;
        graphics.fill(x + 1, y + 1, x + 1 + w, y + 1 + w, c);
        graphics.fill(x + 1, y + 1, x + 1 + w, y + 3, 0x30000000);
        graphics.fill(x + 1, y + 1 + w - 3, x + 1 + w, y + 1 + w, 0x30000000);
    }

    /**
     * 点击分派：标题栏提示图标 → 标题栏左键打开机器总览 → 机器总览 → 大页 →
     * 页码窗 / 快捷填充 → 配方槽。配方页激活时点击一律吞掉。
     */
    public static boolean mouseClicked(double mx, double my, int button, int xx, int xy) {
        // The title-bar hints are tested before the title-bar click so their icons are not
        // swallowed by the machine-overview click.
        if (!isActive()) {
            return false;
        }
        if (clickCodexHint(mx, my, xx, xy)) {
            return true;
        }
        if (clickBookHint(mx, my, xx, xy)) {
            return true;
        }
        // Any left click in the 14-pixel title row from xx + 7 to xx + 140 opens the machine
        // overview for the subject; this is tested before the machine-view branch.
        if (button == 0 && my >= xy + 6 && my < xy + 6 + 14 && mx >= xx + 6 + 1 && mx < xx + 141 - 1) {
            LeiMachineView.openMachine(subject);
            return true;
        }
        // Once the overview is showing, every remaining click goes to its handler.
        if (LeiMachineView.machineView) {
            return LeiMachineView.mouseClickedMachine(mx, my, button, xx, xy);
        }
        // A big page handles all remaining clicks itself.
        BigPage big = currentBigPage();
        if (big != null) {
            return handleBigPageClick(big, mx, my, button, xx, xy);
        }
        // Pager and quick-fill respond to the left button only; other buttons go straight to slot
        // handling.
        if (button == 0) {
            if (!recipeEntries.isEmpty()) {
                int dir = pagerHit(Minecraft.getInstance(), xx, xy, zoneLabelY(ZONE_RECIPE), recipeEntries.size(),
                        recipeIndex, mx, my);
                if (dir != 0) {
                    // Pager clicks wrap around. Example: 4 entries at index 0 with dir -1 give (0
                    // - 1 + 4) % 4 = 3.
                    recipeIndex = (recipeIndex + dir + recipeEntries.size()) % recipeEntries.size();
                    return true;
                }
            }
            if (!useEntries.isEmpty()) {
                int dir = pagerHit(Minecraft.getInstance(), xx, xy, zoneLabelY(ZONE_USE), useEntries.size(), useIndex,
                        mx, my);
                if (dir != 0) {
                    useIndex = (useIndex + dir + useEntries.size()) % useEntries.size();
                    return true;
                }
            }
            // The quick-fill button is a 7 by 7 box at fillPlusPos; Shift is forwarded to
            // quickFill.
            if (!recipeEntries.isEmpty()) {
                int[] pos = LeiQuickFill.fillPlusPos(ZONE_RECIPE,
                        recipeEntries.get(Math.min(recipeIndex, recipeEntries.size() - 1)));
                int px = xx + pos[0];
                int py = xy + pos[1];
                if (mx >= px && mx < px + 7 && my >= py && my < py + 7) {
                    LeiQuickFill.quickFill(recipeEntries, recipeIndex, Screen.hasShiftDown());
                    return true;
                }
            }
            if (!useEntries.isEmpty()) {
                int[] pos = LeiQuickFill.fillPlusPos(ZONE_USE, useEntries.get(Math.min(useIndex, useEntries.size() - 1)));
                int px = xx + pos[0];
                int py = xy + pos[1];
                if (mx >= px && mx < px + 7 && my >= py && my < py + 7) {
                    LeiQuickFill.quickFill(useEntries, useIndex, Screen.hasShiftDown());
                    return true;
                }
            }
        }
        // The source card is tried first; clickSlotFor returns false only when no slot was hit,
        // letting the use card try.
        if (!recipeEntries.isEmpty()) {
            LeiRecipeCache.Entry entry = recipeEntries.get(Math.min(recipeIndex, recipeEntries.size() - 1));
            if (clickSlotFor(entry, ZONE_RECIPE, button, mx, my, xx, xy)) {
                return true;
            }
        }
        if (!useEntries.isEmpty()) {
            LeiRecipeCache.Entry entry = useEntries.get(Math.min(useIndex, useEntries.size() - 1));
            if (clickSlotFor(entry, ZONE_USE, button, mx, my, xx, xy)) {
                return true;
            }
        }
        // Clicks on empty panel space are consumed while the recipe page is active.
        return true;
    }

    /** 大页点击：页码窗、序列组装的步骤格（打开该步配方），以及各类格子动作。 */
    private static boolean handleBigPageClick(BigPage big, double mx, double my, int button, int xx, int xy) {
        Minecraft mc = Minecraft.getInstance();
        if (button == 0) {
            // Pager at the upper label row, matching where renderBigPage draws it; the index wraps
            // the same way as in the split view.
            int dir = pagerHit(mc, xx, xy, SEC1_LABEL_Y, big.count(), big.index(), mx, my);
            if (dir != 0) {
                int n = (big.index() + dir + big.count()) % big.count();
                if (big.recipes()) {
                    recipeIndex = n;
                } else {
                    useIndex = n;
                }
                return true;
            }
            // Only the first three steps are clickable, at columns 2, 4 and 6 of the row 32 px
            // down. Example: step 1 sits 64 px right of the origin. A hit returns true even if no
            // matching holder was found.
            if (big.mode() == 1) {
                List<Recipe<?>> steps = LeiRecipeLayout.sequencedSteps(big.entry().recipe());
                int[] org = LeiRecipeLayout.bigGridOrigin();
                int drawn = Math.min(steps.size(), 3);
                for (int i = 0; i < drawn; i++) {
                    int sx = xx + org[0] + (2 + i * 2) * 16;
                    int sy = xy + org[1] + 32;
                    if (mx >= sx && mx < sx + 16 && my >= sy && my < sy + 16) {
                        RecipeHolder<?> h = findHolderOf(steps.get(i));
                        if (h != null) {
                            openSpecific(h);
                        }
                        return true;
                    }
                }
            }
        }
        // Rebuilds the slots for the current mode with the same tick source as render, so hits
        // match the drawn cells.
        List<LeiRecipeLayout.Slot> slots = big.mode() == 1
                ? LeiRecipeLayout.sequencedSlots(big.entry(), mc.gui.getGuiTicks())
                : LeiRecipeLayout.bigGridSlots(big.entry(), mc.gui.getGuiTicks());
        for (LeiRecipeLayout.Slot slot : slots) {
            if (mx >= xx + slot.x() && mx < xx + slot.x() + 16 && my >= xy + slot.y() && my < xy + slot.y() + 16) {
                // Right click on any slot first tries the machine overview.
                if (button == 1 && rightClickSlotOverview(slot.stack())) {
                    return true;
                }
                // Machine slot: right takes the item, middle opens the overview for this recipe,
                // Ctrl+left pins and saves, Shift+left sets the craft target, left on an empty
                // machine opens the overview, plain left opens the item's page.
                if (slot.isMachine()) {
                    if (button == 1) {
                        LeiItemSource.takeDisplayItem(slot.stack(), Screen.hasShiftDown());
                    } else if (button == 2) {
                        LeiMachineView.openFor(big.entry().recipe());
                    } else if (button == 0 && Screen.hasControlDown()) {
                        LeiItemSource.togglePinned(slot.stack());
                        LeiPanelService.saveState();
                    } else if (button == 0 && Screen.hasShiftDown()) {
                        LeiNav.openCraftTarget(slot.stack());
                    } else if (button == 0 && slot.stack().isEmpty()) {
                        LeiMachineView.openFor(big.entry().recipe());
                    } else if (button == 0) {
                        open(slot.stack());
                    }
                    return true;
                }
                // Only the left button acts on substances; on sequenced pages a substance slot
                // that also carries an item opens that item instead.
                if (slot.substance() != null) {
                    if (button == 0) {
                        if (big.mode() == 1 && !slot.stack().isEmpty()) {
                            open(slot.stack());
                        } else if (slot.substance().key() != null && slot.substance().name() != null) {
                            openSubstance(slot.substance().key(), slot.substance().name());
                        }
                    }
                    return true;
                }
                // Plain item slots: right takes the item, Ctrl+left pins and saves, Shift+left
                // sets the craft target, left opens its page.
                if (!slot.stack().isEmpty()) {
                    if (button == 1) {
                        LeiItemSource.takeDisplayItem(slot.stack(), Screen.hasShiftDown());
                    } else if (button == 0 && Screen.hasControlDown()) {
                        LeiItemSource.togglePinned(slot.stack());
                        LeiPanelService.saveState();
                    } else if (button == 0 && Screen.hasShiftDown()) {
                        LeiNav.openCraftTarget(slot.stack());
                    } else if (button == 0) {
                        open(slot.stack());
                    }
                }
                // A hit slot consumes the click even when no action matched.
                return true;
            }
        }
        return true;
    }

    /**
     * 半区配方卡的格子点击：右键先尝试机器总览；机器格 / 物质格 / 物品格各自的动作。
     * 未命中任何格子返回 false。
     */
    private static boolean clickSlotFor(LeiRecipeCache.Entry entry, int zone, int button, double mx, double my,
            int xx, int xy) {
        // Mouse coordinates are made panel-local before slotAt, using the same contentTop y that
        // drawRecipeCard used.
        long tick = Minecraft.getInstance().gui.getGuiTicks();
        LeiRecipeLayout.Slot slot = slotAt(entry, LeiRecipeLayout.contentTop(entry, zone), tick, mx - xx, my - xy);
        if (slot == null) {
            return false;
        }
        if (button == 1 && rightClickSlotOverview(slot.stack())) {
            return true;
        }
        if (slot.isMachine()) {
            if (button == 1) {
                LeiItemSource.takeDisplayItem(slot.stack(), Screen.hasShiftDown());
            } else if (button == 2) {
                LeiMachineView.openFor(entry.recipe());
            } else if (button == 0 && Screen.hasControlDown()) {
                LeiItemSource.togglePinned(slot.stack());
                LeiPanelService.saveState();
            } else if (button == 0 && Screen.hasShiftDown()) {
                LeiNav.openCraftTarget(slot.stack());
            } else if (button == 0 && slot.stack().isEmpty()) {
                LeiMachineView.openFor(entry.recipe());
            } else if (button == 0) {
                open(slot.stack());
            }
            return true;
        }
        // Left click opens the substance page when key and name are set, otherwise falls back to
        // the icon's item page; other buttons do nothing but are still consumed.
        if (slot.substance() != null) {
            if (button == 0) {
                if (slot.substance().key() != null && slot.substance().name() != null) {
                    openSubstance(slot.substance().key(), slot.substance().name());
                } else if (!slot.substance().icon().isEmpty()) {
                    open(slot.substance().icon());
                }
            }
            return true;
        }
        // Same item actions as on big pages: right takes, Ctrl+left pins and saves, Shift+left
        // sets the craft target, left opens.
        if (!slot.stack().isEmpty()) {
            if (button == 1) {
                LeiItemSource.takeDisplayItem(slot.stack(), Screen.hasShiftDown());
            } else if (button == 0 && Screen.hasControlDown()) {
                LeiItemSource.togglePinned(slot.stack());
                LeiPanelService.saveState();
            } else if (button == 0 && Screen.hasShiftDown()) {
                LeiNav.openCraftTarget(slot.stack());
            } else if (button == 0) {
                open(slot.stack());
            }
        }
        return true;
    }
}

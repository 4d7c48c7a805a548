/*
 * Keeps the state of a side panel drawn beside container screens and handles its drawing, input
 * and save/restore. All state is static fields shared with the sibling classes (LeiItemSource,
 * LeiSearchBar, LeiSearchIndex, LeiLayout, LeiTabBar and others). Each frame, render resolves the
 * dock side, calls beginInput to record the panel origin and scale, advances the auto-hide
 * animation, then draws the frame and hands off to the view stack, toolbar and tab rail. Mouse
 * handlers call beginInput again to turn screen coordinates into panel-local ones, then try their
 * handlers in a fixed order. State that should survive a restart goes through saveState, and
 * takeSnapshot and applySnapshot convert between the live fields and a LeiState.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.codex.CodexContent;
import com.brirotra.dondong.client.codex.CodexEntry;
import com.brirotra.dondong.client.codex.vanilla.VanillaCodexData;
import com.brirotra.dondong.client.compat.LeiPatchouliCompat;
import com.brirotra.dondong.client.debug.LeiDebugMode;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.lei.LeiMetaEditView;
import com.brirotra.dondong.client.recipe.LeiRecipeCache;
import com.brirotra.dondong.client.state.FavoritesEntry;
import com.brirotra.dondong.client.state.LeiCloudFilters;
import com.brirotra.dondong.client.state.LeiInteractState;
import com.brirotra.dondong.client.state.LeiState;
import com.brirotra.dondong.client.state.LeiStateStore;
import com.brirotra.dondong.client.state.LeiUiPrefs;
import com.brirotra.dondong.client.state.TagHistoryEntry;
import com.brirotra.dondong.lei.query.LeiSuggestLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members and has a private constructor, so there is a single panel state for
 * the client, shared through package-private fields with the other panel classes.
 */
public final class LeiPanel {

    /**
     * Unscaled panel width in GUI pixels. The fit, clamp and group-box math multiply it by the
     * effective scale, while the background and rail are drawn with it directly inside the scaled
     * pose.
     */
    public static final int BOOK_W = 147;
    /**
     * Unscaled horizontal gap kept between the container edge and the panel group in both the
     * custom base position and the clamp bounds.
     */
    private static final int PANEL_GAP = 2;
    /**
     * Whether the panel is drawn this session. show and hide change it without saving; only toggle
     * also copies it into persistVisible and saves.
     */
    static boolean visible = false;
    /**
     * Value returned by shouldAutoShow and written into every snapshot, so it carries the last
     * explicit toggle across sessions.
     */
    static boolean persistVisible = true;
    /**
     * 0 is the hub tab. Positive values index the rail entry picked by a type-0 rail click, or 1
     * after a mod search hit is clicked; applySnapshot always resets it to 0.
     */
    static int tabIndex = 0;
    /**
     * Row offset of the non-hub item grid; a clicked cell maps to item index (scrollOffset + row)
     * * cols + col.
     */
    static int scrollOffset = 0;
    /**
     * Cleared to EMPTY at the start of each render and filled in by the drawing code; read by
     * hoveringItem, getHoveredItem and the Alt+scroll merge rotation.
     */
    static ItemStack hoveredStack = ItemStack.EMPTY;

    /**
     * Not instantiable; every member is static.
     */
    private LeiPanel() {
    }

    // 可见性 / 悬停

    public static boolean isVisible() {
        // Reflects only the session flag, not the persisted preference.
        return visible;
    }

    public static boolean hoveringItem() {
        // True when the last drawn frame left a hovered stack; stays true until the next render
        // clears it.
        return !hoveredStack.isEmpty();
    }

    public static boolean shouldAutoShow() {
        // Read by callers deciding whether to open the panel with a screen; it is the persisted
        // copy, not the current visible flag.
        return persistVisible;
    }

    public static void show() {
        // Snaps the auto-hide animation to fully expanded so the panel appears open instead of
        // sliding in from a collapsed position.
        setHideState(true);
        visible = true;                 // 不落盘
    }

    public static void hide() {
        // Resets the collapse state as show does, then also cancels any LeiCleanSession in
        // progress.
        setHideState(true);
        visible = false;
        LeiCleanSession.cancel();
    }

    public static void toggle() {
        // The only visibility change that is persisted: the new state becomes persistVisible and
        // is saved straight away.
        setHideState(true);
        visible = !visible;
        persistVisible = visible;
        saveState();
    }

    static boolean isHubTab() {
        // Tab 0 is the hub, where clicks go to the search bar, card row and flow grid instead of
        // the main item grid.
        return tabIndex == 0;
    }

    /**
     * 逐级后退：先退选中的导航项，再退出导航模式，再回首页 tab，最后清空模块检索词。
     * 无可退时返回 false，交给上层处理。
     */
    public static boolean goBack() {
        // First step: in nav mode 0 on the hub with a selected entry, drop only the selection and
        // its scroll, and leave the search text alone.
        if (LeiItemSource.navMode == 0 && tabIndex == 0 && LeiItemSource.selectedNav != null) {
            LeiItemSource.selectedNav = null;
            LeiItemSource.modScrollOffset = 0;
            saveState();
            return true;
        }
        // In any other nav mode, the first press clears the selection, and a second press with
        // nothing selected leaves the mode entirely and resets rail scroll.
        if (LeiItemSource.navMode != 0) {
            if (LeiItemSource.selectedNav != null) {
                LeiItemSource.selectedNav = null;
                tabIndex = 0;
                saveState();
            } else {
                LeiItemSource.navMode = 0;             // 退出导航模式回首页
                LeiItemSource.selectedNav = null;
                LeiItemSource.modScrollOffset = 0;
                tabIndex = 0;
                LeiTabBar.tabScrollOffset = 0;
                // Zoom is held per tab (hub vs. other), so moving back to tab 0 must re-pick the
                // zoom level that belongs to the hub.
                LeiLayout.syncZoomForTab();
                saveState();
            }
            return true;
        }
        // A non-hub tab in mode 0 goes back to the hub and clears its selection.
        if (tabIndex != 0) {
            tabIndex = 0;
            LeiItemSource.selectedNav = null;        // 回首页
            LeiItemSource.modScrollOffset = 0;
            saveState();
            return true;
        }
        // Last step: a non-blank module query is cleared and unfocused, and the cached hits are
        // dropped so the hub does not show results for the old text.
        if (LeiSearchBar.isModuleQuery(LeiSearchBar.searchText.toString())
                && !LeiSearchBar.searchText.toString().trim().isEmpty()) {
            LeiSearchBar.searchText.setLength(0);   // 模块检索 → 清空
            LeiSearchIndex.cachedSearchHits = null;
            LeiSearchBar.searchFocused = false;
            saveState();
            return true;
        }
        // Nothing left to step back; the caller decides what Back means next (for example closing
        // the screen).
        return false;
    }

    public static void resetToSearchLayout() {
        // Same reset as the full nav-mode exit in goBack, but the search text and focus are kept
        // as they are.
        LeiItemSource.navMode = 0;
        LeiItemSource.selectedNav = null;
        LeiItemSource.modScrollOffset = 0;
        tabIndex = 0;
        LeiTabBar.tabScrollOffset = 0;
        LeiLayout.syncZoomForTab();
        saveState();
    }

    public static void jumpToSearch(String query) {
        // 关掉图鉴并回到首页，填入检索词并聚焦
        LeiNav.closeCodex();
        LeiNav.closeCodexDetail();
        LeiItemSource.navMode = 0;
        LeiItemSource.selectedNav = null;
        LeiItemSource.modScrollOffset = 0;
        tabIndex = 0;
        LeiTabBar.tabScrollOffset = 0;
        LeiSearchBar.searchText.setLength(0);
        // Replaces the search text rather than appending; dropping the cached hits makes the hub
        // search the new query.
        LeiSearchBar.searchText.append(query);
        LeiSearchIndex.cachedSearchHits = null;
        LeiSearchBar.searchFocused = true;
        LeiLayout.syncZoomForTab();
        saveState();
    }

    /** 当前是模块检索时记下检索词，供之后从图鉴返回检索页。 */
    public static void markCodexSearchReturn() {
        // Only module queries are remembered; a plain item search leaves the saved return
        // untouched.
        String q = LeiSearchBar.searchText.toString().trim();
        if (!LeiSearchBar.isModuleQuery(q)) {
            return;
        }
        LeiSearch.codexSearchSaved = q;
        // The counter is only raised to 1 when it is not already positive, so repeated marks never
        // stack; the keyword is still pushed into the module history each time.
        if (LeiSearch.codexSearchReturn <= 0) {
            LeiSearch.codexSearchReturn = 1;
        }
        LeiSearchBar.recordLeiHistory(LeiSearchIndex.moduleKeyword(q));
    }

    /** 回到记下的检索页（还原检索词）。没有记录时返回 false。 */
    public static boolean restoreCodexSearchReturn() {
        // One-shot: the flag is cleared before the text is restored, so a second call returns
        // false until markCodexSearchReturn runs again.
        if (LeiSearch.codexSearchReturn <= 0) {
            return false;
        }
        LeiSearch.codexSearchReturn = 0;
        LeiSearchBar.searchText.setLength(0);
        LeiSearchBar.searchText.append(LeiSearch.codexSearchSaved);
        LeiSearchIndex.cachedSearchHits = null;
        LeiSearchBar.searchFocused = true;
        LeiLayout.syncZoomForTab();
        LeiDiag.info("[LEI诊断] 返回检索页：还原检索词「{}」", LeiSearch.codexSearchSaved);
        saveState();
        return true;
    }

    /** 打开图鉴检索结果：生物词条进图鉴详情；带书的词条交给 Patchouli；其余按类别筛进图鉴。 */
    public static void openCodexSearchResult(String id) {
        // Linear scan of all codex entries; the first entry whose id matches decides the action,
        // and an unknown id does nothing.
        if (id == null) return;
        for (CodexEntry e : CodexContent.entries()) {
            if (!id.equals(e.id())) continue;
            // Creature entries without a book open straight into the detail page. Book entries go
            // to Patchouli without marking a search return, and everything else opens the codex
            // filtered to its category.
            if (e.bookId() == null && "creatures".equals(e.category())) {
                markCodexSearchReturn();
                LeiNav.openCodex();
                LeiNav.openCodexDetail(id);
                return;
            }
            if (e.bookId() != null) {
                if (e.entryId() == null) {
                    // A book entry without an entry id opens the whole book; otherwise it opens
                    // that entry at page 0.
                    LeiPatchouliCompat.openBook(e.bookId());
                } else {
                    LeiPatchouliCompat.openEntry(e.bookId(), e.entryId(), 0);
                }
            } else {
                markCodexSearchReturn();
                LeiNav.openCodex();
                // Filters are cleared first so the codex shows only the hit's category, e.g. a hit
                // in "blocks" leaves exactly {"blocks"}.
                LeiCodex.categoryFilters().clear();
                LeiCodex.categoryFilters().add(e.category());
            }
            return;
        }
    }

    /** 按注册名打开物品。 */
    public static void openItemById(String regId) {
        // tryParse returns null for malformed ids; the AIR check also drops unknown ids, because
        // the item registry hands back its default air item for them.
        ResourceLocation rl = ResourceLocation.tryParse(regId);
        if (rl == null) return;
        Item item = BuiltInRegistries.ITEM.get(rl);
        if (item == null || item == Items.AIR) return;
        openItemOrCodex(new ItemStack(item));
    }

    /** 先试配方，再试掉落该物品的生物图鉴；都没有时若索引仍在构建则提示。返回是否打开了页面。 */
    public static boolean openItemOrCodex(ItemStack stack) {
        // The search return is marked before any attempt, so it is recorded even when neither a
        // recipe nor a creature page opens.
        if (stack == null || stack.isEmpty()) return false;
        markCodexSearchReturn();
        // Recipes take priority; the creature-drop codex is only a fallback for items without a
        // recipe page.
        if (LeiNav.openRecipe(stack)) return true;
        List<String> ids = VanillaCodexData.creaturesDropping(stack);
        if (!ids.isEmpty()) {
            LeiNav.openCodex();
            // Adds "creatures" to the existing category filters rather than replacing them, then
            // pages through every dropping creature from the first one.
            LeiCodex.categoryFilters().add("creatures");
            LeiNav.openCodexDetailPaged(ids, 0);
            saveState();
            return true;
        }
        // Only reached when nothing opened; the hint appears only while the recipe index is still
        // building, to explain the missing page.
        notifyIndexBuildingBlocked();
        return false;
    }

    /** 索引构建中时提示进度（有预计时间则一并显示）。 */
    private static void notifyIndexBuildingBlocked() {
        // Silent unless the recipe index is building, and also when there is no client GUI to show
        // a hint on.
        if (!LeiRecipeCache.indexBuilding()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.gui == null) return;
        // A negative ETA means no estimate, so the message without time is used. For example pct
        // 40 and eta 12 show both numbers, while eta -1 shows only 40%.
        int eta = LeiRecipeCache.indexEtaSeconds();
        int pct = LeiRecipeCache.indexProgressPercent();
        LeiHints.show(eta >= 0
                ? Component.translatable("gui.lazy_enough_items.lei.index_building_eta", pct, eta)
                : Component.translatable("gui.lazy_enough_items.lei.index_building", pct));
    }

    // 快照 / 应用

    public static void saveState() {
        // The single save path used throughout the class; every caller changes the live fields
        // first and then calls this.
        LeiStateStore.save();
    }

    public static LeiState takeSnapshot() {
        // Builds a fresh LeiState from the live fields. Lists and the rail map are copied into new
        // collections, so later edits to the live state do not change a snapshot already taken.
        LeiState s = new LeiState();
        // 放缩
        s.zoomLevel = LeiLayout.zoomLevel;
        s.hubZoomLevel = LeiLayout.hubZoomLevel;
        // 导航 + 各处滚动位置
        s.persistVisible = persistVisible;
        s.tabIndex = tabIndex;
        s.tabScrollOffset = LeiTabBar.tabScrollOffset;
        s.scrollOffset = scrollOffset;
        s.searchScrollOffset = LeiSearchIndex.searchScrollOffset;
        s.modScrollOffset = LeiItemSource.modScrollOffset;
        // 面板几何
        s.panelDx = panelDx;
        s.panelDy = panelDy;
        s.panelScale = panelScale;
        // The stretch height is read from LeiLayout, and applyGeometry writes it back through
        // setStretchH.
        s.panelExtraH = LeiLayout.stretchH();
        s.panelCustomized = panelCustomized;
        s.panelDockRight = dockRight;
        s.panelDockMode = dockMode;
        s.autoHide = autoHide;
        s.hideAnchor = hideAnchor;
        // 筛选
        s.filterMod = null;
        s.selectedMods = new ArrayList<>(LeiItemSource.selectedMods);
        // Search text is written, but applySnapshot clears it on restore, so it is kept in the
        // state without being reapplied.
        s.searchText = LeiSearchBar.searchText.toString();
        s.hudModules = LeiHudModules.toEntries();
        s.hudRefW = LeiHudModules.refWidth();
        s.hudRefH = LeiHudModules.refHeight();
        s.hudPresets = LeiHudPresets.toState();
        s.thirdPartyHintShown = thirdPartyHintShown;
        s.pinnedItems = new ArrayList<>(LeiItemSource.pinnedItems);
        s.hiddenItems = new ArrayList<>(LeiItemSource.hiddenItems);
        s.tagHistory = new ArrayList<>(LeiItemSource.TAG_HISTORY);
        s.favorites = new ArrayList<>(LeiItemSource.FAVORITES);
        s.codexFavorites = new ArrayList<>(LeiCodex.favorites());
        s.codexCategories = new ArrayList<>(LeiCodex.categoryFilters());
        s.codexCornerFilters = new ArrayList<>(LeiCodex.cornerFilters());
        s.activeFilters = new ArrayList<>(LeiSearchIndex.ACTIVE_FILTERS);
        s.leiSearchHistory = new ArrayList<>(LeiSearchBar.LEI_HISTORY);
        s.bindPanel = LeiUiPrefs.isBindPanel();
        s.pinTopInModules = LeiUiPrefs.isPinTopInModules();
        s.suggestEnabled = LeiUiPrefs.isSuggestEnabled();
        s.lockLayout = LeiUiPrefs.isLockLayout();
        s.fillLevel = LeiUiPrefs.getFillLevel();
        s.fillAllowNewStack = LeiUiPrefs.isFillAllowNewStack();
        s.containerPinFrames = LeiUiPrefs.isContainerPinFrames();
        s.mergeNbt = LeiUiPrefs.isMergeNbt();
        s.mergeFamily = LeiUiPrefs.isMergeFamily();
        s.mergeBuilding = LeiUiPrefs.isMergeBuilding();
        s.mergeOredict = LeiUiPrefs.isMergeOredict();
        s.showItemNames = LeiUiPrefs.isShowItemNames();
        s.smartIme = LeiUiPrefs.isSmartIme();
        // Codex history is serialized by the Patchouli compat layer, and historyRestore reads the
        // same form back.
        s.codexHistory = LeiPatchouliCompat.historySerialize();
        s.railOrder = new HashMap<>(LeiItemSource.railOrder);
        s.interactLeftMode = LeiInteractState.leftKeyMode();
        s.interactRightMode = LeiInteractState.rightKeyMode();
        s.interactAutoSeek = LeiInteractState.autoSeek();
        s.interactDigSameLayer = LeiInteractState.digSameLayer();
        s.cloudMods = LeiCloudFilters.snapshotMods();
        s.cloudDims = LeiCloudFilters.snapshotDims();
        return s;
    }

    /** 只应用几何（放缩 + 面板位置 + dock + 自动收纳）。 */
    public static void applyGeometry(LeiState s) {
        // A null state leaves every geometry field unchanged.
        if (s == null) {
            return;
        }
        LeiLayout.setZoomLevels(s.zoomLevel, s.hubZoomLevel);
        panelDx = s.panelDx;
        panelDy = s.panelDy;
        // A scale at or below 0.01 counts as unset and becomes 1.0; anything else is clamped to
        // 0.6..4.0, so 5.0 becomes 4.0 and 0.3 becomes 0.6.
        panelScale = s.panelScale <= 0.01f ? 1.0f : Math.max(0.6f, Math.min(4.0f, s.panelScale));
        LeiLayout.setStretchH(s.panelExtraH);
        // Any non-default offset, scale or stretch forces custom layout on, so a save with dx=10
        // but customized=false still restores as custom.
        panelCustomized = s.panelCustomized || panelDx != 0 || panelDy != 0
                || Math.abs(panelScale - 1.0f) > 0.001f || LeiLayout.stretchH() > 0;
        dockRight = s.panelDockRight;
        // Out-of-range dock modes fall back to left. dockRight is copied here, but resolveDock
        // overwrites it on the next input or render from dockMode.
        dockMode = (s.panelDockMode >= 0 && s.panelDockMode <= 2) ? s.panelDockMode : DOCK_LEFT;
        // A save with mode LEFT and the separate dockRight flag set is read as an explicit right
        // dock.
        if (s.panelDockMode == DOCK_LEFT && s.panelDockRight) {
            dockMode = DOCK_RIGHT;   // 旧档兼容：dockRight=true 视为强制右
        }
        autoHide = s.autoHide;
        // Only sides 0..3 are accepted; anything else snaps to side 0.
        hideAnchor = s.hideAnchor >= 0 && s.hideAnchor < 4 ? s.hideAnchor : 0;
        // Geometry changes make the old collapse offsets invalid, so the panel is restored fully
        // expanded and updateHide recomputes them.
        setHideState(true);
        LeiLayout.syncZoomForTab();        // 当前 tab 对应档
    }

    /** 该 mod 是否已加载。 */
    private static boolean modExists(String modId) {
        // Null or blank ids count as not loaded, and so does a missing ModList instance.
        if (modId == null || modId.isBlank()) {
            return false;
        }
        ModList mods = ModList.get();
        return mods != null && mods.isLoaded(modId);
    }

    /**
     * Returns a new map and never changes the input. Entries with a null or blank key or a null
     * list are skipped, values failing the predicate or repeated are dropped in order, and keys
     * left with no values are removed. For example {"a": ["x", "x", null, "bad"]}, where only "x"
     * passes, gives {"a": ["x"]}.
     */
    private static Map<String, List<String>> validCloudFilters(Map<String, List<String>> in,
            Predicate<String> ok) {
        Map<String, List<String>> out = new HashMap<>();
        if (in == null) {
            return out;
        }
        for (Map.Entry<String, List<String>> e : in.entrySet()) {
            if (e.getKey() == null || e.getKey().isBlank() || e.getValue() == null) {
                continue;
            }
            List<String> keep = new ArrayList<>();
            for (String v : e.getValue()) {
                if (v != null && ok.test(v) && !keep.contains(v)) {
                    keep.add(v);
                }
            }
            if (!keep.isEmpty()) {
                out.put(e.getKey(), keep);
            }
        }
        return out;
    }

    /** 应用整份快照。tab 恒回首页，检索词不恢复。 */
    public static void applySnapshot(LeiState s) {
        // Order matters: geometry first, so the zoom and dock are set before the tab is reset and
        // the final syncZoomForTab runs.
        if (s == null) {
            return;
        }
        applyGeometry(s);
        persistVisible = s.persistVisible;
        // Always restarts on the hub, and scroll offsets are clamped to at least 0 so a corrupt
        // negative value cannot leave the grids scrolled before their first row.
        tabIndex = 0;
        LeiTabBar.tabScrollOffset = Math.max(0, s.tabScrollOffset);
        scrollOffset = Math.max(0, s.scrollOffset);
        LeiSearchIndex.searchScrollOffset = Math.max(0, s.searchScrollOffset);
        LeiItemSource.modScrollOffset = Math.max(0, s.modScrollOffset);
        thirdPartyHintShown = s.thirdPartyHintShown;
        // A save without HUD modules is treated as an older format: the modules are reset, then
        // the single legacy HUD offset and scale are migrated into them.
        if (s.hudModules != null) {
            LeiHudModules.fromEntries(s.hudModules);
        } else {
            // 旧档无 hudModules → 重置后迁移旧 HUD 字段
            LeiHudModules.resetAll();
            LeiHudModules.migrateLegacy(s.hudDx, s.hudDy, s.hudScale, s.hudCustomized);
        }
        LeiHudModules.setRefSize(s.hudRefW, s.hudRefH);
        LeiHudPresets.fromState(s.hudPresets);
        // 选中的 mod：未加载的丢掉
        LeiItemSource.selectedMods.clear();
        if (s.selectedMods != null) {
            for (String m : s.selectedMods) {
                if (modExists(m) && !LeiItemSource.selectedMods.contains(m)) {
                    LeiItemSource.selectedMods.add(m);
                }
            }
        }
        // The legacy single-mod field is used only when no selected mod survived, so it never adds
        // to a non-empty choice.
        if (LeiItemSource.selectedMods.isEmpty() && modExists(s.filterMod)) {
            LeiItemSource.selectedMods.add(s.filterMod);   // 旧单 mod 字段兼容
        }
        // Restores pins, tag history, favorites and hidden items. It also clears the search text,
        // which is why the search text is not restored.
        restoreItemCollections(s);
        // Restores codex and filter state and also appends legacy leiMods to selectedMods, after
        // the mods restored above.
        restoreCodexAndFilterState(s);
        LeiUiPrefs.setBindPanel(s.bindPanel);
        LeiUiPrefs.setPinTopInModules(s.pinTopInModules);
        LeiUiPrefs.setSuggestEnabled(s.suggestEnabled);
        LeiUiPrefs.setLockLayout(s.lockLayout);
        // Fill level is clamped to 0..2, so a saved 5 becomes 2.
        LeiUiPrefs.setFillLevel(Math.max(0, Math.min(2, s.fillLevel)));
        LeiUiPrefs.setFillAllowNewStack(s.fillAllowNewStack);
        LeiUiPrefs.setContainerPinFrames(s.containerPinFrames);
        LeiUiPrefs.setMergeNbt(s.mergeNbt);
        LeiUiPrefs.setMergeFamily(s.mergeFamily);
        LeiUiPrefs.setMergeBuilding(s.mergeBuilding);
        LeiUiPrefs.setMergeOredict(s.mergeOredict);
        LeiUiPrefs.setShowItemNames(s.showItemNames);
        // smartIme is a nullable field; null means the save predates it, and the current
        // preference is kept.
        if (s.smartIme != null) {
            LeiUiPrefs.setSmartIme(s.smartIme);
        }
        LeiPatchouliCompat.historyRestore(s.codexHistory);
        // The rail order is replaced as a whole, so keys missing from the save lose their custom
        // position.
        LeiItemSource.railOrder.clear();
        if (s.railOrder != null) {
            LeiItemSource.railOrder.putAll(s.railOrder);
        }
        LeiInteractState.setLeftKeyMode(s.interactLeftMode);
        LeiInteractState.setRightKeyMode(s.interactRightMode);
        LeiInteractState.setAutoSeek(s.interactAutoSeek);
        LeiInteractState.setDigSameLayer(s.interactDigSameLayer);
        // Cloud dimension filters are valid only if they are search filter keys, while cloud mod
        // filters must name a loaded mod.
        Set<String> validCloudDims = new HashSet<>(Arrays.asList(LeiSearchIndex.FILTER_KEYS));
        LeiCloudFilters.load(validCloudFilters(s.cloudMods, LeiPanel::modExists),
                validCloudFilters(s.cloudDims, validCloudDims::contains));
        LeiLayout.syncZoomForTab();
        // Nulling both the list and its tab forces LeiItemSource to rebuild the item list on the
        // first frame after restore.
        LeiItemSource.itemsTab = null;                     // 强制首帧刷新物品
        LeiItemSource.items = null;
    }

    private static void restoreItemCollections(LeiState s) {
        // Clears the live search text, so restored snapshots always start with an empty search.
        LeiSearchBar.searchText.setLength(0);
        LeiItemSource.pinnedItems.clear();
        if (s.pinnedItems != null) {
            for (String k : s.pinnedItems) {
                // Null and repeated pin keys are skipped in saved order; the pinned list is then
                // marked changed before trimPinnedItems applies its own limit.
                if (k != null && !LeiItemSource.pinnedItems.contains(k)) {
                    LeiItemSource.pinnedItems.add(k);
                }
            }
        }
        LeiItemSource.markPinnedChanged();
        LeiItemSource.trimPinnedItems();
        LeiItemSource.TAG_HISTORY.clear();
        if (s.tagHistory != null) {
            for (TagHistoryEntry h : s.tagHistory) {
                // 丢弃坏记录以及 navMode 2/3 的记录
                if (h != null && h.key() != null && h.navMode() != 2 && h.navMode() != 3 && !LeiItemSource.TAG_HISTORY.contains(h)) {
                    LeiItemSource.TAG_HISTORY.add(h);
                }
            }
        }
        // Keeps the oldest 20 in list order by removing from the tail, so 25 saved entries lose
        // the last 5.
        while (LeiItemSource.TAG_HISTORY.size() > 20) {
            LeiItemSource.TAG_HISTORY.remove(LeiItemSource.TAG_HISTORY.size() - 1);
        }
        LeiItemSource.FAVORITES.clear();
        if (s.favorites != null) {
            for (FavoritesEntry f : s.favorites) {
                // refreshFavorite may rewrite or reject an entry; null results are dropped, and
                // duplicates are checked on the rewritten value, not the saved one.
                FavoritesEntry cleaned = LeiItemSource.refreshFavorite(f);
                if (cleaned != null && !LeiItemSource.FAVORITES.contains(cleaned)) {
                    LeiItemSource.FAVORITES.add(cleaned);
                }
            }
        }
        LeiItemSource.trimFavorites();
        LeiItemSource.hiddenItems.clear();
        if (s.hiddenItems != null) {
            for (String k : s.hiddenItems) {
                // Hidden keys must be non-blank, and the hidden set is marked changed before it is
                // trimmed.
                if (k != null && !k.isBlank() && !LeiItemSource.hiddenItems.contains(k)) {
                    LeiItemSource.hiddenItems.add(k);
                }
            }
        }
        LeiItemSource.markHiddenChanged();
        LeiItemSource.trimHiddenItems();
    }

    /**
     * Each list is cleared first and rebuilt only from non-null values, so a missing field in the
     * save empties that state rather than keeping the current one.
     */
    private static void restoreCodexAndFilterState(LeiState s) {
        // 图鉴：收藏（最多 200 条）
        LeiCodex.favorites().clear();
        if (s.codexFavorites != null) {
            int cap = 0;
            for (String id : s.codexFavorites) {
                // The counter is only incremented once the id is non-null and new, so the first
                // 200 distinct ids are kept and later ones dropped.
                if (id != null && !LeiCodex.favorites().contains(id) && cap++ < 200) {
                    LeiCodex.favorites().add(id);
                }
            }
        }
        LeiCodex.categoryFilters().clear();
        // Current and legacy category lists are both accepted, but only keys that appear as the
        // first element of an existing codex category.
        if ((s.codexCategories != null) || (s.leiCodexCats != null)) {
            // 只收现有分类键
            Set<String> valid = new HashSet<>();
            for (String[] c : LeiCodex.categories()) {
                valid.add(c[0]);
            }
            if (s.codexCategories != null) {
                for (String key : s.codexCategories) {
                    if (key != null && valid.contains(key)) {
                        LeiCodex.categoryFilters().add(key);
                    }
                }
            }
            if (s.leiCodexCats != null) {
                for (String key : s.leiCodexCats) {
                    if (key != null && valid.contains(key)) {
                        LeiCodex.categoryFilters().add(key);
                    }
                }
            }
        }
        LeiCodex.cornerFilters().clear();
        // Corner filters are checked only for null and duplicates, not against a list of known
        // keys.
        if (s.codexCornerFilters != null) {
            for (String key : s.codexCornerFilters) {
                if (key != null && !LeiCodex.cornerFilters().contains(key)) {
                    LeiCodex.cornerFilters().add(key);
                }
            }
        }
        // 检索筛：只收已知键
        LeiSearchIndex.ACTIVE_FILTERS.clear();
        // The legacy list is used only when the new field is null; an empty new list means no
        // filters, even if the legacy field has some.
        List<String> dims = s.activeFilters != null ? s.activeFilters : s.leiItemFilters;   // 旧档兼容
        if (dims != null) {
            Set<String> validDims = new HashSet<>(Arrays.asList(LeiSearchIndex.FILTER_KEYS));
            for (String k : dims) {
                if (k != null && validDims.contains(k) && !LeiSearchIndex.ACTIVE_FILTERS.contains(k)) {
                    LeiSearchIndex.ACTIVE_FILTERS.add(k);
                }
            }
        }
        // Called even when nothing was restored, so anything cached for the previous filter set is
        // invalidated.
        LeiSearchIndex.markFiltersChanged();
        // 旧档的模块多选（未加载的 mod 丢弃，去重）
        if (s.leiMods != null) {
            for (String m : s.leiMods) {
                if (modExists(m) && !LeiItemSource.selectedMods.contains(m)) {
                    LeiItemSource.selectedMods.add(m);
                }
            }
        }
        // 模块检索历史（最多 6 条）
        LeiSearchBar.LEI_HISTORY.clear();
        if (s.leiSearchHistory != null) {
            for (String k : s.leiSearchHistory) {
                if (k != null && !k.isBlank() && !LeiSearchBar.LEI_HISTORY.contains(k)) {
                    LeiSearchBar.LEI_HISTORY.add(k);
                }
            }
        }
        // Keeps the first 6 entries by removing from the tail.
        while (LeiSearchBar.LEI_HISTORY.size() > 6) {
            LeiSearchBar.LEI_HISTORY.remove(LeiSearchBar.LEI_HISTORY.size() - 1);
        }
    }

    // 面板几何

    private static int toolbarBlockH() {
        // Unscaled height of the toolbar strip under the panel; every box and clamp adds it scaled
        // by the panel scale.
        return 9;
    }

    public static float defaultFitScale(int containerLeft, int screenWidth, int screenHeight) {
        // Uses the container width remembered by the last resolveDock; 0 there means unknown and
        // triggers the centered estimate.
        return defaultFitScale(containerLeft, resolvedContainerWidth, screenWidth, screenHeight);
    }

    public static float defaultFitScale(int containerLeft, int containerWidth, int screenWidth, int screenHeight) {
        // Width falls back to the centered estimate when the caller has none. The panel, rail and
        // toolbar sizes are all passed unscaled, so LeiPanelFit does the scaling itself.
        boolean right = dockRight;
        int left = safeContainerLeft(containerLeft);
        int width = containerWidth > 0 ? containerWidth : centeredContainerWidth(left, screenWidth);
        return LeiPanelFit.fitScale(left, width, right, screenWidth, screenHeight, BOOK_W, LeiLayout.bookH(),
                LeiLayout.tabXOffset(), toolbarBlockH(), PANEL_GAP, PANEL_EDGE_PAD, PANEL_SCALE_STEP);
    }

    /** 未知容器宽时按居中容器推算宽度。 */
    private static int centeredContainerWidth(int containerLeft, int screenWidth) {
        // Assumes the container is centered, so its width is the screen minus equal margins on
        // both sides. For example screen 427 with left 127 gives 173; a left edge past the middle
        // gives 0.
        return Math.max(0, screenWidth - containerLeft - containerLeft);
    }

    public static float maxFitScale(int containerLeft, int screenWidth, int screenHeight) {
        return maxFitScale(containerLeft, resolvedContainerWidth, screenWidth, screenHeight);
    }

    public static float maxFitScale(int containerLeft, int containerWidth, int screenWidth, int screenHeight) {
        // Same inputs as the fit scale, minus the step. effectiveScale uses the result as the
        // upper bound for a user-chosen scale.
        int left = safeContainerLeft(containerLeft);
        int width = containerWidth > 0 ? containerWidth : centeredContainerWidth(left, screenWidth);
        return LeiPanelFit.maxFitScale(left, width, dockRight, screenWidth, screenHeight, BOOK_W, LeiLayout.bookH(),
                LeiLayout.tabXOffset(), toolbarBlockH(), PANEL_GAP, PANEL_EDGE_PAD);
    }

    public static float effectiveScale(int containerLeft, int screenWidth, int screenHeight) {
        // A custom scale is capped by maxFitScale but has no lower bound, e.g. panelScale 2.0 with
        // a max fit of 1.5 draws at 1.5. Auto layout uses the fit scale directly.
        if (panelCustomized) {
            float s = panelScale <= 0.01f ? 1.0f : panelScale;
            return Math.min(s, maxFitScale(containerLeft, screenWidth, screenHeight));
        }
        return defaultFitScale(containerLeft, screenWidth, screenHeight);
    }

    public static float effectiveScale(int containerLeft, int containerWidth, int screenWidth, int screenHeight) {
        // Same rule as the three-argument form, with the container width given explicitly instead
        // of the remembered one.
        if (panelCustomized) {
            float s = panelScale <= 0.01f ? 1.0f : panelScale;
            return Math.min(s, maxFitScale(containerLeft, containerWidth, screenWidth, screenHeight));
        }
        return defaultFitScale(containerLeft, containerWidth, screenWidth, screenHeight);
    }

    public static boolean hiddenByFit(int containerLeft, int screenWidth, int screenHeight) {
        // Uses the remembered container width from the last resolveDock.
        return hiddenByFit(containerLeft, resolvedContainerWidth, screenWidth, screenHeight);
    }

    public static boolean hiddenByFit(int containerLeft, int containerWidth, int screenWidth, int screenHeight) {
        // Only auto layout can be hidden: a fit scale of 0.35 is below the 0.4 floor and hides the
        // panel, while a custom layout is always drawn.
        return !panelCustomized && defaultFitScale(containerLeft, containerWidth, screenWidth, screenHeight) < PANEL_SCALE_FIT_MIN;
    }

    public static int panelX(int containerLeft, int screenWidth, int screenHeight) {
        // Remembered-width form; the scale it uses is computed with that width.
        return panelX(containerLeft, resolvedContainerWidth, screenWidth, screenHeight);
    }

    public static int panelX(int containerLeft, int containerWidth, int screenWidth, int screenHeight) {
        // Computes the effective scale once and passes it down, so the X position and the clamp
        // work from the same scale.
        return panelXAt(containerLeft, containerWidth, screenWidth, screenHeight,
                effectiveScale(containerLeft, containerWidth, screenWidth, screenHeight));
    }

    private static int panelXAt(int containerLeft, int containerWidth, int screenWidth, int screenHeight, float s) {
        // A custom layout is the base position plus the clamped offset; auto layout leaves the
        // position entirely to LeiPanelFit.
        int left = safeContainerLeft(containerLeft);
        int width = containerWidth > 0 ? containerWidth : centeredContainerWidth(left, screenWidth);
        if (panelCustomized) {
            return customBaseX(left, width, screenWidth)
                    + clampedDxAt(containerLeft, containerWidth, screenWidth, screenHeight, panelDx, s);
        }
        return LeiPanelFit.panelX(left, width, dockRight, screenWidth, s, BOOK_W, LeiLayout.tabXOffset(), PANEL_GAP, PANEL_EDGE_PAD);
    }

    /** 自定义布局的 X 基准：贴容器一侧，放不下时居中。 */
    private static int customBaseX(int containerLeft, int containerWidth, int screenWidth) {
        // Docked right the panel starts after the container's right edge plus the gap; docked left
        // it ends the gap before the container. Both use the unscaled BOOK_W, and a left base that
        // falls off screen is replaced by a centered one, e.g. left 10 gives 10-147-2 = -139,
        // which becomes (screenWidth-147)/2.
        int base = dockRight ? containerLeft + Math.max(0, containerWidth) + PANEL_GAP : containerLeft - BOOK_W - PANEL_GAP;
        return base < 0 ? (screenWidth - BOOK_W) / 2 : base;
    }

    private static int customBaseY(int screenHeight) {
        // Uses the current panel height from LeiLayout, which includes any stretch.
        return customBaseY(screenHeight, LeiLayout.bookH());
    }

    private static int customBaseY(int screenHeight, int panelH) {
        // Centers the unscaled panel height; for example screen 240 and height 166 give 37.
        return (screenHeight - panelH) / 2;
    }

    public static int clampedDx(int containerLeft, int screenWidth, int screenHeight, int dx) {
        // Remembered-width form of the X clamp.
        return clampedDx(containerLeft, resolvedContainerWidth, screenWidth, screenHeight, dx);
    }

    public static int clampedDx(int containerLeft, int containerWidth, int screenWidth, int screenHeight, int dx) {
        // Clamps with the effective scale at the given width, so the result matches what panelX
        // would draw.
        return clampedDxAt(containerLeft, containerWidth, screenWidth, screenHeight, dx,
                effectiveScale(containerLeft, containerWidth, screenWidth, screenHeight));
    }

    /** 按面板组中心所在的半屏，把位移夹在容器左侧或右侧的可用区间内。 */
    private static int clampedDxAt(int containerLeft, int containerWidth, int screenWidth, int screenHeight, int dx,
            float s) {
        // The group is the panel plus its rail, which sits left of the panel when docked left and
        // right of it when docked right. Which half of the screen the group's center falls in
        // decides whether it is kept left or right of the container.
        int left = safeContainerLeft(containerLeft);
        int width = containerWidth > 0 ? containerWidth : centeredContainerWidth(left, screenWidth);
        int baseX = customBaseX(left, width, screenWidth);
        int panelW = Math.round(BOOK_W * s);
        int railW = Math.round(LeiLayout.tabXOffset() * s);
        int containerRight = left + width;
        int pad = safetyPad();
        int railLeft = dockRight ? 0 : railW;
        int railRight = dockRight ? railW : 0;
        int groupLeft = baseX + dx - railLeft;
        int groupRight = baseX + dx + panelW + railRight;
        int groupCenter = (groupLeft + groupRight) / 2;
        if (groupCenter < screenWidth / 2) {
            // Left half: the group must stay between the screen edge pad and the container's left
            // edge minus the gap. With a vanilla screen (pad 0), s=1, a 20 px rail and left 200,
            // baseX is 51, giving dx in -27..0: dx=10 becomes 0, and dx=-100 becomes -27, which
            // puts the rail at x=4.
            int minDx = PANEL_EDGE_PAD + railLeft - baseX;
            int maxDx = left - pad - PANEL_GAP - panelW - railRight - baseX;
            // When the space left of the container is too narrow, the screen-edge bound wins and
            // the group may overlap the container.
            return maxDx < minDx ? minDx : Math.max(minDx, Math.min(maxDx, dx));
        }
        // Right half: the group must start after the container's right edge plus pad and gap, and
        // end before the right screen edge pad.
        int minDx = containerRight + pad + PANEL_GAP + railLeft - baseX;
        int maxDx = screenWidth - PANEL_EDGE_PAD - panelW - railRight - baseX;
        if (maxDx < minDx) {
            // When the right-hand space is too narrow, a right dock keeps the right screen edge
            // and a left dock keeps the container edge.
            return dockRight ? maxDx : minDx;
        }
        return Math.max(minDx, Math.min(maxDx, dx));
    }

    public static int clampedDy(int containerLeft, int screenWidth, int screenHeight, int dy) {
        // The Y clamp does not depend on the container width beyond the scale, so only the
        // remembered width affects it.
        return clampedDyAt(screenHeight, dy, effectiveScale(containerLeft, screenWidth, screenHeight),
                LeiLayout.bookH());
    }

    private static int clampedDyAt(int screenHeight, int dy, float s, int panelH) {
        // The box is the scaled panel plus the scaled toolbar, measured from the unscaled centered
        // base. With screen 240, height 166 and s=1: baseY 37, box 175, dy in -33..24, so dy 50
        // becomes 24.
        int baseY = customBaseY(screenHeight, panelH);
        int boxH = Math.round(panelH * s) + Math.round(toolbarBlockH() * s);
        int minDy = PANEL_EDGE_PAD - baseY;
        int maxDy = screenHeight - PANEL_EDGE_PAD - boxH - baseY;
        if (maxDy < minDy) {
            // When the box is taller than the screen, the top edge wins and the bottom is cut off.
            return minDy;
        }
        return Math.max(minDy, Math.min(maxDy, dy));
    }

    public static int panelY(int containerLeft, int screenWidth, int screenHeight) {
        // Computes the scale from the remembered width and the height from the current stretched
        // panel height.
        return panelYAt(screenHeight, LeiLayout.bookH(), effectiveScale(containerLeft, screenWidth, screenHeight));
    }

    private static int panelYAt(int screenHeight, int panelH, float s) {
        // Custom layout: centered base plus clamped dy. Auto layout: LeiPanelFit places it from
        // the scale and height.
        if (panelCustomized) {
            return customBaseY(screenHeight, panelH) + clampedDyAt(screenHeight, panelDy, s, panelH);
        }
        return LeiPanelFit.panelY(screenHeight, s, panelH);
    }

    // 面板自由移动布局
    /** X 轴位移（相对基准位置）。 */
    public static int panelDx = 0;
    /**
     * Y offset from the centered base; like panelDx it is only used while panelCustomized is set,
     * and it is clamped on use and in clampPanel.
     */
    public static int panelDy = 0;
    /** 面板等比放缩。 */
    public static float panelScale = 1.0f;
    /**
     * PANEL_SCALE_MIN is the floor for user-set scales in applyGeometry, beginCustomLayout and
     * applyPanelLayout. The HINT_* values place the fit-hidden hint box in the top-left corner of
     * the screen.
     */
    public static final float PANEL_SCALE_MIN = 0.6f; private static final int HINT_BOX_PAD = 2, HINT_BOX_SLACK = 9, HINT_BOX_BOTTOM = 16; private static final int HINT_OFF = 5;
    /**
     * Upper bound for user-set scales; effectiveScale may still draw smaller when maxFitScale is
     * lower.
     */
    public static final float PANEL_SCALE_MAX = 4.0f;
    /**
     * Scale step handed to LeiPanelFit for the auto fit and for the auto dock measurement.
     */
    public static final float PANEL_SCALE_STEP = 0.05f;
    /** 自动 fit 缩放下限：低于此则隐藏面板并显示提示。 */
    public static final float PANEL_SCALE_FIT_MIN = 0.4f;
    /** 面板与界面边的安全间距（像素）。 */
    public static final int PANEL_EDGE_PAD = 4; private static final int FRAME_INSET = 2;

    /** 非原版容器界面的左侧安全边距。 */
    public static final int MODDED_SAFETY_PAD = 26;

    /**
     * Text scale for the fit-hidden hint; the box width is the text width times this factor plus
     * slack.
     */
    private static final float HINT_FACTOR = 0.7f;

    /** 原版界面安全边距为 0，其余界面取 MODDED_SAFETY_PAD。 */
    private static int safetyPad() {
        // Only screens whose class lives under net.minecraft count as vanilla and get no pad; a
        // mod screen, even one extending a vanilla class, gets 26, and so does a null screen.
        Minecraft mc = Minecraft.getInstance();
        var s = mc == null ? null : mc.screen;
        boolean vanilla = s != null && s.getClass().getName().startsWith("net.minecraft.");
        return vanilla ? 0 : MODDED_SAFETY_PAD;
    }

    /** 布局用的容器左缘（扣掉安全边距，不小于 0）。 */
    public static int safeContainerLeft(int containerLeft) {
        // For example a modded screen with left 20 gives max(0, 20-26) = 0, so the layout treats
        // the container as touching the left edge.
        return Math.max(0, containerLeft - safetyPad());
    }

    /** 是否用户拖拽/缩放过（false=自动 fit）。 */
    public static boolean panelCustomized = false;

    /**
     * Used only for the warning when third-party mod detection fails.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("LEI");

    // Dock 模式：强制左 / 强制右 / 自动（按 cycleDockMode 循环切换）
    public static final int DOCK_LEFT = 0;   // 强制左
    /**
     * Modes are cycled in 0, 1, 2 order by cycleDockMode and checked against 0..2 on restore.
     */
    public static final int DOCK_RIGHT = 1;   // 强制右
    public static final int DOCK_AUTO = 2;   // 自动（测量选边）
    /**
     * The user's choice; dockRight holds the side actually in use after resolveDock measured it.
     */
    public static int dockMode = DOCK_LEFT;

    /**
     * Saved in snapshots and set once a competing viewer mod is found, so the hint is shown at
     * most once across sessions.
     */
    private static boolean thirdPartyHintShown = false;

    /**
     * Resolved side that every geometry and drawing method reads; rewritten by resolveDock on each
     * render and input.
     */
    public static boolean dockRight = false;
    /**
     * Container width from the last resolveDock, stored as 0 or more; the overloads without a
     * width read it, and 0 makes them fall back to the centered estimate.
     */
    private static int resolvedContainerWidth = 0;
    /** 自动收纳开关。 */
    public static boolean autoHide = false;
    /** 收纳贴靠的边（0..3）。 */
    public static int hideAnchor = 0;
    private static float hideProgress = 1f;             // 1=完全展开 0=完全收起
    /**
     * Target expanded state plus the time the pointer left, advanced by LeiPanelHide.stepHide and
     * reset by setHideState.
     */
    private static final LeiPanelHide.AutoState hideAuto = new LeiPanelHide.AutoState();
    /**
     * Time of the previous hide update; 0 means none yet, so the first frame does not move the
     * animation.
     */
    private static long hideFrameAt = 0L;
    private static int hideDx = 0;        // 完全收起时的位移
    private static int hideDy = 0;

    /** 自动收纳开且不在调整模式。 */
    private static boolean hideOn() {
        // Adjust mode suspends auto-hide so the panel stays fully visible while it is being
        // positioned.
        return autoHide && !adjustMode;
    }

    private static float hideShrink() {
        // Maps linear progress to the fraction of the collapse offset to apply, as computed by
        // LeiPanelHide.
        return LeiPanelHide.shrinkFactor(hideProgress);
    }

    /** 当前收起位移 X（绘制与输入共用）。 */
    public static int hideOffsetX() {
        // The full collapse offset is scaled by the shrink factor and rounded. It is 0 whenever
        // auto-hide is off, so drawing and hit tests ignore it then.
        return hideOn() ? Math.round(hideDx * hideShrink()) : 0;
    }

    /** 当前收起位移 Y。 */
    public static int hideOffsetY() {
        // Vertical counterpart of hideOffsetX, with the same rounding and the same off-state rule.
        return hideOn() ? Math.round(hideDy * hideShrink()) : 0;
    }

    /** 按面板组当前位置更新贴靠边，变了就落盘。 */
    public static void syncHideAnchor(int containerLeft, int screenWidth, int screenHeight) {
        // Uses the group box without the collapse offset, so a partly collapsed panel does not
        // move its own anchor. A negative side from flushAnchor means no edge is close enough, and
        // the anchor is kept.
        int[] box = staticGroupBox(containerLeft, resolvedContainerWidth, screenWidth, screenHeight);
        int side = LeiPanelHide.flushAnchor(box, screenWidth, screenHeight, 8);
        if (side >= 0 && side != hideAnchor) {
            hideAnchor = side;
            saveState();
        }
    }

    public static void resetHideAnimForScreenOpen() {
        // Lets LeiPanelHide choose whether a newly opened screen starts expanded or collapsed for
        // the current auto-hide setting.
        setHideState(LeiPanelHide.initialExpanded(autoHide));
    }

    /** 直接设为完全展开或完全收起（不落盘）。 */
    private static void setHideState(boolean expanded) {
        // Also zeroes the collapse offsets, so the panel sits at its static position until
        // updateHide recomputes them.
        hideAuto.expanded = expanded;
        hideAuto.leaveAt = 0L;
        hideProgress = expanded ? 1f : 0f;
        hideDx = 0;
        hideDy = 0;
    }

    private static int[] containerRect() {
        // Container bounds as {left, top, width, height}, or null on any screen that is not a
        // container screen; stepHide receives it as its container area.
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.screen instanceof AbstractContainerScreen<?> acs) {
            return new int[]{acs.getGuiLeft(), acs.getGuiTop(), acs.getXSize(), acs.getYSize()};
        }
        return null;
    }

    /** 每帧推进：计算收起位移、判定展开/收起、推进动画。 */
    private static void updateHide(int containerLeft, int screenWidth, int screenHeight, int mouseX, int mouseY) {
        // When auto-hide is inactive, the panel is forced open and the timestamp is kept current,
        // so switching it on later does not start with a stale frame gap.
        long now = System.currentTimeMillis();
        if (!hideOn()) {
            setHideState(true);
            hideFrameAt = now;
            return;
        }
        // Collapse offsets and the handle rect come from the static group box and the anchor side,
        // so they follow the panel when it moves or resizes.
        int[] box = staticGroupBox(containerLeft, resolvedContainerWidth, screenWidth, screenHeight);
        int groupW = box[2] - box[0];
        int groupH = box[3] - box[1];
        hideDx = LeiPanelHide.collapseDx(hideAnchor, box[0], groupW, screenWidth);
        hideDy = LeiPanelHide.collapseDy(hideAnchor, box[1], groupH, screenHeight);
        int[] handle = LeiPanelHide.handleRect(hideAnchor, box[0], box[1], groupW, groupH, screenWidth, screenHeight);
        // Typing in the search bar keeps the panel open and clears the leave time, so it does not
        // collapse while the user types.
        if (LeiSearchBar.searchFocused) {
            hideAuto.expanded = true;
            hideAuto.leaveAt = 0L;   // 打字时保持展开
        } else {
            LeiPanelHide.stepHide(hideAuto, mouseX, mouseY, handle, box, containerRect(), now, 400L);
        }
        // The frame gap is clamped to 0..120 ms and one full sweep takes 120 ms. A 60 ms frame
        // moves progress by 0.5, and a 500 ms stall is clamped to 120, finishing the motion in one
        // frame.
        long dt = hideFrameAt == 0L ? 0L : Math.max(0L, Math.min(120L, now - hideFrameAt));
        hideFrameAt = now;
        float step = dt / 120.0f;   // 收放同速，120ms 走完
        float target = hideAuto.expanded ? 1f : 0f;
        // Moves toward the target from either side without overshooting it.
        hideProgress = target > hideProgress
                ? Math.min(target, hideProgress + step)
                : Math.max(target, hideProgress - step);
    }

    /** 自动 dock 判定：是否贴容器右侧。 */
    public static boolean autoDockRight(int containerLeft, int containerWidth, int screenWidth, int screenHeight) {
        // Measures with the same safe left and width fallback as the fit functions, so the chosen
        // side agrees with the scale computed afterwards.
        int left = safeContainerLeft(containerLeft);
        int width = containerWidth > 0 ? containerWidth : centeredContainerWidth(left, screenWidth);
        return LeiPanelFit.autoDockRight(left, width, screenWidth, screenHeight, BOOK_W,
                LeiLayout.bookH(), LeiLayout.tabXOffset(), toolbarBlockH(), PANEL_GAP, PANEL_EDGE_PAD, PANEL_SCALE_STEP);
    }

    /** 按当前 dockMode 解析实际贴边：AUTO 才测量，写入 dockRight。 */
    public static void resolveDock(int containerLeft, int containerWidth, int screenWidth, int screenHeight) {
        // Stores the width for the remembered-width overloads, with negatives turned into 0. RIGHT
        // gives right, AUTO measures, and LEFT or any other value gives left.
        resolvedContainerWidth = Math.max(0, containerWidth);
        final boolean right = switch (dockMode) {
            case DOCK_RIGHT -> true;
            case DOCK_AUTO -> autoDockRight(containerLeft, resolvedContainerWidth, screenWidth, screenHeight);
            default -> false;
        };
        dockRight = right;
    }

    /** 循环切换 dock mode 并立即解析一次。 */
    public static int cycleDockMode(int containerLeft, int containerWidth, int screenWidth, int screenHeight) {
        // Moves LEFT to RIGHT to AUTO and back to LEFT, and re-resolves at once so the next frame
        // already uses the new side. It does not save.
        dockMode = (dockMode + 1) % 3;
        resolveDock(containerLeft, containerWidth, screenWidth, screenHeight);
        return dockMode;
    }

    /** 调整/定位模式（不落盘）。 */
    public static boolean adjustMode = false;

    /**
     * Filled by beginInput before each render and input event, and include the collapse offset.
     */
    private static int inX0, inY0;   // 本次输入的面板原点（屏幕坐标，含收起位移）

    public static void beginCustomLayout(int containerLeft, int screenWidth, int screenHeight) {
        // Remembered-width form; it does nothing when the layout is already custom.
        beginCustomLayout(containerLeft, resolvedContainerWidth, screenWidth, screenHeight);
    }

    /** 从自动布局转为自定义布局：以当前位置与缩放为起点。 */
    public static void beginCustomLayout(int containerLeft, int containerWidth, int screenWidth, int screenHeight) {
        // Turns the current auto position into custom offsets, so the panel does not jump when a
        // drag or resize starts. The fit scale is raised to at least 0.6, and dx/dy are the
        // current position minus the custom base: an auto panel at x=40 with base 51 gets
        // panelDx=-11.
        if (panelCustomized) {
            return;
        }
        int curX = panelX(containerLeft, containerWidth, screenWidth, screenHeight);
        int curY = panelY(containerLeft, screenWidth, screenHeight);
        float s = defaultFitScale(containerLeft, containerWidth, screenWidth, screenHeight);
        if (s < PANEL_SCALE_MIN) {
            s = PANEL_SCALE_MIN;
        }
        int left = safeContainerLeft(containerLeft);
        int baseX = customBaseX(left, containerWidth > 0 ? containerWidth : centeredContainerWidth(left, screenWidth),
                screenWidth);
        if (baseX < 0) {
            baseX = (screenWidth - BOOK_W) / 2;
        }
        // Same centered base that customBaseY computes, so panelYAt reproduces the current Y.
        int baseY = (screenHeight - LeiLayout.bookH()) / 2;
        panelCustomized = true;
        panelScale = Math.max(PANEL_SCALE_MIN, Math.min(PANEL_SCALE_MAX, s));
        panelDx = curX - baseX;
        panelDy = curY - baseY;
    }

    public static void resetPanelLayout() {
        // Returns to auto fit with no offset, unit scale and no stretch; callers decide whether to
        // save.
        panelDx = 0;
        panelDy = 0;
        panelScale = 1.0f;
        LeiLayout.setStretchH(0);
        panelCustomized = false;
    }

    public static int[] panelBox(int containerLeft, int screenWidth, int screenHeight) {
        // Remembered-width form of the group box, including collapse offsets.
        return panelBox(containerLeft, resolvedContainerWidth, screenWidth, screenHeight);
    }

    /** 面板组包围盒 {left, top, right, bottom}，含收起位移。 */
    public static int[] panelBox(int containerLeft, int containerWidth, int screenWidth, int screenHeight) {
        // The static box is shifted by the current collapse offsets, and a new array is made only
        // when an offset is non-zero.
        int[] box = staticGroupBox(containerLeft, containerWidth, screenWidth, screenHeight);
        int ox = hideOffsetX();
        int oy = hideOffsetY();
        return ox == 0 && oy == 0 ? box : new int[]{box[0] + ox, box[1] + oy, box[2] + ox, box[3] + oy};
    }

    /** 指定缩放与高度下的面板组包围盒 {left, top, right, bottom}（含导轨与工具栏）。 */
    public static int[] groupBoxAt(int containerLeft, int containerWidth, int screenWidth, int screenHeight,
            float scale, int panelH) {
        // Computes X and Y at the given scale and height. The rail is added on the dock side: at
        // bx 51, scale 1, a 20 px rail, height 166 and by 37, docked left gives {31, 37, 198,
        // 212}, the bottom including the 9 px toolbar.
        int bx = panelXAt(containerLeft, containerWidth, screenWidth, screenHeight, scale);
        int by = panelYAt(screenHeight, panelH, scale);
        int w = Math.round(BOOK_W * scale);
        int h = Math.round(panelH * scale);
        int railPx = Math.round(LeiLayout.tabXOffset() * scale);
        int left = dockRight ? bx : bx - railPx;
        int right = dockRight ? bx + w + railPx : bx + w;
        int toolbarBottom = by + h + Math.round(toolbarBlockH() * scale);
        return new int[]{left, by, right, toolbarBottom};
    }

    public static int[] groupBoxAt(int containerLeft, int screenWidth, int screenHeight, float scale, int panelH) {
        return groupBoxAt(containerLeft, resolvedContainerWidth, screenWidth, screenHeight, scale, panelH);
    }

    private static int[] staticGroupBox(int containerLeft, int containerWidth, int screenWidth, int screenHeight) {
        // Group box at the current effective scale and panel height, without collapse offsets; the
        // auto-hide math relies on it so collapsing does not feed back into its own inputs.
        return groupBoxAt(containerLeft, containerWidth, screenWidth, screenHeight,
                effectiveScale(containerLeft, containerWidth, screenWidth, screenHeight), LeiLayout.bookH());
    }

    public static void clampPanel(int containerLeft, int screenWidth, int screenHeight) {
        // Remembered-width form of the stored-offset clamp.
        clampPanel(containerLeft, resolvedContainerWidth, screenWidth, screenHeight);
    }

    public static void clampPanel(int containerLeft, int containerWidth, int screenWidth, int screenHeight) {
        // Only custom layouts carry offsets. Re-clamping stores offsets that fit the current
        // screen, for example after the window shrinks.
        if (!panelCustomized) {
            return;
        }
        panelDx = clampedDx(containerLeft, containerWidth, screenWidth, screenHeight, panelDx);
        panelDy = clampedDy(containerLeft, screenWidth, screenHeight, panelDy);
    }

    /**
     * Scale recorded by beginInput for converting coordinates; it is never 0 or negative.
     */
    private static float inScale = 1.0f;

    private static void beginInput(int containerLeft, int screenWidth, int screenHeight) {
        // Remembered-width form; it still re-resolves the dock with that width.
        beginInput(containerLeft, resolvedContainerWidth, screenWidth, screenHeight);
    }

    /** 记下本次输入的面板原点与缩放，供屏幕坐标换算为面板本地坐标。 */
    private static void beginInput(int containerLeft, int containerWidth, int screenWidth, int screenHeight) {
        // The dock is resolved first so the origin and scale are computed for the side that is
        // currently in use. The origin includes the collapse offset, matching where render draws.
        resolveDock(containerLeft, containerWidth, screenWidth, screenHeight);
        inX0 = panelX(containerLeft, containerWidth, screenWidth, screenHeight) + hideOffsetX();
        inY0 = panelY(containerLeft, screenWidth, screenHeight) + hideOffsetY();
        float s = effectiveScale(containerLeft, containerWidth, screenWidth, screenHeight);
        inScale = s <= 0.0f ? 1.0f : s;
    }

    private static boolean inputScaled() {
        // Scales within 0.001 of 1 count as unscaled; then local coordinates stay in screen space
        // and the origin is passed as the panel position.
        return Math.abs(inScale - 1.0f) > 0.001f;
    }

    public static int inputBx() {
        // When scaled, localX and localY already subtract the origin, so handlers get a panel
        // origin of 0; when unscaled they get the screen origin.
        return inputScaled() ? 0 : inX0;
    }

    public static float inputScale() {
        // Effective scale recorded for this input event.
        return inScale;
    }

    public static int inputOriginX() {
        // Screen-space panel origin, including the collapse offset.
        return inX0;
    }

    public static int inputOriginY() {
        return inY0;
    }

    public static int localMouseX() {
        // Mouse position as converted in the last render, or -1 before the first frame.
        return frameMouseX;
    }   // 本帧面板绘制坐标系下的鼠标位置

    public static int localMouseY() {
        return frameMouseY;
    }

    /**
     * Set after the pose transform in render, so they match the coordinates the panel drew in.
     */
    private static int frameMouseX = -1, frameMouseY = -1;
    /** 上次布局诊断签名（变了才记）。 */
    private static String lastLayoutDiag;
    /**
     * Upper bound on escape attempts in resetToHub, so a view that keeps accepting escape cannot
     * loop forever.
     */
    private static final int HUB_RESET_MAX_STEPS = 64;

    public static int inputBy() {
        // Y counterpart of inputBx, with the same scaled or unscaled rule.
        return inputScaled() ? 0 : inY0;
    }

    private static double localX(double mx) {
        // For example origin 100 and scale 2 turn mx 150 into 25; when unscaled the value passes
        // through unchanged.
        return inputScaled() ? (mx - inX0) / inScale : mx;
    }

    private static double localY(double my) {
        return inputScaled() ? (my - inY0) / inScale : my;
    }

    /** 只分发给工具栏（左/右键）。 */
    public static boolean clickToolbarOnly(double mx, double my, int button, int containerLeft, int screenWidth, int screenHeight) {
        // Only left and right buttons reach the toolbar; other buttons are not consumed.
        if (button != 0 && button != 1) {
            return false;
        }
        beginInput(containerLeft, screenWidth, screenHeight);
        return LeiToolbar.mouseClicked(localX(mx), localY(my), button, inputBx(), inputBy());
    }

    /** 是否落在面板组的可见矩形内。 */
    public static boolean insideGroupRect(double mx, double my, int containerLeft, int screenWidth, int screenHeight) {
        // Uses the clipped rectangle in {x, y, w, h} form, so it is false when the panel is not
        // visible, hidden by fit, or almost entirely off screen.
        int[] r = groupRectForCompat(containerLeft, screenWidth, screenHeight);
        return r != null && mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
    }

    /** 是否落在面板组包围盒内（面板因过小隐藏时为 false）。 */
    public static boolean isInsidePanel(double mx, double my, int containerLeft, int screenWidth, int screenHeight) {
        // Unlike insideGroupRect this does not check visibility and uses the unclipped box, which
        // may extend past the screen.
        if (hiddenByFit(containerLeft, screenWidth, screenHeight)) {
            return false;
        }
        int[] box = panelBox(containerLeft, screenWidth, screenHeight);
        return mx >= box[0] && mx < box[2] && my >= box[1] && my < box[3];
    }

    private static boolean isOverRail(double mx, double my, int bx, int by) {
        // Expects unscaled panel-local coordinates, with bx and by as the panel origin in the same
        // space.
        int[] rail = railBounds(bx, by);
        return mx >= rail[0] && mx < rail[0] + rail[2] && my >= rail[1] && my < rail[1] + rail[3];
    }

    /** 导轨包围盒 {x, y, w, h}：挨着面板一侧，高同面板。 */
    static int[] railBounds(int bx, int by) {
        // Unscaled rail rect next to the dock side at full panel height. Docked left with the
        // panel at bx 0 and a 20 px rail it starts at x=-20, which lies inside the scaled pose.
        int railW = LeiLayout.tabXOffset();
        int x = dockRight ? bx + BOOK_W : bx - railW;
        return new int[]{x, by, railW, LeiLayout.bookH()};
    }

    private static void renderFitHiddenHint(GuiGraphics graphics, Minecraft mc) {
        // Drawn in screen space without the panel transform; the box width follows the translated
        // text width times HINT_FACTOR.
        Component tip = Component.translatable("gui.lazy_enough_items.panel_fit_hidden");
        int w = Math.round(mc.font.width(tip) * HINT_FACTOR);
        graphics.fill(HINT_BOX_PAD, HINT_BOX_PAD, HINT_BOX_SLACK + w, HINT_BOX_BOTTOM, -869385396);
        LeiRenderUtil.drawScaledText(graphics, mc, tip, HINT_OFF, HINT_OFF, -1, HINT_FACTOR);
    }

    /**
     * The layout accessors below expose the current custom layout so it can be captured and
     * restored together with applyPanelLayout.
     */
    public static int[] panelLayout() {
        return new int[]{panelDx, panelDy};
    }

    public static float panelLayoutScale() {
        return panelScale;
    }

    public static int panelLayoutStretch() {
        return LeiLayout.stretchH();
    }

    public static boolean panelLayoutCustomized() {
        return panelCustomized;
    }

    public static void applyPanelLayout(int dx, int dy, float scale, boolean customized, int stretchH) {
        // The scale is clamped like in applyGeometry, but custom mode is taken as given rather
        // than inferred from the values, and nothing is saved.
        panelDx = dx;
        panelDy = dy;
        panelScale = scale <= 0.01f ? 1.0f : Math.max(PANEL_SCALE_MIN, Math.min(PANEL_SCALE_MAX, scale));
        LeiLayout.setStretchH(stretchH);
        panelCustomized = customized;
    }

    /** 当前缩放下面板还能拉长的最大高度。 */
    public static int maxStretchH(int containerLeft, int screenWidth, int screenHeight) {
        // Works in unscaled units: the screen height minus 8, divided by the scale, minus the
        // toolbar and 166, and never below 0. Screen 300 at scale 1.5 gives round(292/1.5)=195,
        // minus 9 is 186, minus 166 is 20. A near-zero scale returns 240.
        float s = effectiveScale(containerLeft, screenWidth, screenHeight);
        if (s <= 0.01f) {
            return 240;
        }
        int avail = Math.round((screenHeight - 8) / s) - toolbarBlockH();
        return Math.max(0, avail - 166);
    }

    /** 供兼容层避让的面板组屏幕矩形 {x, y, w, h}；不可见、因过小隐藏或裁剪后过小时为 null。 */
    public static int[] groupRectForCompat(int containerLeft, int screenWidth, int screenHeight) {
        // Null when the panel is not visible or hidden by fit. Otherwise the box is clipped to the
        // screen and returned as {x, y, w, h}.
        if (!visible || hiddenByFit(containerLeft, screenWidth, screenHeight)) {
            return null;
        }
        int[] pb = panelBox(containerLeft, screenWidth, screenHeight);
        int x0 = Math.max(0, pb[0]);
        int y0 = Math.max(0, pb[1]);
        int x1 = Math.min(screenWidth, pb[2]);
        int y1 = Math.min(screenHeight, pb[3]);
        // A clipped side under 2 px counts as off screen; for example box {-30, 10, 150, 200} on
        // 400x300 gives {0, 10, 150, 190}.
        if (x1 - x0 < 2 || y1 - y0 < 2) {
            return null;
        }
        return new int[]{x0, y0, x1 - x0, y1 - y0};
    }

    /** 布局诊断：尺寸/左缘/缩放/模式/面板矩形任一变化时记一条。 */
    private static void logLayoutDiag(Minecraft mc, int containerLeft, int screenWidth, int screenHeight, float scale, boolean customized, boolean hidden) {
        // A missing window logs a GUI scale of 0. The signature, such as
        // "120/427x240/100/d/31,37,167x175", is rebuilt every frame, but a line is only logged
        // when it differs from the previous one.
        double guiScale = mc.getWindow() == null ? 0 : mc.getWindow().getGuiScale();
        int[] pr = groupRectForCompat(containerLeft, screenWidth, screenHeight);
        int[] panelRect = pr == null ? new int[]{0, 0, 0, 0} : pr;
        String sig = containerLeft + "/" + screenWidth + "x" + screenHeight + "/" + Math.round(scale * 100)
                + (customized ? "/c" : "/d") + (hidden ? "/h" : "") + "/" + panelRect[0] + "," + panelRect[1] + ","
                + panelRect[2] + "x" + panelRect[3];
        if (sig.equals(lastLayoutDiag)) {
            return;
        }
        lastLayoutDiag = sig;
        LeiDiag.info("[LEI诊断] 面板布局：界面尺寸 ×{}，逻辑 {}×{}，容器左缘 {}{}，整组缩放 {}%，模式={}{}；面板矩形 x={} y={} {}x{}",
                guiScale, screenWidth, screenHeight, containerLeft,
                safetyPad() > 0 ? "（模组容器，左侧安全边距 " + safetyPad() + " → 布局左缘 " + safeContainerLeft(containerLeft) + "）" : "",
                Math.round(scale * 100), customized ? "自定义" : "默认", hidden ? "，已隐藏（界面尺寸过大放不下）" : "",
                panelRect[0], panelRect[1], panelRect[2], panelRect[3]);
    }

    // 绘制

    public static void render(GuiGraphics graphics, int containerLeft, int containerWidth, int screenWidth, int screenHeight, int mouseX, int mouseY) {
        // This overload receives the real container width and resolves the dock with it before
        // drawing, which also stores it for the remembered-width overloads.
        resolveDock(containerLeft, containerWidth, screenWidth, screenHeight);
        render(graphics, containerLeft, screenWidth, screenHeight, mouseX, mouseY);
    }

    /** 检测到 JEI/EMI/REI 时提示一次（已提示标记随状态落盘）。 */
    private static void maybeShowThirdPartyHint() {
        // Runs every frame until the flag is set. Detection failure returns without setting it, so
        // the check and its warning run again on the next frame.
        if (thirdPartyHintShown) {
            return;
        }
        java.util.List<String> names = new java.util.ArrayList<>(3);
        try {
            ModList mods = ModList.get();
            if (mods.isLoaded("jei")) {
                names.add("JEI");
            }
            if (mods.isLoaded("emi")) {
                names.add("EMI");
            }
            if (mods.isLoaded("roughlyenoughitems")) {
                names.add("REI");
            }
        } catch (Throwable ignored) {
            LOGGER.warn("[LEI降级] 同类展示模组检测不可用（ModList 未装/不可用 ⇒ 按未检测到走默认，不提示）", ignored);
            return;
        }
        // With none of the three mods loaded the flag stays false, and the check keeps running
        // each frame.
        if (names.isEmpty()) {
            return;
        }
        // The flag is set before the hint is shown and saved through LeiPanelService.saveState, so
        // the hint is not repeated in later sessions.
        thirdPartyHintShown = true;
        LeiHints.show(Component.translatable("gui.lazy_enough_items.lei.thirdparty_hint", String.join(" / ", names)));
        LeiDiag.info("[LEI诊断] 检测到同类展示模组：{} —— 已提示一次（建议只留一个）", names);
        LeiPanelService.saveState();   // 记住已提示
    }

    /** @param containerLeft 容器左缘 @param screenWidth 屏宽 @param screenHeight 屏高 */
    public static void render(GuiGraphics graphics, int containerLeft, int screenWidth, int screenHeight, int mouseX, int mouseY) {
        // An invisible panel skips everything, including the third-party check and the hover
        // reset.
        if (!visible) {
            return;
        }

        maybeShowThirdPartyHint();
        // Per-frame flags are cleared before drawing, so only what is drawn this frame can set
        // them again.
        LeiSearchBar.clearSuggestHit();   // 逐帧清
        LeiRenderUtil.moduleButtonHovered = false;   // 逐帧清，绘制中悬停时重新置位
        var mc = Minecraft.getInstance();
        hoveredStack = ItemStack.EMPTY;
        // Records origin and scale before drawing, so input methods called between frames use the
        // same geometry that was drawn.
        beginInput(containerLeft, screenWidth, screenHeight);

        // The scale is computed once for this frame; in auto layout a scale below the floor means
        // the group cannot fit and only the hint is drawn.
        float scale = effectiveScale(containerLeft, screenWidth, screenHeight);
        // 自动缩放低于下限 = 放不下整组面板，只显示提示
        boolean hidden = !panelCustomized && scale < PANEL_SCALE_FIT_MIN;
        logLayoutDiag(mc, containerLeft, screenWidth, screenHeight, scale, panelCustomized, hidden);
        // Auto-hide advances even when the panel ends up hidden or only the adjust view is drawn,
        // so its timing stays continuous.
        updateHide(containerLeft, screenWidth, screenHeight, mouseX, mouseY);
        // 调整模式：先画遮罩、网格、HUD 预览与容器框
        if (adjustMode) {
            graphics.pose().pushPose();
            graphics.pose().translate(0, 0, 350);
            LeiPanelAdjustView.renderSideCovers(graphics, screenWidth, screenHeight);
            LeiPanelAdjustView.renderGrid(graphics, screenWidth, screenHeight);
            if (LeiPanelAdjustView.hudInScope()) {
                LeiPanelAdjustView.renderRealHud(graphics, mc);
            }
            LeiPanelAdjustView.renderContainerBox(graphics, mc);
            graphics.pose().popPose();
        }
        // When the panel itself is outside the adjust scope, only the adjust view is drawn and the
        // panel body is skipped.
        if (adjustMode && !LeiPanelAdjustView.panelInScope()) {
            LeiPanelAdjustView.render(graphics, mc, containerLeft, screenWidth, screenHeight, mouseX, mouseY);
            return;
        }
        // A panel hidden by fit draws only the hint in screen space.
        if (hidden) {
            renderFitHiddenHint(graphics, mc);
            return;
        }
        int bx = panelX(containerLeft, screenWidth, screenHeight);
        int by = panelY(containerLeft, screenWidth, screenHeight);
        int offX = hideOffsetX();
        int offY = hideOffsetY();
        // Screen-space mouse values are kept for the adjust view, which is drawn after the pose is
        // popped.
        int screenMouseX = mouseX, screenMouseY = mouseY;

        var pose = graphics.pose();
        pose.pushPose();
        pose.translate(0, 0, 400); // 抬到容器内容之上
        // Under scale or a collapse offset the pose moves to the panel origin and scales, and the
        // mouse is converted into the same local space. bx 50, offX -30, scale 2 and mouseX 80
        // give floor((80-50+30)/2) = 30.
        if (Math.abs(scale - 1.0f) > 0.001f || offX != 0 || offY != 0) {
            // 缩放或位移时改用面板本地坐标
            pose.translate(bx + offX, by + offY, 0);
            pose.scale(scale, scale, 1f);
            mouseX = (int) Math.floor((mouseX - bx - offX) / scale);
            mouseY = (int) Math.floor((mouseY - by - offY) / scale);
            bx = 0;
            by = 0;
        }

        // 面板背景 + 1px 深色边框
        graphics.fill(bx, by, bx + BOOK_W, by + LeiLayout.bookH(), -1512206);
        // A 1 px dark border and a 1 px inner outline are drawn inside the background, all at the
        // unscaled BOOK_W by current panel height.
        int darkFrame = -13747380;
        graphics.fill(bx, by, bx + BOOK_W, by + 1, darkFrame);                        // 上
        graphics.fill(bx, by + LeiLayout.bookH() - 1, bx + BOOK_W, by + LeiLayout.bookH(), darkFrame);   // 下
        graphics.fill(bx, by, bx + 1, by + LeiLayout.bookH(), darkFrame);             // 左
        graphics.fill(bx + BOOK_W - 1, by, bx + BOOK_W, by + LeiLayout.bookH(), darkFrame); // 右
        // 内圈描边
        graphics.fill(bx + 1, by + 1, bx + BOOK_W - 1, by + 2, -12167316);
        graphics.fill(bx + 1, by + LeiLayout.bookH() - 2, bx + BOOK_W - 1, by + LeiLayout.bookH() - 1, -12167316);
        graphics.fill(bx + 1, by + 1, bx + 2, by + LeiLayout.bookH() - 1, -12167316);
        graphics.fill(bx + BOOK_W - 2, by + 1, bx + BOOK_W - 1, by + LeiLayout.bookH() - 1, -12167316);

        LeiRenderUtil.drawInsetBevel(graphics, bx + 1, by + 1, BOOK_W - 2, LeiLayout.bookH() - 2);

        // Stored after the transform, so localMouseX and localMouseY are in the same space the
        // views draw in.
        frameMouseX = mouseX;
        frameMouseY = mouseY;

        // While the search bar asks for it, item tooltips are suppressed for the whole frame,
        // before any view draws.
        if (LeiSearchBar.suppressItemTooltip()) {
            LeiRenderUtil.suppressTooltipsThisFrame();
        }

        // Later calls draw on top: the view stack first, then the meta editor, the suggestion
        // overlay (skipped in adjust mode), the toolbar and finally the tab rail.
        LeiViewStack.render(graphics, mc, bx, by, mouseX, mouseY); // 页视栈
        LeiMetaEditView.render(graphics, mc, bx, by, mouseX, mouseY);
        // 补全下拉浮层
        if (!adjustMode) LeiSearchBar.renderSuggestOverlay(graphics, mc, bx, by, mouseX, mouseY);
        // Toolbar and rail draw after the views, so they stay on top of page content.
        LeiToolbar.render(graphics, mc, bx, by, mouseX, mouseY);
        int[] rail = railBounds(bx, by);
        LeiTabBar.renderTabRail(graphics, mc, bx, by, mouseX, mouseY, rail[0]); // 纵向 tab 导轨

        // The pose is popped before the adjust view, so that view draws in plain screen space with
        // the screen mouse.
        pose.popPose();

        if (adjustMode) {
            LeiPanelAdjustView.render(graphics, mc, containerLeft, screenWidth, screenHeight, screenMouseX, screenMouseY);
        }
    }

    // 鼠标事件

    public static boolean mouseReleased(double mx, double my, int containerLeft, int screenWidth, int screenHeight) {
        // Converts to local coordinates first, since both drag kinds hit-test cells inside the
        // panel.
        beginInput(containerLeft, screenWidth, screenHeight);
        double smx = mx, smy = my;
        mx = localX(mx);
        my = localY(my);

        // 导轨拖动中松开：落在某 tab 上则把拖动项移到那里（仅同模式内）
        if (LeiItemSource.dragRailIndex >= 0) {
            // A rail drag is only applied while the nav mode is the one it started in; otherwise
            // the drop is ignored but still ends the drag.
            int bx = inputBx(), by = inputBy();
            int tx = railBounds(bx, by)[0];
            // This local count of visible rail rows shadows the visible field inside this block.
            int visible = LeiLayout.railVisibleCount();
            int from = LeiItemSource.dragRailIndex;
            if (LeiItemSource.navMode == LeiItemSource.dragRailMode) {
                List<LeiItemSource.NavEntry> navs = LeiItemSource.navEntries();
                int to = -1;
                for (int i = 0; i < visible; i++) {
                    int ty = by + LeiLayout.tabStartY() + i * LeiLayout.tabSpacing();
                    if (mx >= tx && mx < tx + LeiLayout.tabW() && my >= ty && my < ty + LeiLayout.tabH()) {
                        int index = LeiTabBar.tabScrollOffset + i;
                        if (index >= 0 && index < navs.size()) {
                            to = index;
                        }
                        // The first row under the pointer ends the search, even when its index is
                        // past the entry list.
                        break;
                    }
                }
                if (to >= 0) {
                    LeiItemSource.moveRailEntry(navs, from, to);
                }
            }
            // Drag state is cleared and saved on every rail release, and the release is consumed
            // whether or not anything moved.
            LeiItemSource.dragRailIndex = -1;
            LeiItemSource.dragRailMode = -1;
            saveState();
            return true;
        }
        // Without a pinned-item drag in progress the release is not consumed.
        if (LeiItemSource.dragPinnedId == null) {
            return false;
        }
        // 钉住物品拖动中松开：落在另一个钉住物品上则插到它的位置
        int bx = inputBx(), by = inputBy();
        // Drops are only checked on the non-hub item grid; on the hub the drag simply ends.
        if (!isHubTab()) {
            List<ItemStack> list = LeiItemSource.currentItems();
            if (!list.isEmpty()) {
                CellGrid grid = CellGrid.standard(bx, by, LeiGrid.gridDrawnRows(list.size(),  scrollOffset));
                int[] cell = grid.cellAt(mx, my);
                if (cell != null) {
                    int index = (scrollOffset + cell[1]) * grid.cols() + cell[0];
                    if (index >= 0 && index < list.size()) {
                        ItemStack target = list.get(index);
                        if (LeiItemSource.isPinned(target) && !LeiItemSource.itemKey(target).equals(LeiItemSource.dragPinnedId)) {
                            // The dragged key is removed first and then inserted at the target's
                            // index, so it lands just before the target. Pins [A,B,C,D] with A
                            // dropped on C become [B,A,C,D].
                            LeiItemSource.pinnedItems.remove(LeiItemSource.dragPinnedId);
                            int to = LeiItemSource.pinnedItems.indexOf(LeiItemSource.itemKey(target));
                            // If the target key is not found in the list after removal, the
                            // dragged key goes to the front.
                            LeiItemSource.pinnedItems.add(to < 0 ? 0 : to, LeiItemSource.dragPinnedId);
                            LeiItemSource.markPinnedChanged();
                            saveState();
                        }
                    }
                }
            }
        }
        // Any pinned drag ends on release, wherever the pointer is.
        LeiItemSource.dragPinnedId = null;
        return true;
    }

    public static boolean mouseClicked(double mx, double my, int button, int containerLeft, int screenWidth,
            int screenHeight) {
        // Adjust mode takes every click in screen coordinates, before any conversion or other
        // handler.
        if (adjustMode) {
            return LeiPanelAdjustView.mouseClicked(mx, my, button, containerLeft, screenWidth, screenHeight);
        }
        // The click sound depends on the hover flag set while drawing the last frame, so it plays
        // before the click is dispatched.
        if (button == 0 && LeiRenderUtil.moduleButtonHovered) {
            LeiRenderUtil.playButtonClick();
        }
        beginInput(containerLeft, screenWidth, screenHeight);
        mx = localX(mx);
        my = localY(my);
        int bx = inputBx();
        int by = inputBy();
        if (inputScaled()) {
            bx = 0;
            by = 0;
        }
        // The toolbar gets first chance at left and right clicks.
        if ((button == 0 || button == 1) && LeiToolbar.mouseClicked(mx, my, button, bx, by)) {
            return true;
        }
        // Focus is read before the suggestion dropdown and the unfocus step, so a right click can
        // still tell that the search bar was focused.
        boolean wasSearchFocused = LeiSearchBar.searchFocused;
        if (LeiSearchBar.hitSuggestDropdown(mx, my)) {
            return true;
        }
        // Any click the dropdown did not take unfocuses the search bar; the handlers below can
        // focus it again.
        LeiSearchBar.searchFocused = false;
        // 聚焦搜索时右键：检索词退一级
        if (wasSearchFocused && button == 1 && isHubTab() && (!LeiSearchBar.searchText.toString().trim().isEmpty()
                || my < by + LeiLayout.hubItemAreaTop())) {
            // Right click while focused on the hub, with text present or above the item area,
            // steps the query back one level; a null result leaves it empty, and focus is
            // restored.
            String back = LeiSuggestLogic.backOneLevel(LeiSearchBar.searchText.toString());
            LeiSearchBar.searchText.setLength(0);
            if (back != null) {
                LeiSearchBar.searchText.append(back);
            }
            LeiSearchIndex.cachedSearchHits = null;
            LeiSearchBar.searchFocused = true;
            saveState();
            return true;
        }
        Player player = Minecraft.getInstance().player;
        // The creative carry rules apply only in the creative inventory screen with a creative
        // player.
        boolean creativeInv = player != null && player.isCreative()
                && Minecraft.getInstance().screen instanceof CreativeModeInventoryScreen;
        boolean creativeCarryBlank = false;
        // 创造模式手持物品时点击同种物品：叠加数量（Shift 加满一组）；点在别处则清空手持
        if (creativeInv && !LeiViewStack.is(LeiView.STORAGE) && !LeiViewStack.is(LeiView.RECIPE)
                && !player.containerMenu.getCarried().isEmpty()) {
            // Applies outside the storage and recipe views when something is held. Clicking the
            // held item's own cell adds 1, or with Shift up to a full stack: holding 10 stone with
            // a max of 64 adds min(64, 54) = 54.
            ItemStack carried = player.containerMenu.getCarried();
            if (!isHubTab()) {
                List<ItemStack> list = LeiItemSource.currentItems();
                if (!list.isEmpty()) {
                    CellGrid grid = CellGrid.standard(bx, by, LeiGrid.gridDrawnRows(list.size(), scrollOffset));
                    int[] cell = grid.cellAt(mx, my);
                    if (cell != null) {
                        int index = (scrollOffset + cell[1]) * grid.cols() + cell[0];
                        if (index >= 0 && index < list.size()) {
                            ItemStack item = list.get(index);
                            if (carried.is(item.getItem())) {
                                int add = Screen.hasShiftDown() ? item.getMaxStackSize() : 1;
                                add = Math.min(add, item.getMaxStackSize() - carried.getCount());
                                if (add > 0) {
                                    carried.grow(add);
                                    player.containerMenu.setCarried(carried);
                                }
                                // A matching click is always consumed, even when the stack is
                                // already full and nothing is added.
                                return true;
                            }
                        }
                    }
                }
            }
            // Held item did not match the clicked cell; it is cleared at the end only if no
            // handler below consumes the click first.
            creativeCarryBlank = true;
        }
        // The meta editor is modal and gets every remaining click, returning its own result.
        if (LeiMetaEditView.active()) {
            return LeiMetaEditView.mouseClicked(mx, my, button, bx, by);
        }
        // The rail comes before the view stack, so it stays usable while any page is open.
        if (handleTabRailClick(mx, my, button, bx, by)) {
            return true;
        }
        // A null or false result from the view stack falls through to the next handler; only true
        // returns.
        Boolean viewHandled = LeiViewStack.mouseClicked(mx, my, button, bx, by);
        if (viewHandled != null && viewHandled) {
            return viewHandled;
        }
        if (LeiFavManageView.showing() && LeiFavManageView.mouseClicked(mx, my, button, bx, by)) {
            return true;
        }
        // The main grid and hub handlers only run when the hub view is on top of the stack.
        boolean hubOnTop = LeiViewStack.is(LeiView.HUB);
        if (hubOnTop) {
            if (handleMainGridClick(mx, my, button, bx, by)) {
                return true;
            }
            if (handleHubClick(mx, my, button, bx, by)) {
                return true;
            }
        }
        if (creativeCarryBlank) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
        }
        // Clicks that reach this point are consumed even if nothing handled them.
        return true;
    }

    private static boolean hitHubCard(double mx, double my, int bx, int cardRowY, int slot) {
        // Cards are 25 by 22 px at the slot's X offset within the card row.
        int x = bx + LeiLayout.hubCardX(slot);
        return mx >= x && mx < x + 25 && my >= cardRowY && my < cardRowY + 22;
    }

    private static boolean handleHubClick(double mx, double my, int button, int bx, int by) {
        // Hub-only; on other tabs the click is left to the caller.
        if (!isHubTab()) {
            return false;
        }
        // 搜索栏行
        int sx = bx + 6 + 1;
        // The search row is 14 px high starting 6 px below the panel top. Button spans are
        // compared against dx, which is relative to the search box, and a clear-button start of -1
        // means there is no clear button.
        int sy = by + 6;
        int sw = LeiLayout.contentWidth() - 2;
        if (my >= sy && my < sy + 14) {
            int dx = (int) (mx - sx);
            if (LeiSearchBar.clearBtnStart >= 0 && dx >= LeiSearchBar.clearBtnStart && dx < LeiSearchBar.clearBtnEnd) {
                LeiSearchBar.clearSearch();
                return true;
            }
            // Help segments are checked from index 2 down to 0, and each one opens its template.
            if (dx >= LeiSearchBar.helpSegStart[2] && dx < LeiSearchBar.helpSegEnd[2]) {
                LeiSearch.openTemplate(2);
                return true;
            }
            if (dx >= LeiSearchBar.helpSegStart[1] && dx < LeiSearchBar.helpSegEnd[1]) {
                LeiSearch.openTemplate(1);
                return true;
            }
            if (dx >= LeiSearchBar.helpSegStart[0] && dx < LeiSearchBar.helpSegEnd[0]) {
                LeiSearch.openTemplate(0);
                return true;
            }
            // Clicking the text part left of the help segments focuses the search bar. The "lei"
            // hint span, compared here against mx, replaces the text with "lei:".
            if (mx >= sx && mx < sx + LeiSearchBar.helpSegStart[0]) {
                if (LeiSearchBar.leiHintStart >= 0 && mx >= LeiSearchBar.leiHintStart && mx < LeiSearchBar.leiHintEnd) {
                    LeiSearchBar.searchText.setLength(0);
                    LeiSearchBar.searchText.append("lei:");
                    LeiSearchIndex.cachedSearchHits = null;
                    LeiSearchBar.searchFocused = true;
                    saveState();
                    return true;
                }
                // 以 "lei" 开头但不是模块检索时补成 "lei:" 前缀
                String cur = LeiSearchBar.searchText.toString();
                // Text starting with "lei" that is not yet a module query gets the colon added, so
                // "lei stone" becomes "lei:stone".
                if (cur.startsWith("lei") && !LeiSearchBar.isModuleQuery(cur)) {
                    LeiSearchBar.searchText.setLength(0);
                    LeiSearchBar.searchText.append("lei:").append(cur.substring(3).trim());
                    LeiSearchIndex.cachedSearchHits = null;
                }
                LeiSearchBar.searchFocused = true;
                return true;
            }
        }
        // Any hub click below the search row unfocuses the search bar.
        LeiSearchBar.searchFocused = false;
        // An expanded mod or dimension group takes the whole click and returns its own result.
        if (LeiGrid.modGroup().isExpanded()) {
            return LeiGrid.modGroup().clickExpanded(mx, my, LeiGrid.modGroupItems());
        }
        if (LeiGrid.dimGroup().isExpanded()) {
            return LeiGrid.dimGroup().clickExpanded(mx, my, LeiGrid.dimGroupItems());
        }
        // Open help documents with an empty query take clicks so they do not reach the content
        // below.
        if ((LeiSearch.helpOpen || LeiSearch.gestureHelpOpen || LeiSearch.rulesHelpOpen)
                && LeiSearchBar.searchText.toString().trim().isEmpty()) {
            return true;
        }
        if (LeiKeysView.active) {
            return LeiKeysView.mouseClicked(mx, my, button, bx, by);
        }
        // The card row is checked before the item area, so it cannot be clicked through.
        if (handleHubCardRowClick(mx, my, bx, by)) {
            return true;
        }
        String query = LeiSearchBar.searchText.toString().trim();
        // With an empty query the hub shows a flow grid: default items when nothing is selected or
        // filtered, otherwise the combined list. Either way it scrolls with modScrollOffset.
        if (query.isEmpty()) {
            int sz = LeiLayout.slotSize();
            int gp = 1;
            int cols = Math.max(1, LeiLayout.gridCols());
            int contentY = by + LeiLayout.hubItemAreaTop();
            if (my >= contentY) {
                List<ItemStack> mitems;
                boolean scrollable;
                if (LeiItemSource.selectedNav == null && LeiItemSource.selectedMods.isEmpty()
                        && LeiSearchIndex.ACTIVE_FILTERS.isEmpty()) {
                    mitems = LeiGrid.hubDefaultItems();
                    scrollable = true;
                } else {
                    mitems = LeiGrid.hubCombinedItems();
                    scrollable = true;
                }
                int gy0 = LeiGrid.hubGridTop(by, contentY, mitems.size(), scrollable);
                if (!mitems.isEmpty() && handleFlowItemClick(mx, my, button,
                        new CellGrid(bx + LeiLayout.gridStartX(cols), gy0, sz, gp, LeiLayout.cellNameLine(sz), cols,
                        LeiGrid.hubVisibleRows(by, contentY)), LeiItemSource.modScrollOffset, mitems)) {
                    return true;
                }
            }
            // A right click that no cell took steps back one level; the click is consumed either
            // way.
            if (button == 1) {
                goBack();
            }
            return true;
        }
        // With a query, the click goes to the search-hit layout instead of the flow grid.
        return handleHubSearchHitClick(query, mx, my, button, bx, by);
    }

    /** 首页卡片行：模组组 / 仓库 / 工坊 / 图鉴 / 维度组。 */
    private static boolean handleHubCardRowClick(double mx, double my, int bx, int by) {
        // Card slots are 0 mod group, 1 storage, 2 workshop, 3 codex and 4 dimension group. Clicks
        // in gaps within the 22 px row are consumed.
        int cardRowY = by + LeiLayout.hubCardRowY();
        if (my >= cardRowY && my < cardRowY + 22) {
            if (LeiGrid.modGroup().clickCollapsed(mx, my, bx + LeiLayout.hubCardX(0), cardRowY, LeiGrid.modGroupItems())) {
                return true;
            }
            if (hitHubCard(mx, my, bx, cardRowY, 1)) {
                LeiNav.openStorage();
                return true;
            }
            if (hitHubCard(mx, my, bx, cardRowY, 2)) {
                LeiNav.openWorkshop();
                return true;
            }
            if (hitHubCard(mx, my, bx, cardRowY, 3)) {
                LeiNav.openCodex();
                return true;
            }
            if (LeiGrid.dimGroup().clickCollapsed(mx, my, bx + LeiLayout.hubCardX(4), cardRowY, LeiGrid.dimGroupItems())) {
                return true;
            }
            return true;
        }
        return false;
    }

    private static boolean handleHubSearchHitClick(String query, double mx, double my, int button, int bx, int by) {
        // Every path returns true, so hub clicks with a query are always consumed even when they
        // miss every hit.
        List<LeiSearchSession.SearchHit> hits = LeiSearchIndex.searchHits(query);
        if (!hits.isEmpty()) {
            int index;
            if (LeiSearchBar.isModuleQuery(query)) {
                // 模块检索分上下两区
                int split = Math.max(0, Math.min(LeiSearchIndex.lastLeiSplit, hits.size()));
                // Module queries have two areas split at lastLeiSplit, which is clamped to the hit
                // count: with split 8 and 20 hits the top covers 0..8 and the bottom 8..20.
                index = LeiGrid.resultIndexAt(hits, 0, split, LeiGrid.leiTopSpec(), bx, by, mx, my);
                if (index < 0) {
                    index = LeiGrid.resultIndexAt(hits, split, hits.size(), LeiGrid.leiBottomSpec(), bx, by, mx, my);
                }
            } else if (LeiSearchIndex.creatureQuery(query)) {
                index = LeiGrid.resultIndexAt(hits, 0, hits.size(), LeiGrid.creatureSpec(), bx, by, mx, my);
            } else {
                index = LeiGrid.resultIndexAt(hits, 0, hits.size(), LeiGrid.plainSpec(), bx, by, mx, my);
            }
            if (index >= 0 && index < hits.size()) {
                LeiSearchSession.SearchHit hit = hits.get(index);
                // Item hits: right click hides the item with Ctrl when debug allows it, otherwise
                // takes it (Shift for more). Left click opens the craft target with Shift, pins
                // with Ctrl, or opens the recipe or codex page. Other buttons are consumed without
                // action.
                if (hit.item() != null) {
                    if (button == 1) {
                        if (Screen.hasControlDown() && LeiDebugMode.hideAllowed()) {
                            LeiItemSource.toggleHidden(hit.item().stack());
                            saveState();
                            return true;
                        }
                        LeiItemSource.takeDisplayItem(hit.item().stack(), Screen.hasShiftDown());
                        return true;
                    }
                    if (button == 0) {
                        if (Screen.hasShiftDown()) {
                            LeiNav.openCraftTarget(hit.item().stack());
                            return true;
                        }
                        if (Screen.hasControlDown()) {
                            LeiItemSource.togglePinned(hit.item().stack());
                            saveState();
                            return true;
                        }
                        openItemOrCodex(hit.item().stack());
                    }
                    return true;
                }
                if (button == 0) {
                    // 非物品命中：按 id 前缀分派
                    String hid = hit.mod().modId();
                    // Non-item hits dispatch on the id prefix after stripping it, so "ws#abc"
                    // opens workshop module "abc". An id without a known prefix is treated as a
                    // mod id.
                    LeiDiag.info("[LEI诊断] 非物品命中点击：id={}", hid);
                    if (hid.startsWith("lei#")) {
                        markCodexSearchReturn();
                        LeiSearch.openModule(hid.substring("lei#".length()));
                        return true;
                    }
                    if (hid.startsWith("codex#")) {
                        LeiNav.openCodexEntry(hid.substring("codex#".length()));
                        return true;
                    }
                    if (hid.startsWith("ws#")) {
                        LeiNav.openWorkshopModule(hid.substring("ws#".length()));
                        return true;
                    }
                    if (hid.startsWith("cloud#")) {
                        LeiNav.openCloudMode(hid.substring("cloud#".length()));
                        return true;
                    }
                    // A mod hit selects only that mod and switches to tab 1 with all scrolls reset
                    // and focus cleared.
                    LeiItemSource.selectedMods.clear();
                    LeiItemSource.selectedMods.add(hit.mod().modId());
                    LeiItemSource.modScrollOffset = 0;
                    tabIndex = 1;
                    LeiTabBar.tabScrollOffset = 0;
                    scrollOffset = 0;
                    LeiSearchBar.searchFocused = false;
                    LeiLayout.syncZoomForTab();
                    saveState();
                }
                return true;
            }
        }
        return true;
    }

    private static void creativeCarry(Player player, ItemStack template, int count) {
        ItemStack carry = template.copy();
        carry.setCount(count);
        player.containerMenu.setCarried(carry);
    }

    private static int gridIndexAt(double mx, double my, CellGrid grid, int scrollOffset) {
        // Cells are row-major and shifted by scrolled rows: 9 columns, scroll 2 and cell (3,1)
        // give (2+1)*9+3 = 30. A miss returns -1.
        int[] cell = grid.cellAt(mx, my);
        if (cell == null) {
            return -1;
        }
        return (scrollOffset + cell[1]) * grid.cols() + cell[0];
    }

    private static boolean handleMainGridClick(double mx, double my, int button, int bx, int by) {
        // Only on non-hub tabs and with a non-empty list; otherwise the click falls through to the
        // next handler.
        if (isHubTab()) {
            return false;
        }
        List<ItemStack> list = LeiItemSource.currentItems();
        if (list.isEmpty()) {
            return false;
        }
        CellGrid grid = CellGrid.standard(bx, by, LeiGrid.gridDrawnRows(list.size(), scrollOffset));
        int[] cell = grid.cellAt(mx, my);
        if (cell == null) {
            return false;
        }
        int index = (scrollOffset + cell[1]) * grid.cols() + cell[0];
        if (index >= 0 && index < list.size()) {
            ItemStack item = list.get(index);
            // Right click order: Ctrl hides when allowed, Alt opens the meta editor, Ctrl in debug
            // mode takes the item, then the recipe machine page, and finally taking the item. The
            // first match wins.
            if (button == 1) {
                if (Screen.hasControlDown() && LeiDebugMode.hideAllowed()) {
                    LeiItemSource.toggleHidden(item);
                    saveState();
                    return true;
                }
                if (Screen.hasAltDown()) {
                    LeiMetaEditView.open(item);
                    return true;
                }
                if (LeiDebugMode.on() && Screen.hasControlDown()) {
                    LeiItemSource.takeDisplayItem(item, Screen.hasShiftDown());
                    return true;
                }
                if (LeiNav.openRecipeMachine(item)) {
                    return true;
                }
                LeiItemSource.takeDisplayItem(item, Screen.hasShiftDown());
                return true;
            }
            // Left click: Shift opens the craft target, Ctrl pins, and otherwise the recipe or
            // codex page opens. Other buttons are not consumed.
            if (button == 0) {
                if (Screen.hasShiftDown()) {
                    LeiNav.openCraftTarget(item);
                    return true;
                }
                if (Screen.hasControlDown()) {
                    LeiItemSource.togglePinned(item);
                    saveState();
                    return true;
                }
                openItemOrCodex(item);
                return true;
            }
            return false;
        }
        return false;
    }

    /** 导轨当前选中项的下标。 */
    static int railSelectedIndex(List<LeiItemSource.NavEntry> entries) {
        // A positive tabIndex inside the list wins. Otherwise the first entry matching the current
        // state is used, mode entries (type 4) by nav mode and the rest by the selected nav, with
        // 0 as the fallback.
        if (tabIndex > 0 && tabIndex < entries.size()) {
            return tabIndex;
        }
        for (int i = 0; i < entries.size(); i++) {
            LeiItemSource.NavEntry e = entries.get(i);
            if (e.type() == 4) {
                if (e.data() instanceof Integer m && m.intValue() == LeiItemSource.navMode) {
                    return i;
                }
            } else if (LeiItemSource.selectedNav != null && LeiItemSource.selectedNav.equals(e.data())) {
                return i;
            }
        }
        return 0;
    }

    /** 逐层退出视图回到首页，再按当前状态后退一级。 */
    public static void resetToHub() {
        // Whether the codex was open is read before unwinding, because the later steps depend on
        // it.
        boolean codexWasOpen = LeiViewStack.is(LeiView.CODEX);
        // Escapes views one by one until the hub or codex is on top, stopping early when a view
        // refuses escape or after 64 steps; popToHub then forces the hub.
        for (int i = 0; i < HUB_RESET_MAX_STEPS && !LeiViewStack.is(LeiView.HUB) && !LeiViewStack.is(LeiView.CODEX); i++) {
            LeiViewRegistry.ILeiView top = LeiViewRegistry.get(LeiViewStack.current());
            if (top == null || !top.escape()) {
                break;
            }
        }
        LeiViewStack.popToHub();
        // With a help template open, it steps back in the template. Otherwise it closes the keys
        // view, returns to a saved codex search, or falls back to goBack.
        if (!LeiSearch.helpOpen && !LeiSearch.gestureHelpOpen && !LeiSearch.rulesHelpOpen) {
            if (LeiKeysView.active) {
                LeiKeysView.close();
            } else if (codexWasOpen) {
                restoreCodexSearchReturn();
            } else {
                goBack();
            }
        } else {
            LeiSearch.backTemplate();
        }
        saveState();
    }

    private static boolean handleTabRailClick(double mx, double my, int button, int bx, int by) {
        // Row hit boxes start 1 px above each tab's nominal Y; a row past the end of the entry
        // list still consumes the click.
        List<LeiItemSource.NavEntry> navs = LeiItemSource.navEntries();
        int tx = railBounds(bx, by)[0];
        int visible = LeiLayout.railVisibleCount();
        for (int i = 0; i < visible; i++) {
            int ty = by + LeiLayout.tabStartY() + i * LeiLayout.tabSpacing() - 1;
            if (mx >= tx && mx < tx + LeiLayout.tabW() && my >= ty && my < ty + LeiLayout.tabH()) {
                int index = LeiTabBar.tabScrollOffset + i;
                if (index < navs.size()) {
                    // The first entry acts as Back: it escapes the current view when it can, and
                    // otherwise performs the full resetToHub.
                    if (index == 0) {
                        // 首项：先退当前视图，退不了再回首页
                        if (!LeiViewStack.is(LeiView.HUB) && LeiViewStack.escape()) {
                            saveState();
                            return true;
                        }
                        resetToHub();
                        return true;
                    }
                    // Any other entry first pops to the hub and closes the keys view, so its
                    // selection is shown on the hub.
                    LeiViewStack.popToHub();
                    LeiKeysView.closeSilently();
                    LeiItemSource.NavEntry e = navs.get(index);
                    // Ctrl+left edits favorites: a favorite entry (type 13) is removed, a
                    // favoritable entry is toggled, and the click is consumed in every case.
                    if (button == 0 && Screen.hasControlDown()) {
                        // Ctrl+左键：收藏 / 取消收藏
                        if (e.type() == 13 && e.data() instanceof FavoritesEntry fe) {
                            LeiItemSource.removeFavorite(fe.navMode(), fe.key());
                            saveState();
                            return true;
                        }
                        if (LeiItemSource.isFavoritable(e)) {
                            LeiItemSource.toggleFavorite(e);
                            saveState();
                            return true;
                        }
                        return true;
                    }
                    // Right click only records the drag start; mouseReleased applies the reorder
                    // when the button is let go over another row.
                    if (button == 1) {
                        // 右键按下开始拖动排序
                        LeiItemSource.dragRailIndex = index;
                        LeiItemSource.dragRailMode = LeiItemSource.navMode;
                        return true;
                    }
                    // After applying, the grid scroll resets and the zoom follows the possibly
                    // changed tab.
                    applyRailEntryClick(e, index);
                    scrollOffset = 0;
                    LeiLayout.syncZoomForTab();
                    saveState();
                }
                return true;
            }
        }
        return false;
    }

    private static void applyRailEntryClick(LeiItemSource.NavEntry e, int index) {
        // Only type 0 sets a positive tabIndex; every other type leaves the panel on tab 0.
        switch (e.type()) {
            case 0:
                LeiItemSource.selectedNav = e.data();
                tabIndex = index;
                break;
            case 4: {
                // 切换导航模式
                int targetMode = (Integer) e.data();
                // Returning to mode 0 also drops cached hits and items so the hub rebuilds for
                // plain navigation; other modes only reset the selection.
                if (targetMode == 0) {
                    LeiItemSource.navMode = 0;
                    LeiItemSource.selectedNav = null;
                    LeiSearchIndex.cachedSearchHits = null;
                    LeiItemSource.items = null;
                    LeiItemSource.itemsTab = null;
                    LeiItemSource.modScrollOffset = 0;
                    tabIndex = 0;
                } else {
                    LeiItemSource.navMode = targetMode;
                    LeiItemSource.selectedNav = null;
                    tabIndex = 0;
                }
                LeiTabBar.tabScrollOffset = 0;
                break;
            }
            // Opening a favorite records it in tag history and selects the favorite entry itself.
            case 13: {
                // 收藏项
                FavoritesEntry fe = (FavoritesEntry) e.data();
                LeiItemSource.recordTagHistory(fe.navMode(), fe.key(), fe.name(), fe.iconId());
                LeiItemSource.selectedNav = fe;
                tabIndex = 0;
                break;
            }
            // Active filter chips remove themselves: "module:" chips (7 chars) drop a search
            // filter and "mod:" chips (4 chars) drop a selected mod. Module views, hits and items
            // are then marked for rebuild.
            case 15: {
                // 当前生效的筛选项：点击移除
                Object d = e.data();
                if (d instanceof String s) {
                    if (s.startsWith("module:")) {
                        LeiSearchIndex.ACTIVE_FILTERS.remove(s.substring(7));
                        LeiSearchIndex.markFiltersChanged();
                    } else if (s.startsWith("mod:")) {
                        LeiItemSource.selectedMods.remove(s.substring(4));
                    }
                    LeiSearchIndex.moduleViewsDirty = true;
                    LeiSearchIndex.cachedSearchHits = null;
                    LeiItemSource.items = null;
                    LeiItemSource.itemsTab = null;
                    saveState();
                }
                break;
            }
            default:
                // A history entry (type 9) restores its nav mode and key without recording history
                // again; other types select their data and are recorded. Both collapse the mod and
                // dimension groups first.
                if (e.type() == 9 && e.data() instanceof TagHistoryEntry history) {
                    LeiGrid.dimGroup().collapse();
                    LeiGrid.modGroup().collapse();
                    LeiItemSource.navMode = history.navMode();
                    LeiItemSource.selectedNav = history.key();
                    LeiTabBar.tabScrollOffset = 0;
                    break;
                }
                LeiGrid.dimGroup().collapse();
                LeiGrid.modGroup().collapse();
                LeiItemSource.selectedNav = e.data();
                tabIndex = e.type() == 0 ? index : 0;
                LeiItemSource.recordTagHistory(LeiItemSource.navMode, e);
                break;
        }
    }

    private static boolean handleFlowItemClick(double mx, double my, int button, CellGrid grid, int scrollOff,
            List<ItemStack> items) {
        // Same dispatch as the main grid minus the Alt meta editor, and any button other than
        // right click ends by opening the recipe or codex page, including a middle click.
        int index = gridIndexAt(mx, my, grid, scrollOff);
        if (index >= 0 && index < items.size()) {
            ItemStack item = items.get(index);
            if (button == 1) {
                if (Screen.hasControlDown() && LeiDebugMode.hideAllowed()) {
                    LeiItemSource.toggleHidden(item);
                    saveState();
                    return true;
                }
                if (LeiDebugMode.on() && Screen.hasControlDown()) {
                    LeiItemSource.takeDisplayItem(item, Screen.hasShiftDown());
                    return true;
                }
                if (LeiNav.openRecipeMachine(item)) {
                    return true;
                }
                LeiItemSource.takeDisplayItem(item, Screen.hasShiftDown());
                return true;
            }
            if (button == 0) {
                if (Screen.hasShiftDown()) {
                    LeiNav.openCraftTarget(item);
                    return true;
                }
                if (Screen.hasControlDown()) {
                    LeiItemSource.togglePinned(item);
                    saveState();
                    return true;
                }
            }
            openItemOrCodex(item);
            return true;
        }
        return false;
    }

    public static boolean mouseScrolled(double mx, double my, double deltaY, int containerLeft, int screenWidth,
            int screenHeight) {
        // In adjust mode the scroll is not consumed and goes to the caller.
        if (adjustMode) {
            return false;
        }
        // The suggestion dropdown gets the scroll first, in screen coordinates, before beginInput
        // converts them.
        if (LeiSearchBar.suggestScrolled(mx, my, deltaY, screenWidth, screenHeight)) {
            return true;
        }
        beginInput(containerLeft, screenWidth, screenHeight);
        mx = localX(mx);
        my = localY(my);
        int bx = inputBx();
        int by = inputBy();
        // Alt+滚轮：轮换合并物品
        if (Screen.hasAltDown()) {
            // Alt+scroll rotates the hovered merged item, with scrolling up moving backward. A
            // miss is logged and the scroll continues to the other handlers.
            if (LeiItemSource.rotateMerged(hoveredStack, deltaY > 0.0 ? -1 : 1)) {
                return true;
            }
            LeiItemSource.logRotateMiss(hoveredStack);
        }
        if (LeiFavManageView.showing()
                && LeiFavManageView.mouseScrolled(deltaY, Screen.hasControlDown(), bx, by, mx, my)) {
            return true;
        }
        // Scrolling inside an open help document scrolls only that document.
        if (LeiSearch.insideHelpDoc(mx, my, bx, by)) {
            LeiSearch.helpDocScroll = LeiLayout.scrollStep(6, LeiSearch.helpDocScroll, deltaY);
            return true;
        }
        // Unlike clicks, any non-null result from the view stack, true or false, ends scroll
        // handling.
        Boolean viewHandled = LeiViewStack.mouseScrolled(deltaY, Screen.hasControlDown());
        if (viewHandled != null) {
            return viewHandled;
        }
        if (LeiGrid.modGroup().scrollExpanded(mx, my, deltaY, Screen.hasControlDown(), LeiGrid.modGroupItems().size())) {
            return true;
        }
        // Ctrl+滚轮：缩放
        if (Screen.hasControlDown()) {
            // Ctrl+scroll zooms. In a hub module query the bottom or top result area zooms on its
            // own; otherwise the global zoom steps, and a change resets the grid and search
            // scroll. Ctrl+scroll is always consumed.
            String cq = LeiSearchBar.searchText.toString().trim();
            boolean cdual = isHubTab() && LeiSearchBar.isModuleQuery(cq);
            int cdir = (int) Math.signum(deltaY);
            if (cdual && my >= by + LeiGrid.leiBottomAreaTop()) {
                LeiSearchIndex.leiAreaZoomStep(true, cdir);
            } else if (cdual && my >= by + LeiGrid.leiTopAreaTop()) {
                LeiSearchIndex.leiAreaZoomStep(false, cdir);
            } else if (LeiLayout.zoomStep(cdir)) {
                scrollOffset = 0;
                LeiSearchIndex.searchScrollOffset = 0;
                saveState();
            }
            return true;
        }
        if (isOverRail(mx, my, bx, by)) {
            // The rail scrolls by a third of its visible rows, at least 2, and is clamped so the
            // last page stays full. With 12 visible and 30 entries the step is 4 and the max
            // offset 18.
            List<LeiItemSource.NavEntry> entries = LeiItemSource.navEntries();
            int maxOffset = Math.max(0, entries.size() - LeiLayout.railVisibleCount());
            int step = Math.max(1, Math.max(2, LeiLayout.railVisibleCount() / 3));
            LeiTabBar.tabScrollOffset = Math.max(0,
                    Math.min(LeiTabBar.tabScrollOffset - (int) Math.signum(deltaY) * step, maxOffset));
            saveState();
            return true;
        }
        if (isHubTab() && !LeiSearchBar.searchText.toString().trim().isEmpty()) {
            String q = LeiSearchBar.searchText.toString().trim();
            boolean dual = LeiSearchBar.isModuleQuery(q);
            // In a module query the bottom area has its own offset; every other query scrolls the
            // main result list.
            if (dual && my >= by + LeiGrid.leiBottomAreaTop()) {
                LeiSearchIndex.leiBottomScrollOffset = LeiLayout.scrollStep(2, LeiSearchIndex.leiBottomScrollOffset,
                        deltaY);
            } else {
                LeiSearchIndex.searchScrollOffset = LeiLayout.scrollStep(1, LeiSearchIndex.searchScrollOffset, deltaY);
            }
            saveState();
            return true;
        }
        // The hub flow grid without a query scrolls modScrollOffset; the final branch scrolls the
        // non-hub item grid. Every branch saves and consumes.
        if (isHubTab()) {
            LeiItemSource.modScrollOffset = LeiLayout.scrollStep(0, LeiItemSource.modScrollOffset, deltaY);
            saveState();
            return true;
        }
        scrollOffset = LeiLayout.scrollStep(3, scrollOffset, deltaY);
        saveState();
        return true;
    }

    public static ItemStack getHoveredItem() {
        // Returns whatever the last render left, EMPTY when nothing was hovered.
        return hoveredStack;
    }

    public static boolean searchKeyPressed(int keyCode) {
        // Precedence is meta editor, then dictionary input, then search bar; the first that
        // accepts the key stops the chain.
        if (LeiMetaEditView.keyPressed(keyCode)) {
            return true;
        }
        if (LeiNav.dictKeyPressed(keyCode)) {
            return true;
        }
        return LeiSearchBar.searchKeyPressed(keyCode);
    }

    public static boolean searchCharTyped(char ch) {
        // Characters follow the same precedence as keys, so a modal editor never leaks typed text
        // into the search bar.
        if (LeiMetaEditView.charTyped(ch)) {
            return true;
        }
        if (LeiNav.dictCharTyped(ch)) {
            return true;
        }
        return LeiSearchBar.searchCharTyped(ch);
    }
}

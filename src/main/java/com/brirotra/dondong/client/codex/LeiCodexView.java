package com.brirotra.dondong.client.codex;

import com.brirotra.dondong.client.codex.vanilla.VanillaCodexData;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.panel.LeiHints;
import com.brirotra.dondong.client.panel.LeiItemSource;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiPanelService;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiSearchSession;
import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewRegistry;
import com.brirotra.dondong.client.panel.LeiViewStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The built-in codex view: category card row plus an icon grid with names below each cell, favorites pinned first,
 * a corner-badge filter, and navigation into the detail and group views (click category -> narrow the grid; click
 * entry -> detail; Esc walks back through detail -> group level -> panel).
 *
 * <p>The category-card row shows only categories that have entries (count > 0).
 */
public final class LeiCodexView {

    // ---- view stack membership ------

    public static boolean isActive() {
        return LeiViewStack.is(LeiView.CODEX);
    }

    // ---- category-card filter (click selects one category; clicking it again clears; empty => no filter) ------

    public static final Set<String> CATEGORY_FILTERS = new HashSet<>();

    /** Icon-grid vertical scroll, in rows. */
    public static int gridScroll = 0;

    /** Ordered favorite codex-entry ids, newest first. */
    public static final List<String> FAVORITES = new ArrayList<>();

    /** Active corner-badge filter keys (e.g. {@code creature:hostile}); empty = no filter. */
    public static final Set<String> CORNER_FILTERS = new HashSet<>();

    /** Per-category entry counts, rebuilt each render, for the card row. */
    private static final Map<String, Integer> CAT_COUNTS = new HashMap<>();

    // ---- detail return stack: keys of the form "kind:id" ----
    private static final Deque<String> DETAIL_RETURN = new ArrayDeque<>();
    /** Pushes a return key ({@code creature:id} / {@code structure:id} / {@code biome:id} / {@code advancement:id}). */
    public static void pushDetailReturn(String key) { if (key != null && !key.isEmpty()) DETAIL_RETURN.push(key); }
    /** Pops one return key and reopens the matching detail view; false when there is nothing to return to. */
    public static boolean popDetailReturn() {
        // poll() removes the key before it is parsed, so a key whose kind matches no case is still
        // consumed and is not retried by the next Esc.
        String key = DETAIL_RETURN.poll();
        if (key == null) return false;
        // A key with no ':' or with ':' at index 0 keeps the whole string as its kind and an empty
        // id, which lands in the default branch and returns false.
        int c = key.indexOf(':');
        String kind = c > 0 ? key.substring(0, c) : key;
        String id = c > 0 ? key.substring(c + 1) : "";
        // The kinds here must match the prefixes passed to pushDetailReturn; any other prefix
        // falls back to the next Esc step in escapeTop. The detail being left is closed first, so
        // only the one returned to stays open.
        if (List.of("structure", "biome", "creature", "advancement").contains(kind)) {
            LeiCodexDetailView.close(); LeiStructureDetailView.close(); LeiBiomeDetailView.close(); LeiAdvancementDetailView.close();
        }
        switch (kind) {
            case "structure" -> LeiStructureDetailView.open(id);
            case "biome" -> LeiBiomeDetailView.open(id);
            case "creature" -> LeiCodexDetailView.open(id);
            case "advancement" -> LeiAdvancementDetailView.open(id);
            default -> { return false; }
        }
        return true;
    }
    public static void clearDetailReturns() { DETAIL_RETURN.clear(); }

    /** Category display order + label keys, taken from {@link CodexCategory#all()}. */
    public static final String[][] CATEGORIES = buildCategories();

    /**
     * Row i holds {category key, label key}, in the same order as CodexCategory.all(), so an index
     * into one is an index into the other.
     */
    private static String[][] buildCategories() {
        CodexCategory[] cats = CodexCategory.all();
        String[][] out = new String[cats.length][];
        for (int i = 0; i < cats.length; i++) out[i] = new String[]{cats[i].key(), cats[i].labelKey()};
        return out;
    }

    // ---- layout constants ----
    /** Capacity of the hit-segment arrays; cells beyond it are not drawn. */
    private static final int SEG_CAP = 512;
    private static final int CODEX_COL_GAP = 2; // gap between grid columns
    private static final int CODEX_ROW_PAD = 4; // space below each grid row
    private static final int CODEX_ROW_STRETCH = 8; // max extra row pitch when rows are stretched to fill
    private static final float CODEX_LABEL_WIDTH_FACTOR = 2.2F; // label clip width = column pitch x this
    private static final int CODEX_CORNER_CHIP_OFF = 3; // corner chip offset from the cell edge
    private static final int CODEX_LOCK_SHACKLE_PX = 2; // lock icon: shackle width
    private static final int CODEX_LOCK_BODY_TOP = 3; // lock icon: body top y
    private static final int CODEX_LOCK_SPAN_PX = 4; // lock icon: body width
    private static final int CODEX_LOCK_BODY_BOTTOM = 5; // lock icon: body bottom y
    private static final int CODEX_CENTER_DIV = 2; // divisor for centering

    // ---- per-render hit segments (parallel arrays) ----

    public static int segCount = 0;
    /**
     * segStart, segEnd, segY, segH and segBookId share index i for one drawn cell; only indices
     * below segCount are valid for the current frame.
     */
    public static final int[] segStart = new int[SEG_CAP];
    public static final int[] segEnd = new int[SEG_CAP];
    public static final int[] segY = new int[SEG_CAP];
    public static final int[] segH = new int[SEG_CAP];
    public static final String[] segBookId = new String[SEG_CAP];
    /** Corner-chip hit areas; key = null means the cell has no corner chip. */
    public static final int[] segCornerX = new int[SEG_CAP];
    public static final int[] segCornerY = new int[SEG_CAP];
    public static final int[] segCornerS = new int[SEG_CAP];
    public static final String[] segCornerKey = new String[SEG_CAP];

    /** Category card row top offset inside the panel. */
    public static final int CAT_CARD_Y = 22;

    private LeiCodexView() {
    }

    /** Wires this view into {@link LeiViewRegistry}. */
    public static void register() {
        LeiViewRegistry.register(LeiView.CODEX,
                LeiViewRegistry.ILeiView.of(LeiCodexView::render, LeiCodexView::mouseClicked,
                        LeiCodexView::mouseScrolled, LeiCodexView::escapeTop));
    }

    /**
     * Esc handling, one level at a time: search return -> detail return stack -> detail -> group level -> pop the
     * codex view.
     */
    public static boolean escapeTop() {
        // Opened from a search: close everything and restore the view the search came from.
        if (LeiSearchSession.codexSearchReturn() > 0) {
            LeiCodexDetailView.close();
            LeiStructureDetailView.close();
            LeiBiomeDetailView.close();
            LeiAdvancementDetailView.close();
            // Every sub-view is closed before popping so that none of them is still active when
            // the codex view is pushed again.
            LeiGameplayGridView.deactivate();
            clearDetailReturns();
            LeiViewStack.pop();
            // Runs after the pop so the restored view lands on top of the stack.
            LeiPanelService.restoreCodexSearchReturn();
            return true;
        }
        // A pending detail return wins over closing the current detail, so Esc walks back through
        // chained details one at a time.
        if (popDetailReturn()) return true;
        if (LeiAdvancementDetailView.active) { LeiAdvancementDetailView.close(); return true; }
        // escapeLevel returning false means the tree has no level left to step out of, so Esc
        // falls through to the checks below.
        if (LeiAdvancementTreeView.isTreeMode() && LeiAdvancementTreeView.escapeLevel()) return true;
        if (LeiCodexDetailView.active) LeiCodexDetailView.close();
        else if (LeiStructureDetailView.active) LeiStructureDetailView.close();
        else if (LeiBiomeDetailView.active) LeiBiomeDetailView.close();
        else {
            // Group views step up one level first; only when none of them consumes Esc is the
            // codex view popped.
            if (LeiBiomeGridView.isGroupMode() && LeiBiomeGridView.escapeLevel()) return true;
            if (LeiStructureGridView.isGroupMode() && LeiStructureGridView.escapeLevel()) return true;
            if (LeiCreatureGridView.isGroupMode() && LeiCreatureGridView.escapeLevel()) return true;
            if (LeiGameplayGridView.isGroupMode() && LeiGameplayGridView.escapeLevel()) return true;
            // Nothing left to step back from: leave the codex view.
            LeiViewStack.pop();
            LeiPanelService.restoreCodexSearchReturn();
        }
        // Esc is always consumed while this view handles it, even when the only effect was closing
        // a detail view.
        return true;
    }

    /** Opens the codex view: resets all sub-views, overlays and the search box. */
    public static void open() {
        // The push comes first; the resets below then clear any state left from the previous
        // session.
        LeiViewStack.push(LeiView.CODEX);
        LeiCodexDetailView.close();
        LeiStructureDetailView.close();
        LeiBiomeDetailView.close();
        LeiAdvancementDetailView.close();
        LeiAdvancementTreeView.deactivate();
        LeiBiomeGridView.deactivate();
        LeiStructureGridView.deactivate();
        LeiCreatureGridView.deactivate();
        LeiGameplayGridView.deactivate();
        clearDetailReturns();
        LeiPanelService.closeAllOverlays();
        LeiSearchSession.clearSearchTextAndCache();
        LeiSearchSession.setSearchFocused(false);
        LeiPanelService.saveState();
    }

    public static void close() {
        // Popping only when CODEX is on top leaves other views on the stack untouched.
        if (LeiViewStack.is(LeiView.CODEX)) LeiViewStack.pop();
    }

    // ---- favorites (by codex entry id) -----------------

    /** Toggles a favorite by codex entry id; favorites are capped at 200, oldest dropped first. */
    public static void toggleFavorite(String id) {
        if (id == null) return;
        // remove() deletes the first match, so a second toggle of the same id un-favorites it and
        // does not re-add it.
        boolean removed = FAVORITES.remove(id);
        // New favorites go to index 0, so the list stays newest first and the tail is the oldest.
        if (!removed) FAVORITES.add(0, id);
        while (FAVORITES.size() > 200) FAVORITES.remove(FAVORITES.size() - 1);
        notifyFavorite(id, removed);
        LeiPanelService.saveState();
    }

    /** Whether a codex entry id is favorited. */
    public static boolean isFavorite(String id) { return id != null && FAVORITES.contains(id); }

    /** Prefixes the name with ★ when the entry is a favorite. */
    public static String entryLabel(String id, String name) { return isFavorite(id) ? "★ " + name : name; }
    /** Gesture hint line shown at the end of entry tooltips. */
    public static net.minecraft.network.chat.Component entryGestureHint() {
        return net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.codex.gesture_entry")
                .withColor(0xFF878FA5);
    }

    /**
     * Row click from an entry list: Ctrl+click toggles the favorite, plain click opens the entry.
     * {@code action} = {@code "entry:<id>"}.
     */
    public static void entryRowClicked(String action) {
        // Actions without the "entry:" prefix are ignored; "entry:" on its own yields an empty id.
        if (action == null || !action.startsWith("entry:")) return;
        String id = action.substring("entry:".length());
        if (Screen.hasControlDown()) {
            toggleFavorite(id);
        } else {
            openEntryById(id);
        }
    }

    private static void notifyFavorite(String id, boolean removed) {
        Minecraft mc = Minecraft.getInstance();
        // Without the in-game GUI there is nowhere to show the hint, so the toast is skipped; the
        // caller still saves state.
        if (mc.gui == null) return;
        // Resolve the display name from the codex entry list when available; fall back to the id.
        String name = id;
        for (CodexEntry e : CodexContent.entries()) {
            if (e.id().equals(id)) { name = LeiCodexCommon.entryName(e); break; }
        }
        LeiHints.show(Component.translatable(removed
                ? "gui.lazy_enough_items.codex.fav_off" : "gui.lazy_enough_items.codex.fav_on", name));
    }

    // ---- corner-badge filter (single key: clicking the active key again clears the filter) -----

    private static void toggleCornerFilter(String key) {
        // Only one corner key is active at a time: clicking the active key clears it, and any
        // other key replaces it.
        if (CORNER_FILTERS.size() == 1 && CORNER_FILTERS.contains(key)) CORNER_FILTERS.clear();
        else { CORNER_FILTERS.clear(); CORNER_FILTERS.add(key); }
        gridScroll = 0; // the filtered set changed, so reset the scroll
        LeiPanelService.saveState();
    }

    /** Corner-badge key for a codex entry (creature disposition for non-book creature entries), or null. */
    private static String cornerKeyOf(CodexEntry e) {
        // Only non-book creature entries get a badge; every other entry returns null and so fails
        // any active corner filter in passes().
        if (e.bookId() == null && CodexCategory.CREATURES.key().equals(e.category())) {
            VanillaCodexData.CreatureInfo ci = VanillaCodexData.creatureInfo(e.id());
            String disp = ci == null ? null : ci.disposition();
            return disp == null ? null : "creature:" + disp;
        }
        return null;
    }

    private static int cornerColorOf(String key) {
        // A color of 0 means no chip color; drawCornerChip only fills when the key is non-null.
        if (key == null) return 0;
        return switch (key) {
            case "creature:hostile" -> 0xFFB85C5C; // red
            case "creature:neutral" -> 0xFF3E82AC; // blue
            case "creature:friendly" -> 0xFF5A9E5A; // green
            default -> 0;
        };
    }

    // ---- filtering ----------------------------------

    /** All filters AND: mod scope (when narrowed) · category cards · corner badge. Empty sets = no filter. */
    private static boolean passes(CodexEntry e) {
        // The mod check applies only when the search session has narrowed mods; with none selected
        // every namespace passes.
        if (LeiSearchSession.hasSelectedMods()
                && !LeiItemSource.isModSelected(e.namespace())) return false;
        if (!CATEGORY_FILTERS.isEmpty() && !CATEGORY_FILTERS.contains(e.category())) return false;
        if (!CORNER_FILTERS.isEmpty()) {
            String ck = cornerKeyOf(e);
            // An entry with no corner key is excluded whenever any corner filter is set.
            if (ck == null || !CORNER_FILTERS.contains(ck)) return false;
        }
        return true;
    }

    /** Category card tooltip: entry count, then the category hint. */
    private static List<Component> categoryTip(CodexCategory cat) {
        // CAT_COUNTS is filled in render(), so the count shown is from the most recent frame.
        int n = CAT_COUNTS.getOrDefault(cat.key(), 0);
        List<Component> ls = new ArrayList<>(2);
        ls.add(Component.translatable("gui.lazy_enough_items.codex.cat_card_count", n)
                .withColor(n > 0 ? 0xFF3E82AC : 0xFF878FA5));
        ls.add(Component.translatable(cat.hintKey()).withColor(0xFF878FA5));
        return ls;
    }

    // ---- category card row (only categories with entries, centered) -----------------------------

    /** Slots of categories with entries: {@code slot -> CodexCategory.all() index}. */
    private static int[] catCardSlots() {
        // Two passes over the categories: the first sizes the array, the second fills it in
        // CodexCategory.all() order.
        CodexCategory[] all = CodexCategory.all();
        int n = 0;
        for (CodexCategory cat : all) if (CAT_COUNTS.getOrDefault(cat.key(), 0) > 0) n++;
        int[] out = new int[n];
        int at = 0;
        for (int i = 0; i < all.length; i++) if (CAT_COUNTS.getOrDefault(all[i].key(), 0) > 0) out[at++] = i;
        return out;
    }

    private static int catCardCount() {
        int n = 0;
        for (CodexCategory cat : CodexCategory.all()) if (CAT_COUNTS.getOrDefault(cat.key(), 0) > 0) n++;
        return n;
    }

    /** Card left edge for a slot, with the card row horizontally centered in the grid area. */
    public static int catCardX(int bx, int index) {
        // The max(1, ...) keeps blockW positive when no category has entries, so the row still has
        // a defined left edge.
        int n = Math.max(1, catCardCount());
        // Cards are 25 wide with a 2-pixel gap, a 27 pitch; the trailing gap is dropped, so 5
        // cards give 5 * 27 - 2 = 133.
        int blockW = n * 27 - 2;
        // When the row is wider than the grid area the centering offset is clamped to 0 and the
        // row starts at the left edge.
        return bx + LeiLayout.gridInnerLeft() + Math.max(0, (LeiLayout.gridInnerWidth() - blockW) / 2) + index * 27;
    }

    private static final ItemStack CAT_ICON_FALLBACK = new ItemStack(Items.PAPER);
    private static final ItemStack CODEX_EMPTY_ICON = new ItemStack(Items.BOOK);
    /** Category → icon (built once from CodexCategory.icon()). */
    private static final java.util.Map<String, ItemStack> CAT_ICONS = buildCatIcons();

    private static java.util.Map<String, ItemStack> buildCatIcons() {
        java.util.Map<String, ItemStack> m = new java.util.HashMap<>();
        for (CodexCategory c : CodexCategory.all()) m.put(c.key(), new ItemStack(c.icon()));
        // Map.copyOf makes the shared icon map unmodifiable after it is built.
        return java.util.Map.copyOf(m);
    }

    public static ItemStack categoryIcon(String key) {
        ItemStack s = CAT_ICONS.get(key);
        // A copy is returned so callers can change the stack without altering the shared icon;
        // unknown keys get a fresh book.
        return s == null ? new ItemStack(Items.BOOK) : s.copy();
    }

    /**
     * Renders the category cards (only categories with entries) through the shared module-card primitive; cards
     * whose category is not in {@code availCats} are drawn disabled.
     */
    public static void renderCategoryCards(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY,
            Set<String> availCats) {
        CodexCategory[] cats = CodexCategory.all();
        int[] slots = catCardSlots();
        for (int slot = 0; slot < slots.length; slot++) {
            CodexCategory cat = cats[slots[slot]];
            String key = cat.key();
            int x = catCardX(bx, slot);
            int y = by + CAT_CARD_Y;
            int w = 25;
            int h = 22;
            boolean sel = CATEGORY_FILTERS.contains(key);
            // A null availCats marks every card as available and also suppresses the hover tooltip
            // below.
            boolean avail = availCats == null || availCats.contains(key);
            boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
            Component label = Component.translatable(cat.labelKey());
            LeiRenderUtil.renderModuleCard(graphics, mc, x, y, w, h,
                    CAT_ICONS.getOrDefault(key, CAT_ICON_FALLBACK), label, Component.literal(""), hovered, sel);
            if (!avail) LeiRenderUtil.drawDisabled(graphics, x, y, w, h);
            if (hovered && availCats != null) LeiRenderUtil.renderTooltip(graphics, mc, categoryTip(cat), mouseX, mouseY);
        }
    }

    /** Hit-tests the category cards; returns the {@code CodexCategory.all()} index or {@code -1}. */
    public static int catCardHit(double mx, double my, int bx, int by) {
        // The vertical band is tested first, and the 25-wide card width must match
        // renderCategoryCards.
        if (my < by + CAT_CARD_Y || my >= by + CAT_CARD_Y + 22) return -1;
        // The slots depend on CAT_COUNTS, so hits line up with the cards drawn in the last render.
        int[] slots = catCardSlots();
        for (int slot = 0; slot < slots.length; slot++) {
            int x = catCardX(bx, slot);
            if (mx >= x && mx < x + 25) return slots[slot];
        }
        return -1;
    }

    /** Public access to the corner-badge key. */
    public static String cornerKeyOfPublic(CodexEntry e) { return cornerKeyOf(e); }

    /** Public access to the corner-badge color. */
    public static int cornerColorOfPublic(String key) { return cornerColorOf(key); }

    private static String emptyHint() {
        return I18n.get("gui.lazy_enough_items.codex.cat_empty");
    }

    /** Draws the whole codex view at {@code bx,by}. Rebuilds hit segments each frame. */
    public static void render(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        // An open detail view takes over the whole area.
        if (LeiCodexDetailView.active) {
            LeiCodexDetailView.render(graphics, mc, bx, by, mouseX, mouseY);
            return;
        }
        if (LeiStructureDetailView.active) {
            LeiStructureDetailView.render(graphics, mc, bx, by, mouseX, mouseY);
            LeiRenderUtil.renderTitleBarHint(graphics, mc, bx, by,
                    "gui.lazy_enough_items.lei.list_scroll_tip", mouseX, mouseY);
            return;
        }
        if (LeiBiomeDetailView.active) {
            LeiBiomeDetailView.render(graphics, mc, bx, by, mouseX, mouseY);
            LeiRenderUtil.renderTitleBarHint(graphics, mc, bx, by,
                    "gui.lazy_enough_items.lei.list_scroll_tip", mouseX, mouseY);
            return;
        }
        if (LeiAdvancementDetailView.active) {
            LeiAdvancementDetailView.render(graphics, mc, bx, by, mouseX, mouseY);
            LeiRenderUtil.renderTitleBarHint(graphics, mc, bx, by,
                    "gui.lazy_enough_items.lei.list_scroll_tip", mouseX, mouseY);
            return;
        }
        int x = bx + 6 + 6;
        int right = bx + 141 - 6;
        // segCount is reset before any drawing, so a click between frames only sees cells from the
        // last grid render; views other than the grid leave it at 0.
        segCount = 0; // hit segments are rebuilt every frame

        LeiRenderUtil.renderTitleBar(graphics, mc, bx, by,
                Component.translatable("gui.lazy_enough_items.codex.title_name"));

        // Only entries outside books are shown in the grid; they also drive the category counts.
        List<CodexEntry> content = new ArrayList<>();
        for (CodexEntry e : CodexContent.entries()) if (e.bookId() == null) content.add(e);
        Set<String> availCats = new HashSet<>();
        // The counts must be rebuilt before renderCategoryCards, which reads them through
        // catCardSlots.
        CAT_COUNTS.clear();
        for (CodexEntry e : content) {
            availCats.add(e.category());
            CAT_COUNTS.merge(e.category(), 1, Integer::sum);
        }
        renderCategoryCards(graphics, mc, bx, by, mouseX, mouseY, availCats);

        int divY = by + LeiLayout.entryAreaTop();
        // Content frame, inset one pixel from the panel edges.
        int cF = bx + 6 + 1, cR = bx + 141 - 1;
        int cT = divY - 1, cB = by + LeiLayout.contentBottom();
        LeiRenderUtil.drawAreaBg(graphics, cF + 1, cT + 1, cR - cF - 2, cB - cT - 2);
        // Each branch deactivates every other mode, so from this frame on at most one of tree or
        // group mode stays on.
        if (LeiAdvancementTreeView.isTreeMode()) {
            LeiBiomeGridView.deactivate();
            LeiStructureGridView.deactivate();
            LeiCreatureGridView.deactivate();
            LeiGameplayGridView.deactivate();
            LeiAdvancementTreeView.renderTree(graphics, mc, bx, by, mouseX, mouseY);
        } else if (LeiBiomeGridView.isGroupMode()) {
            LeiAdvancementTreeView.deactivate();
            LeiStructureGridView.deactivate();
            LeiCreatureGridView.deactivate();
            LeiGameplayGridView.deactivate();
            LeiBiomeGridView.render(graphics, mc, bx, by, mouseX, mouseY);
        } else if (LeiStructureGridView.isGroupMode()) {
            LeiAdvancementTreeView.deactivate();
            LeiBiomeGridView.deactivate();
            LeiCreatureGridView.deactivate();
            LeiGameplayGridView.deactivate();
            LeiStructureGridView.render(graphics, mc, bx, by, mouseX, mouseY);
        } else if (LeiCreatureGridView.isGroupMode()) {
            LeiAdvancementTreeView.deactivate();
            LeiBiomeGridView.deactivate();
            LeiStructureGridView.deactivate();
            LeiGameplayGridView.deactivate();
            LeiCreatureGridView.render(graphics, mc, bx, by, mouseX, mouseY);
        } else if (LeiGameplayGridView.isGroupMode()) {
            LeiAdvancementTreeView.deactivate();
            LeiBiomeGridView.deactivate();
            LeiStructureGridView.deactivate();
            LeiCreatureGridView.deactivate();
            LeiGameplayGridView.render(graphics, mc, bx, by, mouseX, mouseY);
        } else {
            LeiAdvancementTreeView.deactivate();
            LeiBiomeGridView.deactivate();
            LeiStructureGridView.deactivate();
            LeiCreatureGridView.deactivate();
            LeiGameplayGridView.deactivate();
            renderContentGrid(graphics, mc, x, right, bx, by, divY, mouseX, mouseY, content);
        }
        // The frame is drawn last so content drawn into the border columns stays under it.
        LeiRenderUtil.drawFrame(graphics, cF, cT, cR - cF, cB - cT, -1);
        // Computed after rendering, so it reflects any mode that was deactivated above.
        boolean listOnly = LeiAdvancementTreeView.isTreeMode() || LeiBiomeGridView.isGroupMode()
                || LeiStructureGridView.isGroupMode() || LeiCreatureGridView.isGroupMode()
                || LeiGameplayGridView.isGroupMode();
        if (!listOnly) {
            LeiRenderUtil.renderTitleBarHint(graphics, mc, bx, by,
                    "gui.lazy_enough_items.lei.list_scroll_zoom_tip", mouseX, mouseY);
        }
    }

    private static void renderContentGrid(GuiGraphics graphics, Minecraft mc, int x, int right, int bx, int by,
            int gyx, int mouseX, int mouseY, List<CodexEntry> content) {
        List<CodexEntry> all = new ArrayList<>();
        List<CodexEntry> pinned = new ArrayList<>();
        // A set copy of FAVORITES makes the per-entry lookups constant time; pinned entries keep
        // content order, not favorite order.
        Set<String> fav = new HashSet<>(FAVORITES);
        for (CodexEntry e : content) {
            if (!passes(e)) continue;
            if (fav.contains(e.id())) pinned.add(e);
            else all.add(e);
        }
        if (pinned.isEmpty() && all.isEmpty()) {
            LeiRenderUtil.renderEmptyHint(graphics, mc, mouseX, mouseY, x, gyx, right, by + LeiLayout.contentBottom(),
                    Component.literal(emptyHint()));
            return;
        }

        // Favorites first.
        List<CodexEntry> ordered = new ArrayList<>();
        ordered.addAll(pinned);
        ordered.addAll(all);
        int bottom = by + LeiLayout.contentBottom();
        // Two pixels of padding are reserved at both the top and the bottom of the grid area.
        int areaH = (bottom - 2) - (gyx + 2);

        int sz = LeiLayout.gridSlotSize();
        int px = sz + CODEX_COL_GAP;
        int py = sz + CODEX_ROW_PAD;
        // Adding one gap to the width lets the last column fit without its trailing gap; for a
        // 123-pixel width and a slot size of 18, px is 20 and cols is (123 + 2) / 20 = 6.
        int cols = Math.max(1, (right - x + CODEX_COL_GAP) / px);
        int usedW = cols * sz + (cols - 1) * CODEX_COL_GAP;
        // With 6 columns of 18, usedW is 6 * 18 + 5 * 2 = 118, so the grid is shifted right by
        // (123 - 118) / 2 = 2.
        int gxx = x + (right - x - usedW) / 2;
        // This is a ceiling division: 13 entries in 6 columns need 3 rows.
        int rows = (ordered.size() + cols - 1) / cols;
        int visRows = Math.max(1, areaH / py);
        int maxScroll = Math.max(0, rows - visRows);
        // Channel 4 is the same one mouseScrolled passes to LeiLayout.scrollStep.
        LeiLayout.publishScrollMax(4, maxScroll);
        // gridScroll is clamped here because filter, zoom or content changes can leave it past the
        // new maximum.
        gridScroll = Math.max(0, Math.min(gridScroll, maxScroll));
        int band = py;
        // Few rows are stretched apart (up to CODEX_ROW_STRETCH) to fill the area; the block is then centered.
        int shownRows = Math.max(1, Math.min(rows, visRows));
        int rowPitch = py;
        if (shownRows > 1) {
            // The spare height is spread over the gaps between rows; for example an area of 110
            // with 3 rows and py 22 gives (110 - 22) / 2 = 44, which is clamped to 22 + 8 = 30.
            int want = (areaH - band) / (shownRows - 1);
            rowPitch = Math.max(py, Math.min(py + CODEX_ROW_STRETCH, want));
        }
        int blockH = (shownRows - 1) * rowPitch + band;
        // Any height the stretched block does not use is split evenly above and below it.
        int gridTop = gyx + 2 + Math.max(0, (areaH - blockH) / CODEX_CENTER_DIV);
        int firstVisible = gridScroll * cols;
        int lastVisible = Math.min(firstVisible + visRows * cols, ordered.size());
        for (int i = firstVisible; i < lastVisible; i++) {
            // Entries beyond SEG_CAP are neither drawn nor clickable; the break comes before
            // drawCornerChip writes at segCount, which keeps that index in range.
            if (segCount >= segStart.length) break; // hit-segment arrays are full
            int gi = i - firstVisible;
            int c = gi % cols;
            int r = gi / cols;
            int cx = gxx + c * px;
            int cy = gridTop + r * rowPitch;
            CodexEntry e = ordered.get(i);
            boolean pinnedEntry = fav.contains(e.id());
            boolean hover = mouseX >= cx && mouseX < cx + sz && mouseY >= cy && mouseY < cy + sz;
            graphics.fill(cx, cy, cx + sz, cy + sz, 0xFFD9DFE7);
            if (hover) LeiRenderUtil.drawHoverFrame(graphics, cx, cy, sz, sz);
            ItemStack icon = e.icon().isEmpty() ? CODEX_EMPTY_ICON : e.icon();
            // The icon is scaled to fill the cell.
            int iconPx = Math.max(8, sz - 2);
            LeiRenderUtil.renderItemScaled(graphics, icon, cx + (sz - iconPx) / 2, cy + (sz - iconPx) / 2, iconPx / 16.0f);
            if (pinnedEntry) LeiRenderUtil.drawFrame(graphics, cx, cy, sz, sz, 0xFF3E82AC);
            // This must run before segCount++ because it writes the corner slot at the current
            // segCount.
            boolean cornerHover = drawCornerChip(graphics, e, cx, cy, sz, bx, by, mouseX, mouseY);
            String label = LeiRenderUtil.clipStyled(mc, Component.literal(e.name()), Math.round(px * CODEX_LABEL_WIDTH_FACTOR));
            // The width is scaled by the same 0.35 used to draw the label, so the name is centered
            // under the cell.
            int lw = Math.round(mc.font.width(label) * 0.35f);
            // Name below the cell, drawn at 0.35 scale.
            LeiRenderUtil.drawScaledText(graphics, mc, Component.literal(label).withColor(0xFF413F54), cx + (sz - lw) / 2, cy + sz + 1,
                    0xFF413F54, 0.35f);
            // The row pitch height makes the label area below the icon part of the same click
            // target.
            segStart[segCount] = cx - bx; segEnd[segCount] = cx + sz - bx; segY[segCount] = cy - by; segH[segCount] = rowPitch; segBookId[segCount] = e.id(); // hit box covers the full row pitch
            segCount++;
            // segCount - 1 is the slot just recorded, and its corner tooltip takes precedence over
            // the entry tooltip.
            if (cornerHover && segCornerKey[segCount - 1] != null) {
                LeiRenderUtil.renderTooltip(graphics, mc,
                        Component.translatable("gui.lazy_enough_items.lei.rules_corner_line"), mouseX, mouseY);
            } else if (hover) LeiRenderUtil.renderTooltip(graphics, mc, entryTip(mc, e), Optional.empty(), mouseX, mouseY);
        }
    }

    /** Corner chip: a colored chip when a corner key applies, plus a padlock on locked entries; records the chip's
     *  hit area in the current segment slot. Returns whether the chip is hovered. */
    private static boolean drawCornerChip(GuiGraphics graphics, CodexEntry e, int cx, int cy, int sz, int bx, int by,
            int mouseX, int mouseY) {
        String cornerKey = cornerKeyOf(e);
        int cornerColor = cornerColorOf(cornerKey);
        boolean cornerHover = false;
        // The key is written on every call, even when null, so a stale key from a previous frame
        // cannot make this slot's chip clickable.
        segCornerKey[segCount] = cornerKey; // slot is claimed by the caller right after drawing
        if (cornerKey != null) {
            graphics.fill(cx + sz - 3, cy + 1, cx + sz - 1, cy + 3, cornerColor);
            // Hit area is larger than the drawn chip.
            int hx = cx + sz - 5, hy = cy - 1;
            // The hit area is 6x6, starting 2 pixels left of and 2 pixels above the 2x2 chip.
            cornerHover = mouseX >= hx && mouseX < hx + 6 && mouseY >= hy && mouseY < hy + 6;
            segCornerX[segCount] = hx - bx; segCornerY[segCount] = hy - by; segCornerS[segCount] = 6;
        }
        if (e.locked()) { // padlock in the top-left corner
            graphics.fill(cx + 1, cy + 1, cx + 2, cy + 4, 0xFF99A1AC);
            graphics.fill(cx + 1, cy + 3, cx + CODEX_LOCK_SPAN_PX, cy + CODEX_LOCK_BODY_BOTTOM, 0xFF99A1AC);
        }
        return cornerHover;
    }

    /** Entry tooltip: description lines, lock hint (with the advancement title when known), gesture hint. */
    private static List<Component> entryTip(Minecraft mc, CodexEntry e) {
        List<Component> lines = new ArrayList<>();
        if (e.desc() != null && !e.desc().isEmpty()) {
            // Each line of the description becomes its own tooltip line.
            for (String dl : e.desc().split("\n")) lines.add(Component.literal(dl).withColor(0xFF4C4C60));
        }
        if (e.locked()) {
            String adv = advancementName(e.advancement());
            // When the advancement title cannot be resolved, the generic locked text is shown.
            if (adv != null) {
                lines.add(Component.translatable("gui.lazy_enough_items.codex.locked_hint", adv).withColor(0xFF99A1AC));
            } else {
                lines.add(Component.translatable("gui.lazy_enough_items.codex.locked").withColor(0xFF99A1AC));
            }
        }
        if (com.brirotra.dondong.client.panel.LeiNav.codexEntryCaptured(e.id())) lines.add(Component.translatable("gui.lazy_enough_items.cloud.capture.title").withColor(0xFF5A9E5A));
        lines.add(entryGestureHint());
        return lines;
    }

    /** Advancement id → display title from the client advancement tree, or null when unavailable. */
    private static String advancementName(String advId) {
        if (advId == null) return null;
        Minecraft mc = Minecraft.getInstance();
        // Any failure while reading the client advancement tree yields null, which gives the
        // generic lock line.
        try {
            ResourceLocation rl = ResourceLocation.tryParse(advId);
            // No connection, such as when not in a world, also means no title.
            if (rl == null || mc.getConnection() == null || mc.getConnection().getAdvancements() == null) return null;
            AdvancementTree tree =
                    mc.getConnection().getAdvancements().getTree();
            if (tree == null) return null;
            AdvancementNode node = tree.get(rl);
            if (node == null || node.advancement() == null || node.advancement().display().isEmpty()) return null;
            return node.advancement().display().get().getTitle().getString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Left click opens detail, Ctrl+click toggles favorite, category cards and corner chips toggle filters. */
    public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        if (!isActive()) return false;
        // Only buttons 0 through 2 are handled; anything else is left for other handlers.
        if (button < 0 || button > 2) return false;
        LeiDiag.info("[LEI诊断] 图鉴点击：玩法两级={}", LeiGameplayGridView.isGroupMode());
        if (LeiCodexDetailView.active) return LeiCodexDetailView.mouseClicked(mx, my, button, bx, by);
        if (LeiStructureDetailView.active) return LeiStructureDetailView.mouseClicked(mx, my, button, bx, by);
        if (LeiBiomeDetailView.active) return LeiBiomeDetailView.mouseClicked(mx, my, button, bx, by);
        if (LeiAdvancementDetailView.active) return LeiAdvancementDetailView.mouseClicked(mx, my, button, bx, by);
        // Category cards: single select; clicking the selected one clears the filter.
        if (button == 0) {
            int ci = catCardHit(mx, my, bx, by);
            if (ci >= 0) {
                String key = CodexCategory.all()[ci].key();
                boolean wasSelected = CATEGORY_FILTERS.contains(key);
                CATEGORY_FILTERS.clear();
                if (!wasSelected) CATEGORY_FILTERS.add(key);
                // Called on every category change, before the grid scroll is reset.
                LeiGameplayGridView.clearForced();
                gridScroll = 0;
                LeiPanelService.saveState();
                return true;
            }
        }
        if (LeiAdvancementTreeView.isTreeMode()) return LeiAdvancementTreeView.mouseClicked(mx, my, button, bx, by);
        if (LeiBiomeGridView.isGroupMode()) return LeiBiomeGridView.mouseClicked(mx, my, button, bx, by);
        if (LeiStructureGridView.isGroupMode()) return LeiStructureGridView.mouseClicked(mx, my, button, bx, by);
        if (LeiCreatureGridView.isGroupMode()) return LeiCreatureGridView.mouseClicked(mx, my, button, bx, by);
        if (LeiGameplayGridView.isGroupMode()) return LeiGameplayGridView.mouseClicked(mx, my, button, bx, by);
        // Hit segments are stored relative to bx and by, so the mouse position is converted the
        // same way.
        int dx = (int) (mx - bx);
        int dy = (int) (my - by);
        for (int i = 0; i < segCount; i++) {
            if (dx >= segStart[i] && dx < segEnd[i] && dy >= segY[i] && dy < segY[i] + segH[i]) {
                // A left click inside the corner chip toggles the corner filter instead of opening the entry.
                if (button == 0 && segCornerKey[i] != null
                        && dx >= segCornerX[i] && dx < segCornerX[i] + segCornerS[i]
                        && dy >= segCornerY[i] && dy < segCornerY[i] + segCornerS[i]) {
                    toggleCornerFilter(segCornerKey[i]);
                    return true;
                }
                String id = segBookId[i];
                // Right and middle clicks on a cell also open the entry or toggle the favorite,
                // just as a left click does.
                if (Screen.hasControlDown()) {
                    toggleFavorite(id);
                } else {
                    openEntryById(id);
                }
                return true;
            }
        }
        // Clicks on empty grid space are still consumed while the codex is active.
        return true;
    }

    /**
     * Opens an entry by id: creature, biome, structure and advancement entries open their detail views, gameplay
     * entries open the gameplay group page, other non-book entries narrow the grid to their category, and anything
     * else is handed to {@link CodexContent#open}.
     */
    public static void openEntryById(String id) {
        // A linear scan; an id that matches no entry leaves target null and goes to
        // CodexContent.open.
        CodexEntry target = null;
        for (CodexEntry ce : CodexContent.entries()) {
            if (ce.id().equals(id)) {
                target = ce;
                break;
            }
        }
        // The codex view must be on the stack before a detail view opens.
        if (target != null && CodexCategory.CREATURES.key().equals(target.category()) && target.bookId() == null) {
            ensureCodexOnStack();
            LeiCodexDetailView.open(id);
        } else if (target != null && CodexCategory.BIOMES.key().equals(target.category()) && target.bookId() == null) {
            ensureCodexOnStack();
            LeiBiomeDetailView.open(id);
        } else if (target != null && CodexCategory.STRUCTURES.key().equals(target.category()) && target.bookId() == null) {
            ensureCodexOnStack();
            LeiStructureDetailView.open(id);
        } else if (target != null && CodexCategory.PROGRESS.key().equals(target.category()) && target.bookId() == null) {
            ensureCodexOnStack();
            LeiAdvancementDetailView.open(id);
        } else if (target != null && CodexCategory.GAMEPLAY.key().equals(target.category()) && target.bookId() == null
                || id.startsWith(com.brirotra.dondong.client.codex.vanilla.GameplayCodexData.BREW_PREFIX)) {
            ensureCodexOnStack();
            LeiGameplayGridView.openAt(id, null);
        } else if (target != null && target.bookId() == null) {
            ensureCodexOnStack();
            CATEGORY_FILTERS.clear();
            CATEGORY_FILTERS.add(target.category());
        } else {
            CodexContent.open(id);
        }
    }

    /** Opens the codex view if it is not active, marking the search return so Esc goes back to the caller. */
    private static void ensureCodexOnStack() {
        // When the codex is already active no search return is marked, so Esc stays inside the
        // codex.
        if (isActive()) return;
        // The mark is set before open() so that escapeTop later takes its search-return branch
        // back to the caller.
        LeiPanelService.markCodexSearchReturn();
        open();
    }

    /** Wheel: forwarded to the active detail/group view; otherwise Ctrl zooms the grid and plain scroll pages it. */
    public static boolean mouseScrolled(double deltaY, boolean ctrl) {
        if (!isActive()) return false;
        if (LeiCodexDetailView.active) return LeiCodexDetailView.mouseScrolled(deltaY);
        if (LeiStructureDetailView.active) return LeiStructureDetailView.mouseScrolled(deltaY);
        if (LeiBiomeDetailView.active) return LeiBiomeDetailView.mouseScrolled(deltaY);
        if (LeiAdvancementDetailView.active) return LeiAdvancementDetailView.mouseScrolled(deltaY);
        if (LeiGameplayGridView.isGroupMode())
            return LeiGameplayGridView.mouseScrolled(deltaY);
        if (LeiAdvancementTreeView.isTreeMode()) return LeiAdvancementTreeView.mouseScrolled(deltaY);
        if (LeiBiomeGridView.isGroupMode()) return LeiBiomeGridView.mouseScrolled(deltaY);
        if (LeiStructureGridView.isGroupMode()) return LeiStructureGridView.mouseScrolled(deltaY);
        if (LeiCreatureGridView.isGroupMode()) return LeiCreatureGridView.mouseScrolled(deltaY);
        if (ctrl) {
            // Only the sign of the delta is used, so one wheel event is one zoom step; scroll
            // resets because columns and rows change.
            LeiLayout.zoomStep((int) Math.signum(deltaY));
            gridScroll = 0;
        } else gridScroll = LeiLayout.scrollStep(4, gridScroll, deltaY);
        return true;
    }

}

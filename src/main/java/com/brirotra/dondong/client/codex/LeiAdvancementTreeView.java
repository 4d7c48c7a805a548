/*
 * Draws the codex's advancement list and handles clicks on it, on the client only, in three
 * levels. The overview shows one group row per displayable advancement root plus an optional book
 * group. Opening the book group lists book chapters. Opening a root shows an indented, collapsible
 * tree, or, when a filter is active, a flat list of matching descendants. All state is static:
 * rootId, EXPANDED and filterMode decide which rows exist, and the cached rows list is rebuilt
 * lazily when rowsDirty is set or the client's tree instance changes. renderTree rebuilds the
 * rows, draws the scrolled window and records per-row geometry in the drawn* lists, which
 * mouseClicked reads, so clicks are resolved against the most recent frame. Completion comes from
 * a listener on ClientAdvancements that caches progress by id, and deactivate detaches it.
 */
package com.brirotra.dondong.client.codex;

import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiSearchSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Static-only holder, never instantiated; every method reads or writes the shared fields below.
 */
public final class LeiAdvancementTreeView {
    /**
     * Pixels of indent per tree depth level, so a depth-3 row starts 18 px right of the list edge.
     */
    private static final int INDENT = 6;
    /**
     * Depth beyond which rows stop indenting, so any depth of 8 or more sits at 48 px.
     */
    private static final int INDENT_CAP = 8;
    private static final int GUIDE_STUB = 4;
    /**
     * Guide and background colours indexed by depth minus one, clamped to this array by
     * levelColor.
     */
    private static final int[] LEVEL_COLORS = {
            0xFF3E82AC, 0xFF2E8B8B, 0xFF5A9E5A, 0xFF8A6A0F, 0xFFA85A1E, 0xFF6B5CA5, 0xFF9E3B3B, 0xFF46576C
    };
    private static final int DEPTH_MARK_W = 10;
    private static final int NAME_ZONE_PAD = 4;
    private static final int TOGGLE_W = 7;
    private static final int HEADER_BACK_W = 7;
    private static final int FILTER_SQ = 5;
    private static final int FILTER_SQ_INSET = 8;
    /**
     * Factor that turns unscaled font widths into on-screen pixels for text drawn at 0.4 scale.
     */
    private static final float NAME_SNAP = LeiRenderUtil.snappedScale(0.4f);
    private static final int CENTER_DIV = 2;
    private static final int INDENT_LEAD = 4;
    private static final int NAME_LEFT_OFFSET = 17;

    private LeiAdvancementTreeView() {
    }

    /**
     * True only when "progress" is the single category filter, no corner filter is set and no mod
     * is selected.
     */
    public static boolean isTreeMode() {
        return LeiCodexView.CATEGORY_FILTERS.size() == 1
                && LeiCodexView.CATEGORY_FILTERS.contains("progress")
                && LeiCodexView.CORNER_FILTERS.isEmpty()
                && !LeiSearchSession.hasSelectedMods();
    }

    private enum Kind {GROUP, TREE, BOOKLEAF}

    /**
     * One list line. node is null for book rows, and entry is set only for BOOKLEAF rows.
     */
    private static final class Row {
        final AdvancementNode node;
        final CodexEntry entry;
        final int depth;
        /**
         * Whether any displayable descendant exists; only TREE rows with this set get an expand
         * toggle.
         */
        final boolean branch;
        final Kind kind;
        final boolean bookGroup;
        /**
         * Whether this is the final sibling, which ends its own vertical guide at mid-row instead
         * of at the row bottom.
         */
        final boolean last;
        // one bit per ancestor level whose guide line continues past this row
        final int anc;

        /**
         * Used for group, book and filtered rows, which draw no tree guides, so last and anc take
         * neutral values.
         */
        Row(AdvancementNode node, CodexEntry entry, int depth, boolean branch, Kind kind, boolean bookGroup) {
            this(node, entry, depth, branch, kind, bookGroup, true, 0);
        }

        Row(AdvancementNode node, CodexEntry entry, int depth, boolean branch, Kind kind, boolean bookGroup,
            boolean last, int anc) {
            this.node = node;
            this.entry = entry;
            this.depth = depth;
            this.branch = branch;
            this.kind = kind;
            this.bookGroup = bookGroup;
            this.last = last;
            this.anc = anc;
        }

        /**
         * Null for both kinds of book row, which have no node.
         */
        String id() {
            return node != null ? node.holder().id().toString() : null;
        }
    }

    // advancement id of the opened root, "@book" for the book chapters, null for the overview
    private static String rootId = null;
    /**
     * Ids of TREE rows whose visible children are listed below them.
     */
    private static final Set<String> EXPANDED = new HashSet<>();
    /**
     * Order of expansions made by the user, which escapeLevel undoes newest first; expandAll
     * leaves it empty.
     */
    private static final List<String> EXPAND_HISTORY = new ArrayList<>();
    /**
     * Index in rows of the first drawn row, clamped again on every render.
     */
    private static int treeScroll = 0;
    /**
     * 0 shows all, 1 done only, 2 not done, 3 challenges only.
     */
    private static int filterMode = 0;
    private static boolean rowsDirty = true;
    private static AdvancementTree lastTree = null;
    private static List<Row> rows = new ArrayList<>();

    /**
     * Parallel lists filled per drawn row during renderTree: row index, top y, toggle x or -1, and
     * name end x or -1.
     */
    private static final List<Integer> drawnIdx = new ArrayList<>();
    private static final List<Integer> drawnY = new ArrayList<>();
    private static final List<Integer> drawnToggleX = new ArrayList<>();
    private static final List<Integer> drawnNameEnd = new ArrayList<>();
    /**
     * Right edge of the header's back zone, or -1 when no header was drawn this frame.
     */
    private static int headerBackEnd = -1;

    /**
     * Resets every view field and drops the listener together with the cached progress, so the
     * next entry starts from the overview with fresh data.
     */
    public static void deactivate() {
        rootId = null;
        EXPANDED.clear();
        EXPAND_HISTORY.clear();
        treeScroll = 0;
        filterMode = 0;
        rowsDirty = true;
        rows.clear();
        drawnIdx.clear();
        drawnY.clear();
        drawnToggleX.clear();
        drawnNameEnd.clear();
        headerBackEnd = -1;
        detach();
    }

    private static void enter() {
        ensureListening();
    }

    /**
     * The ClientAdvancements instance the listener was last set on; it differs when the connection
     * changes.
     */
    private static ClientAdvancements boundCa = null;
    private static boolean attached = false;
    /**
     * Progress keyed by advancement id string, filled only through LISTENER.
     */
    private static final Map<String, AdvancementProgress> PROGRESS = new HashMap<>();

    /**
     * Only progress updates and the clear event matter here; the other callbacks are deliberately
     * empty.
     */
    private static final ClientAdvancements.Listener LISTENER = new ClientAdvancements.Listener() {
        public void onUpdateAdvancementProgress(AdvancementNode node, AdvancementProgress progress) {
            if (node == null || progress == null) return;
            PROGRESS.put(node.holder().id().toString(), progress);
        }

        public void onSelectedTabChanged(AdvancementHolder tab) {
        }

        public void onAddAdvancementRoot(AdvancementNode node) {
        }

        public void onRemoveAdvancementRoot(AdvancementNode node) {
        }

        public void onAddAdvancementTask(AdvancementNode node) {
        }

        public void onRemoveAdvancementTask(AdvancementNode node) {
        }

        public void onAdvancementsCleared() {
            PROGRESS.clear();
        }
    };

    /**
     * Runs on every render and every progress lookup, and does nothing without a connection. The
     * listener is set again each call, so the view takes the slot back if something else replaced
     * it.
     */
    public static void ensureListening() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null) return;
        ClientAdvancements ca = mc.getConnection().getAdvancements();
        if (ca == null) return;
        // A different instance belongs to another connection, so progress cached from the old one
        // is dropped.
        if (boundCa != ca) {
            PROGRESS.clear();
            boundCa = ca;
        }
        ca.setListener(LISTENER);
        attached = true;
    }

    /**
     * Failures while unsetting are ignored so that local state is still cleared.
     */
    private static void detach() {
        if (attached && boundCa != null) {
            try {
                boundCa.setListener(null);
            } catch (Exception ignored) {
            }
        }
        attached = false;
        boundCa = null;
        PROGRESS.clear();
    }

    /**
     * Public lookup that first makes sure the listener is attached; null id or an unknown id gives
     * null.
     */
    public static AdvancementProgress progress(String id) {
        ensureListening();
        return id == null ? null : PROGRESS.get(id);
    }

    /**
     * Reads the cache without attaching, so unknown progress counts as not done.
     */
    public static boolean isDoneCached(String id) {
        AdvancementProgress p = id == null ? null : PROGRESS.get(id);
        return p != null && p.isDone();
    }

    /**
     * Returns {visible, done}. With subtree set, each node's whole subtree is counted; otherwise
     * only the nodes themselves, so [hidden a, visible done b] gives {1, 1}. A null input gives
     * {0, 0}.
     */
    public static int[] countVisibleDone(Iterable<AdvancementNode> nodes, boolean subtree) {
        int[] acc = new int[2];
        if (nodes == null) {
            return acc;
        }
        for (AdvancementNode n : nodes) {
            if (subtree) {
                countRec(n, acc);
            } else if (dispOf(n) != null) {
                acc[0]++;
                if (isDone(n.holder().id().toString())) {
                    acc[1]++;
                }
            }
        }
        return acc;
    }

    /**
     * Null when there is no connection or advancement data.
     */
    private static AdvancementTree tree() {
        Minecraft mc = Minecraft.getInstance();
        return mc.getConnection() != null && mc.getConnection().getAdvancements() != null
                ? mc.getConnection().getAdvancements().getTree() : null;
    }

    /**
     * The display info even when it is marked hidden; null when the node has none.
     */
    private static DisplayInfo rawDisp(AdvancementNode n) {
        return n != null && n.advancement() != null && n.advancement().display().isPresent()
                ? n.advancement().display().get() : null;
    }

    private static boolean isHidden(AdvancementNode n) {
        DisplayInfo d = rawDisp(n);
        return d != null && d.isHidden();
    }

    /**
     * Hidden nodes and nodes without display both come back null, so every visibility test here
     * treats them alike.
     */
    private static DisplayInfo dispOf(AdvancementNode n) {
        return isHidden(n) ? null : rawDisp(n);
    }

    private static int frameColorOf(AdvancementNode n) {
        DisplayInfo d = dispOf(n);
        if (d == null) {
            return 0xFF413F54;
        }
        return switch (d.getType()) {
            case GOAL -> 0xFFDAA520;
            case CHALLENGE -> 0xFFB85C5C;
            default -> 0xFF5A9E5A;
        };
    }

    private static boolean isDone(String id) {
        return isDoneCached(id);
    }

    /**
     * Colour of the filter square and of the first tooltip line for the current mode.
     */
    private static int filterColor() {
        return switch (filterMode) {
            case 1 -> 0xFF5A9E5A;
            case 2 -> 0xFFFF8866;
            case 3 -> 0xFFB85C5C;
            default -> 0xFFD9DFE7;
        };
    }

    /**
     * Rows that carry the filter square: groups and book leaves always, tree rows only at depth 1
     * when unfiltered, or every row once a filter is on.
     */
    private static boolean isMainRow(Row r) {
        if (r.kind == Kind.GROUP || r.kind == Kind.BOOKLEAF) {
            return true;
        }
        return filterMode != 0 || r.depth <= 1;
    }

    /**
     * Cycles 0, 1, 2, 3 and back to 0; scroll resets because the row count changes.
     */
    private static void cycleFilter() {
        filterMode = (filterMode + 1) % 4;
        treeScroll = 0;
        rowsDirty = true;
    }

    /**
     * The square spans xr-8 to xr-3, and the hit zone adds a pixel on each side: with xr 200, mx
     * from 191 up to but not including 198 hits.
     */
    private static boolean filterSquareHit(Row r, int xr, double mx) {
        return isMainRow(r) && mx >= xr - FILTER_SQ_INSET - 1
                && mx < xr - FILTER_SQ_INSET + FILTER_SQ + 1;
    }

    /**
     * Mode 0 accepts every node, even hidden ones; other modes reject nodes without visible
     * display before testing completion or type.
     */
    private static boolean nodeMatches(AdvancementNode n) {
        if (filterMode == 0) {
            return true;
        }
        DisplayInfo d = dispOf(n);
        if (d == null) {
            return false;
        }
        String id = n.holder().id().toString();
        return switch (filterMode) {
            case 1 -> isDone(id);
            case 2 -> !isDone(id);
            default -> d.getType() == AdvancementType.CHALLENGE;
        };
    }

    /**
     * Counts the root itself as well as all its descendants.
     */
    private static int countMatching(AdvancementNode root) {
        int[] acc = new int[1];
        matchRec(root, acc);
        return acc[0];
    }

    private static void matchRec(AdvancementNode n, int[] acc) {
        if (nodeMatches(n)) {
            acc[0]++;
        }
        for (AdvancementNode c : n.children()) {
            matchRec(c, acc);
        }
    }

    /**
     * Codex entries in the "progress" category that have both a book id and an entry id, rebuilt
     * on each call.
     */
    private static List<CodexEntry> bookChapters() {
        List<CodexEntry> out = new ArrayList<>();
        for (CodexEntry e : CodexContent.entries()) {
            if (e.category() != null && e.category().equals("progress")
                    && e.bookId() != null && e.entryId() != null) {
                out.add(e);
            }
        }
        return out;
    }

    private static int[] countInto(AdvancementNode n) {
        int[] acc = new int[2];
        countRec(n, acc);
        return acc;
    }

    private static void countRec(AdvancementNode n, int[] acc) {
        if (dispOf(n) != null) {
            acc[0]++;
            if (isDone(n.holder().id().toString())) {
                acc[1]++;
            }
        }
        for (AdvancementNode c : n.children()) {
            countRec(c, acc);
        }
    }

    /**
     * Recurses through hidden or display-less nodes, so a visible grandchild under an invisible
     * child still counts.
     */
    private static boolean anyDisplayBelow(AdvancementNode n) {
        for (AdvancementNode c : n.children()) {
            if (dispOf(c) != null || anyDisplayBelow(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nearest displayable descendants. An invisible child is replaced by its own visible
     * descendants, and each path stops at its first visible node, so a hidden child with a visible
     * grandchild yields that grandchild.
     */
    private static List<AdvancementNode> nextVisible(AdvancementNode n) {
        List<AdvancementNode> out = new ArrayList<>();
        for (AdvancementNode c : n.children()) {
            walkVisible(c, out);
        }
        return out;
    }

    private static void walkVisible(AdvancementNode c, List<AdvancementNode> out) {
        if (dispOf(c) != null) {
            out.add(c);
            return;
        }
        for (AdvancementNode g : c.children()) {
            walkVisible(g, out);
        }
    }

    /**
     * A new tree instance from the client forces a rebuild even if nothing local changed.
     */
    private static void rebuildRowsIfNeeded() {
        AdvancementTree t = tree();
        if (t != lastTree) {
            lastTree = t;
            rowsDirty = true;
        }
        if (!rowsDirty) {
            return;
        }
        rowsDirty = false;
        rows.clear();
        if (rootId == null) {
            if (t != null) {
                for (AdvancementNode r : t.roots()) {
                    if (dispOf(r) == null) {
                        continue;
                    }
                    int[] c = countInto(r);
                    if (c[0] <= 0) {
                        continue;
                    }
                    // While filtering, roots with no matching node anywhere in their subtree are
                    // left out.
                    if (filterMode != 0 && countMatching(r) == 0) {
                        continue;
                    }
                    rows.add(new Row(r, null, 0, anyDisplayBelow(r), Kind.GROUP, false));
                }
            }
            // The book group and its chapters appear only in the unfiltered mode.
            if (filterMode == 0) {
                List<CodexEntry> bm = bookChapters();
                if (!bm.isEmpty()) {
                    rows.add(new Row(null, null, 0, false, Kind.GROUP, true));
                }
            }
        } else if ("@book".equals(rootId)) {
            if (filterMode == 0) {
                for (CodexEntry e : bookChapters()) {
                    rows.add(new Row(null, e, 0, false, Kind.BOOKLEAF, false));
                }
            }
        } else {
            // If the opened root vanished or became hidden, the view falls back to the overview
            // and rebuilds once. The recursion ends because the overview branch does not recurse.
            ResourceLocation rl = ResourceLocation.tryParse(rootId);
            AdvancementNode root = t != null && rl != null ? t.get(rl) : null;
            if (root == null || dispOf(root) == null) {
                rootId = null;
                rowsDirty = true;
                rebuildRowsIfNeeded();
                return;
            }
            // Unfiltered lists follow EXPANDED; filtered lists show every matching descendant
            // regardless of expansion.
            if (filterMode == 0) {
                List<AdvancementNode> kids = nextVisible(root);
                for (int i = 0; i < kids.size(); i++) {
                    collectVisible(kids.get(i), 1, i == kids.size() - 1, 0);
                }
            } else {
                for (AdvancementNode ch : nextVisible(root)) {
                    scanFiltered(ch, 1);
                }
            }
        }
    }

    /**
     * anc carries one bit per ancestor level whose vertical guide must still pass through this
     * row.
     */
    private static void collectVisible(AdvancementNode n, int depth, boolean last, int anc) {
        if (dispOf(n) == null) {
            return;
        }
        boolean branch = anyDisplayBelow(n);
        rows.add(new Row(n, null, depth, branch, Kind.TREE, false, last, anc));
        if (EXPANDED.contains(n.holder().id().toString())) {
            List<AdvancementNode> kids = nextVisible(n);
            // A row that is not the last sibling keeps its line running past its children, so its
            // level's bit is set. Depth 2 sets bit 4, and levels from INDENT_CAP down share bit 8.
            // Beyond depth 30 no bit is added.
            int childAnc = anc | (!last && depth <= INDENT_CAP + 22
                    ? 1 << Math.min(depth, INDENT_CAP) : 0);
            for (int i = 0; i < kids.size(); i++) {
                collectVisible(kids.get(i), depth + 1, i == kids.size() - 1, childAnc);
            }
        }
    }

    /**
     * Depth grows through non-matching nodes too, so it still reflects tree position; branch is
     * false, so filtered rows never get toggles.
     */
    private static void scanFiltered(AdvancementNode n, int depth) {
        if (dispOf(n) == null) {
            return;
        }
        if (nodeMatches(n)) {
            rows.add(new Row(n, null, depth, false, Kind.TREE, false));
        }
        for (AdvancementNode c : nextVisible(n)) {
            scanFiltered(c, depth + 1);
        }
    }

    /**
     * Rows are 12 px tall from 49 px below by, and the header takes the first slot when a root is
     * open. With 100 px between listTop and bottom-2, vis is 8. Scroll is clamped each frame
     * because rows may have shrunk.
     */
    public static void renderTree(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        enter();
        rebuildRowsIfNeeded();
        int top = by + 49;
        int bottom = by + LeiLayout.contentBottom();
        int x0 = LeiGroupPane.rowLeft(bx);
        int xr = LeiGroupPane.rowRight(bx);
        // Geometry is cleared each frame so clicks map only to rows drawn now.
        drawnIdx.clear();
        drawnY.clear();
        drawnToggleX.clear();
        drawnNameEnd.clear();
        headerBackEnd = -1;
        boolean header = rootId != null;
        int listTop = header ? top + 12 : top;
        int vis = Math.max(1, (bottom - 2 - listTop) / 12);
        treeScroll = Math.max(0, Math.min(treeScroll, Math.max(0, rows.size() - vis)));

        Row hovered = null;
        boolean hoveredSquare = false;
        if (header) {
            drawHeader(graphics, mc, bx, by, top, x0, xr, mouseX, mouseY);
        }
        if (rows.isEmpty()) {
            LeiRenderUtil.renderEmptyHint(graphics, mc, mouseX, mouseY, x0, listTop, xr, bottom,
                    Component.literal(I18n.get("gui.lazy_enough_items.codex.cat_empty")));
            return;
        }
        int y = listTop;
        int end = Math.min(rows.size(), treeScroll + vis);
        for (int i = treeScroll; i < end; i++) {
            Row r = rows.get(i);
            boolean hov = mouseX >= x0 && mouseX < xr && mouseY >= y && mouseY < y + 12;
            int nameEnd = drawRow(graphics, mc, r, x0, xr, y, hov, mouseX, mouseY);
            if (hov) {
                hovered = r;
                if (filterSquareHit(r, xr, mouseX)) {
                    hoveredSquare = true;
                }
            }
            drawnIdx.add(i);
            drawnY.add(y);
            drawnToggleX.add(toggleZoneOf(r, x0));
            drawnNameEnd.add(nameEnd);
            y += 12;
        }
        // The tooltip is drawn after all rows so it lies on top, and the filter square's tip wins
        // over the row's.
        if (hovered != null) {
            List<Component> tip = hoveredSquare ? filterTip() : rowTip(mc, hovered);
            if (!tip.isEmpty()) {
                LeiRenderUtil.renderTooltip(graphics, mc, tip, Optional.empty(), mouseX, mouseY);
            }
        }
    }

    private static List<Component> filterTip() {
        String key = switch (filterMode) {
            case 1 -> "progress_filter_done";
            case 2 -> "progress_filter_undone";
            case 3 -> "progress_filter_challenge";
            default -> "progress_filter_all";
        };
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.lazy_enough_items.codex." + key).withColor(filterColor()));
        lines.add(Component.translatable("gui.lazy_enough_items.codex.progress_filter_tip").withColor(0xFF878FA5));
        return lines;
    }

    /**
     * Null for the overview and the book view, which then draw a background without a frame
     * colour.
     */
    private static Integer headerColor() {
        if (rootId == null || "@book".equals(rootId)) {
            return null;
        }
        ResourceLocation rl = ResourceLocation.tryParse(rootId);
        AdvancementNode root = rl == null ? null : tree().get(rl);
        return root == null ? null : frameColorOf(root);
    }

    private static boolean headerPageOpenable() {
        return rootId != null && !"@book".equals(rootId);
    }

    /**
     * The first HEADER_BACK_W pixels act as the back zone. The rest opens the root's detail page,
     * except for the book view, where the whole header goes back.
     */
    private static void drawHeader(GuiGraphics graphics, Minecraft mc, int bx, int by, int top,
                                   int x0, int xr, int mouseX, int mouseY) {
        boolean hov = mouseX >= x0 && mouseX < xr && mouseY >= top && mouseY < top + 12;
        boolean backHov = hov && mouseX < x0 + HEADER_BACK_W;
        boolean nameHov = hov && !backHov && headerPageOpenable();
        // Stored so that mouseClicked can split header clicks at the same x.
        headerBackEnd = x0 + HEADER_BACK_W;
        Integer headColor = headerColor();
        LeiGroupPane.drawRowBackground(graphics, x0, xr, top, 12,
                headColor == null ? 0 : headColor, hov);
        if (hov) {
            LeiRenderUtil.drawHoverFrame(graphics, x0, top, xr - x0, 12);
            LeiRenderUtil.renderTooltip(graphics, mc,
                    Component.translatable(!backHov && headerPageOpenable()
                            ? "gui.lazy_enough_items.codex.tree_hint_root_page"
                            : "gui.lazy_enough_items.codex.tree_back_tip"),
                    mouseX, mouseY);
        }
        LeiRenderUtil.drawTriangleH(graphics, x0 + GUIDE_STUB - 3, top + 6, 2, true,
                backHov ? 0xFF3E82AC : 0xFF878FA5);
        String name;
        ItemStack icon;
        Integer plateCol = null;
        if ("@book".equals(rootId)) {
            name = I18n.get("gui.lazy_enough_items.codex.tree_book_group");
            icon = new ItemStack(Items.BOOK);
        } else {
            ResourceLocation rl = ResourceLocation.tryParse(rootId);
            AdvancementNode root = rl == null ? null : tree().get(rl);
            DisplayInfo d = dispOf(root);
            name = d == null ? "?" : d.getTitle().getString();
            icon = d == null || d.getIcon().isEmpty() ? new ItemStack(Items.BOOK) : d.getIcon();
            plateCol = d == null ? null : frameColorOf(root);
        }
        if (plateCol != null) {
            int px = x0 + GUIDE_STUB + 2;
            // Centres the 10 px plate in the 12 px row, one pixel from the top.
            int py = top + (12 - 10) / 2;
            graphics.fill(px, py, px + 10, py + 10, plateCol);
            // The inner square reuses the plate colour at alpha 0x33, leaving a solid one-pixel
            // border.
            graphics.fill(px + 1, py + 1, px + 10 - 1, py + 10 - 1, 0x33000000 | (plateCol & 0xFFFFFF));
        }
        LeiRenderUtil.renderItemScaled(graphics, icon, x0 + 7, top + 2, 0.5f);
        int color = nameHov ? 0xFF3E82AC : 0xFF413F54;
        String shown = clipToScreen(mc, name, xr - NAME_ZONE_PAD - (x0 + NAME_LEFT_OFFSET));
        // Text of height 9 at 0.4 scale rounds to 4 px, so it starts (12 - 4) / 2 = 4 px down.
        int textY = top + (12 - Math.round(9 * 0.4f)) / 2;
        LeiRenderUtil.drawScaledText(graphics, mc, LeiRenderUtil.boldByScript(shown),
                x0 + NAME_LEFT_OFFSET, textY, color, 0.4f);
    }

    /**
     * Only TREE rows indent: depth 3 gives x0+18, and depth 12 is capped at x0+48.
     */
    private static int rowIndentX(Row r, int x0) {
        return x0 + (r.kind == Kind.TREE ? Math.min(r.depth, INDENT_CAP) * INDENT : 0);
    }

    /**
     * Depth 1 and 0 both map to the first colour, and depth 9 or more to the last.
     */
    private static int levelColor(int depth) {
        return LEVEL_COLORS[Math.max(0, Math.min(LEVEL_COLORS.length - 1, depth - 1))];
    }

    /**
     * For depth 2, ownX is x0+8 and the stub reaches x0+12, the row's indent. Ancestor lines are
     * drawn only for levels whose anc bit is set.
     */
    private static void drawGuides(GuiGraphics graphics, Row r, int x0, int y) {
        int midY = y + 6;
        int end = Math.min(r.depth, INDENT_CAP);
        for (int lv = 1; lv <= end - 1; lv++) {
            if ((r.anc & (1 << lv)) != 0) {
                vLine(graphics, x0 + lv * INDENT - GUIDE_STUB, y, y + 12, levelColor(lv));
            }
        }
        int ownX = x0 + end * INDENT - GUIDE_STUB;
        vLine(graphics, ownX, y, r.last ? midY : y + 12, levelColor(r.depth));
        hLine(graphics, ownX, ownX + GUIDE_STUB, midY, levelColor(r.depth));
    }

    /**
     * Both ends are inclusive, hence bottom+1; a zero-length span draws nothing.
     */
    private static void vLine(GuiGraphics graphics, int x, int y0, int y1, int color) {
        int top = Math.min(y0, y1);
        int bottom = Math.max(y0, y1);
        if (bottom > top) {
            graphics.fill(x, top, x + 1, bottom + 1, color);
        }
    }

    private static void hLine(GuiGraphics graphics, int x0, int x1, int y, int color) {
        if (x1 > x0) {
            graphics.fill(x0, y, x1 + 1, y + 1, color);
        }
    }

    /**
     * Only TREE rows with children get a toggle zone, starting at the row's indent; all other rows
     * get -1.
     */
    private static int toggleZoneOf(Row r, int x0) {
        boolean toggle = r.kind == Kind.TREE && r.branch;
        return toggle ? rowIndentX(r, x0) : -1;
    }

    /**
     * Converts a screen-pixel budget into an unscaled width by dividing by NAME_SNAP, with a floor
     * of 4. With a factor of 0.4, a 40 px budget allows 100 font pixels. Budgets of 4 px or less
     * give an empty string.
     */
    private static String clipToScreen(Minecraft mc, String s, int screenPx) {
        if (screenPx <= NAME_ZONE_PAD || s == null || s.isEmpty()) {
            return "";
        }
        return LeiRenderUtil.clipByScript(mc, s, Math.max(4, (int) Math.floor(screenPx / NAME_SNAP)));
    }

    /**
     * Returns the x just past the label for root group rows, which mouseClicked uses to tell a
     * click on the name from a click elsewhere; all other rows return -1.
     */
    private static int drawRow(GuiGraphics graphics, Minecraft mc, Row r, int x0, int xr, int y, boolean hover, int mouseX, int mouseY) {
        boolean tree = r.kind == Kind.TREE;
        int cx = rowIndentX(r, x0);
        // Tree rows reserve DEPTH_MARK_W pixels after the stub for the depth mark before the icon.
        int iconX = cx + GUIDE_STUB + (tree ? DEPTH_MARK_W : 0);
        int midY = y + 6;
        ItemStack icon = iconOf(r);
        int pc = 0;
        // Plate colour: the frame colour for advancements and the book's palette colour for
        // chapters. The book group keeps 0 and gets no plate.
        if (r.kind == Kind.TREE || (r.kind == Kind.GROUP && !r.bookGroup)) {
            pc = frameColorOf(r.node);
        } else if (r.kind == Kind.BOOKLEAF && r.entry != null && r.entry.bookId() != null) {
            pc = CodexPalette.bookColor(r.entry.bookId());
        }
        if (tree && filterMode == 0) {
            drawGuides(graphics, r, x0, y);
        }
        LeiGroupPane.drawRowBackground(graphics, cx, xr, y, 12,
                tree ? levelColor(r.depth) : pc, hover);
        int toggleX = toggleZoneOf(r, x0);
        if (toggleX >= 0) {
            boolean open = tree && EXPANDED.contains(r.id());
            boolean chapter = r.kind == Kind.GROUP && !r.bookGroup;
            int size = chapter ? 3 : 2;
            int tcol = chapter ? 0xFF3E82AC : 0xCC2B2B2B;
            if (open) {
                LeiRenderUtil.drawTriangle(graphics, toggleX + 1, midY - 1, size, false, tcol);
            } else {
                LeiRenderUtil.drawTriangleH(graphics, toggleX + 1, midY, size, false, tcol);
            }
        }
        if (tree) {
            // A chevron followed by the depth number, clipped to fit the 9 px mark zone.
            String mark = clipToScreen(mc, "\u00BB" + r.depth, DEPTH_MARK_W - 1);
            LeiRenderUtil.drawScaledText(graphics, mc, LeiRenderUtil.boldByScript(mark), cx + 4,
                    y + (12 - Math.round(9 * 0.4f)) / 2, 0xFF878FA5, 0.4f);
        }
        if (pc != 0) {
            int px = iconX - 1;
            int py = y + (12 - 10) / 2;
            graphics.fill(px, py, px + 10, py + 10, pc);
            graphics.fill(px + 1, py + 1, px + 10 - 1, py + 10 - 1, 0x33000000 | (pc & 0xFFFFFF));
            LeiRenderUtil.renderItemScaled(graphics, icon, px + 1, py + 1, 0.5f);
        } else {
            LeiRenderUtil.renderItemScaled(graphics, icon, iconX, y + 2, 0.5f);
        }
        boolean mainRow = isMainRow(r);
        // Space kept free on the right: 40 px for a group's count, 12 for the filter square, 4
        // otherwise.
        int rightInfo = r.kind == Kind.GROUP ? 40 : (mainRow ? 12 : 4);
        int textLeft = iconX + 10 + 1;
        String label = clipToScreen(mc, labelOf(r), xr - 6 - textLeft - rightInfo);
        boolean doneTree = tree && isDone(r.id());
        int color = doneTree ? 0xFF5A9E5A : 0xFF3E82AC;
        int textY = y + (12 - Math.round(9 * 0.4f)) / 2;
        LeiRenderUtil.drawScaledText(graphics, mc, LeiRenderUtil.boldByScript(label), textLeft, textY, color, 0.4f);
        if (r.kind == Kind.GROUP) {
            int scol = 0xFF878FA5;
            String s;
            if (r.bookGroup) {
                s = String.valueOf(bookChapters().size());
            } else {
                int[] c = countInto(r.node);
                // Done over visible in the root's subtree, turning green once every visible node
                // is done.
                s = c[1] + "/" + c[0];
                if (c[0] > 0 && c[1] >= c[0]) {
                    scol = 0xFF5A9E5A;
                }
            }
            int sw = Math.round(mc.font.width(s) * NAME_SNAP);
            // Right-aligns the count so it ends TOGGLE_W plus 4 px before the row edge.
            int sx = xr - TOGGLE_W - 4 - sw;
            LeiRenderUtil.drawScaledText(graphics, mc, Component.literal(s).withColor(scol).withStyle(ChatFormatting.BOLD),
                    sx, textY, scol, 0.4f);
        }
        if (mainRow) {
            int sq = xr - FILTER_SQ_INSET;
            int sy = y + (12 - FILTER_SQ) / 2;
            graphics.fill(sq, sy, sq + FILTER_SQ, sy + FILTER_SQ, filterColor());
        }
        if (hover) {
            LeiRenderUtil.drawHoverFrame(graphics, cx, y, xr - cx, 12);
        }
        if (r.kind == Kind.GROUP && !r.bookGroup) {
            // Four pixels of slack past the label count as part of the name.
            return textLeft + Math.round(mc.font.width(LeiRenderUtil.boldByScript(label)) * NAME_SNAP) + 4;
        }
        return -1;
    }

    /**
     * Every kind falls back to a book icon when there is no display or its icon is empty.
     */
    private static ItemStack iconOf(Row r) {
        if (r.kind == Kind.GROUP) {
            if (r.bookGroup) {
                return new ItemStack(Items.BOOK);
            }
            DisplayInfo d = dispOf(r.node);
            return d == null || d.getIcon().isEmpty() ? new ItemStack(Items.BOOK) : d.getIcon();
        }
        if (r.kind == Kind.TREE) {
            DisplayInfo d = dispOf(r.node);
            return d == null || d.getIcon().isEmpty() ? new ItemStack(Items.BOOK) : d.getIcon();
        }
        return r.entry == null || r.entry.icon().isEmpty() ? new ItemStack(Items.BOOK) : r.entry.icon();
    }

    private static String labelOf(Row r) {
        if (r.kind == Kind.BOOKLEAF) {
            return r.entry == null ? "" : r.entry.name();
        }
        if (r.kind == Kind.GROUP && r.bookGroup) {
            return I18n.get("gui.lazy_enough_items.codex.tree_book_group");
        }
        DisplayInfo d = dispOf(r.node);
        return d == null ? "" : d.getTitle().getString();
    }

    /**
     * An empty list means no tooltip, which is the case for rows whose node has no visible
     * display.
     */
    private static List<Component> rowTip(Minecraft mc, Row r) {
        List<Component> lines = new ArrayList<>();
        if (r.kind != Kind.BOOKLEAF && !r.bookGroup && dispOf(r.node) == null) {
            return lines;
        }
        if (r.kind == Kind.BOOKLEAF) {
            if (r.entry != null && r.entry.desc() != null && !r.entry.desc().isEmpty()) {
                for (String dl : r.entry.desc().split("\n")) {
                    lines.add(Component.literal(dl).withColor(0xFF878FA5));
                }
            }
            lines.add(Component.translatable("gui.lazy_enough_items.codex.tree_hint_book").withColor(0xFF878FA5));
            return lines;
        }
        DisplayInfo d = dispOf(r.node);
        String desc = d == null ? "" : d.getDescription().getString();
        if (!desc.isEmpty()) {
            for (String dl : desc.split("\n")) {
                lines.add(Component.literal(dl).withColor(0xFF4C4C60));
            }
        }
        if (r.kind == Kind.GROUP) {
            lines.add(Component.translatable(r.bookGroup
                    ? "gui.lazy_enough_items.codex.tree_hint_bookgroup"
                    : "gui.lazy_enough_items.codex.tree_hint_group").withColor(0xFF878FA5));
        } else {
            lines.add(Component.translatable("gui.lazy_enough_items.codex.gesture_entry").withColor(0xFF878FA5));
        }
        return lines;
    }

    /**
     * Every click is reported as consumed, and only the left button acts. Header and row hits use
     * the positions recorded by the last render.
     */
    public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        if (button != 0) {
            return true;
        }
        int x0 = LeiGroupPane.rowLeft(bx);
        int xr = LeiGroupPane.rowRight(bx);
        if (mx < x0 || mx >= xr) {
            return true;
        }
        // The header occupies the 12 px right under the top offset. Past the back zone it opens
        // the detail page; anywhere else, it returns to the overview.
        if (rootId != null && my >= by + 49 && my < by + 49 + 12) {
            if (mx >= headerBackEnd && headerBackEnd >= 0 && headerPageOpenable()) {
                LeiAdvancementDetailView.open(rootId);
            } else {
                rootId = null;
                EXPANDED.clear();
                EXPAND_HISTORY.clear();
                treeScroll = 0;
                rowsDirty = true;
            }
            return true;
        }
        for (int i = 0; i < drawnIdx.size(); i++) {
            int ry = drawnY.get(i);
            if (my >= ry && my < ry + 12) {
                int idx = drawnIdx.get(i);
                // Guards against rows rebuilt since the frame that recorded this index.
                if (idx < 0 || idx >= rows.size()) {
                    continue;
                }
                Row hit = rows.get(idx);
                if (filterSquareHit(hit, xr, mx)) {
                    cycleFilter();
                    return true;
                }
                if (hit.kind == Kind.GROUP && !hit.bookGroup) {
                    // For root groups, a click on the name opens the detail page, and anywhere
                    // else opens the tree. A missing nameEnd also opens the tree.
                    int nameEnd = i < drawnNameEnd.size() ? drawnNameEnd.get(i) : -1;
                    act(hit, nameEnd < 0 || mx >= nameEnd);
                } else {
                    int toggleX = i < drawnToggleX.size() ? drawnToggleX.get(i) : -1;
                    // For other rows, toggle only within TOGGLE_W pixels of the recorded toggle x.
                    act(hit, toggleX >= 0 && mx >= toggleX && mx < toggleX + TOGGLE_W);
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Control-click on a tree row or book chapter toggles a favourite and does nothing else.
     */
    private static void act(Row r, boolean toggle) {
        if (r.kind != Kind.GROUP && Screen.hasControlDown()) {
            String favId = r.kind == Kind.TREE ? r.id() : (r.entry == null ? null : r.entry.id());
            if (favId != null) {
                LeiCodexView.toggleFavorite(favId);
                return;
            }
        }
        // The book group opens the chapter list; a root group opens its detail page or, with
        // toggle set, its tree, fully expanded and scrolled to the top.
        if (r.kind == Kind.GROUP) {
            if (r.bookGroup) {
                rootId = "@book";
            } else if (!toggle) {
                LeiAdvancementDetailView.open(r.id());
                return;
            } else {
                rootId = r.id();
            }
            expandAll();
            treeScroll = 0;
        } else if (r.kind == Kind.TREE) {
            String id = r.id();
            // A toggle on a branch flips its expansion and keeps the history in step; any other
            // click opens the detail page.
            if (toggle && r.branch) {
                if (EXPANDED.remove(id)) {
                    EXPAND_HISTORY.remove(id);
                } else {
                    EXPANDED.add(id);
                    EXPAND_HISTORY.add(id);
                }
                rowsDirty = true;
            } else {
                LeiAdvancementDetailView.open(id);
            }
        } else if (r.entry != null) {
            CodexContent.open(r.entry.id());
        }
    }

    /**
     * Expands every visible descendant that has visible children. Nothing goes into the history,
     * so the first escape leaves the root directly.
     */
    private static void expandAll() {
        EXPANDED.clear();
        EXPAND_HISTORY.clear();
        AdvancementTree t = tree();
        ResourceLocation rl = rootId == null ? null : ResourceLocation.tryParse(rootId);
        AdvancementNode root = t != null && rl != null ? t.get(rl) : null;
        if (root != null) {
            expandRec(root);
        }
        rowsDirty = true;
    }

    private static void expandRec(AdvancementNode n) {
        for (AdvancementNode c : nextVisible(n)) {
            if (anyDisplayBelow(c)) {
                EXPANDED.add(c.holder().id().toString());
            }
            expandRec(c);
        }
    }

    /**
     * Returns false at the overview, leaving the key to the caller. Otherwise it collapses the
     * newest user expansion, or leaves the root when there is none.
     */
    public static boolean escapeLevel() {
        if (rootId == null) {
            return false;
        }
        if (!EXPAND_HISTORY.isEmpty()) {
            String id = EXPAND_HISTORY.remove(EXPAND_HISTORY.size() - 1);
            if (id != null) {
                EXPANDED.remove(id);
            }
            rowsDirty = true;
            return true;
        }
        rootId = null;
        EXPANDED.clear();
        EXPAND_HISTORY.clear();
        treeScroll = 0;
        rowsDirty = true;
        return true;
    }

    /**
     * The header adds 12 px, giving 61 instead of 49. Each event moves one row, and a positive
     * deltaY scrolls toward the top; the limit uses rows from the last rebuild.
     */
    public static boolean mouseScrolled(double deltaY) {
        int bottomRel = LeiLayout.contentBottom();
        int listTopRel = rootId != null ? 61 : 49;
        int vis = Math.max(1, (bottomRel - 2 - listTopRel) / 12);
        int maxScroll = Math.max(0, rows.size() - vis);
        treeScroll = Math.max(0, Math.min(treeScroll - (int) Math.signum(deltaY), maxScroll));
        return true;
    }
}

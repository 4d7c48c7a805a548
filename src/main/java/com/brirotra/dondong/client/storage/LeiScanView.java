/*
 * Client-side scan page. It keeps a server-sent snapshot of nearby containers and blocks, draws
 * them as paged grids in one of two tabs, and turns clicks into take, put or open requests sent
 * through RulesPackets. Rendering and click handling both go through colGeom, colRows and the
 * ordered lists, so a clicked cell maps to the entry drawn there. The shared static state covers
 * the snapshot lists, selection indices, per-pane scroll rows, the edit flag, and caches keyed by
 * signatures or revisions (hit tables, display order, decoded slots, block names, truncated
 * labels), which are invalidated by bumping scanRev or blockPosRev. open() requests a scan and
 * pushes the view, applySnapshot or clearSession reset the state, and clientTick moves the cursor
 * back after a remote open.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiPanelService;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiSearch;
import com.brirotra.dondong.client.panel.LeiSearchBar;
import com.brirotra.dondong.client.panel.LeiSearchIndex;
import com.brirotra.dondong.client.panel.LeiSearchSession;
import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.cloud.RulesPackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.lwjgl.glfw.GLFW;

/**
 * 扫描页（LEI 顶级页）：卡片切换「容器 | 方块」。
 * <p>容器栏：左=容器 / 右=选中容器库存，库存格可远程取出/放入（由服务端执行）；方块栏：远程打开方块。
 * <p>库存为<b>快照</b>；距玩家超出 {@link #scanRadius} 格视为远程，不可操作。
 */
public final class LeiScanView {
    /**
     * Cell side in pixels, shared by drawing, hover tests and click mapping.
     */
    private static final int SZ = 16;           // 容器/方块网格格尺寸（紧凑）
    /**
     * Horizontal step between cell origins: a 16px cell plus a 1px gap. colGeom and every click
     * handler divide by this same value.
     */
    private static final int PITCH_X = SZ + 1;
    /**
     * Passed to colRows and rowPitch for the container and block grids; rowPitch adds the
     * name-line height on top of it.
     */
    private static final int CARD_ROW_H = 24;   // 容器/方块格行高
    /**
     * Inventory rows use this smaller base height, so they pack tighter than the 24px card rows.
     */
    private static final int ITEM_ROW_H = SZ + 1; // 库存槽行高

    // ---- 状态：0=按容器 / 1=按方块 ----
    private static int scanView = 0;
    /**
     * Indexed by scanView (0 is the container tab, 1 the block tab). VIEW_ICONS must have the same
     * length, because renderCardRow walks VIEW_KEYS.length and reads both arrays, placing card i
     * at hubCardX(i + 2).
     */
    private static final String[] VIEW_KEYS = {
            "gui.lazy_enough_items.scan.col_containers",
            "gui.lazy_enough_items.scan.col_machines"};
    private static final net.minecraft.world.item.ItemStack[] VIEW_ICONS = {
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.CHEST),
            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.FURNACE)};

    /**
     * Index into the raw machine snapshot, not into the displayed order. toggledMachine sets it to
     * -1 when the same cell is clicked twice, and applySnapshot drops it when the new list is
     * shorter.
     */
    private static int selectedMachine = -1;   // 选中方块索引（-1=未选）
    /** 自定义名称编辑会话。 */
    private static boolean editing = false;
    /**
     * Scroll offsets count rows, not pixels. Each render clamps them to 0..totalRows - visRows, so
     * wheel input can overshoot and the next frame pulls it back.
     */
    private static int containerScroll = 0;    // 容器栏滚动（按行）
    private static int itemScroll = 0;         // 库存栏滚动
    private static int machineScroll = 0;      // 方块栏滚动
    /** 检索命中表（按快照下标），签名变化时重建。 */
    private static boolean[] containerHit;
    /**
     * Same layout as containerHit, but for blocks: indexed by snapshot position and rebuilt by
     * rebuildMachineHits. applySnapshot nulls both tables so the next render rebuilds them.
     */
    private static boolean[] machineHit;
    /** 快照版本：下发快照/清空会话时自增；作解码缓存与命中签名的依据。 */
    private static int scanRev = 0;
    /** 置顶序列位置 → 容器快照下标。 */
    private static int[] containerAbs;
    /** 命中/序列失效签名：由 {@code hitSignature}/{@code orderSignature} 拼装成字串。 */
    private static String containerHitSig;
    private static String machineHitSig;
    /** 收藏置顶序列缓存（{@code orderedContainers}/{@code orderedMachines}）：签名未变直接返回，
     *  每次调用仍返回新 ArrayList 拷贝。 */
    private static String containerOrderSig;
    private static String machineOrderSig;
    /**
     * Beyond the signature match, these caches are only reused when their size equals the live
     * snapshot size, so a list cached for a different length is rebuilt.
     */
    private static List<CloudData.ScanContainer> cachedOrderedContainers;
    private static List<CloudData.ScanMachine> cachedOrderedMachines;
    /** 按容器快照对象（身份）缓存解码后的槽 ItemStack；scanRev 变化即清空。 */
    private static final java.util.IdentityHashMap<Object, net.minecraft.world.item.ItemStack[]> SLOT_DECODE_CACHE =
            new java.util.IdentityHashMap<>();

    /**
     * Revision the decode cache was last synced to. Starting at -1 makes the first decodedSlots
     * call clear the cache and adopt scanRev.
     */
    private static int slotDecodeRev = -1;

    /**
     * Advancing scanRev changes the first field of every hitSignature string. Hit tables, and
     * through orderSignature the display orders, therefore rebuild on the next render. The decode
     * cache is cleared here eagerly and its revision synced.
     */
    private static void bumpScanRev() {
        scanRev++;
        SLOT_DECODE_CACHE.clear();

        slotDecodeRev = scanRev;
    }

    /** 取该容器快照解码后的 ItemStack 槽数组（与 slots 同长同序）；快照未变复用缓存。 */
    private static net.minecraft.world.item.ItemStack[] decodedSlots(CloudData.ScanContainer cc) {
        // A container without slot data yields null, and containerHit and containerHitCount treat
        // that as no hits.
        if (cc == null || cc.slots() == null) {
            return null;
        }
        // Lazy revision check: if scanRev differs from the synced revision, the cache is emptied
        // before the lookup.
        if (slotDecodeRev != scanRev ) {
            SLOT_DECODE_CACHE.clear();

            slotDecodeRev = scanRev ;
        }
        // The map is keyed by object identity, so within one snapshot the same record gets the
        // same decoded array back. A record from a new snapshot is a different key.
        net.minecraft.world.item.ItemStack[] hit = SLOT_DECODE_CACHE.get(cc);
        if (hit != null) {
            return hit;
        }
        List<CloudData.ScanSlot> slots = cc.slots();
        // The result has the same length and order as slots: out[i] is the decoded form of
        // slots.get(i).
        net.minecraft.world.item.ItemStack[] out = new net.minecraft.world.item.ItemStack[slots.size()];
        for (int i = 0; i < slots.size(); i++) {
            out[i] = CloudData.decodeSlotStack(slots.get(i));
        }
        SLOT_DECODE_CACHE.put(cc, out);
        return out;
    }

    /** 鼠标（用于 MOD 组展开浮层渲染 + 滚轮命中）。 */
    private static int lastMouseX = -1, lastMouseY = -1;

    /** MOD 筛选组（TAKE_OVER，点击展开）。 */
    private static final com.brirotra.dondong.client.panel.LeiExpandGroup MOD_GROUP =
            new com.brirotra.dondong.client.panel.LeiExpandGroup("scan_mod", com.brirotra.dondong.client.panel.LeiExpandGroup.Mode.TAKE_OVER)
                    .clickToggle()
                    .header(new com.brirotra.dondong.client.panel.LeiExpandGroup.Item(
                            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GRASS_BLOCK),
                            net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.lei.mod_entry"),
                            false,
                            () -> {},
                            () -> java.util.List.of(
                                    net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.lei.mod_entry_filter"),
                                    net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.lei.hub_count",
                                            scanModButtons().size()))));

    /** 维度筛选组（IN_PLACE，点击展开）。 */
    private static final com.brirotra.dondong.client.panel.LeiExpandGroup DIM_GROUP =
            new com.brirotra.dondong.client.panel.LeiExpandGroup("scan_dim", com.brirotra.dondong.client.panel.LeiExpandGroup.Mode.IN_PLACE)
                    .clickToggle()
                    .header(new com.brirotra.dondong.client.panel.LeiExpandGroup.Item(
                            new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.CRAFTING_TABLE),
                            net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.lei.dim_entry"),
                            false,
                            () -> {},
                            () -> java.util.List.of(
                                    net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.lei.dim_entry_filter"),
                                    net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.lei.hub_count",
                                            LeiSearchSession.dimCount()))));

    /** 扫描快照：容器与方块列表。 */
    private static final List<CloudData.ScanContainer> containers = new ArrayList<>();

    /**
     * Both lists are final and filled in place by LeiRules.applyListInto or emptied by
     * clearSession, so only their contents change.
     */
    private static final List<CloudData.ScanMachine> machines = new ArrayList<>();
    /**
     * Index into containers in snapshot order, not display order. setSelected only accepts values
     * from -1 to size - 1.
     */
    private static int selectedIndex = -1; // -1=未选中

    /** 扫描拉取节流。 */
    private static final com.brirotra.dondong.client.panel.LeiRequestThrottle THROTTLE =
            new com.brirotra.dondong.client.panel.LeiRequestThrottle();

    /** 快照未带有效半径时的默认扫描半径。 */
    private static final int DEFAULT_SCAN_RADIUS = 8;
    /** 快照下发的扫描半径：距离超出即视为远程。 */
    private static int scanRadius = DEFAULT_SCAN_RADIUS;

    /**
     * Static-only holder; all page state lives in static fields.
     */
    private LeiScanView() {
    }

    /** 应用扫描快照。 */
    public static void applySnapshot(CloudData.ScanSnapshot snapshot) {
        // The lists are refilled in place. The revision bump right after invalidates the decode
        // cache, the hit signatures and the cached orders tied to the old contents.
        LeiRules.applyListInto(containers, snapshot == null ? null : snapshot.containers());
        LeiRules.applyListInto(machines, snapshot == null ? null : snapshot.machines());
        bumpScanRev();
        // The hit tables are dropped as well, so no stale highlight survives until
        // orderedContainers and orderedMachines rebuild them.
        containerHit = null;
        machineHit = null;
        // 快照自带扫描半径；缺省或非正→默认值。
        scanRadius = snapshot != null && snapshot.radius() > 0 ? snapshot.radius() : DEFAULT_SCAN_RADIUS;
        // The container selection is clamped to the new count by LeiRules.clampIndex. The block
        // selection below is simply reset to -1 when out of range instead of clamped.
        selectedIndex = LeiRules.clampIndex(selectedIndex, containers.size());
        if (selectedMachine >= machines.size()) {
            selectedMachine = -1;
        }
        // Scroll is reset only when a list becomes empty; otherwise the next render clamps it to
        // the new row count.
        if (containers.isEmpty()) {
            containerScroll = 0;
            itemScroll = 0;
        }
        if (machines.isEmpty()) {
            machineScroll = 0;
        }
        // Checked after the selections are adjusted, because editTarget reads scanView together
        // with the current selection.
        if (editing && editTarget() == null) {
            endEditing(); // 编辑目标已不在快照中→退出编辑
        }
    }

    /**
     * Returns an unmodifiable copy. Internal callers take a fresh copy on each call and index it
     * with snapshot indices that match the backing list until the next snapshot arrives.
     */
    public static List<CloudData.ScanContainer> containers() {
        return List.copyOf(containers);
    }

    public static List<CloudData.ScanMachine> machines() {
        return List.copyOf(machines);
    }

    public static int selectedIndex() {
        return selectedIndex;
    }

    /**
     * Out-of-range indices are ignored rather than clamped, so the previous selection stays; -1
     * clears the selection.
     */
    public static void setSelected(int index) {
        if (index >= -1 && index < containers.size()) {
            selectedIndex = index;
        }
    }

    /** 收藏查询：kind "c"=容器，"m"=方块。 */
    public static boolean isFavorite(String kind, int x, int y, int z) {
        // Delegates to LeiScanFavorites, keyed by kind and coordinates; this page keeps no
        // favorite state of its own.
        return com.brirotra.dondong.client.state.LeiScanFavorites.isFavorite(kind, x, y, z);
    }

    /** 切换收藏。 */
    public static void toggleFavorite(String kind, int x, int y, int z) {
        com.brirotra.dondong.client.state.LeiScanFavorites.toggleFavorite(kind, x, y, z);
    }

    /** 切换容器 (x,y,z) 的收藏。 */
    public static void toggleFavorite(int x, int y, int z) {
        // Shorthand used by container right-clicks, with the kind fixed to "c".
        toggleFavorite("c", x, y, z);
    }

    /** 玩家到 (x,y,z) 的切比雪夫距离（无玩家→0）。 */
    private static int distTo(int x, int y, int z) {
        // Example: a player at (0,64,0) and a block at (3,70,-5) give max(3, 6, 5) = 6.
        var mc = net.minecraft.client.Minecraft.getInstance();
        // With no player the distance is 0, so farOf reports nothing as remote.
        if (mc == null || mc.player == null) {
            return 0;
        }
        net.minecraft.core.BlockPos p = mc.player.blockPosition();
        int dx = Math.abs(p.getX() - x);
        int dy = Math.abs(p.getY() - y);
        int dz = Math.abs(p.getZ() - z);
        return Math.max(dx, Math.max(dy, dz));
    }

    /** 该坐标是否超出扫描半径（远程）。 */
    private static boolean farOf(int x, int y, int z) {
        // The comparison is strict: with radius 8, a block 8 away is still local and one 9 away is
        // remote.
        return distTo(x, y, z) > scanRadius;
    }

    /** 注册扫描页的渲染/点击/滚轮/Esc 处理。 */
    public static void register() {
        // The four handlers are bound once. renderPage, pageClicked and pageScrolled each check
        // isActive themselves before acting.
        com.brirotra.dondong.client.panel.LeiViewRegistry.register(com.brirotra.dondong.client.panel.LeiView.SCAN,
                com.brirotra.dondong.client.panel.LeiViewRegistry.ILeiView.of(LeiScanView::renderPage,
                        LeiScanView::pageClicked, LeiScanView::pageScrolled, LeiScanView::escapeTop));
    }

    /** Esc 逐级：退出编辑 → 收起筛选组 → 弹出本页。 */
    public static boolean escapeTop() {
        if (editing) {
            endEditing();
            return true; // 取消编辑
        }
        // Both groups collapse together even if only one was open, so a single Esc closes any open
        // filter overlay.
        if (MOD_GROUP.isExpanded() || DIM_GROUP.isExpanded()) {
            MOD_GROUP.collapse();
            DIM_GROUP.collapse();
            return true; // 收起筛选组
        }
        // Reached only when nothing else used the Esc. Every path returns true, so this handler
        // always consumes Esc.
        com.brirotra.dondong.client.panel.LeiViewStack.pop();
        return true; // 回退上级
    }

    public static void open() {
        // Without server support no scan is requested and the view is not pushed; the user only
        // sees a hint.
        if (!com.brirotra.dondong.client.state.LeiServerState.serverHasLei()) {
            com.brirotra.dondong.client.panel.LeiHints.show("gui.lazy_enough_items.storage.server_missing");
            return;
        }
        // Scrolls and the block selection reset on each open, but selectedIndex does not, so the
        // last picked container stays selected if the snapshot still holds it.
        containerScroll = 0;
        itemScroll = 0;
        machineScroll = 0;
        selectedMachine = -1;
        // editing is cleared directly rather than through endEditing, so the search text is not
        // cleared here.
        editing = false;
        LeiSearchSession.setPageInput(false);
        // This explicit request is recorded on THROTTLE first; renderPage then issues later scans
        // through THROTTLE.fire each frame.
        THROTTLE.markRequested();
        RulesPackets.requestScan();
        // Pushing SCAN makes isActive true, which gates rendering, clicks and scrolling.
        com.brirotra.dondong.client.panel.LeiViewStack.push(com.brirotra.dondong.client.panel.LeiView.SCAN);
    }

    /** 清空扫描会话：快照、选中、滚动、编辑态与文本缓存。 */
    public static void clearSession() {
        // Unlike applySnapshot, this also resets both selections to -1, the radius to its default,
        // and the text caches. The hit and order caches are not nulled, but bumpScanRev changes
        // their signatures so they rebuild.
        containers.clear();
        machines.clear();
        bumpScanRev();
        selectedIndex = -1;
        selectedMachine = -1;
        containerScroll = 0;
        itemScroll = 0;
        machineScroll = 0;
        scanRadius = DEFAULT_SCAN_RADIUS;
        editing = false;
        invalidateTextCaches();
    }

    public static boolean isActive() {
        return com.brirotra.dondong.client.panel.LeiViewStack.is(com.brirotra.dondong.client.panel.LeiView.SCAN);
    }

    /**
     * The per-frame order matters. The mouse is stored first for pageScrolled, then the throttle
     * may request a scan, then the search box, an active template, the MOD overlay, and finally
     * the card row and panes are drawn. Any earlier layer that takes over returns early.
     */
    private static void renderPage(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my) {
        if (!isActive()) {
            return;
        }
        lastMouseX = mx;
        lastMouseY = my;
        // Called every frame; THROTTLE decides whether a scan request actually goes out.
        THROTTLE.fire(RulesPackets::requestScan);

        LeiSearchBar.renderSearchBox(g, mc, bx, by, mx, my);
        if (LeiSearch.renderActiveTemplate(g, mc, bx, by)) {
            return; // 模板激活时由其接管展示
        }
        if (MOD_GROUP.isExpanded()) {
            // The MOD overlay stays open, drawn in place of the whole page, only while the search
            // box is blank.
            if (LeiSearchSession.searchText().trim().isEmpty()) {
                MOD_GROUP.renderExpanded(g, mc, modGroupItems(), mx, my);
                return;
            }
            MOD_GROUP.collapse(); // 有检索文本时收起 MOD 组
        }
        renderCardRow(g, mc, bx, by, mx, my);

        // 双栏：左容器 / 右库存。
        int ex = bx + 6 + 1;
        // ex skips a 6px margin plus the 1px frame, and ew is two pixels narrower than the content
        // width.
        int ew = LeiLayout.contentWidth() - 2;
        int fTop = by + areaFrameTop();
        int fBottom = by + LeiLayout.contentBottom();
        if (scanView == 0) {
            // The left pane takes a third of the width, with a minimum of 56px. With ew = 200, lw
            // = max(56, 67) = 67 and rw = 133; with ew = 100, lw = 56 and rw = 44. pageClicked
            // repeats this formula, so both must change together.
            int lw = Math.max(56, (ew + 2) / 3);
            int rw = ew - lw;

            // Stored for pageScrolled, which sends wheel input to the inventory when the mouse is
            // right of this x. It is only updated while the container tab renders.
            paneSplitX = ex + lw;
            drawAreaFrame(g, mc, ex, fTop, lw, fBottom, "gui.lazy_enough_items.scan.col_containers");
            drawAreaFrame(g, mc, ex + lw, fTop, rw, fBottom, "gui.lazy_enough_items.scan.col_inventory");
            renderContainers(g, mc, ex, lw, by, mx, my);
            renderInventory(g, mc, ex + lw, rw, by, mx, my);
        } else {
            // 方块栏=单网格段，占满全宽。
            drawAreaFrame(g, mc, ex, fTop, ew, fBottom, "gui.lazy_enough_items.scan.col_machines");
            renderMachines(g, mc, ex, ew, by, mx, my);
        }
    }

    /**
     * 扫描页区域框：框 + 框内底 + 框内左上的区标题。
     *
     * @param titleKey 该栏语义名（如 containers/inventory）。
     */
    private static void drawAreaFrame(GuiGraphics g, Minecraft mc, int x, int top, int w, int bottom, String titleKey) {
        // The frame covers the full span, the background is inset by 1px on each side so the frame
        // lines stay visible, and the label sits just inside the top edge.
        LeiRenderUtil.drawFrame(g, x, top, w, bottom - top, -1);
        LeiRenderUtil.drawAreaBg(g, x + 1, top + 1, w - 2, bottom - top - 2); // 框内底
        LeiRenderUtil.renderRegionLabel(g, mc, net.minecraft.network.chat.Component.translatable(titleKey), x, top + 1);
    }

    /** 卡片行 y（相对 by）。 */
    private static int cardRowY() {
        return LeiLayout.hubCardRowY();
    }

    /** 区域框 top（相对 by）。 */
    private static int areaFrameTop() {
        // The frame starts one pixel above the entry area, so its top line sits outside it.
        return LeiLayout.entryAreaTop() - 1;
    }

    /** 区域内容 top：标题下方，格子自此起排。 */
    private static int areaContentTop() {
        // Cells start 10px below the entry-area top, which leaves room for the region label drawn
        // by drawAreaFrame.
        return LeiLayout.entryAreaTop() + 10;
    }

    /** 卡片行：MOD/维度筛选组 + 2 张视图卡 + 编辑卡。 */
    private static void renderCardRow(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my) {
        // Card slot numbers: hubCardX(0) is the MOD group, 1 the dimension group, 2 and 3 the view
        // cards, and 4 the edit card. scanCardsClicked uses the same slot numbers.
        int y = by + cardRowY();
        MOD_GROUP.renderCollapsed(g, mc, bx + LeiLayout.hubCardX(0), y, modGroupItems(), !scanMods().isEmpty(), mx, my);
        DIM_GROUP.renderCollapsed(g, mc, bx + LeiLayout.hubCardX(1), y, dimGroupItems(), !scanDims().isEmpty(), mx, my);
        // An expanded dimension group draws its items over the view and edit cards, and the rest
        // of the row is skipped.
        if (DIM_GROUP.isExpanded()) {
            DIM_GROUP.renderExpanded(g, mc, dimGroupItems(), mx, my);
            return;
        }
        for (int i = 0; i < VIEW_KEYS.length; i++) {
            int x = bx + LeiLayout.hubCardX(i + 2);
            boolean hover = cardHit(mx, my, x, y);
            // 25x22 is the card size that cardHit also uses. A card is drawn as selected when its
            // index equals scanView.
            LeiRenderUtil.renderModuleCard(g, mc, x, y, 25, 22, VIEW_ICONS[i], Component.translatable(VIEW_KEYS[i]),
                    null, hover, scanView == i);
            if (hover) {
                if (i == 0) {
                    LeiRenderUtil.renderTooltip(g, mc, List.of(
                            Component.translatable("gui.lazy_enough_items.scan.inv_ops_tip"),
                            Component.translatable("gui.lazy_enough_items.scan.containers_tip").withColor(0xFF4C4C60)),
                            mx, my);
                } else {
                    LeiRenderUtil.renderTooltip(g, mc, Component.translatable("gui.lazy_enough_items.scan.blocks_tip"),
                            mx, my);
                }
            }
        }
        // 编辑卡：自定义名称/图标
        int x = bx + LeiLayout.hubCardX(4);
        // While editing, the edit card shows the done label. Its tooltip also covers the case with
        // no target, where a click does nothing because beginEditing returns early.
        boolean hover = cardHit(mx, my, x, y);
        Component label = Component.translatable(editing ? "gui.lazy_enough_items.scan.card_edit_done"
                : "gui.lazy_enough_items.scan.card_edit");
        LeiRenderUtil.renderModuleCard(g, mc, x, y, 25, 22, new ItemStack(Items.NAME_TAG), label, null, hover, editing);
        if (hover) {
            LeiRenderUtil.renderTooltip(g, mc, Component.translatable(editing ? "gui.lazy_enough_items.scan.edit_done_tip"
                    : editTarget() == null ? "gui.lazy_enough_items.scan.edit_none_tip"
                    : "gui.lazy_enough_items.scan.edit_tip"), mx, my);
        }
    }

    /**
     * Half-open bounds: a card at x = 100, y = 40 covers mouse x 100..124 and y 40..61.
     */
    private static boolean cardHit(int mx, int my, int x, int y) {
        return mx >= x && mx < x + 25 && my >= y && my < y + 22;
    }

    /** 当前编辑目标坐标：方块栏=选中方块，容器栏=选中容器；无则 null。 */
    private static int[] editTarget() {
        // The target depends on the active tab. In the block tab only selectedMachine counts, even
        // if a container is selected; otherwise selectedIndex is used.
        if (scanView == 1) {
            List<CloudData.ScanMachine> list = machines();
            if (selectedMachine >= 0 && selectedMachine < list.size()) {
                CloudData.ScanMachine m = list.get(selectedMachine);
                // Returned as a fresh {x, y, z} array; LeiScanMarks keys names and icons by these
                // coordinates.
                return new int[]{m.x(), m.y(), m.z()};
            }
            return null;
        }
        CloudData.ScanContainer c = selectedContainer();
        return c == null ? null : new int[]{c.x(), c.y(), c.z()};
    }

    /** 是否正在编辑（本页激活、编辑中且目标存在）。 */
    public static boolean editingNow() {
        // All three conditions are needed: after leaving the page or losing the selection, editing
        // may still be true, but slot clicks must not be captured then.
        return isActive() && editing && editTarget() != null;
    }

    /** 背包格点击——编辑中以此格物品作目标图标（空格=清除图标）；true=已消费。 */
    public static boolean setIconFromSlot(net.minecraft.world.inventory.Slot slot) {
        if (!editingNow() || slot == null) {
            return false;
        }
        // Only player-inventory slots set icons; slots of other containers fall through to normal
        // handling.
        if (!(slot.container instanceof net.minecraft.world.entity.player.Inventory)) {
            return false;
        }
        int[] t = editTarget();
        if (t == null) {
            return false;
        }
        // An empty slot clears the icon only when one exists. Otherwise the click is not consumed
        // and acts normally.
        boolean hasIcon = !com.brirotra.dondong.client.state.LeiScanMarks.iconOf(t[0], t[1], t[2]).isEmpty();
        if (slot.getItem().isEmpty()) {
            if (!hasIcon) {
                return false; // 无图标可清，不消费
            }
            com.brirotra.dondong.client.state.LeiScanMarks.setIcon(t[0], t[1], t[2], net.minecraft.world.item.ItemStack.EMPTY);
            return true;
        }
        com.brirotra.dondong.client.state.LeiScanMarks.setIcon(t[0], t[1], t[2], slot.getItem());
        return true;
    }

    /**
     * Returns without a target, so editing only starts when there is something to name.
     */
    private static void beginEditing() {
        int[] t = editTarget();
        if (t == null) {
            return;
        }
        editing = true;
        // 以现有名称填入检索框，检索框即名称输入。
        String cur = com.brirotra.dondong.client.state.LeiScanMarks.nameOf(t[0], t[1], t[2]);
        LeiSearchSession.setSearchText(cur == null ? "" : cur);
        LeiSearchSession.setPageInput(true);
        LeiSearchSession.setSearchFocused(true);
    }

    /** 提交命名：检索文→本地名称；退出编辑会话。 */
    private static void commitEditing() {
        // The target is read again at commit time, so a selection changed during editing names the
        // newly selected entry. A blank trimmed name is stored as an empty string, and markName
        // then falls back to the block name.
        int[] t = editTarget();
        if (t != null) {
            String name = LeiSearchSession.searchText().trim();
            com.brirotra.dondong.client.state.LeiScanMarks.setName(t[0], t[1], t[2], name);
        }
        endEditing();
    }

    /**
     * Clears the search text so the typed name does not remain as a search query once editing
     * ends.
     */
    private static void endEditing() {
        editing = false;
        LeiSearchSession.clearSearchTextAndCache();
        LeiSearchSession.setSearchFocused(false);
        LeiSearchSession.setPageInput(false);
    }


    /** 显名：自定义名称优先，否则 fallback。 */
    private static String markName(int x, int y, int z, String fallback) {
        // Blank names count as unset: a name made only of spaces shows the fallback.
        String n = com.brirotra.dondong.client.state.LeiScanMarks.nameOf(x, y, z);
        return n == null || n.isBlank() ? fallback : n;
    }

    /** 显图：自定义图标优先，否则缺省方块物品。 */
    private static net.minecraft.world.item.ItemStack markIcon(int x, int y, int z, String blockId) {
        // An empty stack from iconOf means no custom icon, and the block's own item is used
        // instead.
        net.minecraft.world.item.ItemStack custom = com.brirotra.dondong.client.state.LeiScanMarks.iconOf(x, y, z);
        return custom.isEmpty() ? blockItemStack(blockId) : custom;
    }

    /** 扫描模式下选中的 MOD（{@code LeiCloudFilters}）。 */
    private static java.util.Set<String> scanMods() {
        // Filters are stored per cloud mode, and the SCAN key keeps this page's choice separate
        // from other modes.
        return com.brirotra.dondong.client.state.LeiCloudFilters.mods(com.brirotra.dondong.common.cloud.CloudMode.SCAN.key);
    }

    /** 扫描模式下选中的维度（{@code LeiCloudFilters}）。 */
    private static java.util.List<String> scanDims() {
        return com.brirotra.dondong.client.state.LeiCloudFilters.dims(com.brirotra.dondong.common.cloud.CloudMode.SCAN.key);
    }

    /** MOD 按钮列表：按检索文中的模组关键字排序。 */
    private static java.util.List<LeiSearchSession.ModButton> scanModButtons() {
        // Sorted by the module keyword parsed from the current search text. The MOD_GROUP header
        // tooltip also calls this for its count.
        return com.brirotra.dondong.client.panel.LeiItemSource.modButtonsSortedForSearch(
                LeiSearchIndex.moduleKeyword(LeiSearchSession.searchText()));
    }

    /** MOD 组展示项（图标+名+选中态）。 */
    private static java.util.List<com.brirotra.dondong.client.panel.LeiExpandGroup.Item> modGroupItems() {
        // The list is rebuilt on every call, both per frame and per click. Each item's action
        // toggles that mod for SCAN mode and saves the panel state.
        java.util.List<com.brirotra.dondong.client.panel.LeiExpandGroup.Item> out = new java.util.ArrayList<>();
        java.util.Set<String> sel = scanMods();
        for (LeiSearchSession.ModButton mb : scanModButtons()) {
            out.add(new com.brirotra.dondong.client.panel.LeiExpandGroup.Item(
                    mb.icon(),
                    net.minecraft.network.chat.Component.literal(mb.name()),
                    sel.contains(mb.modId()),
                    () -> onModPick(mb.modId())));
        }
        return out;
    }

    /** 维度组展示项：图标+名+选中态+说明。 */
    private static java.util.List<com.brirotra.dondong.client.panel.LeiExpandGroup.Item> dimGroupItems() {
        java.util.List<com.brirotra.dondong.client.panel.LeiExpandGroup.Item> out = new java.util.ArrayList<>();
        java.util.List<String> sel = scanDims();
        // Walks dimension indices 0..dimCount-1. filterKeys supplies the key that is stored in the
        // filter and checked for the selected state.
        for (int i = 0; i < LeiSearchSession.dimCount(); i++) {
            String key = LeiSearchSession.filterKeys()[i];
            out.add(new com.brirotra.dondong.client.panel.LeiExpandGroup.Item(
                    com.brirotra.dondong.client.panel.LeiGrid.dimCardIcon(i),
                    net.minecraft.network.chat.Component.translatable(
                            LeiSearchSession.dimLabelKey(i)),
                    sel.contains(key),
                    () -> toggleDim(key),
                    () -> java.util.List.of(net.minecraft.network.chat.Component.translatable(
                            "gui.lazy_enough_items.lei.dim_" + key + "_tip"))));
        }
        return out;
    }

    private static void onModPick(String modId) {
        com.brirotra.dondong.client.state.LeiCloudFilters.toggleMod(com.brirotra.dondong.common.cloud.CloudMode.SCAN.key, modId);
        LeiPanelService.saveState();
    }

    private static void toggleDim(String key) {
        com.brirotra.dondong.client.state.LeiCloudFilters.toggleDim(com.brirotra.dondong.common.cloud.CloudMode.SCAN.key, key);
        LeiPanelService.saveState();
    }

    /** 列几何单源：返回 {x, w, cols, ox}。 */
    private static int[] colGeom(int ex, int seg) {
        // Columns of 17px must fit in the width minus 4, with at least one. Example: seg = 133
        // gives cols = 129 / 17 = 7, usedW = 7*16 + 6 = 118, and ox = x + (133 - 118) / 2 = x + 7.
        // usedW has no trailing gap after the last cell.
        int x = ex, w = seg;
        int cols = Math.max(1, (w - 4) / (SZ + 1));
        int usedW = cols * SZ + (cols - 1) * 1;
        int ox = x + (w - usedW) / 2;
        return new int[]{x, w, cols, ox};
    }

    /** 行距=行高+名称行高。 */
    private static int rowPitch(int rowH) {
        return rowH + LeiLayout.cellNameLine(SZ);
    }

    /** 分页几何单源：返回 {cy0, 实绘行, 可见行, 总行}（绘制/点击共用，杜绝不对齐）。 */
    private static int[] colRows(int ex, int seg, int by, int count, int rowH) {
        // Example: 20 items in 7 columns give totalRows = (20 + 6) / 7 = 3. If the band fits 3
        // rows, visRows = 3 and drawRows = 3. With fewer items than fit, drawRows shrinks and cy0
        // centres that shorter block.
        int[] gm = colGeom(ex, seg);
        int cols = gm[2];
        int top = by + areaContentTop();
        int bottom = by + LeiLayout.contentBottom() - 3;
        int pitch = rowPitch(rowH);
        // At least one visible row, so the scroll clamp and the slice bounds stay valid on very
        // small panes.
        int visRows = Math.max(1, (bottom - top) / pitch);
        int totalRows = (count + cols - 1) / cols;
        int drawRows = Math.min(totalRows, visRows);
        // The same cy0 is recomputed by every click handler for the same count, so clicks line up
        // with the drawn rows.
        int cy0 = LeiLayout.centerY(top, bottom, drawRows * pitch);
        return new int[]{cy0, drawRows, visRows, totalRows};
    }

    /** 容器栏格子。 */
    private static void renderContainers(GuiGraphics g, Minecraft mc, int ex, int seg, int by, int mx, int my) {
        // 显示按置顶序列（见 orderedContainers）；all 为快照原序，经 containerAbs 映回。
        List<CloudData.ScanContainer> all = containers();
        // Display order differs from snapshot order; all keeps snapshot order for the hit table
        // and the selection.
        List<CloudData.ScanContainer> list = orderedContainers();
        int[] gm = colGeom(ex, seg);
        int x = gm[0], w = gm[1], cols = gm[2], ox = gm[3];
        int top = by + areaContentTop();
        // Cells end 3px above the content bottom, and the click handlers use the same margin.
        int bottom = by + LeiLayout.contentBottom() - 3;
        if (list.isEmpty()) {
            drawEmptyHint(g, mc, x, w, top, bottom, "gui.lazy_enough_items.scan.no_containers", mx, my);
            return;
        }
        int[] row = colRows(ex, seg, by, list.size(), CARD_ROW_H);
        int cy0 = row[0], visRows = row[2];
        int totalRows = row[3];
        int pitch = rowPitch(CARD_ROW_H);
        int labelH = LeiLayout.cellNameLine(SZ);
        // Example: with totalRows 5 and visRows 3, the scroll stays in 0..2. If everything fits,
        // totalRows - visRows is 0 or less and the scroll becomes 0.
        containerScroll = Math.max(0, Math.min(containerScroll, totalRows - visRows));
        int sel = selectedIndex();
        // Only the visible window is drawn. With 7 columns, scroll 1 and 3 visible rows, start = 7
        // and end = min(size, 28).
        int start = containerScroll * cols;
        int end = Math.min(list.size(), start + visRows * cols);
        for (int i = start; i < end; i++) {
            int r = (i - start) / cols, c = (i - start) % cols;
            int cx = ox + c * PITCH_X;
            int cy = cy0 + r * pitch;
            CloudData.ScanContainer cc = list.get(i);
            // 快照下标（命中/选中同此索引）。
            int absIdx = containerAbs != null && i < containerAbs.length ? containerAbs[i] : all.indexOf(cc);
            boolean isSel = absIdx == sel;
            boolean isHit = containerHit != null && absIdx >= 0 && absIdx < containerHit.length && containerHit[absIdx];
            boolean fav = isFavorite("c", cc.x(), cc.y(), cc.z());
            boolean far = farOf(cc.x(), cc.y(), cc.z());      // 超出扫描半径 → 远程
            // The hover area covers the 16px cell plus the label band below it.
            boolean hover = mx >= cx && mx < cx + SZ && my >= cy && my < cy + SZ + labelH;
            // Drawing order sets precedence: background, hover frame, icon, remote dimming,
            // selection tint, and last the hit frame so it stays visible.
            g.fill(cx, cy, cx + SZ, cy + SZ, 0xFFD9DFE7); // 默认浅灰底
            if (hover) {
                LeiRenderUtil.drawHoverFrame(g, cx, cy, SZ, SZ);
            }
            net.minecraft.world.item.ItemStack icon = markIcon(cc.x(), cc.y(), cc.z(), cc.blockId());
            if (!icon.isEmpty()) {
                LeiRenderUtil.renderItemScaled(g, icon, cx + 1, cy + 1, 0.85f);
            }
            if (far) g.fill(cx, cy, cx + SZ, cy + SZ, 0x66000000); // 远程暗化
            if (isSel) LeiRenderUtil.drawEntryHover(g, cx, cy, SZ, SZ); // 选中
            if (isHit) drawAccentFrame(g, cx, cy, SZ, SZ); // 最顶：检索命中=主色框
            // 名称色：选中>远程>收藏>悬停>普通。
            String name = markName(cc.x(), cc.y(), cc.z(), blockName(cc.blockId()));
            int nameColor = isSel ? 0xFF3E82AC : far ? 0xFF878FA5 : fav ? 0xFFDAA520 : hover ? 0xFF413F54 : 0xFF5A6B85;
            // The item label over the cell is drawn only when the preference is on and an icon
            // exists.
            if (!icon.isEmpty() && com.brirotra.dondong.client.state.LeiUiPrefs.isShowItemNames()) {
                LeiRenderUtil.renderCellLabel(g, mc, icon.getHoverName(), cx, cy, SZ, PITCH_X, LeiLayout.cellLabelScale(SZ), 0xFF413F54);
            }
            // Name and distance go below the label line; drawCellNameDist colours the distance
            // differently for remote entries.
            drawCellNameDist(g, mc, name, cx, cy + SZ + 1 + labelH, SZ, nameColor, distTo(cc.x(), cc.y(), cc.z()), far);
            if (hover) {
                // The hit count uses the same snapshot index as the highlight, so the tooltip and
                // the frame agree.
                LeiRenderUtil.renderTooltip(g, mc, tooltip(name, cc.x(), cc.y(), cc.z(), containerHitCount(absIdx), fav, far), mx, my);
            }
        }
    }

    /**
     * 选中容器库存（右栏）：所有槽平铺格子，检索命中加主色框，hover 显名称与数量。
     */
    private static void renderInventory(GuiGraphics g, Minecraft mc, int ex, int seg, int by, int mx, int my) {
        int[] gm = colGeom(ex, seg);
        int x = gm[0], w = gm[1], cols = gm[2], ox = gm[3];
        int top = by + areaContentTop();
        int bottom = by + LeiLayout.contentBottom() - 3;
        CloudData.ScanContainer sel = selectedContainer();
        // No selection becomes an empty list, while a selected container with null slots stays
        // null; both reach the hint branch.
        List<CloudData.ScanSlot> slots = sel == null ? List.of() : sel.slots();
        if (slots == null || slots.isEmpty()) {
            // 未选容器→引导选中；已选但无槽→空容器提示。
            drawEmptyHint(g, mc, x, w, top, bottom,
                    sel == null ? "gui.lazy_enough_items.scan.pick_hint" : "gui.lazy_enough_items.scan.empty_container",
                    mx, my);
            return;
        }
        int[] row = colRows(ex, seg, by, slots.size(), ITEM_ROW_H);
        int cy0 = row[0], visRows = row[2];
        int totalRows = row[3];
        int pitch = rowPitch(ITEM_ROW_H);
        int labelH = LeiLayout.cellNameLine(SZ);
        // Same clamp as the container pane. itemScroll is also reset to 0 whenever another
        // container is picked by click.
        itemScroll = Math.max(0, Math.min(itemScroll, totalRows - visRows));
        int start = itemScroll * cols;
        int end = Math.min(slots.size(), start + visRows * cols);
        for (int i = start; i < end; i++) {
            int r = (i - start) / cols, c = (i - start) % cols;
            int cx = ox + c * PITCH_X;
            int cy = cy0 + r * pitch;
            CloudData.ScanSlot s = slots.get(i);
            // Each visible slot is decoded here every frame, directly rather than through
            // decodedSlots.
            net.minecraft.world.item.ItemStack st = CloudData.decodeSlotStack(s);
            boolean hover = mx >= cx && mx < cx + SZ && my >= cy && my < cy + SZ + labelH;
            // Empty slots are not highlighted.
            boolean hit = !st.isEmpty() && itemHit(st);
            LeiRenderUtil.renderNamedItemCell(g, mc, cx, cy, SZ, 0.85f, st, s.count(), PITCH_X);
            if (hover) {
                LeiRenderUtil.drawHoverFrame(g, cx, cy, SZ, SZ);
            }
            if (hit) {
                drawAccentFrame(g, cx, cy, SZ, SZ); // 最顶：命中=主色框
            }
            if (hover && !st.isEmpty()) {
                List<Component> tip = new ArrayList<>();
                tip.add(st.getHoverName());
                // The count comes from the snapshot slot record, not from the decoded stack.
                tip.add(Component.literal("x" + s.count()));

                LeiRenderUtil.renderTooltip(g, mc, tip, mx, my);
            }
        }
    }

    /**
     * 方块栏：方块格子（收藏 > 命中 > 其余），点击请求服务端远程打开。
     */
    private static void renderMachines(GuiGraphics g, Minecraft mc, int ex, int seg, int by, int mx, int my) {
        List<CloudData.ScanMachine> all = machines();
        List<CloudData.ScanMachine> list = orderedMachines(); // 置顶序列（见 orderedMachines）
        int[] gm = colGeom(ex, seg);
        int x = gm[0], w = gm[1], cols = gm[2], ox = gm[3];
        int top = by + areaContentTop();
        int bottom = by + LeiLayout.contentBottom() - 3;
        if (list.isEmpty()) {
            drawEmptyHint(g, mc, x, w, top, bottom, "gui.lazy_enough_items.scan.no_machines", mx, my);
            return;
        }
        int[] row = colRows(ex, seg, by, list.size(), CARD_ROW_H);
        int cy0 = row[0], visRows = row[2];
        int totalRows = row[3];
        int pitch = rowPitch(CARD_ROW_H);
        int labelH = LeiLayout.cellNameLine(SZ);
        machineScroll = Math.max(0, Math.min(machineScroll, totalRows - visRows));
        int start = machineScroll * cols;
        int end = Math.min(list.size(), start + visRows * cols);
        for (int i = start; i < end; i++) {
            int r = (i - start) / cols, c = (i - start) % cols;
            int cx = ox + c * PITCH_X;
            int cy = cy0 + r * pitch;
            CloudData.ScanMachine mm = list.get(i);
            // Blocks have no display-to-snapshot array like containerAbs. indexOf uses equals and
            // returns the first matching snapshot position.
            int absIdx = all.indexOf(mm); // 快照下标（命中/选中同此索引）
            // 显名：自定义名称优先，否则方块名。
            String name = markName(mm.x(), mm.y(), mm.z(), blockName(mm.blockId()));
            boolean isHit = machineHit != null && absIdx >= 0 && absIdx < machineHit.length && machineHit[absIdx];
            // The absIdx >= 0 check stops a record with no match (-1) from looking selected while
            // selectedMachine is -1.
            boolean isSel = absIdx >= 0 && absIdx == selectedMachine;
            boolean fav = isMachineFavorite(mm);
            boolean far = farOf(mm.x(), mm.y(), mm.z()); // 超出扫描半径 → 远程
            boolean hover = mx >= cx && mx < cx + SZ && my >= cy && my < cy + SZ + labelH;
            g.fill(cx, cy, cx + SZ, cy + SZ, 0xFFD9DFE7); // 默认浅灰底
            if (hover) {
                LeiRenderUtil.drawHoverFrame(g, cx, cy, SZ, SZ);
            }
            net.minecraft.world.item.ItemStack icon = markIcon(mm.x(), mm.y(), mm.z(), mm.blockId());
            if (!icon.isEmpty()) {
                LeiRenderUtil.renderItemScaled(g, icon, cx + 1, cy + 1, 0.85f);
            }
            if (far) g.fill(cx, cy, cx + SZ, cy + SZ, 0x66000000); // 远程暗化
            if (isSel) LeiRenderUtil.drawEntryHover(g, cx, cy, SZ, SZ); // 选中
            if (isHit) drawAccentFrame(g, cx, cy, SZ, SZ); // 检索命中=主色框
            // 名称色：选中>命中>收藏>远程>悬停>普通。
            int nameColor = isSel ? 0xFF3E82AC : isHit ? 0xFF3E82AC : fav ? 0xFFDAA520 : far ? 0xFF878FA5 : hover ? 0xFF413F54 : 0xFF5A6B85;
            if (!icon.isEmpty() && com.brirotra.dondong.client.state.LeiUiPrefs.isShowItemNames()) {
                LeiRenderUtil.renderCellLabel(g, mc, icon.getHoverName(), cx, cy, SZ, PITCH_X, LeiLayout.cellLabelScale(SZ), 0xFF413F54);
            }
            drawCellNameDist(g, mc, name, cx, cy + SZ + 1 + labelH, SZ, nameColor, distTo(mm.x(), mm.y(), mm.z()), far);
            if (hover) {
                // A block is matched as a whole, so its tooltip shows a hit count of 1 or 0.
                LeiRenderUtil.renderTooltip(g, mc, tooltip(name, mm.x(), mm.y(), mm.z(), isHit ? 1 : 0, fav, far), mx, my);
            }
        }
    }


    /**
     * 容器显示序列：收藏 > 检索命中 > 其余；同时建 containerAbs（序列位置→快照下标）。
     */
    private static List<CloudData.ScanContainer> orderedContainers() {
        // The hit table is rebuilt first because the order signature embeds containerHitSig;
        // building the signature earlier would use the previous search state.
        List<CloudData.ScanContainer> all = containers();
        rebuildContainerHits(all);

        // 签名未变且缓存完整→直接返回缓存拷贝。
        String sig = orderSignature(containerHitSig, all.size());
        // containerAbs is also required because renderContainers reads it. Both caches are written
        // together below.
        if (sig.equals(containerOrderSig) && cachedOrderedContainers != null &&
                cachedOrderedContainers.size() == all.size() && containerAbs != null) {
            return new ArrayList<>(cachedOrderedContainers);
        }

        int[] abs = new int[all.size()];
        List<CloudData.ScanContainer> favs = new ArrayList<>(), hits = new ArrayList<>(), rest = new ArrayList<>();
        List<Integer> favIdx = new ArrayList<>(), hitIdx = new ArrayList<>(), restIdx = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            CloudData.ScanContainer cc = all.get(i);
            // containerHit exists here with all.size() entries, because rebuildContainerHits just
            // returned with a table of that length.
            boolean h = containerHit[i];
            // A favourite takes priority over a hit: a favourited container that also matches
            // stays in the favourites bucket.
            if (isFavorite("c", cc.x(), cc.y(), cc.z())) {
                // Each bucket collects its snapshot indices; they are joined in display order
                // (favorites, hits, rest), so abs[k] always names the snapshot index shown at
                // position k.
                favIdx.add(i); favs.add(cc);
            } else if (h) {
                hitIdx.add(i); hits.add(cc);
            } else {
                restIdx.add(i); rest.add(cc);
            }
        }
        // Example: snapshot [A, B, C, D] with D a favourite and B a hit gives display [D, B, A, C]
        // and abs [3, 1, 0, 2].
        List<CloudData.ScanContainer> out = new ArrayList<>(favs);
        out.addAll(hits);
        out.addAll(rest);
        // favIdx is reused as the joined index list. After these two appends it holds all.size()
        // indices in display order.
        favIdx.addAll(hitIdx);
        favIdx.addAll(restIdx);
        for (int k = 0; k < abs.length; k++) {
            abs[k] = favIdx.get(k);
        }

        containerAbs = abs;
        containerOrderSig = sig; cachedOrderedContainers = out;
        return new ArrayList<>(out);

    }

    /** 容器命中表：签名未变则复用，否则逐个重算。 */
    private static void rebuildContainerHits(List<CloudData.ScanContainer> all) {
        // The table is reused only when the signature matches and its length equals the snapshot
        // size; otherwise every entry is recomputed.
        String sig = hitSignature(all.size());
        if (sig != null && sig.equals(containerHitSig) && containerHit != null && containerHit.length == all.size()) {
            return;
        }
        boolean[] hits = new boolean[all.size()];
        for (int i = 0; i < all.size(); i++) {
            // Each entry decodes through decodedSlots, so rebuilds within one snapshot reuse the
            // decoded stacks.
            hits[i] = containerHit(i);
        }
        containerHit = hits;
        containerHitSig = sig;
    }

    /** 方块命中表，同 rebuildContainerHits。 */
    private static void rebuildMachineHits(List<CloudData.ScanMachine> all) {
        String sig = hitSignature(all.size());
        if (sig != null && sig.equals(machineHitSig) && machineHit != null && machineHit.length == all.size()) {
            return;
        }
        boolean[] hits = new boolean[all.size()];
        for (int i = 0; i < all.size(); i++) {
            hits[i] = machineHit(all.get(i));
        }
        machineHit = hits;
        machineHitSig = sig;
    }

    /**
     * 命中签名：快照版本/数量/索引修订/编辑态/检索文/维度/模组拼接成串，任一变化即重建命中表。
     */
    private static String hitSignature(int size) {
        // Fields are joined with '|' and list items with ','. Example: scanRev 3, 12 entries,
        // index revision 7, not editing, search "iron" begins "3|12|7|0|iron|". Containers and
        // blocks build the same string from their own sizes, so one search change invalidates both
        // tables.
        StringBuilder sb = new StringBuilder();
        sb.append(scanRev).append('|').append(size).append('|')
                .append(LeiSearchIndex.indexRevision()).append('|')
                .append(editing ? '1' : '0').append('|')
                .append(LeiSearchSession.searchText().trim()).append('|');
        for (String d : scanDims()) sb.append(d).append(',');
        sb.append('|');
        for (String d : LeiSearchIndex.activeDims()) sb.append(d).append(',');
        sb.append('|');
        for (String m : scanMods()) sb.append(m).append(',');
        sb.append('|');
        for (String m : LeiSearchIndex.activeMods()) sb.append(m).append(',');
        sb.append('|');
        // Filter state read from outside this page is included, so a change there also forces a
        // rebuild.
        for (String m : com.brirotra.dondong.client.panel.LeiItemSource.selectedMods) sb.append(m).append(',');
        return sb.toString();
    }

    private static String orderSignature(String hitSig, int size) {
        StringBuilder sb = new StringBuilder();
        // Adds the favourites revision and current dimension key on top of the hit signature, so
        // toggling a favourite reorders the list without recomputing hits.
        sb.append(hitSig).append('|').append(size).append('|')
                .append(com.brirotra.dondong.client.state.LeiScanFavorites.favoritesRevision())
                .append('|').append(com.brirotra.dondong.client.state.LeiScanFavorites.currentDimKey());

        return sb.toString();
    }

    /** 方块显示序列：收藏 > 检索命中 > 其余（同 orderedContainers）。 */
    private static List<CloudData.ScanMachine> orderedMachines() {
        List<CloudData.ScanMachine> all = machines();
        rebuildMachineHits(all);

        // 签名未变且缓存完整→直接返回缓存拷贝。
        String sig = orderSignature(machineHitSig, all.size());
        // Blocks keep no index array, so only the list cache is checked.
        if (sig.equals(machineOrderSig) && cachedOrderedMachines != null && cachedOrderedMachines.size() == all.size()) {
            return new ArrayList<>(cachedOrderedMachines);
        }

        List<CloudData.ScanMachine> favs = new ArrayList<>(), hits = new ArrayList<>(), rest = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            CloudData.ScanMachine mm = all.get(i);
            boolean h = machineHit[i];
            // Same precedence as for containers: favourites, then hits, then the rest, each bucket
            // keeping snapshot order.
            if (isMachineFavorite(mm)) favs.add(mm);
            else if (h) hits.add(mm);
            else rest.add(mm);
        }
        List<CloudData.ScanMachine> out = new ArrayList<>(favs);
        out.addAll(hits);  // 命中排在收藏后
        out.addAll(rest);
        machineOrderSig = sig;
        cachedOrderedMachines = out;
        return new ArrayList<>(out);
    }

    public static boolean isMachineFavorite(CloudData.ScanMachine mm) {
        // Returns false for null.
        return mm != null && isFavorite("m", mm.x(), mm.y(), mm.z());
    }

    /** 容器是否含命中物品。 */
    private static boolean containerHit(int idx) {
        // Called only from rebuildContainerHits, with snapshot indices 0..size-1.
        CloudData.ScanContainer cc = containers().get(idx);
        net.minecraft.world.item.ItemStack[] slots = decodedSlots(cc); // 缓存的解码结果
        if (slots == null) {
            return false;
        }
        // Stops at the first hit; containerHitCount below walks every slot to count them instead.
        for (net.minecraft.world.item.ItemStack st : slots) {
            if (st.isEmpty()) {
                continue;
            }
            if (itemHit(st)) {
                return true;
            }
        }
        return false;
    }

    /** 容器内命中槽数。 */
    private static int containerHitCount(int idx) {
        // Accepts -1 from the indexOf fallback in renderContainers and returns 0 for it.
        if (idx < 0 || idx >= containers().size()) {
            return 0;
        }
        CloudData.ScanContainer cc = containers().get(idx);
        net.minecraft.world.item.ItemStack[] slots = decodedSlots(cc);
        if (slots == null) {
            return 0;
        }
        int n = 0;
        for (net.minecraft.world.item.ItemStack st : slots) {
            if (st.isEmpty()) {
                continue;
            }
            if (itemHit(st)) {
                n++;
            }
        }
        return n;
    }

    /** 单件命中：有检索文（且非编辑中）时按 {@code LeiSearchSession.matchesSearch}；
     * 否则按维度与 MOD 筛选（均未选=不命中）。 */
    private static boolean itemHit(net.minecraft.world.item.ItemStack st) {
        if (st == null || st.isEmpty()) {
            return false;
        }
        // Editing forces an empty query, so the typed name is not treated as a search.
        String q = editing ? "" : LeiSearchSession.searchText().trim();
        if (!q.isEmpty()) {
            // With a query, the mod and dimension filters are not consulted here; matchesSearch
            // decides alone.
            return LeiSearchSession.matchesSearch(st);
        }
        // 无检索文：维度 AND MOD（空集跳过）。
        java.util.Set<String> mods = scanMods();
        List<String> dims = scanDims();
        // With neither filter selected nothing is highlighted, rather than everything.
        if (mods.isEmpty() && dims.isEmpty()) {
            return false;
        }
        // Dimension and mod filters combine with AND: an item that passes the dimensions but comes
        // from an unselected mod fails.
        if (!dims.isEmpty() && !LeiSearchIndex.itemPassesFilters(st, dims)) {
            return false;
        }
        // The mod of an item is the namespace of its registry id.
        String modId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(st.getItem()).getNamespace();
        return mods.isEmpty() || mods.contains(modId);
    }

    /** 方块命中：有检索文时按空格分词匹配方块名/注册路径/模组 id（-词=排除）；
     * 否则按选中 MOD。 */
    private static boolean machineHit(CloudData.ScanMachine mm) {
        // An unparseable id falls back to the lowercased raw id as the path and an empty mod id.
        net.minecraft.resources.ResourceLocation rl =
                net.minecraft.resources.ResourceLocation.tryParse(mm.blockId());
        String path = rl != null ? rl.getPath().toLowerCase(java.util.Locale.ROOT) :
                mm.blockId().toLowerCase(java.util.Locale.ROOT);
        String modId = rl != null ? rl.getNamespace() : "";
        String q = editing ? "" : LeiSearchSession.searchText().trim();
        if (!q.isEmpty()) {
            String name = blockName(mm.blockId()).toLowerCase(java.util.Locale.ROOT);
            String ql = q.toLowerCase(java.util.Locale.ROOT);
            // Example: the query "chest -ender" keeps a block whose name, path or mod contains
            // "chest" and none contains "ender". So minecraft:chest passes and
            // minecraft:ender_chest fails. A lone "-" is skipped.
            for (String t : ql.split("\\s+")) {
                if (t.isEmpty()) continue;
                boolean neg = t.startsWith("-");
                String s = neg ? t.substring(1) : t;
                if (s.isEmpty()) continue;
                boolean hit = name.contains(s) || path.contains(s) || modId.contains(s);
                // A negative term fails on any match and a positive term fails on no match; every
                // term must pass for a hit.
                if (neg ? hit : !hit) return false;
            }
            return true;
        }
        java.util.Set<String> mods = scanMods();
        // Without a query, only the mod filter applies to blocks; dimension filters are not
        // checked.
        if (mods.isEmpty()) {
            return false;
        }
        return mods.contains(modId);
    }

    /**
     * Clicks go to the search chrome first, then the card row, then the pane content; each earlier
     * handler that returns true consumes the click.
     */
    private static boolean pageClicked(double mx, double my, int button, int bx, int by) {
        if (!isActive()) {
            return false;
        }
        if (LeiRulesView.searchChromeClicked(mx, my, button, bx, by)) {
            return true;
        }
        if (scanCardsClicked(mx, my, button, bx, by)) {
            return true;
        }

        // Repeats the pane split from renderPage so a click lands in the pane that was drawn; in
        // the block tab lw is the full width.
        int ex = bx + 6 + 1, ew = LeiLayout.contentWidth() - 2;
        int lw = scanView == 0 ? Math.max(56, (ew + 2) / 3) : ew; // single-pane: grid takes full width
        int top = by + areaContentTop();
        // Clicks above the content band or below its bottom are swallowed without any action.
        if (my < top || my >= by + LeiLayout.contentBottom()) {
            return true;
        }
        // In the container pane the left button selects and the right toggles a favourite. In the
        // inventory pane the button is passed on as take (0) or put (1).
        if (scanView == 0) {
            if (mx < ex + lw) {
                if (button == 0) {
                    containersClicked(mx, my, ex, lw, by);
                } else if (button == 1) {
                    containersToggleFav(mx, my, ex, lw, by);
                }
            } else if (button == 0) {
                inventoryClicked(mx, my, 0, ex + lw, ew - lw, by);
            } else if (button == 1) {
                inventoryClicked(mx, my, 1, ex + lw, ew - lw, by);
            }
        } else {
            com.brirotra.dondong.client.lei.LeiDiag.info("[LEI诊断] 扫描页·方块栏点击：button={} my={} 内容带=[{}..{}] 列表 {} 项 滚动 {}", button, (int) my, top, by + LeiLayout.contentBottom(), orderedMachines().size(), machineScroll);
            if (button == 0) {
                // Selection runs before the open request, so a left click toggles the selection
                // and, when in range, also opens the block. Clicking an already selected block
                // deselects it but still opens it.
                selectMachineAt(mx, my, ex, lw, by);
                machinesClicked(mx, my, ex, lw, by);

            } else if (button == 1) {
                // A right click on a block toggles its favourite and selects it by snapshot index.
                // A right click elsewhere goes to selectMachineAt, which returns early when no
                // cell is hit.
                CloudData.ScanMachine favTarget = machineAt(mx, my, ex, lw, by);
                if (favTarget != null) {
                    toggleFavorite("m", favTarget.x(), favTarget.y(), favTarget.z());
                    selectedMachine = machines().indexOf(favTarget);
                } else {
                    selectMachineAt(mx, my, ex, lw, by);
                }
            }
        }
        // Every click inside the active page body is consumed, even when it hits no cell.
        return true;

    }

    /** 点击位置下的方块（按显示序列）；无则 null。 */
    private static CloudData.ScanMachine machineAt(double mx, double my, int ex, int seg, int by) {
        // Maps a point to the displayed block with the same geometry as rendering. Returns null
        // above the first row, off the columns, or past the end of the list.
        List<CloudData.ScanMachine> list = orderedMachines();
        int[] gm = colGeom(ex, seg);
        int cols = gm[2], ox = gm[3];
        int top = by + areaContentTop();
        int bottom = by + LeiLayout.contentBottom() - 3;
        if (list.isEmpty() || my < top || my >= bottom) {
            return null;
        }
        int[] row = colRows(ex, seg, by, list.size(), CARD_ROW_H);
        int cy0 = row[0];
        int pitch = rowPitch(CARD_ROW_H);
        if (my < cy0) {
            return null;
        }
        // Example: ox = 107 and mx = 142 give c = 35 / 17 = 2. cy0 = 60, pitch 30 and my = 95 give
        // r = 1. With 7 columns and scroll 0, idx = 7 + 2 = 9.
        int c = (int) ((mx - ox) / PITCH_X);
        int r = (int) ((my - cy0) / pitch);
        if (c < 0 || c >= cols) {
            return null;
        }
        int idx = machineScroll * cols + r * cols + c;
        return idx >= 0 && idx < list.size() ? list.get(idx) : null;
    }

    /**
     * Clamps instead of ignoring: index 50 with 10 blocks selects 9, a negative index selects 0,
     * and an empty list gives -1.
     */
    public static void selectMachine(int index) {
        int n = machines().size();
        selectedMachine = n <= 0 ? -1 : Math.max(0, Math.min(n - 1, index));
    }

    /** 点击方块格：切换其选中态。 */
    private static void selectMachineAt(double mx, double my, int ex, int seg, int by) {
        List<CloudData.ScanMachine> list = orderedMachines();
        int[] gm = colGeom(ex, seg);
        int cols = gm[2], ox = gm[3];
        int top = by + areaContentTop();
        int bottom = by + LeiLayout.contentBottom() - 3;
        if (list.isEmpty() || my < top || my >= bottom) {
            return;
        }
        int[] row = colRows(ex, seg, by, list.size(), CARD_ROW_H);
        int cy0 = row[0], drawRows = row[1];
        int pitch = rowPitch(CARD_ROW_H);
        // Clicks below the drawn rows (drawRows from colRows) are ignored, so empty space under a
        // short grid does nothing.
        if (my < cy0 || my >= cy0 + drawRows * pitch) {
            return;
        }
        int c = (int) ((mx - ox) / PITCH_X);
        int r = (int) ((my - cy0) / pitch);
        if (c < 0 || c >= cols) {
            return;
        }
        int idx = machineScroll * cols + r * cols + c;
        if (idx >= list.size()) {
            return;
        }
        CloudData.ScanMachine mm = list.get(idx);
        // Stored as a snapshot index, so reordering by favourites or hits keeps the same block
        // selected.
        int abs = machines().indexOf(mm);
        if (abs >= 0) {
            selectedMachine = toggledMachine(abs);
        }
        LeiDiag.info("[LEI诊断] 扫描页·方块栏选中：{} @ {},{},{} block={}（editing={}）",
                abs < 0 ? "未命中" : selectedMachine < 0 ? "已取消点选" : "#" + selectedMachine,
                mm.x(), mm.y(), mm.z(), mm.blockId(), editing);
    }

    /** 再次点击已选中的方块 → 取消选中。 */
    private static int toggledMachine(int clicked) {
        // Example: with selectedMachine 4, a click on 4 gives -1 and a click on 2 gives 2.
        return clicked == selectedMachine ? -1 : clicked;
    }

    private static boolean scanCardsClicked(double mx, double my, int button, int bx, int by) {
        // An open MOD overlay owns the whole click, and clickExpanded's answer is final, as in
        // renderPage where the overlay replaces the page.
        if (MOD_GROUP.isExpanded()) {
            return MOD_GROUP.clickExpanded(mx, my, modGroupItems());
        }
        // The dimension overlay only consumes clicks on its items; other clicks go on to the
        // collapsed groups and cards.
        if (DIM_GROUP.isExpanded() && DIM_GROUP.clickExpanded(mx, my, dimGroupItems())) {
            return true;
        }
        int y = by + cardRowY();
        if (MOD_GROUP.clickCollapsed(mx, my, bx + LeiLayout.hubCardX(0), y, modGroupItems())) {
            return true;
        }
        if (DIM_GROUP.clickCollapsed(mx, my, bx + LeiLayout.hubCardX(1), y, dimGroupItems())) {
            return true;
        }
        // Outside the 22px card height this is not a card-row click, and pageClicked continues
        // with the panes.
        if (my < y || my >= y + 22) {
            return false;
        }
        for (int i = 0; i < VIEW_KEYS.length; i++) {
            int x = bx + LeiLayout.hubCardX(i + 2);
            if (cardHit((int) mx, (int) my, x, y)) {
                // Only the left button switches tabs, but any button on a card is consumed.
                // Switching tabs ends editing, because the edit target depends on scanView.
                if (button == 0) {
                    scanView = i;
                    if (editing) {
                        endEditing();
                    }
                }
                return true;
            }
        }
        if (cardHit((int) mx, (int) my, bx + LeiLayout.hubCardX(4), y)) {
            if (button == 0) {
                LeiDiag.info("[LEI诊断] 扫描页·编辑卡点击：editing={} 栏={} 容器选中={} 方块选中={} 可编辑目标={}",
                        editing, scanView, selectedIndex, selectedMachine, editTarget() != null);
                if (editing) {
                    commitEditing();
                } else {
                    beginEditing();
                }
            }
            return true;
        }
        return true; // 卡片行内其余位置也吞掉点击
    }

    /** 左栏格子点击：反算显示序列下标 → 快照下标 → {@link #setSelected}。 */
    private static boolean containersClicked(double mx, double my, int ex, int seg, int by) {
        // Uses the display order so the clicked cell maps to the container drawn there;
        // setSelected then stores the snapshot index.
        List<CloudData.ScanContainer> list = orderedContainers(); // 同绘制序
        int[] gm = colGeom(ex, seg);
        int cols = gm[2], ox = gm[3];
        int top = by + areaContentTop();
        int bottom = by + LeiLayout.contentBottom() - 3;
        if (list.isEmpty() || my < top || my >= bottom) {
            return false;
        }

        int[] row = colRows(ex, seg, by, list.size(), CARD_ROW_H);
        int cy0 = row[0], visRows = row[1];
        int pitch = rowPitch(CARD_ROW_H);
        // row[1] is the drawn row count, so clicks below the last drawn row are ignored.
        if (my < cy0 || my >= cy0 + visRows * pitch) {
            return false;
        }
        int c = (int) ((mx - ox) / PITCH_X);
        int r = (int) ((my - cy0) / pitch);
        if (c < 0 || c >= cols) {
            return false;
        }
        int idx = containerScroll * cols + r * cols + c;
        // A cell position past the end of the list in the last row is consumed without selecting
        // anything.
        if (idx >= list.size()) {
            return true;
        }

        int abs = containers().indexOf(list.get(idx)); // 快照下标
        if (abs >= 0) {
            setSelected(abs);
            itemScroll = 0; // 切容器 → 重置库存滚动
        }
        return true;

    }

    /** 容器右击 → 切换收藏（按坐标）并选中。 */
    private static boolean containersToggleFav(double mx, double my, int ex, int seg, int by) {
        // Same click geometry as containersClicked.
        List<CloudData.ScanContainer> list = orderedContainers(); // 同绘制序
        int[] gm = colGeom(ex, seg);
        int cols = gm[2], ox = gm[3];
        int top = by + areaContentTop();
        int bottom = by + LeiLayout.contentBottom() - 3;

        if (list.isEmpty() || my < top || my >= bottom) {
            return false;
        }
        int[] row = colRows(ex, seg, by, list.size(), CARD_ROW_H);

        int cy0 = row[0], visRows = row[1];
        int pitch = rowPitch(CARD_ROW_H);
        if (my < cy0 || my >= cy0 + visRows * pitch) {
            return false;
        }

        int c = (int) ((mx - ox) / PITCH_X);
        int r = (int) ((my - cy0) / pitch);

        if (c < 0 || c >= cols) {
            return false;
        }

        int idx = containerScroll * cols + r * cols + c;
        if (idx >= list.size()) {
            return true;
        }

        CloudData.ScanContainer cc = list.get(idx);
        int abs = containers().indexOf(cc); // 快照下标
        if (abs >= 0) {
            toggleFavorite(cc.x(), cc.y(), cc.z()); // 收藏以坐标为键
            // The snapshot index found before the toggle is still valid, because favourites change
            // the display order, not the snapshot order.
            setSelected(abs);
            itemScroll = 0;
        }

        return true;
    }

    /**
     * 库存格子点击（服务端执行）：左键=远程取出，右键=远程放入；Shift=整组，否则 1 个。
     * 全局修饰键点击由 {@code LeiItemPolicy.handleGlobalModifierClick} 先处理。
     */
    private static boolean inventoryClicked(double mx, double my, int button, int ex, int seg, int by) {
        CloudData.ScanContainer sel = selectedContainer();
        if (sel == null || sel.slots() == null || sel.slots().isEmpty()) {
            return false;
        }
        // 超出扫描半径 → 不操作。
        if (farOf(sel.x(), sel.y(), sel.z())) {
            // The click is consumed even though nothing is sent for a remote container.
            return true;
        }

        int[] gm = colGeom(ex, seg);

        int cols = gm[2], ox = gm[3];
        int top = by + areaContentTop();
        int bottom = by + LeiLayout.contentBottom() - 3;
        if (my < top || my >= bottom) {
            return false;
        }

        // Rows come from the full slot count and the inventory row height, matching
        // renderInventory.
        int[] row = colRows(ex, seg, by, sel.slots().size(), ITEM_ROW_H);
        int cy0 = row[0], visRows = row[1];
        int pitch = rowPitch(ITEM_ROW_H);
        if (my < cy0 || my >= cy0 + visRows * pitch) {
            return false;
        }

        int c = (int) ((mx - ox) / PITCH_X);
        int r = (int) ((my - cy0) / pitch);
        if (c < 0 || c >= cols) {
            return false;
        }

        // idx is a position in the slots list; the slot number sent to the server is s.slot() from
        // the record.
        int idx = itemScroll * cols + r * cols + c;
        if (idx >= sel.slots().size()) {
            return true;
        }

        CloudData.ScanSlot s = sel.slots().get(idx);
        // Global modifier handling sees the decoded stack first. If it consumes the click, no take
        // or put is sent.
        if (com.brirotra.dondong.client.panel.LeiItemPolicy.handleGlobalModifierClick(CloudData.decodeSlotStack(s), button)) {
            return true;
        }

        boolean whole = Screen.hasShiftDown(); // SHIFT=取/放整组
        // A right click puts items into the container: one item, or with Shift the decoded stack's
        // max stack size. An empty target slot sends nothing, and the Alt state is forwarded with
        // the request.
        if (button == 1) {
            net.minecraft.world.item.ItemStack slotStack = CloudData.decodeSlotStack(s);
            if (slotStack.isEmpty()) {
                return true;
            }

            RulesPackets.sendScanPut(sel.x(), sel.y(), sel.z(), s.slot(),
                    whole ? slotStack.getMaxStackSize() : 1, Screen.hasAltDown());
        } else {
            // A left click takes one item, or with Shift the recorded count capped at 999: a count
            // of 64 sends 64 and a count of 2000 sends 999.
            RulesPackets.sendScanTake(sel.x(), sel.y(), sel.z(), s.slot(),
                    whole ? (int) Math.min(s.count(), 999) : 1);

        }
        return true;

    }

    /** 方块格子点击：请求服务端远程打开方块；超出扫描半径则不发送。 */
    private static boolean machinesClicked(double mx, double my, int ex, int seg, int by) {
        List<CloudData.ScanMachine> list = orderedMachines(); // 同绘制序
        int[] gm = colGeom(ex, seg);
        int cols = gm[2], ox = gm[3];
        int top = by + areaContentTop();
        int bottom = by + LeiLayout.contentBottom() - 3;
        if (list.isEmpty() || my < top || my >= bottom) {
            return false;
        }
        int[] row = colRows(ex, seg, by, list.size(), CARD_ROW_H);
        int cy0 = row[0], visRows = row[1];
        int pitch = rowPitch(CARD_ROW_H);
        if (my < cy0 || my >= cy0 + visRows * pitch) {
            return false;
        }
        int c = (int) ((mx - ox) / PITCH_X);
        int r = (int) ((my - cy0) / pitch);
        if (c < 0 || c >= cols) {
            return false;
        }
        int idx = machineScroll * cols + r * cols + c;
        if (idx >= list.size()) {
            return true;
        }
        CloudData.ScanMachine mm = list.get(idx);
        if (farOf(mm.x(), mm.y(), mm.z())) {
            return true; // 超出扫描半径不打开
        }
        // The cursor is saved before the open request so clientTick can move it back once a new
        // screen opens.
        rememberMouseForRestore();
        LeiDiag.info("[LEI诊断] 扫描页·远程打开方块：{},{},{} block={}",
                mm.x(), mm.y(), mm.z(), mm.blockId());
        RulesPackets.sendScanOpen(mm.x(), mm.y(), mm.z());
        return true;

    }

    /**
     * Shared between rememberMouseForRestore, which arms it, and clientTick, which consumes it.
     */
    private static boolean restoreMousePending = false;
    private static Screen screenBeforeOpen = null;
    private static double savedMouseX = 0.0;
    private static double savedMouseY = 0.0;
    private static int pendingTicks = 0;
    /**
     * Number of ticks, counted from the request, during which the cursor keeps being reset after
     * the new screen appears.
     */
    private static final int RESTORE_TICKS = 5;

    /** 记下打开前的屏幕与鼠标位置，新界面打开后把鼠标放回原处。 */
    private static void rememberMouseForRestore() {
        Minecraft mc = Minecraft.getInstance();
        // Kept for identity comparison: a different non-null screen means the open took effect.
        screenBeforeOpen = mc.screen;
        // Raw window cursor coordinates, the same space that glfwSetCursorPos takes.
        savedMouseX = mc.mouseHandler.xpos();
        savedMouseY = mc.mouseHandler.ypos();
        restoreMousePending = true;
        pendingTicks = 0;
    }

    public static void clientTick(net.minecraft.client.Minecraft mc) {
        if (!restoreMousePending) {
            return;
        }
        // One counter serves both the restore window and the 80-tick give-up. If the screen
        // appears at tick 3, the cursor is set on ticks 3, 4 and 5, and pending clears at tick 6.
        pendingTicks++;

        if (mc.screen != screenBeforeOpen && mc.screen != null) {
            // 新界面已打开：前 RESTORE_TICKS 刻持续把鼠标放回原处。
            if (pendingTicks <= RESTORE_TICKS) {
                try {
                    GLFW.glfwSetCursorPos(mc.getWindow().getWindow(), savedMouseX, savedMouseY);
                } catch (Exception e) {
                    // A failure to set the cursor is logged, and the next tick tries again while
                    // still within the window.
                    org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", e.toString());
                }
                return;
            }
            restoreMousePending = false;
        } else if (pendingTicks > 80) {
            restoreMousePending = false; // 迟迟未打开则放弃
        }
    }

    /**
     * Open overlays get the wheel first, using the mouse position saved in renderPage, because
     * this handler receives no coordinates.
     */
    private static boolean pageScrolled(double deltaY, boolean ctrl) {
        if (!isActive()) {
            return false;
        }
        if (MOD_GROUP.isExpanded()
                && MOD_GROUP.scrollExpanded(lastMouseX, lastMouseY, deltaY, ctrl, modGroupItems().size())) {
            return true;
        }
        if (DIM_GROUP.isExpanded()
                && DIM_GROUP.scrollExpanded(lastMouseX, lastMouseY, deltaY, ctrl, dimGroupItems().size())) {
            return true;
        }
        // Only the sign of the delta counts: each wheel event moves one row, and a positive delta
        // lowers the offset. Only the lower bound is applied here; the next render clamps the
        // upper bound.
        int dir = (int) Math.signum(deltaY);
        if (scanView == 1) {
            machineScroll = Math.max(0, machineScroll - dir);
        } else if (paneSplitX > 0 && lastMouseX >= paneSplitX) {
            itemScroll = Math.max(0, itemScroll - dir); // 鼠标在右栏 → 滚库存
        } else {
            containerScroll = Math.max(0, containerScroll - dir);
        }
        return true;
    }

    /** 容器栏/库存栏分界 x（渲染时记录，滚轮据此分派）。 */
    private static int paneSplitX = -1;

    /**
     * Resolves selectedIndex against the current snapshot; -1 or an out-of-range index gives null.
     */
    private static CloudData.ScanContainer selectedContainer() {
        List<CloudData.ScanContainer> all = containers();
        int i = selectedIndex();
        return i >= 0 && i < all.size() ? all.get(i) : null;
    }

    /**
     * Revision shared by the block-name and truncation caches. invalidateTextCaches bumps it, and
     * each cache clears itself when its own revision lags behind.
     */
    private static int blockPosRev = 0;
    private static final Map<String, String> BLOCK_NAME_CACHE = new HashMap<>();
    private static int truncRev = -1;
    private static final Map<String, String> TRUNC_CACHE = new HashMap<>();
    /**
     * Scale of the name text; truncateToWidth includes the scale and the cell width in its cache
     * key.
     */
    private static final float CELL_NAME_SCALE = 0.36f;

    private static final float CELL_DIST_SCALE = 0.30f;  // 距离子文字缩放
    private static final int CELL_DIST_DY = 4;   // 距离子文字相对名称的下移
    private static final int CENTER_DIV = 2;

    /**
     * Clears both caches eagerly and syncs their revisions, so the lazy checks in blockName and
     * truncateToWidth do not clear them again.
     */
    public static void invalidateTextCaches() {
        blockPosRev++;
        BLOCK_NAME_CACHE.clear();
        TRUNC_CACHE.clear();
        blockNameRev = blockPosRev;
        truncRev = blockPosRev;
    }


    private static int blockNameRev = -1;

    private static String blockName(String blockId) {
        if (blockId == null) {
            return "";
        }
        // Lazy clear, following the same pattern as decodedSlots.
        if (blockNameRev != blockPosRev) {
            BLOCK_NAME_CACHE.clear();
            blockNameRev = blockPosRev;

        }

        String hit = BLOCK_NAME_CACHE.get(blockId);
        if (hit != null) {
            return hit;
        }
        String v = resolveBlockName(blockId);
        BLOCK_NAME_CACHE.put(blockId, v);

        return v;
    }


    /**
     * Prefers the name of the block's item. Blocks without an item fall back to the
     * block.<namespace>.<path> translation, and unparseable ids are shown raw.
     */
    private static String resolveBlockName(String blockId) {
        net.minecraft.world.item.ItemStack s = blockItemStack(blockId);
        if (!s.isEmpty()) {
            return s.getHoverName().getString();
        }

        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(blockId);
        return rl == null ? blockId : net.minecraft.client.resources.language.I18n.get("block." + rl.getNamespace() + "." + rl.getPath());
    }

    private static net.minecraft.world.item.ItemStack blockItemStack(String blockId) {
        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(blockId);
        if (rl == null) {
            return net.minecraft.world.item.ItemStack.EMPTY;
        }

        // Air, which the block registry also returns for unknown ids, counts as no block.
        net.minecraft.world.level.block.Block b = net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(rl);
        if (b == null || b == net.minecraft.world.level.block.Blocks.AIR) {
            return net.minecraft.world.item.ItemStack.EMPTY;
        }

        net.minecraft.world.item.Item i = b.asItem();
        // Blocks with no item form give an empty stack, so markIcon draws no icon and
        // resolveBlockName uses the translation key.
        return i == null || i == net.minecraft.world.item.Items.AIR ? net.minecraft.world.item.ItemStack.EMPTY : new net.minecraft.world.item.ItemStack(i);
    }

    private static String truncateToWidth(Minecraft mc, String s, float ns, int cellW) {
        // 至少保留首字符，避免宽度不足时截成空。
        if (s.length() <= 1) {
            return s;
        }

        if (truncRev != blockPosRev) {
            TRUNC_CACHE.clear();
            truncRev = blockPosRev;
        }

        // The key combines width, scale and text, so the same name at another scale is measured
        // separately.
        String key = cellW + ":" + ns + ":" + s;
        String hit = TRUNC_CACHE.get(key);
        if (hit != null) {
            return hit;
        }

        // 二分求能放下的最长前缀（宽度随前缀长度单调）。
        int lo = 1, hi = s.length(), best = 1;
        // Example: a 16px cell at scale 0.36 allows about 44 unscaled pixels. If the first 7
        // characters measure 42 and the first 8 measure 48, best ends at 7.
        while (lo <= hi) {

            int mid = (lo + hi) >>> 1;
            if (mc.font.width(s.substring(0, mid)) * ns <= cellW) {
                best = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }

        // best starts at 1, so a first character wider than the cell is still kept.
        String v = s.substring(0, Math.max(1, best));
        TRUNC_CACHE.put(key, v);
        return v;
    }

    /** 格下名称 + 距离两行小字，均居中。 */
    private static void drawCellNameDist(net.minecraft.client.gui.GuiGraphics g, Minecraft mc, String name,
                                         int x, int y, int cellW, int color, int dist, boolean far) {
        String s = name == null ? "" : name;
        float ns = CELL_NAME_SCALE;
        s = truncateToWidth(mc, s, ns, cellW);
        // Centring uses the scaled width. A string still wider than the cell is left-aligned by
        // the max(0, ...) guard.
        int tw = Math.round(mc.font.width(s) * ns);  // 缩放后宽度，用于居中
        LeiRenderUtil.drawScaledText(g, mc, net.minecraft.network.chat.Component.literal(s), x + Math.max(0, (cellW - tw) / 2), y, color, ns);
        String sub = String.valueOf(dist);
        float ss = CELL_DIST_SCALE;
        int sw = Math.round(mc.font.width(sub) * ss);
        // The distance sits 4px below the name at a smaller scale, with a separate colour when the
        // entry is remote.
        LeiRenderUtil.drawScaledText(g, mc, net.minecraft.network.chat.Component.literal(sub), x + Math.max(0, (cellW - sw) / 2), y + CELL_DIST_DY, far ? 0xFFB85C5C : 0xFF878FA5, ss);
    }

    /** 检索命中框（主色四边）。 */
    private static void drawAccentFrame(net.minecraft.client.gui.GuiGraphics g, int x, int y, int w, int h) {
        // Four 1px strips inside the w x h box, so the frame does not enlarge the cell.
        g.fill(x, y, x + w, y + 1, 0xFF3E82AC);                 // 上
        g.fill(x, y + h - 1, x + w, y + h, 0xFF3E82AC);         // 下
        g.fill(x, y, x + 1, y + h, 0xFF3E82AC);                 // 左
        g.fill(x + w - 1, y, x + w, y + h, 0xFF3E82AC);         // 右
    }

    private static void drawEmptyHint(net.minecraft.client.gui.GuiGraphics g, Minecraft mc, int x, int w, int top, int bottom, String key, int mouseX, int mouseY) {
        // If the lookup yields an empty string, the raw key is shown instead.
        String text = net.minecraft.client.resources.language.I18n.get(key);
        if (text.isEmpty()) {
            text = key;
        }

        LeiRenderUtil.renderEmptyHint(g, mc, mouseX, mouseY, x, top, x + w, bottom, net.minecraft.network.chat.Component.literal(text));
    }

    /**
     * Tooltip lines in order: name, distance when a player exists, out-of-range with the current
     * radius, hit count when positive, then the pin or unpin hint depending on the favourite
     * state.
     */
    private static List<Component> tooltip(String name, int x, int y, int z, int hits, boolean fav, boolean far) {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.literal(name));
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player != null) {
            tip.add(Component.translatable("gui.lazy_enough_items.scan.dist", distTo(x, y, z)));
        }
        if (far) {
            tip.add(Component.translatable("gui.lazy_enough_items.scan.range_out", scanRadius));
        }

        if (hits > 0) {
            tip.add(Component.translatable("gui.lazy_enough_items.scan.hits", hits));
        }
        tip.add(Component.translatable(fav ? "gui.lazy_enough_items.scan.unpin" : "gui.lazy_enough_items.scan.pin_hint"));
        return tip;
    }
}

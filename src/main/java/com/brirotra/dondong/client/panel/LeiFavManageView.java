package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.codex.CodexContent;
import com.brirotra.dondong.client.codex.CodexEntry;
import com.brirotra.dondong.client.compat.LeiPatchouliCompat;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.state.FavoritesEntry;
import com.brirotra.dondong.client.state.LeiScanFavorites;
import com.brirotra.dondong.common.cloud.CloudData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 「收藏管理」视图：
 * <ul>
 * <li><b>5 个分类卡</b>（横排）：物品 / 标签 / 合成收藏 / 物品扫描收藏 / 隐藏；点卡选中该分类。</li>
 * <li><b>主区</b>：当前分类的条目图标网格（物品图标 + 格下名称），可滚动。
 *     点击打开对应视图，Ctrl+点击移除该条目。</li>
 * </ul>
 *
 * <p><b>清空分类</b>：Ctrl+点击分类卡先进入待确认，再次 Ctrl+点击同卡才清空；扫描收藏逐条移除，
 * 其余分类直接清空集合后保存状态。
 */
public final class LeiFavManageView {
    private LeiFavManageView() {
    }

    // ── 分类 ──

    private enum Cat {
        ITEMS("gui.lazy_enough_items.fav.section_items", Items.DIAMOND),
        TAGS("gui.lazy_enough_items.fav.section_tags", Items.NETHER_STAR),
        CODEX("gui.lazy_enough_items.fav.section_codex", Items.BOOK),
        SCAN("gui.lazy_enough_items.fav.section_scan", Items.CHEST),
        HIDDEN("gui.lazy_enough_items.fav.section_hidden", Items.STRUCTURE_VOID);

        private final String nameKey;
        private final Item icon;
        /** 缓存卡片图标（避免每帧 {@code new ItemStack}）。 */
        private ItemStack iconStackCache;

        Cat(String nameKey, Item icon) {
            this.nameKey = nameKey;
            this.icon = icon;
        }

        Component label() {
            return Component.translatable(nameKey);
        }

        ItemStack iconStack() {
            if (iconStackCache == null) {
                iconStackCache = new ItemStack(icon);
            }
            return iconStackCache;
        }
    }

    private static final Cat[] CATS = Cat.values();

    private record Entry(ItemStack icon, String name, Runnable open, Runnable remove) {
    }

    // ── 状态 ──

    private static Cat selected = Cat.ITEMS;
    /** 待确认清空的分类：第一次 Ctrl+点击置为该分类，同卡再次 Ctrl+点击执行清空。 */
    private static Cat confirm = null;
    private static int scroll = 0;
    /** 收藏概览的 nav 模式；已选中某个收藏条目时不显示本视图。 */
    private static final int NAV_MODE_FAVORITES = 12;

    static boolean showing() {
        return LeiItemSource.navMode == NAV_MODE_FAVORITES && !(LeiItemSource.selectedNav instanceof FavoritesEntry);
    }

    // ── 条目 ──

    private static List<Entry> entriesOf(Cat cat) {
        List<Entry> out = new ArrayList<>();
        switch (cat) {
            case ITEMS -> {
                for (String k : new ArrayList<>(LeiItemSource.pinnedItems)) {
                    ItemStack s = LeiItemSource.stackByKey(k);
                    if (s.isEmpty()) {
                        continue;
                    }
                    out.add(new Entry(s, s.getHoverName().getString(), () -> LeiPanel.openItemOrCodex(s), () -> {
                        LeiItemSource.togglePinned(s);
                        LeiPanelService.saveState();
                    }));
                }
            }
            case TAGS -> {
                for (FavoritesEntry fe : new ArrayList<>(LeiItemSource.FAVORITES)) {
                    ItemStack ic = fe.iconId() == null ? new ItemStack(Items.NETHER_STAR)
                            : LeiItemSource.stackByKey(fe.iconId());
                    if (ic.isEmpty()) {
                        ic = new ItemStack(Items.NETHER_STAR);
                    }
                    ItemStack icon = ic;
                    out.add(new Entry(icon, fe.name(), () -> {
                        LeiItemSource.recordTagHistory(fe.navMode(), fe.key(), fe.name(), fe.iconId());
                        LeiItemSource.selectedNav = fe;
                        LeiPanelService.saveState();
                    }, () -> {
                        LeiItemSource.removeFavorite(fe.navMode(), fe.key());
                        LeiPanelService.saveState();
                    }));
                }
            }
            case CODEX -> {
                for (String id : new ArrayList<>(LeiCodex.favorites())) {
                    Entry e = codexEntry(id);
                    if (e != null) {
                        out.add(e);
                    }
                }
            }
            case SCAN -> {
                for (String key : new ArrayList<>(LeiScanFavorites.favoriteKeys())) {
                    boolean machine = key.startsWith("m,");
                    int[] xyz = scanCoords(key);
                    if (xyz == null) {
                        continue;
                    }
                    String label = I18n.get(machine ? "gui.lazy_enough_items.fav.scan_kind_m"
                            : "gui.lazy_enough_items.fav.scan_kind_c") + " @ " + xyz[0] + "," + xyz[1] + "," + xyz[2];
                    out.add(new Entry(new ItemStack(machine ? Items.CRAFTING_TABLE : Items.CHEST), label,
                            () -> openScan(key, machine, xyz), () -> LeiScanFavorites.removeFavoriteKey(key)));
                }
            }
            case HIDDEN -> {
                for (String k : new ArrayList<>(LeiItemSource.hiddenItems)) {
                    ItemStack s = LeiItemSource.stackByKey(k);
                    if (s.isEmpty()) {
                        continue;
                    }
                    out.add(new Entry(s, s.getHoverName().getString(), () -> LeiPanel.openItemOrCodex(s), () -> {
                        LeiItemSource.toggleHidden(s);
                        LeiPanelService.saveState();
                    }));
                }
            }
        }
        return out;
    }

    // ── 五分类缓存：收藏集合签名、Patchouli books 与当前世界均未变时复用上次构建的条目。 ──

    private static EnumMap<Cat, List<Entry>> cachedAll = null;
    private static String cachedSig = null;
    /** 上次构建时的 Patchouli books 对象；变化即重建。 */
    private static Object cachedBooks = null;
    /** 上次构建时的世界；换世界即重建。 */
    private static Object cachedLevel = null;

    private static EnumMap<Cat, List<Entry>> allEntries() {
        String sig = sourceSignature();
        Object books = LeiPatchouliCompat.books();
        net.minecraft.world.level.Level level = Minecraft.getInstance().level;
        if (cachedAll != null && sig.equals(cachedSig) && books == cachedBooks && level == cachedLevel) {
            return cachedAll;
        }
        EnumMap<Cat, List<Entry>> all = new EnumMap<>(Cat.class);
        for (Cat c : CATS) {
            all.put(c, entriesOf(c));
        }
        cachedAll = all;
        cachedSig = sig;
        cachedBooks = books;
        cachedLevel = level;
        return all;
    }

    /** 语言与五分类全部收藏集合拼成的签名；任一集合改动签名即变。 */
    private static String sourceSignature() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(LeiLang.langCode()).append('\u0001');
        for (String k : LeiItemSource.pinnedItems)
            sb.append(k).append('\u0002');
        for (FavoritesEntry fe : LeiItemSource.FAVORITES)
            sb.append(fe.navMode()).append(',').append(fe.key()).append('\u0002');
        for (String id : LeiCodex.favorites())
            sb.append(id).append('\u0002');
        for (String key : LeiScanFavorites.favoriteKeys())
            sb.append(key).append('\u0002');
        for (String k : LeiItemSource.hiddenItems)
            sb.append(k).append('\u0003');
        return sb.toString();
    }

    /** 收藏键（4 段，逗号分隔，后 3 段为 x,y,z）→ 坐标数组；格式不符 → null（跳过该条）。 */
    private static int[] scanCoords(String key) {
        String[] parts = key.split(",");
        if (parts.length != 4) {
            return null;
        }
        try {
            return new int[] { Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()),
                    Integer.parseInt(parts[3].trim()) };
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** 打开扫描收藏的扫描子视图：按坐标在当前扫描列表中找到对应索引并选中；找不到则不改选中。 */
    private static void openScan(String bagKey, boolean isM, int[] xyz) {
        if (isM) {
            List<CloudData.ScanMachine> ms = LeiNav.scanMachines();
            for (int i = 0; i < ms.size(); i++) {
                CloudData.ScanMachine m = ms.get(i);
                if (m.x() == xyz[0] && m.y() == xyz[1] && m.z() == xyz[2]) {
                    LeiNav.selectScanMachine(i);
                    break;
                }
            }
        } else {
            List<CloudData.ScanContainer> cs = LeiNav.scanContainers();
            for (int i = 0; i < cs.size(); i++) {
                CloudData.ScanContainer c = cs.get(i);
                if (c.x() == xyz[0] && c.y() == xyz[1] && c.z() == xyz[2]) {
                    LeiNav.selectScanContainer(i);
                    break;
                }
            }
        }
        LeiNav.openScanView();
    }

    /** Codex 收藏 id → 条目；id 已不在条目表 → null（被静默跳过）。 */
    private static Entry codexEntry(String id) {
        for (CodexEntry e : CodexContent.entries()) {
            if (e.id().equals(id)) {
                ItemStack ic = e.icon() != null && !e.icon().isEmpty() ? e.icon() : new ItemStack(Items.BOOK);
                return new Entry(ic, e.name(), () -> LeiPanel.openCodexSearchResult(id), () -> {
                    LeiCodex.favorites().remove(id);
                    LeiPanelService.saveState();
                });
            }
        }
        return null;
    }

    private static void clearCat(Cat cat) {
        switch (cat) {
            case ITEMS -> {
                LeiItemSource.pinnedItems.clear();
                LeiItemSource.markPinnedChanged();
            }
            case TAGS -> LeiItemSource.FAVORITES.clear();
            case CODEX -> LeiCodex.favorites().clear();
            case SCAN -> {
                // 扫描收藏逐条移除，不走下面的 saveState
                for (String k : new ArrayList<>(LeiScanFavorites.favoriteKeys())) {
                    LeiScanFavorites.removeFavoriteKey(k);
                }
            }
            case HIDDEN -> LeiItemSource.hiddenItems.clear();
        }
        if (cat != Cat.SCAN) {
            LeiPanelService.saveState();
        }
        scroll = 0;
    }

    // ── 布局 ──

    private static final int ZONE_H = 14;
    private static final int PAD = 4;

    /** 槽步长 X / Y（{@link LeiLayout#slotSize} + 格距 1）——Y 另加格下名称行。 */
    private static int pitchX() {
        return LeiLayout.slotSize() + 1;
    }

    private static int pitchY() {
        return pitchX() + LeiLayout.cellLabelHeight(0.35f);
    }

    /** 分类卡 X：5 卡紧凑 {@code 25+2} 放进内容区（141 宽） */
    private static int cardX(int bx, int slot) {
        return bx + LeiLayout.entryRowLeft() + slot * 27;
    }

    private static int cardY(int by) {
        return by + LeiLayout.entryRowY();
    }

    /** 展示区诊断日志：仅在 {@link LeiDiag#enabled} 时记录，且只在（展示区四边 + 条目数）变化时记一次，避免每帧刷屏。 */
    private static String lastFrameDiag = "";

    private static void logFrameDiag(int fL, int fR, int top, int bottom, int count) {
        if (!LeiDiag.enabled()) {
            return;
        }
        String sig = fL + "," + fR + "," + top + "," + bottom + "," + count;
        if (sig.equals(lastFrameDiag)) {
            return;
        }
        lastFrameDiag = sig;
        LeiDiag.info(
                "[LEI诊断] 收藏管理页展示区：白框 x {}..{} y {}..{}（高 {}），条目 {}；对照主页展区 顶 {} 底 {}（高 {}）",
                fL, fR, top - 1, bottom, bottom - top + 1, count, LeiLayout.entryAreaTop() - 1,
                LeiLayout.contentBottom(), LeiLayout.contentBottom() - LeiLayout.entryAreaTop() + 1);
    }

    /** 展示区白框四边，与主页展示区同一套布局值。 */
    private static int frameL(int bx) {
        return bx + LeiLayout.entryRowLeft();
    }

    private static int frameR(int bx) {
        return bx + 141 - 1;
    }

    private static int frameTop(int by) {
        return by + LeiLayout.entryAreaTop();
    }

    private static int frameBottom(int by) {
        return by + LeiLayout.contentBottom();
    }

    /** 框内格区：左右各留 {@link #PAD}。 */
    private static int cellsLeft(int bx) {
        return bx + LeiLayout.gridInnerLeft() + PAD;
    }

    private static int cellsRight(int bx) {
        return bx + LeiLayout.gridInnerRight() - PAD;
    }

    /** 收藏视图网格几何（render / hitEntry / scroll 共用，列数 = 内区宽 / {@link #pitchX}）。
     *  返回 [gx0, cols, rowsVis, maxScroll, gy0]。 */
    private static int[] gridGeom(int innerL, int innerR, int top, int bottom, int total) {
        int innerW = Math.max(1, innerR - innerL);
        int innerH = Math.max(1, bottom - top - PAD);
        int sz = LeiLayout.slotSize(); // 图标尺寸
        int gp = 1;
        int stepX = pitchX();
        int stepY = pitchY(); // 行步长含格下名称行
        int cols = Math.max(1, (innerW + gp) / stepX); // 每行能放几列
        int visCols = Math.max(1, Math.min(Math.max(1, total), cols));
        int usedW = visCols * sz + Math.max(0, visCols - 1) * gp;
        int gx0 = LeiLayout.centerX(innerL, innerR, usedW);
        int rowsVis = Math.max(1, (innerH + gp) / stepY); // 一屏能放几行
        int totalRows = (total + cols - 1) / cols;
        int maxScroll = Math.max(0, totalRows - rowsVis);
        int gy0 = totalRows <= rowsVis ? LeiLayout.centerY(top + PAD, bottom - 1, Math.min(rowsVis, totalRows) * stepY) : top + PAD;
        return new int[] { gx0, cols, rowsVis, maxScroll, gy0 };
    }

    /** 便捷重载：从 bx / by 取收藏视图内区矩形。 */
    private static int[] gridGeom(int bx, int by, int total) {
        int top = frameTop(by) + 1; // 格区从框顶线下一行起
        return gridGeom(cellsLeft(bx), cellsRight(bx), top, frameBottom(by), total);
    }

    // ── 渲染 ──

    public static void render(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my) {
        LeiRenderUtil.renderZoneTitle(g, mc, bx + 6, by + 6, LeiLayout.contentWidth(), Component.translatable("gui.lazy_enough_items.fav.title"));

        EnumMap<Cat, List<Entry>> all = allEntries();
        List<Entry> sel = all.get(selected);

        // 分类卡
        for (int i = 0; i < CATS.length; i++) {
            Cat c = CATS[i];
            int x = cardX(bx, i);
            int y = cardY(by);
            boolean hover = inside(mx, my, x, y, 25, 22);
            boolean armed = confirm == c;
            Component label = armed
                    ? Component.translatable("gui.lazy_enough_items.fav.confirm_again") : c.label();
            LeiRenderUtil.renderModuleCard(g, mc, x, y, 25, 22, c.iconStack(), label, null,
                    hover, c == selected && !armed, armed ? -4694948 : 0);
            if (hover) {
                List<Component> lines = new ArrayList<>();
                lines.add(Component.translatable("gui.lazy_enough_items.fav.count", all.get(c).size()));
                if (armed) {
                    lines.add(Component.translatable("gui.lazy_enough_items.fav.confirm_ask",
                            c.label(), all.get(c).size()).withColor(-4694948));
                } else {
                    lines.add(Component.translatable("gui.lazy_enough_items.fav.card_clear_tip").withColor(-11776928));
                }
                LeiRenderUtil.renderTooltip(g, mc, lines, mx, my);
            }
        }

        // 主区：背景 + 白框，框内画当前分类的条目网格
        int fL = frameL(bx);
        int fR = frameR(bx);
        int top = frameTop(by);
        int bottom = frameBottom(by);
        logFrameDiag(fL, fR, top, bottom, sel.size());
        LeiRenderUtil.drawAreaBg(g, fL + 1, top, fR - fL - 2, bottom - top);
        LeiRenderUtil.drawContentFrame(g, fL, top - 1, fR, bottom + 1);
        boolean overCell = renderGrid(g, mc, bx, by, mx, my, sel, fL, fR, top + 1, bottom);
        // 鼠标在格子上时已有条目浮窗，不再叠滚动/缩放提示
        if (!overCell) {
            LeiRenderUtil.renderScrollHint(g, mc, fL, top, fR - fL, bottom - top,
                    mx, my, "gui.lazy_enough_items.lei.list_scroll_zoom_tip");
        }
    }

    /** 画主区格子，返回鼠标是否落在某一格内（调用方据此决定是否叠滚动提示）。 */
    private static boolean renderGrid(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my,
            List<Entry> entries, int fL, int fR, int top, int bottom) {
        int[] geom = gridGeom(cellsLeft(bx), cellsRight(bx), top, bottom, entries.size());
        int gx0 = geom[0], cols = geom[1], rowsVis = geom[2], maxScroll = geom[3], gy0 = geom[4];
        if (entries.isEmpty()) {
            LeiRenderUtil.renderEmptyHint(g, mc, mx, my, fL, top, fR, bottom, Component.translatable("gui.lazy_enough_items.fav.empty_selected"));
            return false;
        }
        int sz = LeiLayout.slotSize();
        // 步长与 gridGeom / hitEntry 同源
        int stepX = pitchX();
        int stepY = pitchY();
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        int start = scroll * cols;
        boolean anyHover = false;
        for (int i = start; i < entries.size(); i++) {
            int rel = i - start;
            int row = rel / cols, col = rel % cols;
            if (row >= rowsVis) {
                break;
            }
            int gx = gx0 + col * stepX;
            int gy = gy0 + row * stepY;
            // 只画整格落在框内的行，越过底边的不画
            if (gy + sz > bottom - 1) {
                break;
            }
            Entry e = entries.get(i);
            boolean hover = mx >= gx && mx < gx + sz && my >= gy && my < gy + sz;
            anyHover |= hover;
            LeiRenderUtil.renderItemCell(g, mc, gx, gy, sz, e.icon());
            LeiRenderUtil.drawStackMarks(g, gx, gy, sz, e.icon()); // 堆叠数 / 耐久条（见 LeiRenderUtil#drawStackMarks）
            if (hover) {
                LeiRenderUtil.drawHoverFrame(g, gx, gy, sz, sz);
            }
            // 格下名称
            LeiRenderUtil.renderCellLabel(g, mc, Component.literal(e.name()),
                    gx, gy, sz, stepX, 0.35f, -12501164);
            if (hover) {
                List<Component> lines = new ArrayList<>();
                lines.add(Component.literal(e.name()));
                lines.add(Component.translatable(openTipKey()).withColor(-11776928));
                if (selected == Cat.HIDDEN) {
                    lines.add(Component.translatable("gui.lazy_enough_items.fav.unhide_tip").withColor(-4694948));
                } else {
                    lines.add(Component.translatable("gui.lazy_enough_items.fav.hide_tip").withColor(-4694948));
                    lines.add(Component.translatable("gui.lazy_enough_items.fav.remove_tip").withColor(-11776928));
                }
                LeiRenderUtil.renderTooltip(g, mc, lines, mx, my);
            }
        }
        return anyHover;
    }

    /** 当前分类条目浮窗中「打开」提示的 i18n key。 */
    private static String openTipKey() {
        return switch (selected) {
            case ITEMS -> "gui.lazy_enough_items.fav.open_item";
            case TAGS -> "gui.lazy_enough_items.fav.open_tag";
            case CODEX -> "gui.lazy_enough_items.fav.open_codex";
            case SCAN -> "gui.lazy_enough_items.fav.open_scan";
            case HIDDEN -> "gui.lazy_enough_items.fav.open_item";
        };
    }

    private static boolean inside(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ── 交互 ──

    /** 左/右击分类卡 = 选中（Ctrl 时为二次确认清空）；在主区点击条目 = 打开，Ctrl+点击 = 移除。返回是否消费。 */
    public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        if (button != 0 && button != 1 || !showing()) {
            return false;
        }
        // 分类卡行
        int rowY = cardY(by);
        if (my >= rowY && my < rowY + 22) {
            for (int i = 0; i < CATS.length; i++) {
                Cat c = CATS[i];
                if (inside((int) mx, (int) my, cardX(bx, i), rowY, 25, 22)) {
                    // Ctrl+点击 = 二次确认清空；普通点击重置 confirm
                    if (Screen.hasControlDown()) {
                        if (confirm == c) {
                            clearCat(c);
                            confirm = null;
                        } else if (!allEntries().get(c).isEmpty()) {
                            confirm = c;
                        }
                        selected = c;
                        scroll = 0;
                    } else {
                        confirm = null;
                        selected = c;
                        scroll = 0;
                    }
                    return true;
                }
            }
            return true; // 卡片行内但未点中卡 → 吞掉
        }
        confirm = null;
        // 主区点击 → 打开 / 移除对应条目
        int fL = frameL(bx);
        int fR = frameR(bx);
        int top = frameTop(by) + 1;
        int bottom = frameBottom(by);
        if (mx >= fL && mx < fR && my >= top && my < bottom) {
            Entry hit = hitEntry((int) mx, (int) my, allEntries().get(selected), cellsLeft(bx), cellsRight(bx),
                    top, bottom);
            if (hit != null) {
                hitEntryClick(hit, button);
                scroll = 0;
            }
            return true; // 落主区但未中格 → 吞掉
        }
        // 其余仅在内容区矩形内吞掉
        return mx >= bx + 6 && mx < bx + 141 && my >= by + 6 && my < by + LeiLayout.contentBottom();
    }

    /** 主区条目点击分发：普通 = 打开；Ctrl+左/右击 = 移除该收藏。 */
    private static void hitEntryClick(Entry hit, int button) {
        if (Screen.hasControlDown() && (button == 0 || button == 1)) {
            hit.remove().run();
            return;
        }
        hit.open().run();
    }

    /** 主区格点命中 → 条目；未命中任何格 → null。 */
    private static Entry hitEntry(int mx, int my, List<Entry> entries, int innerL, int innerR, int top, int bottom) {
        if (entries.isEmpty()) {
            return null;
        }
        int[] geom = gridGeom(innerL, innerR, top, bottom, entries.size());
        int gx0 = geom[0], cols = geom[1], rowsVis = geom[2], maxScroll = geom[3], gy0 = geom[4];
        int sz = LeiLayout.slotSize();
        // 步长与 gridGeom / renderGrid 同源
        int stepX = pitchX();
        int stepY = pitchY();
        int s = Math.max(0, Math.min(scroll, maxScroll));
        int start = s * cols;
        for (int i = start; i < entries.size(); i++) {
            int rel = i - start;
            int row = rel / cols, col = rel % cols;
            if (row >= rowsVis) {
                break;
            }
            int gx = gx0 + col * stepX;
            int gy = gy0 + row * stepY;
            if (gy + sz > bottom - 1) {
                break;
            }
            if (mx >= gx && mx < gx + sz && my >= gy && my < gy + sz) {
                return entries.get(i);
            }
        }
        return null;
    }

    /** 滚轮：光标在展示区内则消费；Ctrl+滚轮缩放，否则按行滚动。 */
    public static boolean mouseScrolled(double deltaY, boolean ctrl, int bx, int by, double mx, double my) {
        if (!showing()) {
            return false;
        }
        if (mx < frameL(bx) || mx >= frameR(bx)
                || my < frameTop(by) || my >= frameBottom(by)) {
            return false;
        }
        // Ctrl+滚轮 = 缩放格子，缩放生效时滚动归零
        if (ctrl) {
            if (LeiLayout.zoomStep(deltaY > 0 ? 1 : -1)) {
                scroll = 0;
            }
            return true;
        }
        // 滚轮一格 = 1 行
        int[] geom = gridGeom(cellsLeft(bx), cellsRight(bx), frameTop(by) + 1, frameBottom(by),
                allEntries().get(selected).size());
        int dir = (int) Math.signum(deltaY);
        scroll = Math.max(0, Math.min(scroll - dir, geom[3]));
        return true;
    }
}

/*
 * Drives the structures category as a two-level drill-down: the root lists one row per non-empty
 * vanilla dimension group and one per mod namespace, and opening a row lists that group's
 * structure cards. All state is static, and openKey selects the level. rebuildRows recomputes the
 * row list only when the entry set, books, world, language or openKey change. render rebuilds the
 * rows and hands them, the scroll offset and the hit lists to LeiGroupPane. mouseClicked reads
 * each row's action string; the header, Esc and deactivate return to the root with the scroll
 * reset.
 */
package com.brirotra.dondong.client.codex;

import com.brirotra.dondong.client.codex.vanilla.VanillaCodexData;
import com.brirotra.dondong.client.compat.LeiPatchouliCompat;
import com.brirotra.dondong.client.panel.LeiItemSource;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.client.panel.LeiSearchSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/**
 * 结构分组网格 -- 分组钻取: 根层为原版维度组与模组组, 进入分组后看结构卡。
 */
public final class LeiStructureGridView {

    private LeiStructureGridView() {
    }

    /** 当前是否处于分组模式(单"结构"分类 + 无角标筛选 + 无模组筛选) */
    public static boolean isGroupMode() {
        // Group mode needs the structures category to be the only category filter; any corner
        // filter or any selected mod turns it off.
        return LeiCodexView.CATEGORY_FILTERS.size() == 1
                && LeiCodexView.CATEGORY_FILTERS.contains(CodexCategory.STRUCTURES.key())
                && LeiCodexView.CORNER_FILTERS.isEmpty()
                && !LeiSearchSession.hasSelectedMods();
    }

    /**
     * null means the root level, "v" plus a digit means a vanilla dimension group, and "m:" plus a
     * namespace means a mod group; it is set from the part of a row action after "open:".
     */
    private static String openKey = null;
    /**
     * A one-element array, so the scroll offset can be passed by reference into
     * LeiGroupPane.render and LeiGroupPane.scroll.
     */
    private static final int[] gridScroll = new int[1];
    private static List<LeiGroupPane.Row> rows = new ArrayList<>();
    /**
     * These two lists are handed to LeiGroupPane.render together with the rows; this class itself
     * only clears them.
     */
    private static final List<Integer> hitIdx = new ArrayList<>();
    private static final List<Integer> hitY = new ArrayList<>();

    public static void deactivate() {
        openKey = null;
        gridScroll[0] = 0;
        rows = new ArrayList<>();
        // Clearing cachedRows forces the next render to rebuild, even if nothing else has changed.
        cachedRows = null;
        hitIdx.clear();
        hitY.clear();
    }

    // ===== 分组维度 =====
    // 底盘色按维度/位置语义编码, 一眼区分地表/地下/水下/下界/末地
    private static final int CLR_SURFACE  = 0xFF5A9E5A; // 绿: 地表
    private static final int CLR_UNDER    = 0xFF9C6B3F; // 棕: 地下
    private static final int CLR_WATER    = 0xFF3D7FC4; // 蓝: 水下
    private static final int CLR_NETHER   = 0xFFC75A5A; // 红: 下界
    private static final int CLR_END      = 0xFF9A6FC8; // 紫: 末地
    private static final int CLR_OTHER    = 0xFF8FA66B; // 灰绿: 浮空/模组
    private static final int CLR_UNKNOWN  = 0xFF8A8F98;

    private static final ItemStack ICON_NETHER = new ItemStack(Blocks.NETHERRACK);
    private static final ItemStack ICON_END = new ItemStack(Blocks.END_STONE);
    private static final ItemStack ICON_VOID = new ItemStack(Blocks.STRUCTURE_VOID); // 其它维度
    private static final ItemStack ICON_GRASS = new ItemStack(Blocks.GRASS_BLOCK);
    private static final ItemStack ICON_MAP = new ItemStack(Items.MAP);

    /**
     * Maps each namespace to the plate colour of its first structure; it is refilled on every
     * rebuild that is not served from the cache.
     */
    private static final Map<String, Integer> nsPlate = new HashMap<>();

    /** 根层原版维度组数: 主世界/下界/末地/其它 */
    private static final int DIM_GROUP_COUNT = 4;

    /**
     * The group index is 0 for overworld, 1 for nether, 2 for end and 3 for the rest; it feeds the
     * "v"+d keys, dimIcon and groupPlate.
     */
    private static int structureDim(String id) {
        return switch (VanillaCodexData.structureDimension(id)) { // overworld/nether/end/其它
            case "nether" -> 1;
            case "end" -> 2;
            case "overworld" -> 0;
            default -> 3; // 其它或未知 -> 其它组
        };
    }

    /** 结构的底盘色: 下界/末地优先, 主世界按 位置(水下/地下/地表/浮空). */
    private static int plateColor(String id) {
        int dim = structureDim(id);
        if (dim == 1) return CLR_NETHER;
        if (dim == 2) return CLR_END;
        String pos = VanillaCodexData.structurePosition(id); // underwater/underground/surface/floating
        if ("underwater".equals(pos)) return CLR_WATER;
        if ("underground".equals(pos)) return CLR_UNDER;
        if ("surface".equals(pos)) return CLR_SURFACE;
        return "floating".equals(pos) ? CLR_OTHER : CLR_UNKNOWN;
    }

    /** 分组 key 的底盘色: v+dim 维度组; m:ns 模组组(取其首个结构实际色). */
    static int groupPlate(String key) {
        if (key.startsWith("v")) {
            // The digit after "v" is the dimension index, so "v1" gives 1 and the nether red.
            int d = key.charAt(1) - '0';
            // The overworld group takes the surface green, and the "other" group (3) takes the
            // neutral grey.
            return switch (d) { case 1 -> CLR_NETHER; case 2 -> CLR_END; case 0 -> CLR_SURFACE; default -> CLR_UNKNOWN; };
        }
        if (key.startsWith("m:")) {
            Integer c = nsPlate.get(key.substring("m:".length()));
            return c == null ? CLR_OTHER : c;
        }
        return CLR_UNKNOWN;
    }

    private static void fillNsPlate(Map<String, List<CodexEntry>> byNs) {
        nsPlate.clear();
        for (Map.Entry<String, List<CodexEntry>> en : byNs.entrySet()) {
            List<CodexEntry> sub = en.getValue();
            // A namespace with no entries falls back to CLR_OTHER.
            nsPlate.put(en.getKey(), sub.isEmpty() ? CLR_OTHER : plateColor(sub.get(0).id()));
        }
    }

    private static ItemStack dimIcon(int d) {
        return switch (d) { case 1 -> ICON_NETHER; case 2 -> ICON_END; case 3 -> ICON_VOID; default -> ICON_GRASS; };
    }

    // 行列表只在 条目集/书/世界/语言/openKey 变化时重建, 否则直接复用缓存.
    private static List<LeiGroupPane.Row> cachedRows;
    private static Object cachedEntries, cachedBooks, cachedLevel;
    private static String cachedLang, cachedKey;

    private static void rebuildRows() {
        List<CodexEntry> all = CodexContent.entries();
        Object books = LeiPatchouliCompat.books();
        Object level = Minecraft.getInstance().level;
        String lang = LeiLang.langCode();
        // Entries, books and level are compared by identity, so the cache only holds while the
        // same objects are returned; the language is compared by value.
        if (cachedRows != null && all == cachedEntries && books == cachedBooks && level == cachedLevel
                && lang.equals(cachedLang) && Objects.equals(openKey, cachedKey)) {
            rows = cachedRows;
            return;
        }
        List<LeiGroupPane.Row> out = new ArrayList<>();
        Map<String, List<CodexEntry>> byNs = CodexContent.groupedByNamespace(CodexCategory.STRUCTURES);
        // This is filled before any branch, so groupPlate for "m:" keys sees the current
        // namespaces.
        fillNsPlate(byNs); // 各模组组底盘色取其首个结构
        if (openKey == null) { // 根层: 维度组(minecraft) + 模组组(其它), 按显示名排, 显示子项数
            // Removing "minecraft" keeps vanilla from also showing up as a mod group in the
            // namespace loop below.
            List<CodexEntry> vanilla = byNs.remove("minecraft");
            if (vanilla != null) {
                for (int d = 0; d < DIM_GROUP_COUNT; d++) {
                    List<CodexEntry> sub = new ArrayList<>();
                    for (CodexEntry e : vanilla) if (structureDim(e.id()) == d) sub.add(e);
                    // Dimensions with no structures are skipped, so the root can show fewer than
                    // four dimension groups.
                    if (sub.isEmpty()) continue;
                    String label = LeiCodexCommon.dimLabel(d);
                    out.add(LeiGroupPane.row(label, dimIcon(d), groupPlate("v" + d), 0, 0, 0, sub.size(), LeiGroupPane.groupEnterTip(), "open:v" + d));
                }
            }
            java.util.List<String> nsList = new java.util.ArrayList<>(byNs.keySet());
            // The final order comes from the label sort at the end; this namespace order only
            // settles ties between equal labels, because that sort is stable.
            nsList.sort(String::compareToIgnoreCase);
            for (String ns : nsList) {
                List<CodexEntry> sub = byNs.get(ns);
                ItemStack icon = sub.get(0).icon();
                if (icon.isEmpty()) icon = ICON_MAP;
                String label = LeiItemSource.modDisplayName(ns);
                out.add(LeiGroupPane.row(label, icon, groupPlate("m:" + ns), 0, 0, 0, sub.size(), LeiGroupPane.groupEnterTip(), "open:m:" + ns));
            }
        } else if (openKey.startsWith("v")) { // 进维度组: 原版该维度结构卡
            // For example "v2" gives 2, which lists the vanilla end structures.
            int want = openKey.charAt(1) - '0';
            List<CodexEntry> vanilla = byNs.get("minecraft");
            if (vanilla != null) for (CodexEntry e : vanilla) if (structureDim(e.id()) == want) out.add(entryRow(e, plateColor(e.id())));
        } else if (openKey.startsWith("m:")) { // 进模组组: 该模组结构卡
            List<CodexEntry> sub = byNs.get(openKey.substring("m:".length()));
            // Cards in a mod group all share CLR_OTHER rather than a colour per structure.
            if (sub != null) for (CodexEntry e : sub) out.add(entryRow(e, CLR_OTHER));
        }
        // Group rows and card rows are both sorted case-insensitively by display label, so
        // dimension groups and mod groups mix at the root.
        out.sort((a, b) -> a.label().compareToIgnoreCase(b.label()));
        rows = out;
        cachedRows = out;
        cachedEntries = all;
        cachedBooks = books;
        cachedLevel = level;
        cachedLang = lang;
        cachedKey = openKey;
    }

    /** 结构卡行(分组钻取内): 悬停显示介绍+打开方式, 点击进详情. */
    private static LeiGroupPane.Row entryRow(CodexEntry e, int color) {
        // The tooltip is built from each line of the description, then a book or detail hint that
        // depends on bookId, then the gesture hint.
        List<Component> tip = new ArrayList<>();
        if (e.desc() != null && !e.desc().isEmpty())
            for (String dl : e.desc().split("\n")) tip.add(Component.literal(dl).withColor(0xFF4C4C60));
        tip.add(Component.translatable(e.bookId() != null
                ? "gui.lazy_enough_items.codex.tree_hint_book"
                : "gui.lazy_enough_items.codex.open_detail").withColor(0xFF878FA5));
        tip.add(LeiCodexView.entryGestureHint());
        // "entry:" 前缀后接条目 id, 交给 LeiCodexView 处理点击
        return LeiGroupPane.row(LeiCodexView.entryLabel(e.id(), LeiCodexCommon.entryName(e)),
                e.icon(), color, 22, 0, 0, -1, tip, "entry:" + e.id());
    }

    public static void render(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my) {
        rebuildRows();
        // Only inside a group does the pane get a header label, icon, plate colour and back tip;
        // the root passes null, EMPTY and 0.
        boolean ins = openKey != null;
        LeiGroupPane.render(g, mc, bx, by, mx, my, ins ? LeiCodexCommon.groupHeaderLabel(openKey) : null,
                ins ? LeiGroupPane.headerIcon(openKey, 'v', LeiStructureGridView::dimIcon, ICON_MAP, rows) : ItemStack.EMPTY,
                ins ? groupPlate(openKey) : 0, ins ? LeiGroupPane.backTip() : null, rows, gridScroll, hitIdx, hitY);
    }

    public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        if (button != 0) return true; // 非左键也消费, 不穿透到下层
        // A click on the header inside a group returns to the root and resets the scroll.
        if (LeiGroupPane.headerHit(my, by, openKey != null)) { openKey = null; gridScroll[0] = 0; return true; }
        int ri = LeiGroupPane.rowAt(mx, my);
        // The bounds check guards against rowAt returning -1 or an index past the current rows.
        if (ri >= 0 && ri < rows.size()) {
            String a = rows.get(ri).action();
            if (a != null && a.startsWith("open:")) { openKey = a.substring("open:".length()); gridScroll[0] = 0; }
            else if (a != null && a.startsWith("entry:")) LeiCodexView.entryRowClicked(a); // 分组格内结构卡点击 -> 进详情
            return true;
        }
        // Clicks that miss every row are consumed as well.
        return true;
    }

    /** Esc 上移一层; 返回是否消费(根层返回 false) */
    public static boolean escapeLevel() {
        // At the root it returns false, so the caller can handle Esc itself.
        if (openKey == null) return false;
        openKey = null;
        gridScroll[0] = 0;
        return true;
    }

    public static boolean mouseScrolled(double deltaY) {
        // Scrolling is always reported as consumed.
        LeiGroupPane.scroll(gridScroll, deltaY, rows, 0, openKey != null);
        return true;
    }
}

/*
 * Shows biome codex entries as a two-level grid: a top level of plane cards, and inside an opened
 * plane the biome entry rows. Vanilla ("minecraft") entries are split into up to four dimension
 * planes by their biome tags, and every other namespace becomes one plane. All state is static and
 * shared by the render, click, scroll and escape handlers. openKey picks the level, and rows is
 * rebuilt from CodexContent on every render, so clicks and scrolls act on the rows drawn in the
 * last frame. Plate colours are worked out from biome tags and cached by entry id.
 */
package com.brirotra.dondong.client.codex;

import com.brirotra.dondong.api.LeiTags;
import com.brirotra.dondong.client.panel.LeiItemSource;
import com.brirotra.dondong.client.panel.LeiSearchSession;
import com.brirotra.dondong.lei.data.ItemRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/**
 * 生物群系专用平面视图: 原版群系按维度聚合为最多 4 个平面 (主世界/下界/末地/其它),
 * MOD 群系按命名空间聚合; 打开平面 → 该平面下的群系条目列表.
 */
public final class LeiBiomeGridView {

    /**
     * Null means the top level. "v<d>" is the vanilla plane for dimension d, and "m:<ns>" is a
     * namespace plane; mouseClicked sets it from the text after "open:" in a row action.
     */
    private static String openKey = null;
    /**
     * A one-element array, so that LeiGroupPane.render and LeiGroupPane.scroll can change the
     * scroll offset in place.
     */
    private static final int[] gridScroll = new int[1];

    /**
     * Rebuilt by rebuildRows on every render; mouseClicked indexes it with the result of
     * LeiGroupPane.rowAt.
     */
    private static List<LeiGroupPane.Row> rows = new ArrayList<>();
    /**
     * Filled by LeiGroupPane.render as row hit data; emptied only by deactivate.
     */
    private static final List<Integer> hitIdx = new ArrayList<>(), hitY = new ArrayList<>();

    /** 群系环境着色. */
    private static final int CLR_ICE = 0xFF6FB4E4, CLR_WATER = 0xFF3D7FC4, CLR_HOT = 0xFFD9773F;
    private static final int CLR_LUSH = 0xFF57A94C, CLR_DRY = 0xFFC2A94F, CLR_COOL = 0xFF8FA66B;
    private static final int CLR_CAVE = 0xFF6C7482, CLR_NETHER = 0xFFC75A5A, CLR_END = 0xFF9A6FC8;
    private static final int CLR_NONE = 0xFF8A8F98;

    /** 群系打色结果缓存: 按 id. */
    private static final Map<String, Integer> PLATE_COLORS = new HashMap<>();

    private LeiBiomeGridView() {}

    /** 只选了群系类别, 且无角标过滤、无选中 MOD → 进平面级. */
    public static boolean isGroupMode() {
        // Example: a category filter of just BIOMES, no corner filters and no selected mods gives
        // true; adding a second category or any corner filter gives false.
        return LeiCodexView.CATEGORY_FILTERS.size() == 1
                && LeiCodexView.CATEGORY_FILTERS.contains(CodexCategory.BIOMES.key())
                && LeiCodexView.CORNER_FILTERS.isEmpty()
                && !LeiSearchSession.hasSelectedMods();
    }

    /**
     * Drops the open plane, the scroll offset and the cached rows and hit data, so the next
     * activation starts at the top level.
     */
    public static void deactivate() {
        openKey = null;
        gridScroll[0] = 0;
        rows.clear();
        hitIdx.clear(); hitY.clear();
    }

    // --- 群系标签解析 ---

    /** 群系打色: 书条目取书色, 其余按群系标签计算并缓存. */
    static int plateColorOf(CodexEntry e) {
        // Book entries take the book colour and are not cached.
        if (e.bookId() != null) return CodexPalette.bookColor(e.bookId());
        Integer cached = PLATE_COLORS.get(e.id());
        if (cached != null) return cached;
        int c = computePlate(e.id());
        PLATE_COLORS.put(e.id(), c);
        return c;
    }

    /** 按群系标签分流着色: 下界/末地按维度, 其余按气候标签. */
    private static int computePlate(String id) {
        // Dimension is checked before climate, so a biome tagged both nether and hot gets
        // CLR_NETHER, not CLR_HOT.
        int dim = dimOf(id);
        if (dim == 1) return CLR_NETHER;
        if (dim == 2) return CLR_END;
        return tagPlate(biomeTags(id));
    }

    /** 气候打色: water/cave/ice/hot/dry/lush/cool, 均不命中时用兜底色. */
    private static int tagPlate(Set<String> tags) {
        // The first matching check wins. For example, ocean plus cold gives water, not ice, and
        // cave plus lush gives lush only through the cave branch.
        if (tags.contains("lei:biome/ocean") || tags.contains("lei:biome/river")) return CLR_WATER;
        if (tags.contains("lei:biome/cave")) {
            // 繁茂洞穴单独取 lush 色, 其余洞穴取 cave 色.
            return tags.contains("lei:biome/lush") ? CLR_LUSH : CLR_CAVE;
        }
        if (tags.contains("lei:biome/cold") || tags.contains("lei:biome/snowy")) return CLR_ICE;
        if (tags.contains("lei:biome/hot")) return CLR_HOT;
        // 干旱带归 dry.
        if (tags.contains("lei:biome/desert") || tags.contains("lei:biome/badlands")
                || tags.contains("lei:biome/savanna") || tags.contains("lei:biome/wastes")
                || tags.contains("lei:biome/soul_sand")) return CLR_DRY;
        if (tags.contains("lei:biome/jungle") || tags.contains("lei:biome/swamp")
                || tags.contains("lei:biome/forest") || tags.contains("lei:biome/lush")
                || tags.contains("lei:biome/mushroom") || tags.contains("lei:biome/crimson")
                || tags.contains("lei:biome/warped")) return CLR_LUSH;
        if (tags.contains("lei:biome/taiga") || tags.contains("lei:biome/mountain")
                || tags.contains("lei:biome/highlands") || tags.contains("lei:biome/midlands")
                || tags.contains("lei:biome/basalt")) return CLR_COOL;
        // 平原/海滩/温带/岛屿也归 lush.
        if (tags.contains("lei:biome/plains") || tags.contains("lei:biome/beach")
                || tags.contains("lei:biome/temperate") || tags.contains("lei:biome/main_island")
                || tags.contains("lei:biome/small_islands")) return CLR_LUSH;
        return CLR_NONE;
    }

    /** 维度: 0=主世界,1=下界,2=末地,3=其它 (CodexEntry 不存维度, 按 tags 给). */
    private static int dimOf(String biomeId) {
        Set<String> tags = biomeTags(biomeId);
        // Nether is checked before end and end before overworld. A biome with none of these tags,
        // or with no tags at all, falls into 3.
        if (tags.contains("lei:biome/nether")) return 1;
        if (tags.contains("lei:biome/end")) return 2;
        return tags.contains("lei:biome/overworld") ? 0 : 3;
    }

    /** 取群系 (biome:) 标签: id 为空或查询失败时返空集. */
    private static Set<String> biomeTags(String biomeId) {
        // An empty set makes dimOf return 3 and tagPlate return CLR_NONE. Any Throwable from the
        // tag lookup is turned into the same empty set.
        if (biomeId == null || biomeId.isEmpty()) return Set.of();
        try {
            return LeiTags.tagsOf(ItemRef.of("biome:" + biomeId));
        } catch (Throwable t) {
            return Set.of();
        }
    }

    /**
     * Any value other than 1, 2 or 3, including 0, gives the grass block.
     */
    private static ItemStack dimIcon(int d) {
        return new ItemStack(switch (d) {
            case 1 -> Blocks.NETHERRACK;
            case 2 -> Blocks.END_STONE;
            case 3 -> Blocks.STRUCTURE_VOID;
            default -> Blocks.GRASS_BLOCK;
        });
    }

    /** 平面卡打色: 键 → 颜色. */
    static int groupPlate(String key) {
        // Only the character at index 1 is read: "v1" gives nether, "v2" gives end, "v0" gives
        // lush, and "v3" or any other digit gives CLR_NONE.
        if (key.startsWith("v")) return switch (key.charAt(1)) {
            case '1' -> CLR_NETHER;
            case '2' -> CLR_END;
            case '0' -> CLR_LUSH;
            default -> CLR_NONE;
        };
        // m:<ns> → 取该命名空间第一个群系条目的颜色
        if (key.startsWith("m:")) {
            // Scans every codex entry on each call and returns the colour of the first biome
            // entry, in CodexContent order, whose namespace (found the same way as in
            // groupEntries) equals ns.
            String ns = key.substring(2);
            for (CodexEntry e : CodexContent.entries()) {
                if (!CodexCategory.BIOMES.key().equals(e.category())) continue;
                String n = e.bookId() != null ? e.bookId() : e.namespace();
                int ci = n.indexOf(':');
                if (ci > 0) n = n.substring(0, ci);
                if (n.equals(ns)) return plateColorOf(e);
            }
            return CLR_NONE;
        }
        return CLR_NONE;
    }

    /**
     * 群系条目按命名空间分组 — 返回 {命名空间 → 该命名空间下的条目}, 供 {@link #rebuildRows} 渲染平面卡.
     * 有 bookId 时以其冒号前部分为命名空间.
     */
    private static Map<String, List<CodexEntry>> groupEntries() {
        // Example: bookId "foo:guide" groups under "foo". The part before the colon is taken only
        // when the colon index is above 0, so a value with no colon or with a leading colon is
        // used whole.
        Map<String, List<CodexEntry>> byNs = new HashMap<>();
        for (CodexEntry e : CodexContent.entries()) {
            if (!CodexCategory.BIOMES.key().equals(e.category())) continue;
            String ns = e.bookId() != null ? e.bookId() : e.namespace();
            int ci = ns.indexOf(':');
            if (ci > 0) ns = ns.substring(0, ci);
            byNs.computeIfAbsent(ns, k -> new ArrayList<>()).add(e);
        }
        return byNs;
    }

    private static void rebuildRows() {
        rows.clear();
        // Grouped afresh on each rebuild, so changes to CodexContent show up on the next frame.
        Map<String, List<CodexEntry>> byNs = groupEntries();
        if (openKey == null) {
            // 顶层: vanilla 拆 4 维子平面 (非空才入) + 其他命名空间
            List<CodexEntry> vanilla = byNs.remove("minecraft");
            if (vanilla != null) {
                // d runs over the four values dimOf can return. An empty dimension adds no card.
                for (int d = 0; d < 4; d++) {
                    List<CodexEntry> sub = new ArrayList<>();
                    for (CodexEntry e : vanilla) if (dimOf(e.id()) == d) sub.add(e);
                    if (sub.isEmpty()) continue;
                    String label = LeiCodexCommon.dimLabel(d);
                    // The row action "open:v<d>" becomes openKey "v<d>" when clicked.
                    rows.add(LeiGroupPane.row(label, dimIcon(d), groupPlate("v" + d), 0, 0, 0,
                            sub.size(), groupTip(label), "open:v" + d));
                }
            }
            List<String> nsList = new ArrayList<>(byNs.keySet());
            nsList.sort(String::compareToIgnoreCase);
            for (String ns : nsList) {
                List<CodexEntry> sub = byNs.get(ns);
                // Each list in byNs has at least one entry, because computeIfAbsent only creates a
                // list when adding to it. An empty icon falls back to grass.
                ItemStack icon = sub.get(0).icon();
                if (icon.isEmpty()) icon = new ItemStack(Blocks.GRASS_BLOCK);
                String label = LeiItemSource.modDisplayName(ns);
                rows.add(LeiGroupPane.row(label, icon, groupPlate("m:" + ns), 0, 0, 0,
                        sub.size(), groupTip(label), "open:m:" + ns));
            }
        } else if (openKey.startsWith("v")) {
            // Digit to int: "v2" gives 2.
            int want = openKey.charAt(1) - '0';
            List<CodexEntry> vanilla = byNs.get("minecraft");
            if (vanilla != null) for (CodexEntry e : vanilla) if (dimOf(e.id()) == want) rows.add(entryRow(e));
        } else if (openKey.startsWith("m:")) {
            List<CodexEntry> sub = byNs.get(openKey.substring(2));
            if (sub != null) for (CodexEntry e : sub) rows.add(entryRow(e));
        }
        // This sort by label runs at both levels, so at the top level dimension cards and
        // namespace cards end up mixed in label order, and the earlier namespace sort has no
        // effect on the final order.
        rows.sort((a, b) -> a.label().compareToIgnoreCase(b.label()));
    }

    private static LeiGroupPane.Row entryRow(CodexEntry e) {
        // The action "entry:<id>" is passed whole to LeiCodexView.entryRowClicked on click.
        return LeiGroupPane.row(LeiCodexView.entryLabel(e.id(), LeiCodexCommon.entryName(e)), e.icon(),
                plateColorOf(e), 22, 0, 0, -1, entryTip(e), "entry:" + e.id());
    }

    private static List<Component> groupTip(String label) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("gui.lazy_enough_items.codex.biome_group_enter")
                .withColor(0xFF878FA5));
        return lines;
    }

    /** 群系条目 hover tip: 描述各行 + 打开提示 + 手势提示. */
    private static List<Component> entryTip(CodexEntry e) {
        List<Component> lines = new ArrayList<>();
        // Each newline-separated line of the description becomes its own tooltip line; a null or
        // empty description adds none.
        if (e.desc() != null && !e.desc().isEmpty()) {
            for (String dl : e.desc().split("\n")) lines.add(Component.literal(dl).withColor(0xFF4C4C60));
        }
        // Book entries show the book tree hint instead of the open-detail hint.
        lines.add(Component.translatable(e.bookId() != null
                ? "gui.lazy_enough_items.codex.tree_hint_book"
                : "gui.lazy_enough_items.codex.open_detail").withColor(0xFF878FA5));
        lines.add(LeiCodexView.entryGestureHint());
        return lines;
    }

    /** 平面级页眉图标: 维度键取维度图标, 否则取首个有图标的行. */
    private static ItemStack headerIcon(String key) {
        // Namespace planes take the first row icon that is not empty. This depends on render
        // calling rebuildRows first, so rows already holds that plane's entries.
        if (key.startsWith("v")) return dimIcon(key.charAt(1) - '0');
        // 任一行图标兜底 (rows 已为该命名空间内容)
        for (LeiGroupPane.Row r : rows) {
            if (r.kind() == LeiGroupPane.Kind.ROW && !r.icon().isEmpty()) return r.icon();
        }
        return new ItemStack(Blocks.GRASS_BLOCK);
    }

    public static void render(GuiGraphics graphics, Minecraft mc, int bx, int by, int mx, int my) {
        rebuildRows();
        // The header, with its back tooltip, appears only inside a plane.
        boolean header = openKey != null;
        LeiGroupPane.render(graphics, mc, bx, by, mx, my,
                header ? LeiCodexCommon.groupHeaderLabel(openKey) : null,
                header ? headerIcon(openKey) : ItemStack.EMPTY,
                header ? groupPlate(openKey) : 0,
                header ? backTip() : null,
                rows, gridScroll, hitIdx, hitY);
    }

    private static List<Component> backTip() {
        List<Component> lines = new ArrayList<>(2);
        lines.add(Component.translatable("gui.lazy_enough_items.codex.tree_back_tip").withColor(0xFF878FA5));
        lines.add(Component.translatable("gui.lazy_enough_items.lei.list_scroll_tip").withColor(0xFF878FA5));
        return lines;
    }

    public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        // Clicks with other buttons are consumed but do nothing.
        if (button != 0) return true;
        // A header hit returns to the top level and resets the scroll.
        if (LeiGroupPane.headerHit(my, by, openKey != null)) {
            openKey = null;
            gridScroll[0] = 0;
            return true;
        }
        int ri = LeiGroupPane.rowAt(mx, my);
        // The bounds check guards against a miss (negative index) and against rows that changed
        // since the last render.
        if (ri >= 0 && ri < rows.size()) {
            String action = rows.get(ri).action();
            if (action != null && action.startsWith("open:")) {
                // Example: "open:m:foo" gives openKey "m:foo"; the scroll resets so the new level
                // starts at its top.
                openKey = action.substring("open:".length());
                gridScroll[0] = 0;
            } else if (action != null && action.startsWith("entry:")) {
                LeiCodexView.entryRowClicked(action);
            }
        }
        return true;
    }

    /** 返上一级: 在平面内返回顶层并返 true, 已在顶层返 false. */
    public static boolean escapeLevel() {
        // Escape first leaves an open plane; at the top level it returns false so the caller can
        // handle the key itself.
        if (openKey == null) return false;
        openKey = null;
        gridScroll[0] = 0;
        return true;
    }

    public static boolean mouseScrolled(double deltaY) {
        // The header flag must match the one used in render, so the scroll limits agree with what
        // is drawn.
        LeiGroupPane.scroll(gridScroll, deltaY, rows, 0, openKey != null);
        return true;
    }
}

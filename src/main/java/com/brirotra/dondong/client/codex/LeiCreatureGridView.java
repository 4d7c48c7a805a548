/*
 * Lists creature codex entries in two levels, a group layer and the entries of one opened group,
 * all in static state. At the group layer, "minecraft" entries are split into four groups by mob
 * category (c0 monster, c2 water, c3 ambient, c1 everything else), and there is one group per mod
 * namespace. Clicking a group row sets openKey. The next render calls rebuildRows, which reuses
 * cached rows unless the entry list, Patchouli books, level, language or openKey changed. Click
 * and scroll handlers read the rows from the last render, and deactivate clears all state,
 * including the cache.
 */
package com.brirotra.dondong.client.codex;

import com.brirotra.dondong.client.compat.LeiPatchouliCompat;
import com.brirotra.dondong.client.panel.LeiItemSource;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.client.panel.LeiSearchSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/** 生物图鉴分组视图：组层按原版生物类别与模组命名空间分组，点击组下钻为条目格。 */
public final class LeiCreatureGridView {

    /**
     * "c" keys carry the digit returned by vanillaCat; "m:" keys carry the namespace exactly as in
     * the "open:" action.
     */
    private static String openKey = null; // null=组层；"c0".."c3"=原版类别；"m:<ns>"=模组
    /**
     * A one-element array lets LeiGroupPane change the scroll offset in place.
     */
    private static final int[] gridScroll = new int[1];
    private static List<LeiGroupPane.Row> rows = new ArrayList<>();
    /**
     * Passed to LeiGroupPane.render along with rows, and emptied by deactivate.
     */
    private static final List<Integer> hitIdx = new ArrayList<>();
    private static final List<Integer> hitY = new ArrayList<>();
    private static final ItemStack ICON_BONE = new ItemStack(net.minecraft.world.item.Items.BONE);
    private static final ItemStack ICON_WATER = new ItemStack(net.minecraft.world.item.Items.WATER_BUCKET);
    private static final ItemStack ICON_FEATHER = new ItemStack(net.minecraft.world.item.Items.FEATHER);
    private static final ItemStack ICON_WHEAT = new ItemStack(net.minecraft.world.item.Items.WHEAT);
    private static final ItemStack ICON_EGG = new ItemStack(net.minecraft.world.item.Items.EGG);

    /** 底板色：敌对 / 中立 / 友善 / 水系 / 其余。 */
    private static final int CLR_HOSTILE = 0xFFB85C5C;
    private static final int CLR_NEUTRAL = 0xFF3E82AC;
    private static final int CLR_FRIENDLY = 0xFF5A9E5A;
    private static final int CLR_WATER = 0xFF3D7FC4;
    /**
     * Also used for the ambient group and for entries that have no creature info.
     */
    private static final int CLR_MOD = 0xFF8FA66B;
    /** 模组命名空间 → 首个条目的底板色；每次重建时填入。 */
    private static final java.util.Map<String, Integer> nsPlate = new java.util.HashMap<>();

    private LeiCreatureGridView() {}

    /** 仅在只选中生物类别、无角标筛选且未选模组时启用分组视图。 */
    public static boolean isGroupMode() {
        // The creature category must be the only category filter, so any second category turns
        // grouping off.
        return LeiCodexView.CATEGORY_FILTERS.size() == 1 && LeiCodexView.CATEGORY_FILTERS.contains(CodexCategory.CREATURES.key())
            && LeiCodexView.CORNER_FILTERS.isEmpty()
            && !LeiSearchSession.hasSelectedMods();
    }

    /** 收拢并清空状态与缓存。 */
    public static void deactivate() { openKey = null; gridScroll[0] = 0; rows = new ArrayList<>(); cachedRows = null; hitIdx.clear(); hitY.clear(); }

    private static int vanillaCat(String id) {
        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(id);
        // An unparsable id falls into group 1, the same group as any category the switch does not
        // list.
        if (rl == null) return 1;
        net.minecraft.world.entity.EntityType<?> t = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(rl);
        if (t == null) return 1;
        // The group numbers here must match catIcon, groupPlate and
        // LeiCodexCommon.creatureCatLabel.
        return switch (t.getCategory()) {
            case MONSTER -> 0;
            case WATER_CREATURE, WATER_AMBIENT, UNDERGROUND_WATER_CREATURE, AXOLOTLS -> 2;
            case AMBIENT -> 3;
            default -> 1;
        };
    }

    /** 条目底板色：按 CreatureInfo 的阵营取色，无信息时用 CLR_MOD。 */
    private static int plateColor(CodexEntry e) {
        String disp = null;
        // Any exception from the lookup is treated the same as missing info.
        try { var info = com.brirotra.dondong.client.codex.vanilla.VanillaCodexData.creatureInfo(e.id()); disp = info == null ? null : info.disposition(); } catch (Exception ignored) {}
        if (disp == null) return CLR_MOD;
        return switch (disp) {
            case "hostile" -> CLR_HOSTILE;
            case "neutral" -> CLR_NEUTRAL;
            // Any other disposition, such as "passive", gets the friendly green.
            default -> CLR_FRIENDLY;
        };
    }

    /** 底板色按组键：原版类别取类别色，模组取首个条目的色（无则 CLR_MOD）。 */
    static int groupPlate(String key) {
        // For "c" keys the second character picks the color: "c1" and any unknown digit fall to
        // friendly green.
        if (key.startsWith("c")) return switch (key.charAt(1)) {
            case '0' -> CLR_HOSTILE;
            case '2' -> CLR_WATER;
            case '3' -> CLR_MOD;
            default -> CLR_FRIENDLY;
        };
        // A namespace missing from nsPlate, for example before the first rebuild, falls back to
        // CLR_MOD.
        if (key.startsWith("m:")) { Integer c = nsPlate.get(key.substring(2)); return c == null ? CLR_MOD : c; }
        return CLR_MOD;
    }

    private static void fillNsPlate(Map<String, List<CodexEntry>> byNs) {
        nsPlate.clear();
        for (var en : byNs.entrySet()) {
            List<CodexEntry> sub = en.getValue();
            // An empty group gets CLR_MOD; otherwise the group takes the plate of its first entry.
            nsPlate.put(en.getKey(), sub.isEmpty() ? CLR_MOD : plateColor(sub.get(0)));
        }
    }

    /**
     * The icons follow vanillaCat's numbers: 0 bone, 2 water bucket, 3 feather, and wheat for 1 or
     * anything else.
     */
    private static ItemStack catIcon(int g) { return switch (g) { case 0 -> ICON_BONE; case 2 -> ICON_WATER; case 3 -> ICON_FEATHER; default -> ICON_WHEAT; }; }

    private static void rebuildRows() {
        // 快路：条目表、Patchouli 书、level、语言与 openKey 均未变时复用上次的行
        List<CodexEntry> all = CodexContent.entries();
        Object books = LeiPatchouliCompat.books();
        Object level = net.minecraft.client.Minecraft.getInstance().level;
        String lang = LeiLang.langCode();
        // Entries, books and level are compared by identity, so only a new object forces a
        // rebuild, not changes inside the same object.
        if (cachedRows != null && all == cachedEntries && books == cachedBooks && level == cachedLevel && lang.equals(cachedLang) && java.util.Objects.equals(openKey, cachedKey)) { rows = cachedRows; return; }
        List<LeiGroupPane.Row> out = new ArrayList<>();
        Map<String, List<CodexEntry>> byNs = CodexContent.groupedByNamespace(CodexCategory.CREATURES);
        // This runs before "minecraft" is removed below, so nsPlate also holds a plate for the
        // vanilla namespace.
        fillNsPlate(byNs);
        if (openKey == null) {
            // 组层：minecraft 按生物类别拆四组 + 模组按命名空间分组
            List<CodexEntry> vanilla = byNs.remove("minecraft");
            // Groups are tried in order 0 to 3, and empty categories add no row.
            if (vanilla != null) for (int g = 0; g < 4; g++) {
                List<CodexEntry> sub = new ArrayList<>();
                for (CodexEntry e : vanilla) if (vanillaCat(e.id()) == g) sub.add(e);
                if (sub.isEmpty()) continue;
                String label = LeiCodexCommon.creatureCatLabel(g);
                out.add(LeiGroupPane.row(label, catIcon(g), groupPlate("c" + g), 0, 0, 0, sub.size(), LeiGroupPane.groupEnterTip(), "open:c" + g));
            }
            // 模组按命名空间字母序（不分大小写）
            List<String> nsList = new ArrayList<>(byNs.keySet());
            nsList.sort(String::compareToIgnoreCase);
            for (String ns : nsList) {
                List<CodexEntry> sub = byNs.get(ns);
                ItemStack icon = sub.get(0).icon();
                // A mod group whose first entry has no icon shows an egg instead.
                if (icon.isEmpty()) icon = ICON_EGG;
                String label = LeiItemSource.modDisplayName(ns);
                out.add(LeiGroupPane.row(label, icon, groupPlate("m:" + ns), 0, 0, 0, sub.size(), LeiGroupPane.groupEnterTip(), "open:m:" + ns));
            }
        } else if (openKey.startsWith("c")) {
            // Turns the digit character into the group number, e.g. "c2" gives 2.
            int want = openKey.charAt(1) - '0';
            List<CodexEntry> vanilla = byNs.get("minecraft");
            if (vanilla != null) for (CodexEntry e : vanilla) if (vanillaCat(e.id()) == want) out.add(entryRow(e));
        } else if (openKey.startsWith("m:")) {
            List<CodexEntry> sub = byNs.get(openKey.substring(2));
            if (sub != null) for (CodexEntry e : sub) out.add(entryRow(e));
        }
        // Every row, group or entry, is sorted by its label without regard to case, so vanilla
        // category groups are mixed in among mod groups.
        out.sort((a, b) -> a.label().compareToIgnoreCase(b.label()));
        rows = out;
        // Records the inputs this result was built from; the next call returns it only if every
        // one of them still matches.
        cachedRows = out;
        cachedEntries = all;
        cachedBooks = books;
        cachedLevel = level;
        cachedLang = lang;
        cachedKey = openKey;
    }

    /** 条目格 tip = 描述 + 打开提示（有书时为书内提示）+ 手势提示。 */
    private static LeiGroupPane.Row entryRow(CodexEntry e) {
        List<net.minecraft.network.chat.Component> tip = new ArrayList<>();
        if (e.desc() != null && !e.desc().isEmpty()) for (String dl : e.desc().split("\n")) tip.add(net.minecraft.network.chat.Component.literal(dl).withColor(0xFF4C4C60));
        tip.add(net.minecraft.network.chat.Component.translatable(e.bookId() != null ? "gui.lazy_enough_items.codex.tree_hint_book" : "gui.lazy_enough_items.codex.open_detail").withColor(0xFF878FA5));
        tip.add(LeiCodexView.entryGestureHint());
        // The action "entry:<id>" is what mouseClicked passes to LeiCodexView.entryRowClicked.
        return LeiGroupPane.row(LeiCodexView.entryLabel(e.id(), LeiCodexCommon.entryName(e)), e.icon(), plateColor(e), 22, 0, 0, -1, tip, "entry:" + e.id());
    }

    public static void render(GuiGraphics graphics, net.minecraft.client.Minecraft mc, int bx, int by, int mx, int my) {
        // Rows are rebuilt before drawing, so the header icon and the drawn rows match the current
        // openKey.
        rebuildRows();
        boolean header = openKey != null;
        LeiGroupPane.render(graphics, mc, bx, by, mx, my,
            header ? LeiCodexCommon.groupHeaderLabel(openKey) : null,
            header ? LeiGroupPane.headerIcon(openKey, 'c', LeiCreatureGridView::catIcon, ICON_EGG, rows) : ItemStack.EMPTY,
            header ? groupPlate(openKey) : 0,
            header ? LeiGroupPane.backTip() : null,
            rows, gridScroll, hitIdx, hitY);
    }

    public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        // Clicks with buttons other than left are consumed without doing anything.
        if (button != 0) return true;
        // 点击头部返回组层
        if (LeiGroupPane.headerHit(my, by, openKey != null)) { openKey = null; gridScroll[0] = 0; return true; }
        int ri = LeiGroupPane.rowAt(mx, my);
        if (ri >= 0 && ri < rows.size()) {
            String action = rows.get(ri).action();
            // "open:m:mods" becomes openKey "m:mods"; the new rows appear on the next render.
            if (action != null && action.startsWith("open:")) { openKey = action.substring("open:".length()); gridScroll[0] = 0; }
            else if (action != null && action.startsWith("entry:")) LeiCodexView.entryRowClicked(action);
            return true;
        }
        // Clicks that hit no row are still reported as handled.
        return true;
    }

    /**
     * Escape goes back one level; at the group layer it returns false so the caller can handle the
     * key.
     */
    public static boolean escapeLevel() {
        if (openKey == null) return false;
        openKey = null; gridScroll[0] = 0;
        return true;
    }

    /**
     * Scrolling is always reported as handled, and the rows used are those from the last render.
     */
    public static boolean mouseScrolled(double deltaY) { LeiGroupPane.scroll(gridScroll, deltaY, rows, 0, openKey != null); return true; }

    // 快路缓存：上次建行时的各键，任一变化即重建
    private static List<LeiGroupPane.Row> cachedRows;
    /**
     * Kept as Object because only identity is compared against the current values.
     */
    private static Object cachedEntries;
    private static Object cachedBooks;
    private static Object cachedLevel;
    private static String cachedLang;
    private static String cachedKey;
}

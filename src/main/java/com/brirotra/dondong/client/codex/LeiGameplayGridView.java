/*
 * Builds and drives a two-level grid for the gameplay codex: a top list with one row per gameplay
 * entry and, once an entry is opened, its groups as collapsible header rows followed by rows of
 * reward cells. render fills the shared rows list (rebuilt every frame at the top level, and only
 * when the open id or column count changes once an entry is open) and passes it, the one-slot
 * scroll array and the hitIdx/hitY lists to LeiGroupPane. mouseClicked maps pane hits back to row
 * actions ("open:", "toggle:") or cell click actions. All state is static: openKey picks the
 * level, COLLAPSED remembers collapsed groups as "gameplayId|groupName", and nulling builtKey
 * forces the next render to rebuild.
 */
package com.brirotra.dondong.client.codex;

import com.brirotra.dondong.client.codex.vanilla.GameplayCodexData;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.panel.LeiItemPolicy;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiNav;
import com.brirotra.dondong.client.panel.LeiSearchSession;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class LeiGameplayGridView {
    /**
     * RGB tints without alpha, chosen per gameplay id by baseColor and passed to the pane for
     * headers and rows.
     */
    private static final int CLR_FISHING    = 0x3F76E4;
    private static final int CLR_CAT        = 0xE38FB0;
    private static final int CLR_BARTER     = 0xE0B43C;
    private static final int CLR_SNIFFER    = 0x6FA544;
    private static final int CLR_HERO       = 0xD9C23F;
    private static final int CLR_ARCH       = 0xC9A96B;
    private static final int CLR_TRADE      = 0x3FA86B;
    private static final int CLR_CHEST      = 0x8A5A3B;
    private static final int CLR_AUTO       = 0x8A8A8A;
    private static final int CLR_EFFECT     = 0x9B6BD6;
    private static final int CLR_ENCHANT    = 0x4FA3D1;
    private static final int CLR_POTION     = 0xD2578F;
    private static final int CLR_FOOD       = 0xE08A3C;
    private static final int CLR_MINING     = 0x9AA4B0;
    /**
     * Arrow states passed to LeiGroupPane.row; rows built with 0 here (top-level rows, note rows)
     * get neither value.
     */
    private static final int ARROW_EXPANDED = 2;
    private static final int ARROW_COLLAPSED = 1;
    /**
     * Exact ids and prefixes are tested on the full id first; then everything up to the first
     * colon is dropped and the rest is matched. For example, "gameplay:fishing" becomes "fishing"
     * and gives CLR_FISHING, "x:auto.loot" gives CLR_AUTO, and null becomes "" and falls to the
     * CLR_AUTO default.
     */
    private static int baseColor(String gameplayId) {
        String key = gameplayId == null ? "" : gameplayId;
        if ("gameplay:effects".equals(key) || key.startsWith("effect:")) return CLR_EFFECT;
        if ("gameplay:enchanting".equals(key)) return CLR_ENCHANT;
        if ("gameplay:potions".equals(key) || key.startsWith("gameplay:brew/")) return CLR_POTION;
        if ("gameplay:food".equals(key)) return CLR_FOOD;
        if ("gameplay:mining".equals(key)) return CLR_MINING;
        int colon = key.indexOf(':');
        if (colon >= 0) key = key.substring(colon + 1);
        if (key.startsWith("auto.")) return CLR_AUTO;
        return switch (key) {
            case "chest"          -> CLR_CHEST;
            case "fishing"        -> CLR_FISHING;
            case "bartering"      -> CLR_BARTER;
            case "sniffer"        -> CLR_SNIFFER;
            case "cat_gift"       -> CLR_CAT;
            case "hero_gift"      -> CLR_HERO;
            case "archaeology"    -> CLR_ARCH;
            case "villager_trade" -> CLR_TRADE;
            default               -> CLR_AUTO;
        };
    }
    /**
     * True when openAt forced the mode, or when "gameplay" is the only category filter, there are
     * no corner filters and no mods are selected.
     */
    public static boolean isGroupMode() { if (forced) return true;
        return LeiCodexView.CATEGORY_FILTERS.size() == 1
                && LeiCodexView.CATEGORY_FILTERS.contains("gameplay")
                && LeiCodexView.CORNER_FILTERS.isEmpty()
                && !LeiSearchSession.hasSelectedMods();
    }
    /**
     * Drops only the forced flag; the open page, rows and scroll position stay as they are.
     */
    public static void clearForced() { forced = false; }
    private static boolean forced = false;
    /**
     * Resets every piece of view state, including the top-level rows, but leaves COLLAPSED intact,
     * so collapse choices persist across deactivation.
     */
    public static void deactivate() { forced = false; openKey = null; scroll[0] = 0; builtKey = null; builtCols = -1; rows.clear(); blockStarts.clear(); blockStructures.clear(); }
    /**
     * From an open entry, steps back to the top list and returns true; at the top list, fully
     * deactivates and returns false, leaving further handling to the caller.
     */
    public static boolean escapeLevel() {
        if (openKey == null) { deactivate(); return false; }
        openKey = null; scroll[0] = 0; builtKey = null; return true;
    }
    /**
     * Null or unknown ids are ignored. Otherwise this sets the filters to exactly what isGroupMode
     * checks for and opens the entry at scroll 0.
     */
    public static void openAt(String gameplayId, String structureId) {
        if (gameplayId == null || GameplayCodexData.byId(gameplayId) == null) return;
        forced = true;
        LeiCodexView.CATEGORY_FILTERS.clear();
        LeiCodexView.CATEGORY_FILTERS.add("gameplay");
        LeiCodexView.CORNER_FILTERS.clear();
        openKey = gameplayId; scroll[0] = 0; builtKey = null;
        // rebuild runs right away because blockStarts is only filled there. The scroll then jumps
        // to the first row of that structure's group, and stays at 0 if no group matches.
        if (structureId != null && !structureId.isEmpty()) {
            rebuild();
            int line = lineOfStructure(structureId);
            if (line >= 0) scroll[0] = line;
        }
    }
    /**
     * Returns the start row of the first group whose structureId matches, or -1 when none does.
     */
    private static int lineOfStructure(String structureId) {
        for (int i = 0; i < blockStructures.size(); i++)
            if (structureId.equals(blockStructures.get(i))) return blockStarts.get(i);
        return -1;
    }
    /**
     * Rows for whichever level is showing; both buildLevel1 and rebuild overwrite this same list.
     */
    private static final java.util.List<LeiGroupPane.Row> rows = new java.util.ArrayList<>();
    private static final java.util.List<Integer> hitIdx = new java.util.ArrayList<>();
    private static final java.util.List<Integer> hitY   = new java.util.ArrayList<>();
    /**
     * Scroll offset kept in a one-element array so LeiGroupPane receives a reference it can read
     * and write.
     */
    private static final int[] scroll = new int[1];
    private static String openKey = null;
    /**
     * Cache key for rebuild; a null value means the level-2 rows are stale.
     */
    private static String builtKey = null;
    private static int builtCols = -1;
    /**
     * Parallel lists with one entry per group: the row index where the group's block begins, and
     * its structure id.
     */
    private static final java.util.List<Integer> blockStarts = new java.util.ArrayList<>();
    private static final java.util.List<String>  blockStructures = new java.util.ArrayList<>();
    /**
     * Produces header, note and reward rows for the open entry, skipping the work when both the
     * open id and the column count match the last build.
     */
    private static void rebuild() {
        int cols = cols();
        if (openKey == null) { builtKey = null; builtCols = cols; return; }
        if (openKey.equals(builtKey) && cols == builtCols) return;
        builtKey = openKey; builtCols = cols;
        rows.clear(); blockStarts.clear(); blockStructures.clear();
        GameplayCodexData.Gameplay g = GameplayCodexData.byId(openKey);
        if (g == null) return;
        int color = baseColor(g.id());
        java.util.List<GameplayCodexData.Group> groups = g.groups();
        // An entry with one group gets no header row, so its rewards can never be collapsed.
        boolean single = groups.size() == 1;
        for (int gi = 0; gi < groups.size(); gi++) {
            GameplayCodexData.Group grp = groups.get(gi);
            // The start is recorded before the header is added, so scrolling to a structure lands
            // on its header.
            blockStarts.add(rows.size());
            blockStructures.add(grp.structureId());
            if (!single) {
                String groupKey = openKey + "|" + grp.name();
                boolean collapsed = COLLAPSED.contains(groupKey);
                java.util.List<Component> tip = new java.util.ArrayList<>(2);
                if (grp.note() != null && !grp.note().isEmpty())
                    tip.add(Component.literal(grp.note()).withColor(0xFF878FA5));
                if (grp.structureId() != null && !grp.structureId().isEmpty())
                    tip.add(Component.translatable("gui.lazy_enough_items.codex.gameplay_open_structure").withColor(0xFF878FA5));
                // The count column is shown only while collapsed (-1 hides it). The "toggle:"
                // action carries the group's index in g.groups(), which toggleGroup resolves again
                // later.
                rows.add(LeiGroupPane.row(grp.name(), grp.headerIcon(), color, 22, 0,
                        collapsed ? ARROW_COLLAPSED : ARROW_EXPANDED,
                        collapsed ? entryCount(grp) : -1, tip, "toggle:" + gi));
                if (collapsed) continue;
            }
            java.util.List<GameplayCodexData.Reward> rewards = grp.rewards();
            // A group with no rewards yields a plain note row with no arrow and no action, or
            // nothing at all if it has no note.
            if (rewards.isEmpty()) {
                if (grp.note() != null && !grp.note().isEmpty())
                    rows.add(LeiGroupPane.row(grp.name(), grp.headerIcon(), color, 22, 0, 0, -1,
                            java.util.List.of(Component.literal(grp.note()).withColor(0xFF878FA5)), null));
                continue;
            }
            // PAIRS stacks two rewards per column, so each row consumes twice the column count;
            // with 9 columns, 18 rewards go into one vpair row.
            boolean pairs = grp.layout() == GameplayCodexData.GroupLayout.PAIRS;
            int span = pairs ? Math.max(1, cols) * 2 : cols;
            for (int i = 0; i < rewards.size(); i += span) {
                java.util.List<LeiGroupPane.Cell> cells = new java.util.ArrayList<>(span);
                for (int j = i; j < Math.min(rewards.size(), i + span); j++) {
                    GameplayCodexData.Reward r = rewards.get(j);
                    java.util.List<Component> tip = new java.util.ArrayList<>(2);
                    String name = r.name();
                    // When the reward has no name, the tooltip uses the icon's hover name, or an
                    // empty string if there is no icon either.
                    if (name == null || name.isEmpty()) {
                        ItemStack icon = r.icon();
                        name = (icon == null || icon.isEmpty()) ? "" : icon.getHoverName().getString();
                    }
                    tip.add(Component.literal(name));
                    // Second tooltip line, such as "2-4 · 50%", made from whichever of amount and
                    // chance are present.
                    StringBuilder meta = new StringBuilder();
                    if (r.amount() != null && !r.amount().isEmpty()) meta.append(r.amount());
                    if (r.chance() != null && !r.chance().isEmpty()) {
                        if (meta.length() > 0) meta.append(" · ");
                        meta.append(r.chance());
                    }
                    if (meta.length() > 0) tip.add(Component.literal(meta.toString()).withColor(0xFF878FA5));
                    // A null icon becomes ItemStack.EMPTY, which the click handler later treats as
                    // nothing to open.
                    cells.add(new LeiGroupPane.Cell(r.icon() == null ? ItemStack.EMPTY : r.icon(), tip, r.clickAction()));
                }
                rows.add(pairs ? LeiGroupPane.vpair(cells, 22) : LeiGroupPane.items(cells, 22));
            }
        }
    }
    /**
     * One row per gameplay entry: the count shows the number of groups and the action "open:<id>"
     * is read back by mouseClicked. render calls this every frame while no entry is open.
     */
    private static void buildLevel1() {
        rows.clear();
        for (GameplayCodexData.Gameplay g : GameplayCodexData.all()) {
            java.util.List<Component> tip = new java.util.ArrayList<>(1);
            String trigger = triggerOf(g);
            if (!trigger.isEmpty()) tip.add(Component.literal(trigger).withColor(0xFF878FA5));
            rows.add(LeiGroupPane.row(displayNameOf(g), g.icon(), baseColor(g.id()), 0, 0, 0,
                    g.groups().size(), tip, "open:" + g.id()));
        }
    }
    private static final java.util.Set<String> COLLAPSED = new java.util.LinkedHashSet<>();
    /**
     * For PAIRS layouts the count is the number of columns, rounded up; for example, 5 rewards
     * gives 3.
     */
    private static int entryCount(GameplayCodexData.Group grp) {
        int n = grp.rewards().size();
        return grp.layout() == GameplayCodexData.GroupLayout.PAIRS ? (n + 1) / 2 : n;
    }
    private static int cols() {
        return LeiLayout.gridCols();
    }
    public static void render(GuiGraphics graphics, Minecraft mc, int bx, int by, int mx, int my) {
        if (openKey == null) {
            buildLevel1();
            LeiGroupPane.render(graphics, mc, bx, by, mx, my, null, null, 0, null, rows, scroll, hitIdx, hitY);
            return;
        }
        rebuild();
        GameplayCodexData.Gameplay g = GameplayCodexData.byId(openKey);
        // An id that no longer resolves drops back to the top list, which is drawn on the next
        // frame.
        if (g == null) { openKey = null; return; }
        java.util.List<Component> headTip = new java.util.ArrayList<>(3);
        String trigger = triggerOf(g);
        if (!trigger.isEmpty()) headTip.add(Component.literal(trigger).withColor(0xFF878FA5));
        // The hint names the action a right-click on the header will take: expand all if any group
        // is collapsed, otherwise collapse all, matching toggleAllGroups.
        if (g.groups().size() > 1)
            headTip.add(Component.translatable(hasCollapsedGroup(g)
                    ? "gui.lazy_enough_items.codex.gameplay_expand_all" : "gui.lazy_enough_items.codex.gameplay_collapse_all")
                    .withColor(0xFF878FA5));
        headTip.add(Component.translatable("gui.lazy_enough_items.lei.list_scroll_tip").withColor(0xFF878FA5));
        LeiGroupPane.render(graphics, mc, bx, by, mx, my,
                displayNameOf(g), g.icon(), baseColor(g.id()), headTip,
                rows, scroll, hitIdx, hitY);
    }
    /**
     * A non-blank literal name wins over the translation key.
     */
    private static String displayNameOf(GameplayCodexData.Gameplay g) {
        if (g.literalName() != null && !g.literalName().isBlank()) return g.literalName();
        return localized(g.nameKey());
    }
    private static String triggerOf(GameplayCodexData.Gameplay g) {
        String key = g.triggerKey();
        if (key == null || key.isEmpty()) return "";
        return LeiLang.getOr(key, "");
    }
    /**
     * A missing translation falls back to the prettified last dot segment; for example,
     * "a.b.cat_gift" is passed to prettifyToken as "cat_gift".
     */
    private static String localized(String key) {
if (key == null || key.isEmpty()) return "";
String v = LeiLang.getOrNull(key);
if (v != null) return v;
int dot = key.lastIndexOf('.');
return LeiLang.prettifyToken(dot >= 0 ? key.substring(dot + 1) : key);
}
    private static final String CODEX_ACTION_PREFIX = "codex:";
    private static final String GAMEPLAY_ID_PREFIX = "gameplay:";
    /**
     * Writes a diagnostic line with the page, row and cell indices, item name and action, using
     * placeholders when the indices fall outside rows.
     */
    private static void logCellHit(int ri, int ci) {
        String name = "-";
        String action = "无";
        if (ri >= 0 && ri < rows.size()) {
            java.util.List<LeiGroupPane.Cell> cells = rows.get(ri).cells();
            if (ci >= 0 && ci < cells.size()) {
                LeiGroupPane.Cell c = cells.get(ci);
                name = (c.stack() == null || c.stack().isEmpty()) ? "-" : c.stack().getHoverName().getString();
                action = c.clickAction() == null ? "无" : c.clickAction();
            }
        }
        LeiDiag.info("[LEI诊断] 机制点击：页={} 格={}/{} 物品={} 动作={}", openKey, ri, ci, name, action);
    }
    /**
     * Handles only left and right buttons. Every path returns true, so clicks inside the view are
     * always consumed.
     */
    public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        if (button != 0 && button != 1) return true;
        // A header click at level 2 means right-click toggles all groups and left-click returns to
        // the top list.
        if (openKey != null && LeiGroupPane.headerHit(my, by, true)) {
            if (button == 1) toggleAllGroups();
            else { openKey = null; scroll[0] = 0; builtKey = null; }
            return true;
        }
        int[] cell = LeiGroupPane.itemAt(mx, my);
        if (cell != null) {
            // Right-clicks on reward cells are consumed without doing anything.
            if (button != 0) return true;
            int ri = cell[0], ci = cell[1];
            logCellHit(ri, ci);
            if (ri >= 0 && ri < rows.size()) {
                java.util.List<LeiGroupPane.Cell> cells = rows.get(ri).cells();
                if (ci >= 0 && ci < cells.size()) {
                    LeiGroupPane.Cell c = cells.get(ci);
                    String act = c.clickAction();
                    // A "codex:" action jumps to the named gameplay entry instead of opening a
                    // recipe.
                    if (act != null && act.startsWith(CODEX_ACTION_PREFIX)) {
                        String targetId = act.substring(CODEX_ACTION_PREFIX.length());
                        openAt(targetId, null);
                        return true;
                    }
                    // An action that is a bare gameplay id is treated as a codex link
                    if (act != null && act.startsWith(GAMEPLAY_ID_PREFIX)) {
                        LeiDiag.info("[LEI降级] 机制点击：动作 {} 缺 {} 前缀，已按玩法页 id 处理",
                                act, CODEX_ACTION_PREFIX);
                        openAt(act, null);
                        return true;
                    }
                    // Cells on the effects and enchanting pages never open recipe views.
                    if ("gameplay:effects".equals(openKey)
                            || "gameplay:enchanting".equals(openKey)) return true;
                    ItemStack stack = c.stack();
                    if (stack == null || stack.isEmpty()) return true;
                    // Global modifier clicks on the stack get first chance; a recipe opens only if
                    // they do not consume the click.
                    if (LeiItemPolicy.handleGlobalModifierClick(stack, button)) return true;
                    LeiNav.openRecipe(stack);
                }
            }
            return true;
        }
        // Falls back to whole-row hits: "open:" reacts only to left-click, while "toggle:" passes
        // the button on to toggleGroup.
        int ri = LeiGroupPane.rowAt(mx, my);
        if (ri >= 0 && ri < rows.size()) {
            String action = rows.get(ri).action();
            if (action != null) {
                if (action.startsWith("open:") && button == 0) {
                    openKey = action.substring("open:".length());
                    scroll[0] = 0; builtKey = null;
                } else if (action.startsWith("toggle:")) {
                    toggleGroup(parseIntOr(action.substring("toggle:".length()), -1), button);
                }
            }
            return true;
        }
        return true;
    }
    /**
     * A right-click opens the group's structure detail if it has one; a left-click flips the
     * group's collapsed state.
     */
    private static void toggleGroup(int gi, int button) {
        GameplayCodexData.Gameplay g = GameplayCodexData.byId(openKey);
        if (g == null || gi < 0 || gi >= g.groups().size()) return;
        GameplayCodexData.Group grp = g.groups().get(gi);
        if (button == 1) {
            String sid = grp.structureId();
            if (sid != null && !sid.isEmpty()) LeiStructureDetailView.open(sid);
            return;
        }
        String key = openKey + "|" + grp.name();
        // remove returns false when the key is absent, so the key is added instead, giving a
        // toggle in one line.
        if (!COLLAPSED.remove(key)) COLLAPSED.add(key);
        // Clearing the cache key makes the next render rebuild the rows with the new collapse
        // state.
        builtKey = null;
    }
    /**
     * If any group is collapsed, all groups are expanded; otherwise all are collapsed. Entries
     * with one group are left unchanged.
     */
    private static void toggleAllGroups() {
        GameplayCodexData.Gameplay g = GameplayCodexData.byId(openKey);
        if (g == null || g.groups().size() <= 1) return;
        boolean anyCollapsed = hasCollapsedGroup(g);
        for (GameplayCodexData.Group grp : g.groups()) {
            String key = openKey + "|" + grp.name();
            if (anyCollapsed) COLLAPSED.remove(key);
            else COLLAPSED.add(key);
        }
        builtKey = null;
    }
    /**
     * Always false for entries with fewer than two groups, which matches rebuild never giving them
     * headers.
     */
    private static boolean hasCollapsedGroup(GameplayCodexData.Gameplay g) {
        if (g == null || g.groups().size() <= 1) return false;
        for (GameplayCodexData.Group grp : g.groups())
            if (COLLAPSED.contains(openKey + "|" + grp.name())) return true;
        return false;
    }
    /**
     * A malformed index yields the fallback, which toggleGroup rejects through its range check.
     */
    private static int parseIntOr(String s, int fallback) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return fallback; }
    }
    /**
     * Tells the pane whether an entry is open, and always reports the scroll as consumed.
     */
    public static boolean mouseScrolled(double deltaY) {
        LeiGroupPane.scroll(scroll, deltaY, rows, 0, openKey != null);
        return true;
    }
}

/*
 * Builds the item lists and left-rail navigation entries for the item panel. Creative tabs are
 * expanded into per-tab, deduplicated item caches, and nav entries are built from the selected
 * mods, the active filter modules and the current nav mode. displayList and currentItems run one
 * chain: filter, drop hidden items, move pinned items first, dedupe by component signature, and
 * merge into cells only when no nav entry is given. All state is static and shared: the selected
 * mods, nav mode and selection, the pinned, hidden, favorites and history lists, and several
 * caches keyed by list identity plus a revision counter. Mutators must bump those counters
 * (markPinnedChanged, markHiddenChanged) so the caches rebuild. The merge tables filled by
 * emitMerged also drive rotation, variant lookup and search-hit merging.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.codex.vanilla.VanillaCodexData;
import com.brirotra.dondong.client.debug.LeiDebugMode;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.lei.LeiItemFamilies;
import com.brirotra.dondong.client.lei.LeiOreDict;
import com.brirotra.dondong.client.recipe.LeiRecipeCache;
import com.brirotra.dondong.client.state.FavoritesEntry;
import com.brirotra.dondong.client.state.LeiUiPrefs;
import com.brirotra.dondong.client.state.TagHistoryEntry;
import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.core.environment.LeiEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LeiItemSource {
    /**
     * Cap on pinnedItems. togglePinned inserts new ids at index 0, and both it and trimPinnedItems
     * cut from the end, so the oldest pins are dropped first.
     */
    public static final int MAX_PINNED = 200;
    /**
     * Cap on FAVORITES. toggleFavorite appends and then cuts from the end, so once the list is
     * already full, the entry just appended is the one removed.
     */
    public static final int MAX_FAVORITES = 200;
    private static final Logger LOGGER = LoggerFactory.getLogger("LEI");
    /**
     * Shared empty default for MODULE_SUBS lookups, so a filter with no sub-entries simply loops
     * zero times.
     */
    private static final String[] EMPTY_SUBS = new String[0];
    /**
     * Registry id strings such as "minecraft:stone", newest pin first. Code that edits this list
     * should call markPinnedChanged, because pinFirst, the pinned-combined cache and the dedupe
     * cache compare only against pinVersion.
     */
    static final List<String> pinnedItems = new ArrayList<>();

    public static boolean hasNoPinnedItems() {
        return pinnedItems.isEmpty();
    }

    /**
     * Parsed form of pinnedItems for isPinned. The version and size fields start at -1, so the
     * first pinnedKeys() call always builds the set.
     */
    private static Set<ResourceLocation> pinnedKeys = Set.of();
    private static int pinVersion = 0;
    private static int pinnedKeysVersion = -1;
    private static int pinnedKeysSize = -1;

    /**
     * Bumping the counter invalidates every pin-keyed cache at once; nothing is rebuilt until the
     * next read.
     */
    public static void markPinnedChanged() {
        pinVersion++;
    }

    private static Set<ResourceLocation> pinnedKeys() {
        // Rebuilds when either the version or the list size changed, which also catches an edit
        // that skipped markPinnedChanged but changed the count. For example, adding a pin without
        // bumping turns size 3 into 4 and forces a rebuild.
        if (pinnedKeysVersion != pinVersion || pinnedKeysSize != pinnedItems.size()) {
            Set<ResourceLocation> out = new HashSet<>(Math.max(4, pinnedItems.size() * 2));
            for (String k : pinnedItems) {
                // tryParse yields null for malformed ids, so such entries are skipped instead of
                // throwing.
                ResourceLocation rl = ResourceLocation.tryParse(k);
                if (rl != null) out.add(rl);
            }
            pinnedKeys = out;
            pinnedKeysVersion = pinVersion;
            pinnedKeysSize = pinnedItems.size();
        }
        return pinnedKeys;
    }

    static String dragPinnedId = null;
    /**
     * Null means tabs() must rebuild. Index 0 always holds the synthetic all-tabs entry once
     * built.
     */
    static List<CreativeModeTab> cachedTabs = null;
    // Whether cachedTabs was built in creative mode; OP_BLOCKS is only listed for creative players,
    // so toggling creative mode rebuilds the cache.
    static boolean cachedTabsCreative = false;
    /**
     * Per-tab display items. The whole map is dropped by tabs() rebuilds and by permission
     * changes.
     */
    static Map<CreativeModeTab, List<ItemStack>> cachedTabItems = null;
    /**
     * Boxed so that its initial null never equals the first permission result, which makes the
     * first refreshTabPermission call clear everything.
     */
    private static Boolean cachedTabItemsOps = null;
    /**
     * Cache pair for currentItems: the tab whose item list is held in items. Both are reset
     * together whenever the tab or the permissions change.
     */
    static CreativeModeTab itemsTab = null;
    static List<ItemStack> items = null;
    /** Mods selected in the left navigation; item lists and counts use their union. */
    public static final java.util.Set<String> selectedMods =
            new java.util.LinkedHashSet<>();

    /** Whether a mod is currently selected. */
    public static boolean isModSelected(String modId) {
        // Null-safe, so a nav entry without a mod id simply reads as unselected.
        return modId != null && selectedMods.contains(modId);
    }

    /** Adds or removes a mod from the selection and drops a nav selection that no longer exists. */
    public static void toggleMod(String modId) {
        if (modId == null) {
            return;
        }
        // remove returns false when the id was absent, so this toggles. The LinkedHashSet keeps
        // insertion order, which is why firstSelectedMod returns the earliest selected mod.
        if (!selectedMods.remove(modId)) {
            selectedMods.add(modId);
        }
        // Module views depend on the mod selection. Marking them dirty makes the next
        // refreshModuleViewsIfDirty rebuild them before nav entries are listed.
        LeiSearchIndex.moduleViewsDirty = true;
        // A changed mod set can remove the selected tab or sub-entry from navEntries(), so the
        // selection is checked right away.
        dropStaleNavSelection();
    }

    /** Whether a recipe filter ("synthesis" or "recipes") is active. */
    static boolean recipeDimSelected() {
        return LeiSearchIndex.ACTIVE_FILTERS.contains("synthesis")
            || LeiSearchIndex.ACTIVE_FILTERS.contains("recipes");
    }

    /** Search-filtered items of the selected mods; with a recipe filter the whole filtered view is used
     *  and the selected mods' items are moved to the front. No mods selected = whole filtered view. */
    static List<ItemStack> filteredItemsForMods(java.util.Set<String> mods) {
        // Example: with mods = {create} and no recipe filter, the items of create's tabs are
        // searched. With the "recipes" filter active, the whole filtered view is searched and
        // create's items are then moved to the front.
        boolean recipeDim = recipeDimSelected();
        List<ItemStack> items = (mods.isEmpty() || recipeDim)
                ? LeiSearchIndex.allFilteredItemsView()
                : modsItems(mods);
        // Search text is applied after the source is chosen, so both branches are filtered the
        // same way.
        items = LeiSearch.filterItems(items);
        if (recipeDim && !mods.isEmpty()) {
            items = modFirst(items, mods);
        }
        return items;
    }

    private static java.util.List<ItemStack> modFirst(
            java.util.List<ItemStack> src, java.util.Set<String> mods) {
        // Stable partition: items of the given namespaces keep their relative order, followed by
        // all others in their original order. Example: [create:a, minecraft:b, create:c] with
        // {create} gives [create:a, create:c, minecraft:b].
        java.util.List<ItemStack> mine = new java.util.ArrayList<>();
        java.util.List<ItemStack> rest = new java.util.ArrayList<>();
        for (ItemStack s : src) {
            net.minecraft.resources.ResourceLocation rl =
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(s.getItem());
            if (rl != null && mods.contains(rl.getNamespace())) mine.add(s);
            else rest.add(s);
        }
        mine.addAll(rest);
        return mine;
    }

    // Cached nav entry counts; reset when the active filters, selected mods or pinned items change.
    private static final Map<String, Integer> countCache = new HashMap<>();
    /**
     * Starts empty. countSignature always contains '|', so the first ensureCountCache call always
     * takes the clear branch.
     */
    private static String countSig = "";
    public static int lastFilteredCount = 0;

    /** Title of the selected nav entry (tab or module sub-entry); null when nothing such is selected. */
    public static String selectedNavLabel() {
        // Reads the static field once so the instanceof checks below all see the same object.
        Object sel = selectedNav;
        if (sel == null) return null;
        if (sel instanceof CreativeModeTab t) return NavEntry.localizeTabName(t.getDisplayName().getString());
        // Splits at the first colon only, so a sub may itself contain a colon. Example:
        // "recipes:create:mixing" becomes module "recipes" and sub "create:mixing". Modules other
        // than recipes use the sub lang key, e.g. "synthesis:shaped" falls back to the plain
        // "shaped" when no translation exists.
        if (sel instanceof String s && s.contains(":")) {
            int i = s.indexOf(':');
            String module = s.substring(0, i);
            String sub = s.substring(i + 1);
            if (module.equals("recipes")) return recipeKindLabel(sub);
            return moduleSubName(module, sub);
        }
        return null;
    }

    /**
     * Sorting makes the signature independent of selection order. Example: filters {recipes} and
     * mods {minecraft, create} give "recipes|create,minecraft|" plus the pinned list's hash.
     * List.hashCode depends on order, so reordering pins also clears the counts.
     */
    private static String countSignature() {
        List<String> f = new ArrayList<>(LeiSearchIndex.ACTIVE_FILTERS);
        Collections.sort(f);
        List<String> m = new ArrayList<>(selectedMods);
        Collections.sort(m);
        return String.join(",", f) + "|" + String.join(",", m) + "|"
                + pinnedItems.hashCode();
    }

    /**
     * The whole cache is cleared at once; entries are never removed one by one.
     */
    private static void ensureCountCache() {
        String sig = countSignature();
        if (!sig.equals(countSig)) {
            countCache.clear();
            countSig = sig;
        }
    }

    /** Same as {@link #modItemCount}. */
    public static int matchCountIfModSelected(String modId) {
        return modItemCount(modId);
    }

    /** Size of the display list for a single mod; -1 when counting fails. */
    public static int modItemCount(String modId) {
        // The count comes from displayList with no nav entry, so it goes through the merge step.
        // With merging switched on, it counts merged cells, not raw stacks.
        if (modId == null) return -1;
        ensureCountCache();
        Integer c = countCache.get("moditems:" + modId);
        if (c != null) return c;
        int n;
        // A Throwable anywhere in the display chain is turned into -1 and logged. The -1 is
        // cached, so it is not retried until the count signature changes.
        try { n = displayList(java.util.Set.of(modId), null).size(); }
        catch (Throwable t) {
            LOGGER.warn("[LEI降级] 模组物品数统计失败（该模组按 -1 处理）", t);
            n = -1;
        }
        countCache.put("moditems:" + modId, n); // failures are cached too
        return n;
    }

    /**
     * Recipe count of a recipe sub-entry ("recipes:kind" / "synthesis:kind") or a mod button;
     * -1 when the entry is not recipe related or the count would be ambiguous.
     */
    public static int navEntryRecipeCount(Object data) {
        // The part after the first colon is the recipe kind, e.g. "recipes:minecraft:smelting"
        // gives kind "minecraft:smelting".
        if (data instanceof String s && s.contains(":")) {
            int i = s.indexOf(':');
            String module = s.substring(0, i);
            String sub = s.substring(i + 1);
            if (!module.equals("recipes") && !module.equals("synthesis")) return -1;
            // Only exact with a single active filter.
            if (LeiSearchIndex.ACTIVE_FILTERS.size() != 1) return -1;
            // With exactly one selected mod the count is limited to that mod.
            String ns = selectedMods.size() == 1 ? selectedMods.iterator().next() : null;
            // ns is null when zero or several mods are selected.
            return LeiRecipeCache.recipeCountForKind(sub, ns);
        }
        if (data instanceof LeiSearchSession.ModButton mb) {
            // Mod-button counts use the current recipe dimension, so the same button can report
            // different counts under "synthesis" and "recipes".
            return LeiRecipeCache.recipeCountForProvider(mb.modId(), currentDim());
        }
        return -1;
    }

    /** Active recipe dimension: null with no filters, "synthesis" / "recipes" for that single filter, otherwise "none". */
    public static String currentDim() {
        // Examples: no filters gives null; {synthesis} gives "synthesis"; {synthesis, recipes}
        // gives "none"; a single non-recipe filter such as {placement} also gives "none".
        int n = LeiSearchIndex.ACTIVE_FILTERS.size();
        if (n == 0) return null;
        if (n > 1) return "none";
        if (LeiSearchIndex.ACTIVE_FILTERS.contains("synthesis")) return "synthesis";
        if (LeiSearchIndex.ACTIVE_FILTERS.contains("recipes")) return "recipes";
        return "none";
    }

    /**
     * Counts are cached under a key prefixed by entry kind ("tab:", "mod:", "sub:") so equal
     * strings from different kinds do not collide. Unknown data types and null return -1 without
     * caching.
     */
    public static int navEntryCount(Object data) {
        if (data == null) return -1;
        ensureCountCache();
        String k;
        if (data instanceof CreativeModeTab tab) {
            var rl = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab);
            // Falls back to the display title when the tab has no registry key.
            k = "tab:" + (rl == null ? tab.getDisplayName().getString() : rl.toString());
        } else if (data instanceof LeiSearchSession.ModButton mb) {
            k = "mod:" + mb.modId();
        } else if (data instanceof String s) {
            k = "sub:" + s;
        } else return -1;
        Integer c = countCache.get(k);
        if (c != null) return c;
        // Count the list that clicking the entry would show.
        int n = -1;
        try {
            // A mod button counts only that mod. Other entries are counted inside the current mod
            // selection with the entry as nav, and displayList does not merge in that case.
            n = data instanceof LeiSearchSession.ModButton mb
                    ? displayList(java.util.Set.of(mb.modId()), null).size()
                    : displayList(selectedMods, data).size();
        } catch (Throwable ignored) { LOGGER.warn("[LEI降级] 侧栏条目数量统计失败（按 -1 处理）", ignored); }
        countCache.put(k, n);
        return n;
    }

    /** Clears the nav selection when it is no longer among the current nav entries. */
    public static void dropStaleNavSelection() {
        // Uses equals against each entry's data, so a rebuilt entry with equal data keeps the
        // selection. A miss also resets the cached tab items and the scroll offset.
        Object sel = selectedNav;
        if (sel == null) return;
        for (NavEntry e : navEntries()) {
            if (sel.equals(e.data())) return;
        }
        selectedNav = null;
        itemsTab = null;
        items = null;
        modScrollOffset = 0;
    }

    // Selected module sub-entry as a "module:sub" key, or null.
    public static String selectedModuleSub() {
        // A module sub key starts with a known MODULE_SUBS module name or one of the fixed
        // prefixes below, e.g. "stackable:mod:create". Other string keys, such as color or tag
        // keys, return null.
        if (selectedNav instanceof String key) {
            for (String m : LeiSearchIndex.MODULE_SUBS.keySet()) {
                if (key.startsWith(m + ":")) return key;
            }
            if (key.startsWith("placement:") || key.startsWith("entity:")
                    || key.startsWith("stackable:") || key.startsWith("recipes:")) return key;
        }
        return null;
    }

    /**
     * Only empties the set. Unlike toggleMod, it leaves moduleViewsDirty and selectedNav
     * untouched.
     */
    static void clearMods() {
        selectedMods.clear();
    }

    static String firstSelectedMod() {
        // Earliest selected mod, thanks to the LinkedHashSet's insertion order.
        return selectedMods.isEmpty() ? null : selectedMods.iterator().next();
    }

    /**
     * Reset to 0 by dropStaleNavSelection when the selection disappears.
     */
    static int modScrollOffset = 0;
    /**
     * Built lazily by modButtons and tagged with the language code it was built in.
     */
    static List<LeiSearchSession.ModButton> cachedModButtons = null;
    private static String cachedModButtonsLang = null;
    /**
     * Last set of rail sub-entry keys that logRailDiag reported, so unchanged rails are not logged
     * again.
     */
    private static String LAST_RAIL_DIAG_KEYS = "";
    static CreativeModeTab allTabsTab = null;

    /**
     * type codes seen here: 0 tab, 1 mod, 2 biome, 3 structure, 4 mode switch, 5 color, 6
     * attribute, 8 rarity, 9 history, 10 collection, 11 tag, 13 favorite, 14 entity or module sub,
     * 15 module header. These differ from navMode numbers: tags are listed in navMode 4 but have
     * type 11, while navMode 11 lists entities.
     */
    public record NavEntry(int type, Object data, ItemStack icon, String name) {
        public static NavEntry ofTab(CreativeModeTab t) {
            String raw = t.getDisplayName().getString();
            String localized = localizeTabName(raw);
            // The set's add returns false after the first time, so each raw title is logged once
            // per run, and only in dev.
            if (LeiEnvironment.isDev() && LOGGED_TAB_NAMES.add(raw)) {
                LeiDiag.info("[LEI诊断] 创造标签名 raw=「{}」 → 「{}」", raw, localized);
            }
            return new NavEntry(0, t, t.getIconItem(), localized);
        }

        /**
         * Concurrent set, so the once-only logging holds even if entries are built off the render
         * thread.
         */
        private static final Set<String> LOGGED_TAB_NAMES = ConcurrentHashMap.newKeySet();

        // Immersive Engineering tab titles are localized via a lang key or the localized mod name.
        private static String localizeTabName(String name) {
            // Only titles with this prefix are rewritten. In a non-Chinese language, they are
            // returned unchanged.
            if (name != null && !name.isEmpty() && name.startsWith("Immersive Engineering")) {
                if (!LeiLang.isChinese()) return name;
                // The raw title itself is tried as a lang key first.
                String byKey = LeiLang.getOrNull(name);
                if (byKey != null) return byKey;
                // Example: "Immersive Engineering Decoration" gives suffix "Decoration" and
                // returns the localized mod name plus " Decoration". The outer trim covers an
                // empty suffix.
                String suffix = name.substring("Immersive Engineering".length()).trim();
                return (LeiItemSource.modDisplayName("immersiveengineering") + " " + suffix).trim();
            }
            return name;
        }

        public static NavEntry ofMod(LeiSearchSession.ModButton m) {
            return new NavEntry(1, m, m.icon(), m.name());
        }

        public static NavEntry ofBiome(String key) {
            // Example: "minecraft:plains" looks up "biome.minecraft.plains", falling back to the
            // key itself.
            return new NavEntry(2, key, VanillaCodexData.biomeIcon(key),
                    LeiLang.getOr("biome." + key.replace(':', '.'), key));
        }

        public static NavEntry ofStructure(String key) {
            return new NavEntry(3, key, VanillaCodexData.structureIcon(key),
                    LeiLang.getOr("structure." + key.replace(':', '.'), key));
        }

        public static NavEntry ofColor(String colorEn) {
            return new NavEntry(5, colorEn, LeiSearchIndex.colorIcon(colorEn),
                    LeiSearchIndex.conceptLabel(colorEn, LeiSearchIndex.colorCn(colorEn)));
        }

        public static NavEntry ofTag(String tagKey) {
            LeiSearchIndex.TagDef def = LeiSearchIndex.tagDef(tagKey);
            // Unknown tag keys still get an entry, with a name-tag icon and the raw key as their
            // name.
            return new NavEntry(11, tagKey, def == null ? new ItemStack(Items.NAME_TAG) : def.icon(),
                    def == null ? tagKey : LeiSearchIndex.conceptLabel(def.key(), def.cn()));
        }

        public static NavEntry ofAttr(String attrKey) {
            LeiSearchIndex.AttrDef def = LeiSearchIndex.attrDef(attrKey);
            return new NavEntry(6, attrKey, def == null ? new ItemStack(Items.IRON_INGOT) : def.icon(),
                    def == null ? attrKey : def.displayName());
        }

        public static NavEntry ofRarity(String rarityKey) {
            LeiSearchIndex.RarityDef def = LeiSearchIndex.rarityDef(rarityKey);
            return new NavEntry(8, rarityKey, def == null ? new ItemStack(Items.STONE) : def.icon(),
                    def == null ? rarityKey : def.displayName());
        }

        public static NavEntry ofHistory(TagHistoryEntry entry) {
            // A null iconId, or an id that no longer resolves (stackByKey returns empty), both
            // fall back to the clock icon.
            ItemStack icon = entry.iconId() == null ? new ItemStack(Items.CLOCK)
                    : LeiItemSource.stackByKey(entry.iconId());
            return new NavEntry(9, entry, icon.isEmpty() ? new ItemStack(Items.CLOCK) : icon,
                    persistedName(entry.name(), entry.key()));
        }

        public static NavEntry ofFavorite(FavoritesEntry entry) {
            ItemStack icon = entry.iconId() == null ? new ItemStack(Items.NETHER_STAR)
                    : LeiItemSource.stackByKey(entry.iconId());
            return new NavEntry(13, entry, icon.isEmpty() ? new ItemStack(Items.NETHER_STAR) : icon,
                    persistedName(entry.name(), entry.key()));
        }

        // Stored names containing CJK text are only shown in Chinese; otherwise the key is prettified.
        private static String persistedName(String name, String key) {
            // An English UI does not show a stored CJK name; the key is prettified instead. With
            // no usable name and no key, the result is "".
            if (name != null && !name.isEmpty() && (LeiLang.isChinese() || !LeiLang.hasCjk(name))) {
                return name;
            }
            return key != null && !key.isEmpty() ? LeiLang.prettifyToken(key) : "";
        }

        public static NavEntry ofCollection(String key) {
            LeiSearchIndex.CollectionDef def = LeiSearchIndex.collectionDef(key);
            return new NavEntry(10, key, def == null ? new ItemStack(Items.BUNDLE) : def.icon(),
                    def == null ? key : def.displayName());
        }

        public static NavEntry ofEntity(String key, String name) {
            // Only "spawn" and "all" get their own icons; every other entity key, including
            // "be:<mod>", shows a chest.
            ItemStack icon = key.equals("spawn") ? new ItemStack(Items.ZOMBIE_SPAWN_EGG)
                    : key.equals("all") ? new ItemStack(Items.MINECART) : new ItemStack(Blocks.CHEST);
            return new NavEntry(14, key, icon, name);
        }

        public static NavEntry ofModuleHeader(String kind, String key, ItemStack icon, String name) {
            // The data is "kind:key", the same shape as module sub keys.
            return new NavEntry(15, kind + ":" + key, icon, name);
        }

        public static NavEntry ofModuleSub(String module, String sub, String name) {
            // Shares type 14 with entity entries; the data is the "module:sub" key that
            // navItemsFor and selectedNavLabel split at the first colon.
            return new NavEntry(14, module + ":" + sub, LeiItemSource.moduleSubIcon(module, sub), name);
        }

        public static NavEntry ofModuleSub(String module, String sub, String name, ItemStack icon) {
            return new NavEntry(14, module + ":" + sub, icon, name);
        }

        public static NavEntry ofMode(int mode, ItemStack icon, String name) {
            // The data is the target navMode as an Integer, read by isFavoritesNavEntry and the
            // mode switch.
            return new NavEntry(4, mode, icon, name);
        }
    }

    /**
     * Modes built in buildNavEntries: 0 top level, 1 tabs of selected mods, 4 tags, 5 colors, 6
     * attributes, 8 rarities, 9 history, 10 collections, 11 entities, 12 favorites.
     */
    public static int navMode = 0;
    /**
     * The data of the selected NavEntry (tab, mod button, favorite, history entry or string key),
     * or null. It is compared with equals in dropStaleNavSelection.
     */
    public static Object selectedNav = null;

    public static boolean isFavoritesNavEntry(NavEntry e) {
        // The favorites switch is the mode entry whose data is 12; the pattern binding unboxes it
        // for the comparison.
        return e != null && e.type() == 4 && e.data() instanceof Integer m && m == 12;
    }

    /**
     * Newest first, unique by (navMode, key), capped at TAG_HISTORY_MAX by recordTagHistory.
     */
    public static final List<TagHistoryEntry> TAG_HISTORY = new ArrayList<>();
    public static final List<FavoritesEntry> FAVORITES = new ArrayList<>();
    /**
     * navMode mapped to the saved rail keys from railKeyOf, applied by applyRailOrder.
     */
    public static final Map<Integer, List<String>> railOrder = new HashMap<>();
    public static int dragRailIndex = -1;
    public static int dragRailMode = -1;
    static boolean hubCellHovered = false;
    public static final int TAG_HISTORY_MAX = 20;
    /**
     * Level passed to hasPermissions. The result decides whether permission-gated creative
     * contents are built.
     */
    private static final int VANILLA_SEARCH_PERMISSION_LEVEL = 2;

    public static void recordTagHistory(int mode, NavEntry e) {
        // Stores the icon by registry id so it can be rebuilt later with stackByKey.
        String iconId = e.icon() != null && !e.icon().isEmpty()
                ? BuiltInRegistries.ITEM.getKey(e.icon().getItem()).toString() : null;
        // Only string-keyed entries are recorded; other data passes a null key and is ignored by
        // the overload.
        recordTagHistory(mode, e.data() instanceof String s ? s : null, e.name(), iconId);
    }

    /** Moves the entry to the front of the history, capped at TAG_HISTORY_MAX. */
    public static void recordTagHistory(int mode, String key, String name, String iconId) {
        if (key == null) return;
        TagHistoryEntry entry = new TagHistoryEntry(mode, key, name, iconId);
        // Removes an earlier entry with the same mode and key, then inserts at the front. Example:
        // [A, B, C] recording B gives [B, A, C]. Overflow drops the oldest from the end.
        for (int i = 0; i < TAG_HISTORY.size(); i++) {
            TagHistoryEntry old = TAG_HISTORY.get(i);
            if (old.navMode() == entry.navMode() && old.key().equals(entry.key())) {
                TAG_HISTORY.remove(i);
                break;
            }
        }
        TAG_HISTORY.add(0, entry);
        while (TAG_HISTORY.size() > TAG_HISTORY_MAX) {
            TAG_HISTORY.remove(TAG_HISTORY.size() - 1);
        }
    }

    public static boolean isFavoritable(NavEntry e) {
        // Only keyed dimension entries qualify: biome, structure, color, attribute, rarity,
        // collection and tag types, and only when their data is a String.
        switch (e.type()) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 8:
            case 10:
            case 11:
                return e.data() instanceof String;
            default:
                return false;
        }
    }

    public static void toggleFavorite(NavEntry e) {
        if (!isFavoritable(e)) return;
        String key = (String) e.data();
        // Favorites are keyed by the current navMode, not the entry type, so the same key in two
        // modes gives two favorites.
        int mode = navMode;
        for (int i = 0; i < FAVORITES.size(); i++) {
            FavoritesEntry f = FAVORITES.get(i);
            if (f.navMode() == mode && f.key().equals(key)) {
                FAVORITES.remove(i);
                return;
            }
        }
        String iconId = e.icon() != null && !e.icon().isEmpty()
                ? BuiltInRegistries.ITEM.getKey(e.icon().getItem()).toString() : null;
        FAVORITES.add(new FavoritesEntry(mode, key, e.name(), iconId));
        while (FAVORITES.size() > MAX_FAVORITES) {
            FAVORITES.remove(FAVORITES.size() - 1);
        }
    }

    public static void removeFavorite(int mode, String key) {
        // Removes only the first match of mode and key.
        for (int i = 0; i < FAVORITES.size(); i++) {
            FavoritesEntry f = FAVORITES.get(i);
            if (f.navMode() == mode && f.key().equals(key)) {
                FAVORITES.remove(i);
                return;
            }
        }
    }

    public static boolean isFavorite(NavEntry e) {
        if (!isFavoritable(e)) return false;
        String key = (String) e.data();
        for (FavoritesEntry f : FAVORITES) {
            // Compares against the current navMode, matching how toggleFavorite stored the entry.
            if (f.navMode() == navMode && f.key().equals(key)) return true;
        }
        return false;
    }

    public static void moveFavorite(int from, int to) {
        // The bounds check covers only from; to is clamped when inserting.
        if (from < 0 || from >= FAVORITES.size() || from == to) return;
        FavoritesEntry fe = FAVORITES.remove(from);
        // target index refers to the list before removal
        int insert = to > from ? to - 1 : to;
        FAVORITES.add(Math.max(0, Math.min(insert, FAVORITES.size())), fe);
    }

    /** Favorite with its name and icon re-resolved; unchanged if its definition is gone, null for invalid entries. */
    public static FavoritesEntry refreshFavorite(FavoritesEntry f) {
        // Invalid keys return null, which trimFavorites treats as removal.
        if (f == null || f.key() == null || f.key().isEmpty()) return null;
        String name = f.name();
        ItemStack icon = null;
        boolean resolved = false;
        // Only modes 4, 5, 6, 8 and 10 resolve. Any other mode, for example a biome or structure
        // favorite, returns null, so trimFavorites removes it.
        switch (f.navMode()) {
            case 4: {
                LeiSearchIndex.TagDef d = LeiSearchIndex.tagDef(f.key());
                if (d != null) {
                    name = LeiSearchIndex.conceptLabel(d.key(), d.cn());
                    icon = d.icon();
                    resolved = true;
                }
                break;
            }
            case 5:
                if (LeiSearchIndex.COLORS.contains(f.key())) {
                    name = LeiSearchIndex.conceptLabel(f.key(), LeiSearchIndex.colorCn(f.key()));
                    icon = LeiSearchIndex.colorIcon(f.key());
                    resolved = true;
                }
                break;
            case 6: {
                LeiSearchIndex.AttrDef d = LeiSearchIndex.attrDef(f.key());
                if (d != null) {
                    name = d.displayName();
                    icon = d.icon();
                    resolved = true;
                }
                break;
            }
            case 8: {
                LeiSearchIndex.RarityDef d = LeiSearchIndex.rarityDef(f.key());
                if (d != null) {
                    name = d.displayName();
                    icon = d.icon();
                    resolved = true;
                }
                break;
            }
            case 10: {
                LeiSearchIndex.CollectionDef d = LeiSearchIndex.collectionDef(f.key());
                if (d != null) {
                    name = d.displayName();
                    icon = d.icon();
                    resolved = true;
                }
                break;
            }
            default:
                return null;
        }
        // An unresolved definition keeps the stored name and icon unchanged instead of dropping
        // the favorite.
        if (!resolved) return f;
        // An empty or missing icon is stored as a null id, which ofFavorite turns into the
        // nether-star fallback.
        String iconId = icon != null && !icon.isEmpty() ? itemKey(icon) : null;
        return new FavoritesEntry(f.navMode(), f.key(), name, iconId);
    }

    /**
     * refreshFavorite is used only as a validity test here; entries that stay are kept as stored,
     * not replaced by their refreshed copies.
     */
    public static void trimFavorites() {
        Iterator<FavoritesEntry> it = FAVORITES.iterator();
        while (it.hasNext()) {
            FavoritesEntry f = it.next();
            if (refreshFavorite(f) == null) it.remove();
        }
        while (FAVORITES.size() > MAX_FAVORITES) {
            FAVORITES.remove(FAVORITES.size() - 1);
        }
    }

    public static void trimPinnedItems() {
        // Drops ids that no longer resolve to an item, then trims to the cap from the end.
        pinnedItems.removeIf(k -> stackByKey(k).isEmpty());
        while (pinnedItems.size() > MAX_PINNED) {
            pinnedItems.remove(pinnedItems.size() - 1);
        }
        // Bumped even when nothing changed, so the pin caches always rebuild after a trim.
        markPinnedChanged();
    }

    private LeiItemSource() {}

    // Synthetic "all tabs" entry placed first in the tab list.
    static CreativeModeTab allTabsTab() {
        // Built once and kept. The icon supplier is lazy, so the search tab is looked up only when
        // the icon is first needed.
        if (allTabsTab == null) {
            allTabsTab = CreativeModeTab.builder().icon(() -> vanillaSearchIcon())
                    .title(Component.translatable("gui.lazy_enough_items.lei.all_tabs")).build();
        }
        return allTabsTab;
    }

    private static ItemStack vanillaSearchIcon() {
        // Icon of the vanilla search tab, or a compass if none is found.
        for (CreativeModeTab t : CreativeModeTabs.allTabs()) {
            if (t.getType() == CreativeModeTab.Type.SEARCH) return t.getIconItem();
        }
        return new ItemStack(Items.COMPASS);
    }

    private static boolean vanillaSearchPermissions() {
        LocalPlayer p = Minecraft.getInstance().player;
        // No local player means no permissions.
        return p != null && p.hasPermissions(VANILLA_SEARCH_PERMISSION_LEVEL);
    }

    /** Clears the tab caches when the player's permission level changed; returns the current permission. */
    private static boolean refreshTabPermission() {
        boolean hasPermissions = vanillaSearchPermissions();
        // Objects.equals handles the initial null. Any permission change drops the tab lists, the
        // component signature cache and the currentItems pair, because permissions change what
        // buildContents produces.
        if (!Objects.equals(cachedTabItemsOps, hasPermissions)) {
            cachedTabs = null;
            cachedTabItems = null;
            LeiSearchIndex.clearComponentSigCache();
            itemsTab = null;
            items = null;
            cachedTabItemsOps = hasPermissions;
        }
        return hasPermissions;
    }

    /** Display items of a creative tab, deduplicated by item and components; cached per tab. */
    static List<ItemStack> tabItems(CreativeModeTab tab) {
        // Refreshes permissions before the cache lookup, so a permission change is never answered
        // with stale tab contents.
        Minecraft mc = Minecraft.getInstance();
        boolean hasPermissions = refreshTabPermission();
        if (cachedTabItems != null && cachedTabItems.get(tab) != null) {
            return cachedTabItems.get(tab);
        }
        // Without a level nothing is built or cached, so the next call tries again.
        if (mc.level == null) return List.of();
        // Uses the server's enabled feature flags when connected, otherwise the defaults.
        FeatureFlagSet features = mc.getConnection() != null ? mc.getConnection().enabledFeatures()
                : FeatureFlags.DEFAULT_FLAGS;
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(features, hasPermissions, mc.level.registryAccess()));
        List<ItemStack> raw = new ArrayList<>(tab.getDisplayItems());
        List<ItemStack> items = new ArrayList<>(raw.size());
        Set<String> seen = new HashSet<>();
        int dup = 0;
        // Example: a tab listing the same stack twice keeps the first, and dup becomes 1. Empty
        // stacks are skipped and not counted as duplicates.
        for (ItemStack s : raw) {
            if (s == null || s.isEmpty()) continue;
            String k = stackKey(s);
            if (seen.add(k)) items.add(s);
            else dup++;
        }
        if (dup > 0) {
            LeiDiag.info("[LEI] 创造标签「{}」含 {} 项重复，已按「物品+组件」去重（{} → {}）",
                    tab.getDisplayName().getString(), dup, raw.size(), items.size());
        }
        if (cachedTabItems == null) cachedTabItems = new HashMap<>();
        cachedTabItems.put(tab, items);
        return items;
    }

    private static boolean isCreativePlayer() {
        Player p = Minecraft.getInstance().player;
        return p != null && p.isCreative();
    }

    /** Non-empty category tabs, led by the all-tabs entry; OP_BLOCKS only in creative mode. */
    static List<CreativeModeTab> tabs() {
        refreshTabPermission();
        boolean creative = isCreativePlayer();
        // Rebuilds when the cache is empty or the creative flag changed since it was built.
        if (cachedTabs == null || creative != cachedTabsCreative) {
            // Returns without caching, so the list is built once a level exists.
            if (Minecraft.getInstance().level == null) return List.of();
            cachedTabsCreative = creative;
            // The tab item lists, component signatures and creative order depend on the same
            // contents, so they are reset together with the tab list.
            cachedTabItems = null;
            LeiSearchIndex.clearComponentSigCache();
            LeiCreativeOrder.invalidate();
            List<CreativeModeTab> result = new ArrayList<>();
            for (CreativeModeTab t : CreativeModeTabs.allTabs()) {
                if (t.getType() != CreativeModeTab.Type.CATEGORY) continue;
                ResourceLocation key = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(t);
                // && binds tighter than ||: a tab is skipped when it is OP_BLOCKS outside creative
                // mode, or when it has no items. Calling tabItems here also fills the per-tab
                // cache.
                if (key != null && key.equals(CreativeModeTabs.OP_BLOCKS.location()) && !creative
                        || tabItems(t).isEmpty()) continue;
                result.add(t);
            }
            // The synthetic entry goes in after filtering, so the loops that start at index 1 see
            // only real tabs.
            result.add(0, allTabsTab());
            cachedTabs = result;
        }
        return cachedTabs;
    }

    /** Tabs limited to the selected mods (the first tab is always kept). */
    static List<CreativeModeTab> visibleTabs() {
        List<CreativeModeTab> ts = tabs();
        List<CreativeModeTab> out = new ArrayList<>();
        // Index 0, the all-tabs entry, is kept whatever mods are selected.
        if (!ts.isEmpty()) out.add(ts.get(0));
        if (selectedMods.isEmpty()) {
            for (int i = 1; i < ts.size(); i++) out.add(ts.get(i));
        } else {
            for (int i = 1; i < ts.size(); i++) {
                if (selectedMods.contains(modIdOf(ts.get(i)))) out.add(ts.get(i));
            }
        }
        return out;
    }

    public static List<NavEntry> navEntries() {
        List<NavEntry> out = buildNavEntries();
        // Saved rail orders apply to every non-zero mode except history (recency order) and
        // favorites (FAVORITES itself holds the order, rewritten by moveRailEntry).
        if (navMode != 0 && navMode != 9 && navMode != 12 && !out.isEmpty()) {
            List<String> order = railOrder.get(navMode);
            if (order != null && !order.isEmpty()) applyRailOrder(out, order);
        }
        return out;
    }

    // Persistable key of a rail entry; null when it has none.
    private static String railKeyOf(NavEntry e) {
        // String data is its own key; mod buttons and tabs get "mod:" or "tab:" prefixes so they
        // cannot collide with string keys.
        if (e.data() instanceof String s) return s;
        if (e.data() instanceof LeiSearchSession.ModButton mb) return "mod:" + mb.modId();
        if (e.data() instanceof CreativeModeTab t) {
            ResourceLocation rl = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(t);
            return rl == null ? null : "tab:" + rl;
        }
        return null;
    }

    // Entries listed in the saved order come first; the rest keep their order.
    private static void applyRailOrder(List<NavEntry> out, List<String> order) {
        // Example: entries [a, b, c, d] with order [c, x, a] give [c, a, b, d]. The unknown key x
        // is ignored, and entries without a key stay among the rest in their original order.
        Map<String, NavEntry> byKey = new LinkedHashMap<>();
        for (NavEntry e : out) {
            String k = railKeyOf(e);
            if (k != null) byKey.put(k, e);
        }
        List<NavEntry> sorted = new ArrayList<>();
        Set<String> used = new HashSet<>();
        for (String k : order) {
            NavEntry e = byKey.get(k);
            if (e != null && used.add(k)) sorted.add(e);
        }
        for (NavEntry e : out) {
            String k = railKeyOf(e);
            // used.add also skips a second entry with the same key, so each key appears only once
            // in the result.
            if (k != null && !used.add(k)) continue;
            sorted.add(e);
        }
        out.clear();
        out.addAll(sorted);
    }

    private static List<NavEntry> buildNavEntries() {
        List<NavEntry> out = new ArrayList<>();
        // The top level has its own builder and no back entry.
        if (navMode == 0) return navEntriesModeZero(out);
        // Every other mode starts with a mode-0 entry that returns to the top level.
        out.add(NavEntry.ofMode(0, new ItemStack(Items.ARROW), lang("gui.lazy_enough_items.lei.back")));
        // With no mods selected, only the back entry is returned.
        if (navMode == 1) {
            if (!selectedMods.isEmpty()) {
                List<CreativeModeTab> ts = tabs();
                for (int i = 0; i < ts.size(); i++) {
                    CreativeModeTab t = ts.get(i);
                    if (t != allTabsTab() && selectedMods.contains(modIdOf(t))) out.add(NavEntry.ofTab(t));
                }
            }
            return out;
        }
        if (navMode == 10) {
            for (LeiSearchIndex.CollectionDef c : LeiSearchIndex.COLLECTIONS) out.add(NavEntry.ofCollection(c.key()));
            // API-provided collections come after the built-in ones.
            for (com.brirotra.dondong.api.search.ICollectionProvider p : com.brirotra.dondong.api.LeiApi.collections()) out.add(NavEntry.ofCollection(p.id()));
            return out;
        }
        if (navMode == 11) {
            out.add(NavEntry.ofEntity("all", lang("gui.lazy_enough_items.lei.entity_all")));
            out.add(NavEntry.ofEntity("spawn", lang("gui.lazy_enough_items.lei.entity_spawn")));
            out.add(NavEntry.ofEntity("vanilla_be", lang("gui.lazy_enough_items.lei.entity_vanilla_be")));
            // One block-entity sub per mod, keyed "be:<mod>", which itemsForMode reads in mode 11.
            for (String mod : LeiSearchIndex.blockEntityMods()) {
                out.add(NavEntry.ofEntity("be:" + mod,
                        modDisplayName(mod) + " " + lang("gui.lazy_enough_items.lei.entity_mod_be")));
            }
            return out;
        }
        if (navMode == 4) {
            for (LeiSearchIndex.TagDef t : LeiSearchIndex.tags()) out.add(NavEntry.ofTag(t.key()));
            return out;
        }
        if (navMode == 5) {
            for (String c : LeiSearchIndex.COLORS) out.add(NavEntry.ofColor(c));
            return out;
        }
        if (navMode == 6) {
            for (LeiSearchIndex.AttrDef a : LeiSearchIndex.ATTRS) out.add(NavEntry.ofAttr(a.key()));
            return out;
        }
        if (navMode == 8) {
            for (LeiSearchIndex.RarityDef r : LeiSearchIndex.RARITIES) out.add(NavEntry.ofRarity(r.key()));
            return out;
        }
        if (navMode == 9) {
            for (TagHistoryEntry entry : TAG_HISTORY) out.add(NavEntry.ofHistory(entry));
            return out;
        }
        if (navMode == 12) {
            for (FavoritesEntry entry : FAVORITES) out.add(NavEntry.ofFavorite(entry));
            return out;
        }
        if (navMode == 1) {
            for (LeiSearchSession.ModButton mb : modButtons()) out.add(NavEntry.ofMod(mb));
            return out;
        }
        return out;
    }

    // Top level: module sub-entries when filters or mods are active, otherwise the dimension list.
    private static List<NavEntry> navEntriesModeZero(List<NavEntry> out) {
        // Filters or mod selections switch the top level from the dimension list to module
        // sub-entries.
        boolean moduleMode = !LeiSearchIndex.ACTIVE_FILTERS.isEmpty() || !selectedMods.isEmpty();
        if (moduleMode) {
            // Refreshes module views before isSubVisible and the scope lists below are queried.
            LeiSearchIndex.refreshModuleViewsIfDirty();
            out.add(NavEntry.ofMode(0, new ItemStack(Items.COMPASS), lang("gui.lazy_enough_items.lei.all_tabs")));
            // Keys are "module:sub", so a sub offered by several filters is listed once.
            Set<String> addedSubs = new HashSet<>();
            for (String m : LeiSearchIndex.ACTIVE_FILTERS) {
                for (String sub : LeiSearchIndex.MODULE_SUBS.getOrDefault(m, EMPTY_SUBS)) {
                    if (addedSubs.add(m + ":" + sub) && LeiSearchIndex.isSubVisible(m, sub)) {
                        out.add(NavEntry.ofModuleSub(m, sub, moduleSubName(m, sub)));
                    }
                }
                // Placement adds one sub per mod with non-placeable items, then skips the checks
                // for other modules.
                if (m.equals("placement")) {
                    for (String mod : LeiSearchIndex.modsWithNonPlaceable()) {
                        if (addedSubs.add(m + ":mod:" + mod) && LeiSearchIndex.isSubVisible(m, "mod:" + mod)) {
                            out.add(NavEntry.ofModuleSub(m, "mod:" + mod,
                                    modDisplayName(mod) + " " + lang("gui.lazy_enough_items.lei.sub_place_mod")));
                        }
                    }
                    continue;
                }
                if (m.equals("entity")) {
                    for (String mod : LeiSearchIndex.blockEntityMods()) {
                        if (addedSubs.add(m + ":be:" + mod) && LeiSearchIndex.isSubVisible(m, "be:" + mod)) {
                            out.add(NavEntry.ofModuleSub(m, "be:" + mod,
                                    modDisplayName(mod) + " " + lang("gui.lazy_enough_items.lei.entity_mod_be")));
                        }
                    }
                    continue;
                }
                if (m.equals("stackable")) {
                    for (String mod : LeiSearchIndex.modsWithNonStackable()) {
                        if (addedSubs.add(m + ":mod:" + mod) && LeiSearchIndex.isSubVisible(m, "mod:" + mod)) {
                            out.add(NavEntry.ofModuleSub(m, "mod:" + mod,
                                    modDisplayName(mod) + " " + lang("gui.lazy_enough_items.lei.sub_stack_mod")));
                        }
                    }
                    continue;
                }
                if (m.equals("recipes")) {
                    // Custom recipe kinds come first, then furnace kinds, all deduplicated through
                    // addedSubs.
                    for (String kind : LeiSearchIndex.customRecipeKindsInScope()) {
                        if (addedSubs.add(m + ":" + kind) && LeiSearchIndex.isSubVisible(m, kind)) {
                            out.add(NavEntry.ofModuleSub(m, kind, recipeKindName(kind)));
                        }
                    }
                    for (String kind : LeiSearchIndex.furnaceKindsInScope()) {
                        if (addedSubs.add(m + ":" + kind) && LeiSearchIndex.isSubVisible(m, kind)) {
                            out.add(NavEntry.ofModuleSub(m, kind, recipeKindLabel(kind)));
                        }
                    }
                    // Integration recipe kinds are listed for a single selected mod only.
                    if (selectedMods.size() == 1) {
                        String mod = selectedMods.iterator().next();
                        for (Map.Entry<String, String> ie : LeiRecipeCache.integrationKindsFor(mod).entrySet()) {
                            String kind = ie.getKey();
                            String host = ie.getValue();
                            // Skips kinds already listed and kinds with no items. Here emptiness
                            // is checked directly, not through isSubVisible.
                            if (!addedSubs.add(m + ":" + kind) || LeiSearchIndex.moduleSubItems(m, kind).isEmpty()) {
                                continue;
                            }
                            out.add(NavEntry.ofModuleSub(m, kind,
                                    modDisplayName(host) + " " + lang("gui.lazy_enough_items.lei.integration"),
                                    modIcon(host)));
                        }
                    }
                }
            }
            // Mod tabs are listed only when mods are selected without any filter.
            if (LeiSearchIndex.ACTIVE_FILTERS.isEmpty()) {
                for (CreativeModeTab t : LeiSearchIndex.visibleModTabs) out.add(NavEntry.ofTab(t));
            }
            logRailDiag(out);
            return out;
        }
        // Dimension list shown when no filter and no mod is active.
        out.add(NavEntry.ofMode(0, new ItemStack(Items.COMPASS), lang("gui.lazy_enough_items.lei.all_tabs")));
        out.add(NavEntry.ofMode(12, new ItemStack(Items.NETHER_STAR), lang("gui.lazy_enough_items.lei.dim_favorite")));
        out.add(NavEntry.ofMode(10, new ItemStack(Items.BUNDLE), lang("gui.lazy_enough_items.lei.dim_collection")));
        out.add(NavEntry.ofMode(5, new ItemStack(Blocks.LIGHT_BLUE_WOOL), lang("gui.lazy_enough_items.lei.dim_color")));
        out.add(NavEntry.ofMode(6, new ItemStack(Items.NETHERITE_SWORD), lang("gui.lazy_enough_items.lei.dim_attr")));
        out.add(NavEntry.ofMode(8, new ItemStack(Items.EMERALD), lang("gui.lazy_enough_items.lei.dim_rarity")));
        out.add(NavEntry.ofMode(9, new ItemStack(Items.CLOCK), lang("gui.lazy_enough_items.lei.dim_history")));
        return out;
    }

    // [Diagnosis] Dev only: logs the recipe counts of the rail sub-entries when they change.
    private static void logRailDiag(List<NavEntry> out) {
        // Does nothing outside dev.
        if (!LeiEnvironment.isDev()) return;
        StringBuilder keys = new StringBuilder();
        for (NavEntry e : out) {
            if (e.type() == 14 && e.data() instanceof String key) keys.append(key).append(',');
        }
        String sig = keys.toString();
        // Logs only when the set of rail sub keys changed since the last report.
        if (sig.equals(LAST_RAIL_DIAG_KEYS)) return;
        LAST_RAIL_DIAG_KEYS = sig;
        StringBuilder rail = new StringBuilder();
        int railSum = 0;
        String ns = selectedMods.size() == 1 ? selectedMods.iterator().next() : null;
        for (NavEntry e : out) {
            if (e.type() == 14 && e.data() instanceof String key && key.contains(":")) {
                int ci = key.indexOf(':');
                // The kind is everything after the first colon. Counts of zero or less are listed
                // but not added to the sum.
                int rc = LeiRecipeCache.recipeCountForKind(key.substring(ci + 1), ns);
                if (rc > 0) railSum += rc;
                rail.append(key).append('=').append(rc).append("; ");
            }
        }
        LeiDiag.info("[LEI诊断] 左侧配方子标签合计 {} 条（模组 {}）← {}", railSum, ns, rail);
    }

    private static String lang(String langKey) {
        // The lang key itself is shown when there is no translation.
        return LeiLang.getOr(langKey, langKey);
    }

    private static HolderLookup.Provider registryAccessSafe() {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        if (server != null) return server.registryAccess();
        return mc.level != null ? mc.level.registryAccess() : null;
    }

    public static List<ItemStack> navItems() {
        // Items for the current selection; see navItemsFor.
        return navItemsFor(selectedNav);
    }

    /** Items behind a nav entry's data (tab, mod button, favorite or string key). */
    public static List<ItemStack> navItemsFor(Object nav) {
        List<ItemStack> items = new ArrayList<>();
        // Tabs return the cached per-tab list itself.
        if (nav instanceof CreativeModeTab tab) return tabItems(tab);
        // A mod button collects every real tab of that mod, deduplicated by item plus components
        // across tabs.
        if (nav instanceof LeiSearchSession.ModButton mb) {
            Set<String> seen = new HashSet<>();
            List<CreativeModeTab> ts = tabs();
            for (int i = 1; i < ts.size(); i++) {
                CreativeModeTab t = ts.get(i);
                if (modIdOf(t).equals(mb.modId())) {
                    for (ItemStack s : tabItems(t)) {
                        if (seen.add(stackKey(s))) items.add(s);
                    }
                }
            }
            return items;
        }
        // Favorites resolve with the mode they were saved in, not the current navMode.
        if (nav instanceof FavoritesEntry fe) return itemsForMode(fe.navMode(), fe.key());
        if (nav instanceof String key) {
            // Plain keys resolve with the current navMode. For example, in mode 11 "be:create" has
            // no module prefix and goes to itemsForMode, which reads the "be:" form.
            if (!key.startsWith("synthesis:") && !key.startsWith("placement:") && !key.startsWith("entity:")
                    && !key.startsWith("recipes:") && !key.startsWith("stackable:")) {
                return itemsForMode(navMode, key);
            }
            int i = key.indexOf(':');
            // Module keys split at the first colon. Example: "placement:mod:create" asks for
            // module "placement" and sub "mod:create".
            return LeiSearchIndex.moduleSubItems(key.substring(0, i), key.substring(i + 1));
        }
        // Any other data, such as history entries or mode Integers, yields an empty list.
        return items;
    }

    /** Item keys in the current nav scope; null when unrestricted. Cached by a scope signature. */
    public static Set<String> navScopeKeys() {
        // The top level with nothing selected is unrestricted, signalled by null.
        if (navMode == 0 && selectedNav == null) return null;
        // The signature covers mode, selection identity, mods, filters and the sizes of favorites
        // and history. A change of any of these rebuilds the key set.
        String sig = navMode + "|" + navScopeId(selectedNav) + "|" + new TreeSet<>(selectedMods) + "|"
                + new TreeSet<>(LeiSearchIndex.ACTIVE_FILTERS) + "|" + FAVORITES.size() + "|"
                + TAG_HISTORY.size();
        if (sig.equals(navScopeSig)) return navScopeCache;
        Set<String> keys = new HashSet<>();
        if (selectedNav != null) {
            addScopeKeys(keys, navItemsFor(selectedNav));
        } else {
            for (NavEntry e : navEntries()) {
                // With nothing selected, the scope is the union of the tab, mod, biome, structure,
                // history and favorite entries on the rail. Other entry types are skipped.
                if (e.type() != 0 && e.type() != 1 && e.type() != 2 && e.type() != 3 && e.type() != 9 && e.type() != 13) {
                    continue;
                }
                // History entries resolve with their own saved mode and key.
                addScopeKeys(keys, e.type() == 9 && e.data() instanceof TagHistoryEntry history
                        ? itemsForMode(history.navMode(), history.key()) : navItemsFor(e.data()));
            }
        }
        navScopeSig = sig;
        navScopeCache = keys;
        return keys;
    }

    private static void addScopeKeys(Set<String> keys, List<ItemStack> items) {
        for (ItemStack s : items) {
            if (s != null && !s.isEmpty()) keys.add(itemKey(s));
        }
    }

    private static String navScopeId(Object nav) {
        // The identity hash makes a different object with an equal label produce a different
        // signature. The label adds the visible name.
        return nav == null ? "-"
                : nav.getClass().getSimpleName() + "@" + System.identityHashCode(nav) + "#" + selectedNavLabel();
    }

    private static String navScopeSig = "";
    private static Set<String> navScopeCache = null;

    /** Display list for the given mods or nav entry: filtered, hidden items dropped, pinned items first, deduplicated;
     *  merged into cells only when no nav entry is given. */
    public static List<ItemStack> displayList(Set<String> mods, Object nav) {
        // Merging into cells happens only when no nav entry is given.
        boolean merge = nav == null;
        // With a nav entry, only its items are searched; otherwise the mod-based source is used.
        List<ItemStack> base = nav != null ? LeiSearch.filterItems(navItemsFor(nav)) : filteredItemsForMods(mods);
        base = dropHidden(base);
        // With pin-to-top enabled, the pinned plain stacks lead the list. Every base stack whose
        // item id is pinned is then removed from the rest, so component variants of a pinned item
        // disappear.
        if (LeiUiPrefs.isPinTopInModules() && !pinnedItems.isEmpty()) {
            // Reused only while the base list instance and pinVersion match.
            List<ItemStack> cachedPinned = pinnedCombinedCached(base);
            if (cachedPinned != null) return finishDisplay(cachedPinned, merge);
            // All pinned items on top, even those outside the base list.
            List<ItemStack> combined = new ArrayList<>();
            for (String k : pinnedItems) {
                ItemStack s = stackByKey(k);
                if (!s.isEmpty()) combined.add(s);
            }
            List<ItemStack> rest = new ArrayList<>(base);
            rest.removeIf(stack -> pinnedItems.contains(itemKey(stack)));
            combined.addAll(rest);
            rememberPinnedCombined(base, combined);
            return finishDisplay(combined, merge);
        }
        // Otherwise pinned items move up only if they are already in the base list.
        return finishDisplay(pinFirst(base), merge);
    }

    private static List<ItemStack> finishDisplay(List<ItemStack> list, boolean merge) {
        // Deduplication always runs, merged or not.
        List<ItemStack> uniq = dedupeDisplayCached(list);
        if (merge) return mergeNbtVariants(uniq);
        // Leaving merge mode makes mainTableVariants and mainTableCell return null, and it empties
        // the temporary tables that rotateMerged filled.
        tablesMergeMode = false;
        if (!TMP_VARIANTS.isEmpty() || !TMP_CELL_OF.isEmpty()) {
            TMP_VARIANTS.clear();
            TMP_CELL_OF.clear();
        }
        return uniq;
    }

    private static List<ItemStack> dedupeDisplayCached(List<ItemStack> list) {
        // Upstream caches hand back the same list instance while nothing changed, so this identity
        // check usually hits. Index, pin or hidden revisions still force a rebuild.
        if (list == lastUniqSrc && lastUniqRev == LeiSearchIndex.indexRevision() && lastUniqPinRev == pinVersion
                && lastUniqHiddenRev == hiddenRevision()) {
            return lastUniq;
        }
        List<ItemStack> uniq = dedupeDisplay(list);
        lastUniqSrc = list;
        lastUniq = uniq;
        lastUniqRev = LeiSearchIndex.indexRevision();
        lastUniqPinRev = pinVersion;
        lastUniqHiddenRev = hiddenRevision();
        return uniq;
    }

    private static List<ItemStack> lastUniqSrc = null;
    private static List<ItemStack> lastUniq = null;
    private static int lastUniqRev = -1;
    private static int lastUniqPinRev = -1;
    private static int lastUniqHiddenRev = -1;

    // Drops stacks with an already seen component signature.
    private static List<ItemStack> dedupeDisplay(List<ItemStack> list) {
        // Null and empty input are returned as they are, not copied.
        if (list == null || list.isEmpty()) return list;
        Set<String> seen = new HashSet<>();
        List<ItemStack> out = new ArrayList<>(list.size());
        int dropped = 0;
        StringBuilder dupSig = new StringBuilder();
        for (ItemStack s : list) {
            if (s == null || s.isEmpty()) continue;
            // Two stacks with the same component signature count as one; only the first is kept.
            String sig = LeiSearchIndex.componentSig(s);
            if (seen.add(sig)) {
                out.add(s);
                continue;
            }
            dropped++;
            dupSig.append(sig).append(";");
        }
        // Logs only when the set of dropped signatures differs from the last report.
        if (dropped > 0 && !dupSig.toString().equals(lastDedupeDiag)) {
            lastDedupeDiag = dupSig.toString();
            LeiDiag.info("[LEI诊断] 展示区去重：丢弃 {} 条重复（物品id|组件）：{}", dropped, dupSig);
        }
        return out;
    }

    private static String lastDedupeDiag = "";

    /**
     * Returns a fresh mutable list. Unknown modes, and mode 11 keys that match none of the cases,
     * give an empty list.
     */
    private static List<ItemStack> itemsForMode(int mode, String key) {
        List<ItemStack> items = new ArrayList<>();
        if (mode == 5) {
            items.addAll(LeiSearchIndex.colorItems(key));
        } else if (mode == 4) {
            items.addAll(LeiSearchIndex.tagItems(key));
        } else if (mode == 6) {
            items.addAll(LeiSearchIndex.attrItems(key));
        } else if (mode == 8) {
            items.addAll(LeiSearchIndex.rarityItems(key));
        } else if (mode == 10) {
            items.addAll(LeiSearchIndex.collectionItems(key));
        } else if (mode == 11) {
            if ("all".equals(key)) {
                items.addAll(LeiSearchIndex.entityAllItems());
            } else if ("spawn".equals(key)) {
                items.addAll(LeiSearchIndex.entitySpawnItems());
            } else if ("vanilla_be".equals(key)) {
                items.addAll(LeiSearchIndex.entityBlockEntityItems("minecraft"));
            } else if (key != null && key.startsWith("be:")) {
                // Example: "be:create" asks for the block-entity items of "create".
                items.addAll(LeiSearchIndex.entityBlockEntityItems(key.substring(3)));
            }
        }
        return items;
    }

    static String modIdOf(CreativeModeTab tab) {
        ResourceLocation key = BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab);
        // A tab with no registry key counts as "minecraft".
        return key == null ? "minecraft" : key.getNamespace();
    }

    /** Localized mod name; names with CJK text only in Chinese, otherwise the prettified mod id. */
    public static String modDisplayName(String modId) {
        if (modId == null || modId.isEmpty()) return "";
        // Minecraft is translated from the literal key "Minecraft", which falls back to itself
        // when no translation exists.
        if ("minecraft".equals(modId)) return Component.translatable("Minecraft").getString();
        String name = ModList.get().getModContainerById(modId)
                .map(c -> Component.translatable(c.getModInfo().getDisplayName()).getString()).orElse(null);
        if (name != null && !name.isEmpty() && (LeiLang.isChinese() || !LeiLang.hasCjk(name))) return name;
        // Unknown mods, or CJK names in a non-Chinese UI, fall back to the prettified id.
        return LeiLang.prettifyToken(modId);
    }

    static ItemStack recipeKindIcon(String kind) {
        // The kind must contain a colon, since the fallback takes the namespace before it.
        // moduleSubIcon only calls this for subs that contain ':'.
        ItemStack ws = LeiRecipeCache.workstationOfType(kind);
        if (!ws.isEmpty()) return ws;
        return modIcon(kind.substring(0, kind.indexOf(':')));
    }

    static ItemStack moduleSubIcon(String module, String sub) {
        // "mod:x" and "be:x" subs show the icon of mod x.
        if (sub.startsWith("mod:") || sub.startsWith("be:")) {
            return modIcon(sub.substring(sub.indexOf(':') + 1));
        }
        // Non-furnace recipe kinds with a namespace use their workstation. Furnace kinds fall
        // through to the fixed icons below.
        if (module.equals("recipes") && !sub.equals("smelting") && !sub.equals("blasting") && !sub.equals("smoking")
                && !sub.equals("campfire") && sub.contains(":")) {
            return recipeKindIcon(sub);
        }
        ItemStack stack;
        switch (module) {
            case "synthesis":
                switch (sub) {
                    case "shaped":
                        stack = new ItemStack(Items.CRAFTING_TABLE);
                        break;
                    case "shapeless":
                        stack = new ItemStack(Items.MUSHROOM_STEW);
                        break;
                    case "stonecutting":
                        stack = new ItemStack(Blocks.STONECUTTER);
                        break;
                    case "smithing":
                        stack = new ItemStack(Blocks.SMITHING_TABLE);
                        break;
                    default:
                        stack = new ItemStack(Items.KNOWLEDGE_BOOK);
                        break;
                }
                break;
            case "recipes":
                switch (sub) {
                    case "blasting":
                        stack = new ItemStack(Blocks.BLAST_FURNACE);
                        break;
                    case "smoking":
                        stack = new ItemStack(Blocks.SMOKER);
                        break;
                    case "campfire":
                        stack = new ItemStack(Blocks.CAMPFIRE);
                        break;
                    default:
                        stack = new ItemStack(Blocks.FURNACE);
                        break;
                }
                break;
            case "entity":
                switch (sub) {
                    case "spawn":
                        stack = new ItemStack(Items.ZOMBIE_SPAWN_EGG);
                        break;
                    default:
                        stack = new ItemStack(Items.MINECART);
                        break;
                }
                break;
            case "placement":
                stack = new ItemStack(Blocks.GRASS_BLOCK);
                break;
            case "stackable":
                stack = new ItemStack(Blocks.CHEST);
                break;
            default:
                stack = new ItemStack(Items.BUNDLE);
                break;
        }
        return stack;
    }

    /**
     * Top-level module icons; they match the fallbacks used by moduleSubIcon.
     */
    static ItemStack moduleIcon(String m) {
        ItemStack stack;
        switch (m) {
            case "synthesis":
                stack = new ItemStack(Items.CRAFTING_TABLE);
                break;
            case "placement":
                stack = new ItemStack(Blocks.GRASS_BLOCK);
                break;
            case "entity":
                stack = new ItemStack(Items.MINECART);
                break;
            case "recipes":
                stack = new ItemStack(Blocks.FURNACE);
                break;
            case "stackable":
                stack = new ItemStack(Blocks.CHEST);
                break;
            default:
                stack = new ItemStack(Items.BUNDLE);
                break;
        }
        return stack;
    }

    static String recipeKindLabel(String kind) {
        // Example: "blasting" reads "gui.lazy_enough_items.lei.recipe_furnace_blasting".
        // Non-furnace kinds use recipeKindName.
        for (String k : LeiSearchIndex.FURNACE_KINDS) {
            if (k.equals(kind)) return lang("gui.lazy_enough_items.lei.recipe_furnace_" + kind);
        }
        return recipeKindName(kind);
    }

    /** Name of a "namespace:path" recipe kind: lang key "leirecipe.namespace.path", else mod name plus path. */
    public static String recipeKindName(String kind) {
        // Example: "create:mixing" tries "leirecipe.create.mixing", else returns the localized mod
        // name plus " mixing". A kind without a colon is returned unchanged.
        int i = kind.indexOf(':');
        if (i < 0) return kind;
        String key = "leirecipe." + kind.substring(0, i) + "." + kind.substring(i + 1);
        String t = LeiLang.getOrNull(key);
        if (t != null) return t;
        return modDisplayName(kind.substring(0, i)) + " " + kind.substring(i + 1);
    }

    static String moduleSubName(String module, String sub) {
        // Example: ("entity", "spawn") reads "gui.lazy_enough_items.lei.entity_spawn", and
        // ("placement", "x") reads "gui.lazy_enough_items.lei.sub_placement_x". The sub itself is
        // the fallback.
        String key = module.equals("entity") ? "gui.lazy_enough_items.lei.entity_" + sub
                : "gui.lazy_enough_items.lei.sub_" + module + "_" + sub;
        return LeiLang.getOr(key, sub);
    }

    static ItemStack modIcon(String modId) {
        // Linear scan of the cached buttons, which may trigger a tab rebuild. Unknown mods get a
        // grass block.
        for (LeiSearchSession.ModButton mb : modButtons()) {
            if (mb.modId().equals(modId)) return mb.icon();
        }
        return new ItemStack(Blocks.GRASS_BLOCK);
    }

    /** Mod buttons ordered: selected first, then those matching the keyword, then the rest. */
    public static List<LeiSearchSession.ModButton> modButtonsSortedForSearch(String keyword) {
        // Trimmed and lower-cased. An empty keyword matches nothing, giving selected mods followed
        // by all others in cached order.
        String k = keyword == null ? "" : keyword.trim().toLowerCase(java.util.Locale.ROOT);
        List<LeiSearchSession.ModButton> all = modButtons();
        List<LeiSearchSession.ModButton> sel = new ArrayList<>();
        List<LeiSearchSession.ModButton> hit = new ArrayList<>();
        List<LeiSearchSession.ModButton> rest = new ArrayList<>();
        for (LeiSearchSession.ModButton mb : all) {
            boolean selected = selectedMods.contains(mb.modId());
            // Matches on name, id, Chinese alias, or pinyin. Pinyin is tried only for keywords
            // made of lowercase ASCII letters.
            boolean matched = !k.isEmpty() && (
                    mb.name().toLowerCase(java.util.Locale.ROOT).contains(k)
                    || mb.modId().toLowerCase(java.util.Locale.ROOT).contains(k)
                || LeiSearchIndex.zhAliasHitsMod(k, mb.modId())
                    || (k.matches("[a-z]+") && LeiPinyin.matches(mb.name(), k)));
            // Being selected wins over matching; each button lands in exactly one bucket, so the
            // order within each bucket is kept.
            if (selected) sel.add(mb);
            else if (matched) hit.add(mb);
            else rest.add(mb);
        }
        List<LeiSearchSession.ModButton> out = new ArrayList<>(sel.size() + hit.size() + rest.size());
        out.addAll(sel);
        out.addAll(hit);
        out.addAll(rest);
        return out;
    }

    public static List<LeiSearchSession.ModButton> modButtons() {
        // Cached per language: switching language rebuilds the buttons with the new display names.
        if (cachedModButtons != null && !LeiLang.langCode().equals(cachedModButtonsLang)) cachedModButtons = null;
        // One button per mod namespace among the real tabs. The first tab of each mod supplies its
        // icon, except Minecraft, which uses a grass block.
        if (cachedModButtons == null) {
            cachedModButtonsLang = LeiLang.langCode();
            cachedModButtons = new ArrayList<>();
            List<CreativeModeTab> ts = tabs();
            for (int i = 1; i < ts.size(); i++) {
                CreativeModeTab t = ts.get(i);
                String modId = modIdOf(t);
                boolean exists = false;
                for (LeiSearchSession.ModButton mb : cachedModButtons) {
                    if (mb.modId().equals(modId)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    String name = modDisplayName(modId);
                    ItemStack icon = "minecraft".equals(modId) ? new ItemStack(Blocks.GRASS_BLOCK) : t.getIconItem();
                    cachedModButtons.add(new LeiSearchSession.ModButton(modId, name, icon));
                }
            }
            // Fixed order: Minecraft first, remaining mods alphabetically by name.
            cachedModButtons.sort((a, b) -> {
                boolean aMc = a.modId().equals("minecraft");
                boolean bMc = b.modId().equals("minecraft");
                if (aMc != bMc) return aMc ? -1 : 1;
                return a.name().compareToIgnoreCase(b.name());
            });
        }
        return cachedModButtons;
    }

    static List<ItemStack> currentItems() {
        // Favorites mode with no favorite chosen shows nothing.
        if (navMode == 12 && !(selectedNav instanceof FavoritesEntry)) return List.of();
        List<ItemStack> raw;
        if (selectedNav != null) {
            raw = navItems();
        } else if (recipeDimSelected() && !selectedMods.isEmpty()) {
            // Recipe filter with mods selected: use the whole filtered view.
            raw = LeiSearchIndex.allFilteredItemsView();
        } else {
            List<CreativeModeTab> ts = visibleTabs();
            // Fewer than two tabs means there is no real tab to show.
            if (ts.size() < 2) return List.of();
            // Clamps the panel's tab index into [1, size-1] so the all-tabs entry is never used as
            // a source. Example: 5 tabs with tabIndex 0 gives 1, and tabIndex 9 gives 4.
            int idx = Math.max(1, Math.min(LeiPanel.tabIndex, ts.size() - 1));
            CreativeModeTab tab = ts.get(idx);
            // Compared by identity; a different tab drops the held list.
            if (itemsTab != tab) {
                itemsTab = tab;
                items = null;
            }
            if (items == null) {
                items = tabItems(tab);
            }
            raw = items;
        }
        // Filters are applied here only when the list is not already known to be filtered. The
        // display chain then runs without merging.
        if (!LeiSearchIndex.ACTIVE_FILTERS.isEmpty() && !LeiSearchIndex.isAllFilteredCached(raw)) {
            List<ItemStack> filtered = new ArrayList<>();
            for (ItemStack s : raw) {
                if (LeiSearchIndex.itemPassesFilters(s)) filtered.add(s);
            }
            raw = filtered;
        }
        raw = dropHidden(raw);
        return finishDisplay(pinFirst(raw), false);
    }

    // itemKey results cached per stack instance; cleared once the cache is full.
    private static final IdentityHashMap<ItemStack, String> ITEM_KEY_CACHE = new IdentityHashMap<>();
    /**
     * Identity-keyed, so equal stacks in different instances each take a slot. The map is cleared
     * wholesale once it reaches this size.
     */
    private static final int ITEM_KEY_CACHE_MAX = 65536;

    /** Registry id of the stack's item; the key used by pinnedItems and hiddenItems. */
    public static String itemKey(ItemStack s) {
        String hit = ITEM_KEY_CACHE.get(s);
        if (hit != null) return hit;
        // The registry key string of the item; stack count and components play no part.
        String k = BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
        if (ITEM_KEY_CACHE.size() >= ITEM_KEY_CACHE_MAX) ITEM_KEY_CACHE.clear();
        ITEM_KEY_CACHE.put(s, k);
        return k;
    }

    /** Item id plus encoded components; stacks with different components get different keys. */
    static String stackKey(ItemStack s) {
        // Item id and encoded components joined by '@'. Two potions with different contents give
        // different keys, while the same potion listed twice gives one key.
        return itemKey(s) + "@" + CloudData.encodeComponents(s);
    }

    /** Plain stack of the item with this registry id; empty when not found. */
    static ItemStack stackByKey(String key) {
        // Malformed ids give EMPTY. Unknown ids resolve to the item registry's default, air, which
        // is also mapped to EMPTY.
        var rl = ResourceLocation.tryParse(key);
        if (rl == null) return ItemStack.EMPTY;
        var item = BuiltInRegistries.ITEM.get(rl);
        return item == null || item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    /** Whether the stack's item is pinned. */
    public static boolean isPinned(ItemStack s) {
        if (s == null || s.isEmpty() || pinnedItems.isEmpty()) return false;
        // Compares parsed registry keys against the cached set.
        return pinnedKeys().contains(BuiltInRegistries.ITEM.getKey(s.getItem()));
    }

    // Hidden items are removed from the display lists.
    static final List<String> hiddenItems = new ArrayList<>();
    /**
     * Cap on hiddenItems; toggleHidden drops the oldest hidden ids from the end.
     */
    private static final int MAX_HIDDEN = 4096;
    private static int hiddenVersion = 0;

    public static void markHiddenChanged() {
        hiddenVersion++;
    }

    /** Revision of the hidden list; changes with markHiddenChanged and with the list size. */
    static int hiddenRevision() { return hiddenVersion * 31 + hiddenItems.size(); }

    private static Set<String> hiddenKeys = Set.of();
    private static int hiddenKeysRevision = -1;

    private static Set<String> hiddenKeys() {
        int rev = hiddenRevision();
        // The set is rebuilt whenever the revision moved.
        if (hiddenKeysRevision != rev) {
            Set<String> out = new HashSet<>(Math.max(4, hiddenItems.size() * 2));
            out.addAll(hiddenItems);
            hiddenKeys = out;
            hiddenKeysRevision = rev;
        }
        return hiddenKeys;
    }

    public static boolean isHidden(ItemStack s) {
        // Empty and null stacks are never hidden.
        return s != null && !s.isEmpty() && hiddenKeys().contains(itemKey(s));
    }

    /** Hides or unhides the stack's item; newly hidden items go first, capped at MAX_HIDDEN. */
    public static void toggleHidden(ItemStack s) {
        if (s == null || s.isEmpty()) return;
        String k = itemKey(s);
        // Unhiding removes the id and returns. Hiding inserts it at the front and trims the
        // oldest.
        if (hiddenItems.remove(k)) {
            markHiddenChanged();
            return;
        }
        hiddenItems.add(0, k);
        while (hiddenItems.size() > MAX_HIDDEN) {
            hiddenItems.remove(hiddenItems.size() - 1);
        }
        markHiddenChanged();
    }

    public static void trimHiddenItems() {
        // Bumps the revision only when some id no longer resolved and was removed.
        if (hiddenItems.removeIf(k -> stackByKey(k).isEmpty())) markHiddenChanged();
    }

    // ───── Merged cells ─────
    // Items grouped by same item id (NBT variants), item family, building family or ore key; one representative per cell.
    // Tables keyed by item id: members of a cell and the cell of each member; MERGE_ROTATE holds the rotation per cell.
    private static final Map<String, List<ItemStack>> NBT_VARIANTS = new LinkedHashMap<>();
    /**
     * Item id mapped to its cell key; a later cell overwrites an earlier one.
     */
    private static final Map<String, String> MERGE_CELL_OF = new HashMap<>();
    /**
     * Cell key mapped to the accumulated scroll rotation. It is only ever added to, never cleared,
     * so a cell keeps its rotation across rebuilds.
     */
    private static final Map<String, Integer> MERGE_ROTATE = new HashMap<>();
    /**
     * True after emitMerged, false after a non-merging finishDisplay. The main tables are
     * consulted only while it is true.
     */
    private static boolean tablesMergeMode = false;
    /**
     * The groups map the main tables were last filled from. A different instance forces a refill.
     */
    private static Map<String, List<ItemStack>> tablesGroups = null;
    // Temporary tables used outside merge mode (filled by rotateMerged).
    private static final Map<String, List<ItemStack>> TMP_VARIANTS = new HashMap<>();
    private static final Map<String, String> TMP_CELL_OF = new HashMap<>();
    private static Map<String, List<ItemStack>> lastEmitGroups = null;
    private static List<ItemStack> lastEmitOut = null;
    private static int lastEmitRotateRev = -1;
    private static int lastEmitIndexRev = -1;
    /**
     * Bumped on each rotation so emitMerged stops reusing its cached output.
     */
    private static int mergeRotateRev = 0;

    /** Cell key of an item: item family, then building family, then ore key; null when none applies. */
    private static String cellFamilyKey(String itemId, boolean byFamily, boolean byBuilding, boolean byOredict) {
        // Priority is item family, then building family, then ore key. The F|, B| and O| prefixes
        // keep keys from different sources apart even when the names are equal.
        if (byFamily) {
            String f = LeiItemFamilies.familyOf(itemId);
            if (f != null) return "F|" + f;
        }
        if (byBuilding) {
            String b = LeiItemFamilies.buildingFamilyOf(itemId);
            if (b != null) return "B|" + b;
        }
        if (byOredict) {
            String o = LeiOreDict.oreKeyOf(itemId);
            if (o != null) return "O|" + o;
        }
        return null;
    }

    public static List<ItemStack> mergeNbtVariants(List<ItemStack> raw) {
        boolean byNbt = LeiUiPrefs.isMergeNbt();
        boolean byFamily = LeiUiPrefs.isMergeFamily();
        boolean byBuilding = LeiUiPrefs.isMergeBuilding();
        boolean byOredict = LeiUiPrefs.isMergeOredict();
        // With every switch off, or null input, the list passes through unmerged.
        if ((!byNbt && !byFamily && !byBuilding && !byOredict) || raw == null) return raw;
        int sig = mergeSwitchSig();
        // Same source list and same switches reuse the grouping, though emitMerged may still pick
        // new representatives.
        if (raw == lastMergeSrc && sig == lastMergeSig && lastMergeGroups != null) {
            return emitMerged(lastMergeGroups, lastMergeFamilyCount, raw.size(), true);
        }
        Map<String, List<ItemStack>> groups = new LinkedHashMap<>();
        Map<String, String> idCell = new HashMap<>();
        Map<String, String> familyCell = new HashMap<>();
        Map<String, Integer> familyCount = (byFamily || byBuilding || byOredict) ? new HashMap<>() : null;
        // Trace: items a and b share family f; c appears twice with different components. Then a
        // creates cell "F|f" and b joins it. The first c creates cell "c's id", and with byNbt the
        // second c finds it through idCell.
        for (ItemStack s : raw) {
            if (s == null || s.isEmpty()) continue;
            String id = itemKey(s);
            String fam = cellFamilyKey(id, byFamily, byBuilding, byOredict);
            String cell = fam != null ? familyCell.get(fam) : null;
            if (cell == null && byNbt) cell = idCell.get(id); // fall back to the cell of the same item id
            if (cell == null) {
                cell = fam != null ? fam : id;
                // Without byNbt, a second stack of the same id finds its key taken and falls back
                // to its component signature, so each variant gets its own cell.
                if (groups.containsKey(cell)) cell = mergeMemberKey(s);
                if (fam != null) familyCell.put(fam, cell);
                idCell.put(id, cell);
                groups.put(cell, new ArrayList<>(1));
            } else idCell.putIfAbsent(id, cell);
            groups.get(cell).add(s);
            // familyCount feeds only the diagnostics log.
            if (fam != null && familyCount != null) familyCount.merge(fam, 1, Integer::sum);
        }
        lastMergeSrc = raw;
        lastMergeSig = sig;
        lastMergeGroups = groups;
        lastMergeFamilyCount = familyCount;
        return emitMerged(groups, familyCount, raw.size(), true);
    }

    /** One representative per group (by rotation); refills the variant tables when the groups changed. */
    private static List<ItemStack> emitMerged(Map<String, List<ItemStack>> groups,
            Map<String, Integer> familyCount, int before, boolean cacheOut) {
        // mergeNbtVariants and mergeNbtHits both build fresh maps, so any new grouping refills the
        // main tables.
        boolean refill = groups != tablesGroups;
        if (refill) {
            tablesGroups = groups;
            NBT_VARIANTS.clear();
            MERGE_CELL_OF.clear();
        }
        // Entering merge mode discards registrations made outside it.
        if (!TMP_VARIANTS.isEmpty() || !TMP_CELL_OF.isEmpty()) { TMP_VARIANTS.clear(); TMP_CELL_OF.clear(); }
        tablesMergeMode = true;
        // Reuse the last output while groups, rotation and index revision are unchanged.
        if (cacheOut && !refill && groups == lastEmitGroups && mergeRotateRev == lastEmitRotateRev
                && LeiSearchIndex.indexRevision() == lastEmitIndexRev && lastEmitOut != null) return lastEmitOut;
        List<ItemStack> out = new ArrayList<>(groups.size());
        for (Map.Entry<String, List<ItemStack>> e : groups.entrySet()) {
            // Single enchanted books / potions / tipped arrows expand to their whole collection.
            List<ItemStack> g = expandComponentVariants(e.getValue());
            // floorMod keeps any rotation inside the group. Example: size 3 with rotation -1 picks
            // index 2, and rotation 4 picks index 1.
            ItemStack rep = g.get(Math.floorMod(MERGE_ROTATE.getOrDefault(e.getKey(), 0), g.size()));
            out.add(rep);
            // Every member of the expanded group is registered, so collection items added by
            // expansion also map to this cell.
            if (refill) for (ItemStack m : g) {
                String mk = itemKey(m);
                NBT_VARIANTS.putIfAbsent(mk, g);
                MERGE_CELL_OF.put(mk, e.getKey());
            }
        }
        logMergeDiag(before, out.size(), groups, familyCount);
        // Search-hit merging passes false so it does not replace the cached main-list output. Its
        // fresh groups still refill the main tables, which the next main-list emit refills again.
        if (cacheOut) {
            lastEmitGroups = groups;
            lastEmitOut = out;
            lastEmitRotateRev = mergeRotateRev;
            lastEmitIndexRev = LeiSearchIndex.indexRevision();
        }
        return out;
    }

    /** Expands a single-member group to its component collection; cached per group instance. */
    private static List<ItemStack> expandComponentVariants(List<ItemStack> g) {
        // Groups of two or more members are never expanded.
        if (g.size() >= 2) return g;
        List<ItemStack> hit = EXPANDED_VARIANTS.get(g);
        if (hit != null) return hit;
        List<ItemStack> out = expandComponentVariantsRaw(g);
        // Cleared wholesale at the limit; group lists are keyed by identity.
        if (EXPANDED_VARIANTS.size() >= EXPANDED_MAX) EXPANDED_VARIANTS.clear();
        EXPANDED_VARIANTS.put(g, out);
        return out;
    }
    /** Identity keys: list equality would compare every member. */
    private static final Map<List<ItemStack>, List<ItemStack>> EXPANDED_VARIANTS =
            new java.util.IdentityHashMap<>();
    private static final int EXPANDED_MAX = 1024;

    private static List<ItemStack> expandComponentVariantsRaw(List<ItemStack> g) {
        if (g.size() >= 2) return g;
        // The key comes from the first member that has cyclable component variants. Spawn eggs are
        // excluded, so a lone spawn egg is never expanded.
        String key = null;
        for (ItemStack m : g) {
            if (hasComponentVariants(m)) { key = componentCollectionKey(m); break; }
        }
        if (key == null) return g;
        List<ItemStack> all = LeiSearchIndex.collectionItems(key);
        if (all.isEmpty()) return g;
        List<ItemStack> out = new ArrayList<>(all.size() + g.size());
        out.addAll(all);
        java.util.Set<String> ids = new java.util.HashSet<>();
        // Collection members are indexed by item id plus hover name for the quick duplicate test
        // below.
        for (ItemStack e : all) ids.add(itemKey(e) + "|" + e.getHoverName().getString());
        for (ItemStack m : g) {
            // Example: a lone enchanted book whose id and name match a collection entry is dropped
            // as already present. A renamed book that matches no entry, by name or by exact
            // components, is appended after the collection.
            if (ids.contains(itemKey(m) + "|" + m.getHoverName().getString())) continue;
            // Keep group members that the collection doesn't contain.
            boolean dup = false;
            for (ItemStack e : out) {
                if (ItemStack.isSameItemSameComponents(e, m)) {
                    dup = true;
                    break;
                }
            }
            if (!dup) out.add(m);
        }
        return out;
    }

    /** Rotates the representative of the hovered merged cell by {@code dir}; returns whether it rotated. */
    public static boolean rotateMerged(ItemStack hovered, int dir) {
        if (hovered == null || hovered.isEmpty() || dir == 0) return false;
        // Uses the merged cell, or else the stack's component collection. Fewer than two members
        // leave nothing to rotate.
        List<ItemStack> g = mergedCellVariants(hovered, componentVariantsOf(hovered));
        if (g.size() < 2) return false;
        String id = itemKey(hovered);
        // Cell lookup goes through the main tables in merge mode, then the temporary tables.
        String cell = mainTableCell(id);
        if (cell == null) cell = TMP_CELL_OF.get(id);
        if (cell == null) {
            // No cell yet (component variants only): register a cell for this item.
            cell = "C|" + id;
            // The new cell is registered in whichever table set is active, so later lookups in
            // this mode find it.
            Map<String, List<ItemStack>> tv = tablesMergeMode ? NBT_VARIANTS : TMP_VARIANTS;
            Map<String, String> tc = tablesMergeMode ? MERGE_CELL_OF : TMP_CELL_OF;
            tv.put(id, g);
            tc.put(id, cell);
        }
        // The rotation accumulates per cell. Bumping the revision and clearing the hit cache make
        // both the main list and the search hits pick the new representative.
        MERGE_ROTATE.merge(cell, dir, Integer::sum);
        mergeRotateRev++;
        LeiSearchIndex.invalidateHitCache();
        logMergeRotate(cell, g);
        return true;
    }

    /** [Diagnosis] Logs the rotation target of a merged cell. */
    private static void logMergeRotate(String cell, List<ItemStack> g) {
        if (!LeiDiag.enabled()) return;
        // Same index arithmetic as emitMerged, so the log shows the member that will be displayed.
        int i = Math.floorMod(MERGE_ROTATE.getOrDefault(cell, 0), g.size());
        String sig = cell + "/" + i;
        // Repeated rotations that land on the same cell and index are not logged again.
        if (sig.equals(lastRotateDiag)) return;
        lastRotateDiag = sig;
        LeiDiag.info("[LEI诊断] 合并格轮换：{} → 第 {}/{} 个（落点={}，首个={}，两组相同={}）",
                cell, i + 1, g.size(), mergeMemberKey(g.get(i)), mergeMemberKey(g.get(0)),
                mergeMemberKey(g.get(i)).equals(mergeMemberKey(g.get(0))));
    }
    // [Diagnosis] Logs when a hovered item could not be rotated because it is in no merge table.
    public static void logRotateMiss(ItemStack hovered) {
        // Diagnostics only. The signature of id, group size and table size keeps identical misses
        // from flooding the log.
        if (!LeiDiag.enabled() || hovered == null || hovered.isEmpty()) return;
        String id = itemKey(hovered);
        List<ItemStack> g = mainTableVariants(id);
        if (g == null) g = TMP_VARIANTS.get(id);
        int size = tablesMergeMode ? NBT_VARIANTS.size() : TMP_VARIANTS.size();
        String sig = "miss:" + id + "/" + (g == null ? -1 : g.size()) + "/" + size;
        if (sig.equals(lastMissDiag)) return;
        lastMissDiag = sig;
        LeiDiag.info("[LEI诊断] Alt+滚轮未轮换：悬停 {} 不在合并表（该格成员 {}，当前合并表 {} 格）",
                id, g == null ? "无" : g.size(), size);
    }

    private static String lastRotateDiag = "";
    private static String lastMissDiag = "";
    private static final java.util.Set<String> VARIANT_DIAG_ITEMS = new java.util.HashSet<>();

    /** Index of {@code hovered} within its merged cell; -1 when it is not in a merge table. */
    public static int mergedVariantIndex(ItemStack hovered) {
        if (hovered == null || hovered.isEmpty()) return -1;
        String id = itemKey(hovered);
        // Main table first, then the temporary table; no table entry means no index.
        List<ItemStack> g = mainTableVariants(id);
        if (g == null) g = TMP_VARIANTS.get(id);
        if (g == null) return -1;
        // Members are matched by component signature, not by instance.
        String want = mergeMemberKey(hovered);
        for (int i = 0; i < g.size(); i++) {
            if (mergeMemberKey(g.get(i)).equals(want)) { logVariantIndex(hovered, i, g); return i; }
        }
        logVariantIndexMiss(hovered, g);
        return -1;
    }

    /** [Diagnosis] Logs the variant index once per item and index. */
    private static void logVariantIndex(ItemStack hovered, int idx, List<ItemStack> g) {
        if (!LeiDiag.enabled()) return;
        // The set is never cleared, so each item and index pair is logged once per run.
        if (!variantIndexLogged.add(itemKey(hovered) + "#" + idx)) return;
        LeiDiag.info("[LEI诊断] 变体高亮下标：{} → 第 {}/{} 格（当前={}，首个={}，相同={}）",
                itemKey(hovered), idx + 1, g.size(), mergeMemberKey(hovered),
                mergeMemberKey(g.get(0)), mergeMemberKey(hovered).equals(mergeMemberKey(g.get(0))));
    }
    private static final java.util.Set<String> variantIndexLogged = new java.util.HashSet<>();

    /** [Diagnosis] Logs once per item when the hovered stack is not among its cell's members. */
    private static void logVariantIndexMiss(ItemStack hovered, List<ItemStack> g) {
        if (!LeiDiag.enabled()) return;
        // Logged once per item id for the whole run.
        if (!variantIndexMissLogged.add(itemKey(hovered))) return;
        LeiDiag.info("[LEI诊断] 变体高亮下标找不到：{} 不在合并格成员里（成员 {} 个；首个成员 {}）",
                stackKey(hovered), g.size(), g.isEmpty() ? "无" : stackKey(g.get(0)));
    }
    private static final java.util.Set<String> variantIndexMissLogged = new java.util.HashSet<>();

    private static String lastMergeDiag = "";

    /** [Diagnosis] Logs {@code before} → {@code after} counts with the largest cells and families. */
    private static void logMergeDiag(int before, int after, Map<String, List<ItemStack>> groups, Map<String, Integer> familyCount) {
        if (!LeiDiag.enabled()) return;
        StringBuilder fams = new StringBuilder();
        if (familyCount != null) {
            List<Map.Entry<String, Integer>> fe = new ArrayList<>();
            // Lists up to 12 families with more than one member, largest first, with the prefixes
            // rewritten into readable labels.
            for (Map.Entry<String, Integer> e : familyCount.entrySet()) if (e.getValue() > 1) fe.add(e);
            fe.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
            for (int i = 0; i < Math.min(12, fe.size()); i++) {
                fams.append(fe.get(i).getKey().replace("F|", "").replace("B|", "建材·").replace("O|", "矿词·")).append('×')
                    .append(fe.get(i).getValue()).append("; ");
            }
        }
        String sig = before + "/" + after + "/" + fams;
        // Logs only when the before and after counts or the family summary changed.
        if (sig.equals(lastMergeDiag)) return;
        lastMergeDiag = sig;
        List<Map.Entry<String, List<ItemStack>>> top = new ArrayList<>();
        // Up to 8 cells with more than one member, largest first.
        for (Map.Entry<String, List<ItemStack>> e : groups.entrySet()) if (e.getValue().size() > 1) top.add(e);
        top.sort((a, b) -> Integer.compare(b.getValue().size(), a.getValue().size()));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(8, top.size()); i++) {
            sb.append(top.get(i).getKey()).append('×').append(top.get(i).getValue().size()).append("; ");
        }
        LeiDiag.info("[LEI诊断] 合并：{} → {} 项；成员最多的：{}；族：{}",
                before, after, sb.length() == 0 ? "（本列表没有多件同类）" : sb.toString().trim(),
                fams.length() == 0 ? "（未开合并同类 / 没有成族的）" : fams.toString().trim());
    }

    /** Applies the same merging to search hits: one hit per cell, preferring the hit of the cell's representative. */
    public static List<LeiSearchSession.SearchHit> mergeNbtHits(List<LeiSearchSession.SearchHit> raw) {
        boolean byNbt = LeiUiPrefs.isMergeNbt();
        boolean byFamily = LeiUiPrefs.isMergeFamily();
        boolean byBuilding = LeiUiPrefs.isMergeBuilding();
        boolean byOredict = LeiUiPrefs.isMergeOredict();
        // Same switches and pass-through as mergeNbtVariants.
        if ((!byNbt && !byFamily && !byBuilding && !byOredict) || raw == null) return raw;
        Map<String, List<ItemStack>> groups = new LinkedHashMap<>();
        Map<String, String> idCell = new HashMap<>();
        Map<String, String> familyCell = new HashMap<>();
        // Groups the hit stacks with the same family-then-id rules as the main list, so hits fall
        // into the same cells as the displayed list.
        for (LeiSearchSession.SearchHit h : raw) {
            if (h.item() == null) continue;
            ItemStack s = h.item().stack();
            String id = itemKey(s);
            String fam = cellFamilyKey(id, byFamily, byBuilding, byOredict);
            String cell = fam != null ? familyCell.get(fam) : null;
            if (cell == null && byNbt) cell = idCell.get(id);
            if (cell == null) {
                cell = fam != null ? fam : id;
                if (fam != null) familyCell.put(fam, cell);
                idCell.put(id, cell);
                groups.put(cell, new ArrayList<>(1));
            } else idCell.putIfAbsent(id, cell);
            groups.get(cell).add(s);
        }
        // Representatives follow the same rotation as the main list.
        List<ItemStack> reps = emitMerged(groups, null, raw.size(), false);
        Map<String, LeiSearchSession.SearchHit> hitByStack = new HashMap<>();
        for (LeiSearchSession.SearchHit h : raw) {
            // Maps each component signature to its first hit, so a representative can be traced
            // back to the hit that carries it.
            if (h.item() != null) hitByStack.putIfAbsent(mergeMemberKey(h.item().stack()), h);
        }
        // cell → representative
        Map<String, ItemStack> repByCell = new HashMap<>();
        // MERGE_CELL_OF was just refilled from these groups, so each representative's id maps back
        // to its cell.
        for (ItemStack rep : reps) repByCell.put(MERGE_CELL_OF.get(itemKey(rep)), rep);
        List<LeiSearchSession.SearchHit> out = new ArrayList<>(raw.size());
        java.util.Set<String> emittedCells = new java.util.HashSet<>();
        // Walks hits in their original order. Null-item hits stay in place, and each cell is
        // emitted once, at the position of its first hit. Example: hits [A1, B, A2], where A1 and
        // A2 share a cell rotated to A2, give [A2, B].
        for (LeiSearchSession.SearchHit h : raw) {
            if (h.item() == null) { out.add(h); continue; }
            String cell = MERGE_CELL_OF.get(itemKey(h.item().stack()));
            if (cell != null && emittedCells.add(cell)) {
                ItemStack rep = repByCell.get(cell);
                LeiSearchSession.SearchHit pick = rep == null ? null : hitByStack.get(mergeMemberKey(rep));
                out.add(pick != null ? pick : h);
            }
        }
        return out;
    }

    /** Whether any member of the stack's merged cell is pinned. */
    public static boolean mergedGroupPinned(ItemStack s) {
        return mergedGroupAny(s, true);
    }

    /** Like {@link #mergedGroupPinned}, for hidden members. */
    public static boolean mergedGroupHidden(ItemStack s) {
        return mergedGroupAny(s, false);
    }

    private static boolean mergedGroupAny(ItemStack s, boolean pinned) {
        // With all merge switches off, group state is ignored.
        if (!LeiUiPrefs.isMergeNbt() && !LeiUiPrefs.isMergeFamily() && !LeiUiPrefs.isMergeBuilding()
                && !LeiUiPrefs.isMergeOredict()) return false;
        List<ItemStack> g = mergedCellVariants(s, componentVariantsOf(s));
        if (g.isEmpty()) return false;
        // One pinned (or hidden) member is enough to mark the whole cell.
        for (ItemStack m : g) if (pinned ? isPinned(m) : isHidden(m)) return true;
        return false;
    }

    /** Variants of the stack's merged cell; empty when merging is off, or a nav entry is selected and the search text is empty. */
    public static List<ItemStack> nbtVariantsOf(ItemStack s) {
        if (s == null || s.isEmpty()) return List.of();
        // With a nav entry selected and no search text, the list is shown unmerged (displayList
        // passes a nav entry), so no variants are offered.
        if (selectedNav != null && LeiSearchBar.searchText.toString().trim().isEmpty()) return List.of();
        boolean byNbt = LeiUiPrefs.isMergeNbt();
        boolean byFamily = LeiUiPrefs.isMergeFamily();
        boolean byBuilding = LeiUiPrefs.isMergeBuilding();
        boolean byOredict = LeiUiPrefs.isMergeOredict();
        if (!byNbt && !byFamily && !byBuilding && !byOredict) return List.of();
        List<ItemStack> comp = componentVariantsOf(s);
        List<ItemStack> out = mergedCellVariants(s, comp);
        logVariantHit(s, out, byNbt, byFamily, byBuilding, byOredict);
        return out;
    }

    /** Main merge tables; only consulted in merge mode. */
    private static List<ItemStack> mainTableVariants(String id) {
        // Returns null outside merge mode, so tables left over from an earlier merged list are
        // ignored.
        return tablesMergeMode ? NBT_VARIANTS.get(id) : null;
    }
    private static String mainTableCell(String id) {
        return tablesMergeMode ? MERGE_CELL_OF.get(id) : null;
    }

    /** Members of the item's merged cell, else its component collection; empty for single items. */
    private static List<ItemStack> mergedCellVariants(ItemStack s, List<ItemStack> comp) {
        String id = itemKey(s);
        List<ItemStack> g = mainTableVariants(id);
        if (g == null) g = TMP_VARIANTS.get(id); // temporary table outside merge mode
        // Table groups need at least two members; otherwise the component collection is used, e.g.
        // every potion for a lone potion.
        if (g != null && g.size() >= 2) return g;
        if (comp.size() >= 2) return comp;
        return List.of();
    }

    /** [Diagnosis] Logs the variant lookup once per item: table hit, cell, collection size, switches and component encoding length. */
    public static void logVariantHit(ItemStack s, List<ItemStack> out, boolean byNbt, boolean byFamily, boolean byBuilding, boolean byOredict) {
        if (!LeiDiag.enabled() || s == null || s.isEmpty()) return;
        String id = itemKey(s);
        // The set is never cleared, so each item id is logged once per run.
        if (!VARIANT_DIAG_ITEMS.add(id)) return;
        List<ItemStack> g = mainTableVariants(id);
        if (g == null) g = TMP_VARIANTS.get(id);
        String nbt = g == null ? "未命中" : "命中×" + g.size();
        boolean hasCell = mainTableCell(id) != null || TMP_CELL_OF.containsKey(id);
        String ck = componentCollectionKey(s);
        int cs = ck == null ? -1 : componentVariantsOf(s).size();
        String enc = CloudData.encodeComponents(s);
        LeiDiag.info("[LEI诊断] 变体取值：{} 合并表=" + nbt + " 代表格=" + (hasCell ? "有" : "无")
                + " 集合键={} 集合×{} 变体×{} 开关={}/{}/{}/{} 组件编码={}",
                id, ck == null ? "无" : ck, cs, out.size(), byNbt, byFamily, byBuilding, byOredict,
                enc == null ? "null（组件编不出来 ⇒ 云匣/匣藏也会丢组件）" : enc.length() + " 字符");
    }

    /** Identity of a cell member: its component signature. */
    private static String mergeMemberKey(ItemStack s) {
        return LeiSearchIndex.componentSig(s);
    }

    /** Items of the stack's component collection, or empty. */
    private static List<ItemStack> componentVariantsOf(ItemStack s) {
        // Unlike hasComponentVariants, this includes spawn eggs, so hovering a spawn egg can still
        // cycle its collection.
        String key = componentCollectionKey(s);
        return key == null ? List.of() : LeiSearchIndex.collectionItems(key);
    }

    /** Whether the stack has component variants to cycle (enchanted books, potions, tipped arrows); spawn eggs excluded. */
    public static boolean hasComponentVariants(ItemStack s) {
        if (s == null || s.isEmpty()) return false;
        String key = componentCollectionKey(s);
        // Spawn eggs are excluded here, so emitMerged does not expand them into the egg
        // collection.
        return key != null && !"spawn_eggs".equals(key);
    }

    private static String componentCollectionKey(ItemStack s) {
        Item it = s.getItem();
        if (it == Items.ENCHANTED_BOOK) return "enchanted_books";
        if (it == Items.POTION || it == Items.SPLASH_POTION || it == Items.LINGERING_POTION) return "potions";
        if (it == Items.TIPPED_ARROW) return "tipped_arrows";
        if (it instanceof SpawnEggItem) return "spawn_eggs";
        return null;
    }

    static List<ItemStack> dropHidden(List<ItemStack> src) {
        // The cache check comes first: the same source at the same hidden revision returns the
        // earlier output. An empty hidden list or empty source returns the input as it is, without
        // caching.
        if (src == lastDropSrc && lastDropRev == hiddenRevision()) return lastDropOut;
        if (hiddenItems.isEmpty() || src.isEmpty()) {
            return src;
        }
        List<ItemStack> out = new ArrayList<>(src.size());
        for (ItemStack s : src) {
            if (!isHidden(s)) out.add(s);
        }
        lastDropSrc = src;
        lastDropOut = out;
        lastDropRev = hiddenRevision();
        return out;
    }

    /** Pins or unpins the stack's item; new pins go first, capped at MAX_PINNED. */
    public static void togglePinned(ItemStack s) {
        // Unpinning removes the id. Pinning inserts it at the front and trims the oldest from the
        // end.
        String k = itemKey(s);
        if (pinnedItems.remove(k)) {
            markPinnedChanged();
            return;
        }
        pinnedItems.add(0, k);
        while (pinnedItems.size() > MAX_PINNED) {
            pinnedItems.remove(pinnedItems.size() - 1);
        }
        markPinnedChanged();
    }

    // Pinned items first (in pin order, first matching stack each), then the rest; cached per source list and pin revision.
    static List<ItemStack> pinFirst(List<ItemStack> src) {
        // Example: pins [b, a] and source [a1, c, b1, a2] give [b1, a1, c]. Each pinned id keeps
        // only its first stack, so a2 is dropped. With no pins, the source is returned without
        // caching.
        if (src == lastPinSrc && lastPinRev == pinVersion) return lastPinOut;
        if (pinnedItems.isEmpty()) {
            return src;
        }
        Set<String> pinSet = new HashSet<>(pinnedItems);
        Map<String, ItemStack> firstMatch = new HashMap<>();
        for (ItemStack s : src) {
            String k = itemKey(s);
            if (pinSet.contains(k)) firstMatch.putIfAbsent(k, s);
        }
        List<ItemStack> out = new ArrayList<>(src.size());
        Set<String> added = new HashSet<>();
        for (String k : pinnedItems) {
            // A pin id listed twice is emitted once.
            if (!added.add(k)) continue;
            ItemStack s = firstMatch.get(k);
            if (s != null) out.add(s);
        }
        for (ItemStack s : src) {
            if (!pinSet.contains(itemKey(s))) out.add(s);
        }
        lastPinSrc = src;
        lastPinOut = out;
        lastPinRev = pinVersion;
        return out;
    }

    /** Pinned hits first, in the same order as pinFirst. */
    static List<LeiSearchSession.SearchHit> pinFirstHits(List<LeiSearchSession.SearchHit> src) {
        // Same ordering as pinFirst, but uncached. Null-item hits stay among the rest.
        if (pinnedItems.isEmpty()) {
            return src;
        }
        Set<String> pinSet = new HashSet<>(pinnedItems);
        Map<String, LeiSearchSession.SearchHit> firstMatch = new HashMap<>();
        for (LeiSearchSession.SearchHit h : src) {
            if (h.item() == null) continue;
            String k = itemKey(h.item().stack());
            if (pinSet.contains(k)) firstMatch.putIfAbsent(k, h);
        }
        List<LeiSearchSession.SearchHit> out = new ArrayList<>(src.size());
        Set<String> added = new HashSet<>();
        for (String k : pinnedItems) {
            if (!added.add(k)) continue;
            LeiSearchSession.SearchHit h = firstMatch.get(k);
            if (h != null) out.add(h);
        }
        for (LeiSearchSession.SearchHit h : src) {
            if (h.item() != null && pinSet.contains(itemKey(h.item().stack()))) continue;
            out.add(h);
        }
        return out;
    }

    // Unique stacks of one mod's tabs.
    static List<ItemStack> modItems(String modId) {
        // Deduplicates across the mod's tabs by item plus components. Unlike modsItems, hidden
        // items are kept.
        List<ItemStack> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<CreativeModeTab> ts = tabs();
        for (int i = 1; i < ts.size(); i++) {
            CreativeModeTab t = ts.get(i);
            if (modIdOf(t).equals(modId)) {
                for (ItemStack s : tabItems(t)) {
                    String k = stackKey(s);
                    if (seen.add(k))
                        out.add(s);
                }
            }
        }
        return out;
    }

    /** Unique stacks of the given mods' tabs, hidden items dropped. */
    static List<ItemStack> modsItems(java.util.Set<String> modIds) {
        List<ItemStack> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        List<CreativeModeTab> ts = tabs();
        for (int i = 1; i < ts.size(); i++) {
            CreativeModeTab t = ts.get(i);
            // Skip the synthetic all-tabs entry.
            if (t != allTabsTab() && modIds.contains(modIdOf(t))) {
                for (ItemStack s : tabItems(t)) {
                    String k = stackKey(s);
                    if (seen.add(k))
                        out.add(s);
                }
            }
        }
        // Hidden items are removed here, and displayList runs dropHidden again on the filtered
        // result.
        return dropHidden(out);
    }

    static void moveRailEntry(List<NavEntry> navs, int from, int to) {
        // Both indices must be in range. The entry is removed and inserted at the target as given;
        // unlike moveFavorite, the index is not shifted.
        if (from < 0 || from >= navs.size() || to < 0 || to >= navs.size() || from == to) return;
        NavEntry e = navs.remove(from);
        navs.add(to, e);
        if (navMode == 12) {
            // Favorites: rewrite FAVORITES in the new order.
            FAVORITES.clear();
            // Mode entries, such as the back entry, are skipped because only FavoritesEntry data
            // is collected.
            for (NavEntry n : navs) {
                if (n.data() instanceof FavoritesEntry fe) FAVORITES.add(fe);
            }
        } else {
            // Other modes: store the order for this mode.
            List<String> order = new ArrayList<>();
            for (NavEntry n : navs) {
                String k = railKeyOf(n);
                if (k == null) return; // key not persistable, give up this drag
                order.add(k);
            }
            railOrder.put(navMode, order);
        }
    }

    /** Whether the cloud backpack holds this item. */
    public static boolean hasInventory(ItemStack stack) {
        // An item counts as held only when the backpack count for it is positive.
        return stack != null && !stack.isEmpty() && LeiCloud.countOf(stack) > 0;
    }

    /** Whether the materials to craft this item are available. */
    static boolean hasCraftable(ItemStack stack) {
        return stack != null && !stack.isEmpty() && LeiCloud.hasCraftMaterials(stack);
    }

    /** Takes one item, or up to a stack of 64 when {@code whole}, from the backpack. */
    public static void takeFromBackpack(ItemStack stack, boolean whole) {
        if (stack == null || stack.isEmpty()) return;
        // A single-count copy is used so the lookup and the take ignore the displayed stack size.
        ItemStack template = stack.copy();
        template.setCount(1);
        long total = LeiCloud.countOf(template);
        if (total <= 0) return;
        // Example: 100 held with whole gives 64, 10 held with whole gives 10, and without whole
        // gives 1.
        int remaining = whole ? (int) Math.min(64L, total) : 1;
        LeiCloud.takeByStack(template, remaining);
    }

    /** Takes the item from the backpack when it is there, otherwise through debug mode. */
    public static void takeDisplayItem(ItemStack stack, boolean whole) {
        if (stack == null || stack.isEmpty()) return;
        // Items the backpack holds come from it; anything else goes through debug mode.
        if (hasInventory(stack)) {
            takeFromBackpack(stack, whole);
            return;
        }
        LeiDebugMode.take(stack, whole);
    }

    /** [Bench] Runs the display chain up to {@code runs} times within {@code budgetNanos};
     *  returns {size, runs done, cached pinFirst hits, elapsed ns}. */
    public static long[] benchRunDisplayChain(boolean viaViewExit, int runs, long budgetNanos) {
        long t0 = System.nanoTime();
        long hits = 0;
        long size = 0;
        int done = 0;
        List<ItemStack> prev = null;
        // Stops at the run count or when the time budget is used up, whichever comes first.
        while (done < runs && System.nanoTime() - t0 < budgetNanos) {
            List<ItemStack> raw = viaViewExit ? LeiSearchIndex.allFilteredItemsView() : LeiSearchIndex.allFilteredItems();
            List<ItemStack> src = pinFirst(dropHidden(raw));
            // A repeated instance from pinFirst shows that the dropHidden and pinFirst caches were
            // reused.
            if (done > 0 && src == prev) hits += 1;
            prev = src;
            size = finishDisplay(src, false).size();
            done += 1;
        }
        return new long[] {size, done, hits, (System.nanoTime() - t0)};
    }

    /** [Bench] Time of each display chain step plus componentSig over all items, in ns: {raw, drop, pin, finish, sig}. */
    public static long[] benchChainSegments(int runs) {
        long tRaw = 0, tDrop = 0, tPin = 0, tFin = 0;
        for (int i = 0; i < runs; i++) {
            long t0 = System.nanoTime();
            List<ItemStack> raw = LeiSearchIndex.allFilteredItems();
            long t1 = System.nanoTime();
            List<ItemStack> dropped = dropHidden(raw);
            long t2 = System.nanoTime();
            List<ItemStack> pinned = pinFirst(dropped);
            long t3 = System.nanoTime();
            finishDisplay(pinned, false);
            long t4 = System.nanoTime();
            tRaw += t1 - t0;
            tDrop += t2 - t1;
            tPin += t3 - t2;
            tFin += t4 - t3;
        }
        // The signature timing runs separately over one fetched list, runs times over every item.
        List<ItemStack> probe = LeiSearchIndex.allFilteredItems();
        long s0 = System.nanoTime();
        for (int i = 0; i < runs; i++) {
            for (ItemStack s : probe) LeiSearchIndex.componentSig(s);
        }
        long tSig = System.nanoTime() - s0;
        return new long[] {tRaw, tDrop, tPin, tFin, tSig};
    }

    /** [Bench] Runs displayList without mods or nav; returns {size, runs done, changed results, elapsed ns}. */
    public static long[] benchDisplayListRuns(int runs, long budgetNanos) {
        long t0 = System.nanoTime();
        List<ItemStack> prev = null;
        long changes = 0;
        int done = 0;
        long size = 0;
        while (done < runs && System.nanoTime() - t0 < budgetNanos) {
            List<ItemStack> out = displayList(java.util.Set.of(), null);
            // Counts runs whose result was a different list instance from the previous run, i.e.
            // where the caches did not return the same list.
            if (done > 0 && out != prev) changes += 1;
            prev = out;
            size = out.size();
            done += 1;
        }
        return new long[] {size, done, changes, (System.nanoTime() - t0)};
    }

    // Per-source caches for dropHidden and pinFirst, valid while the revision is unchanged.
    private static List<ItemStack> lastDropSrc = null, lastDropOut = null;
    private static int lastDropRev = -1;
    private static List<ItemStack> lastPinSrc = null, lastPinOut = null;
    private static int lastPinRev = -1;

    // Cache of the pinned-on-top combined list for the same base list and pin revision.
    private static List<ItemStack> lastCombinedSrc = null, lastCombinedOut = null;
    private static int lastCombinedPinRev = -1;

    private static List<ItemStack> pinnedCombinedCached(List<ItemStack> base) {
        // Returns null on a miss, so displayList builds the combined list again.
        return base == lastCombinedSrc && lastCombinedPinRev == pinVersion ? lastCombinedOut : null;
    }
    private static void rememberPinnedCombined(List<ItemStack> base, List<ItemStack> out) {
        lastCombinedSrc = base; lastCombinedOut = out; lastCombinedPinRev = pinVersion;
    }

    private static List<ItemStack> lastMergeSrc = null;
    private static Map<String, List<ItemStack>> lastMergeGroups = null;
    private static Map<String, Integer> lastMergeFamilyCount = null;
    /**
     * Starts at -1, which no switch mask (0 to 15) equals, so the first merge always groups.
     */
    private static int lastMergeSig = -1;

    private static int mergeSwitchSig() {
        // Bit mask of the merge switches.
        int s = LeiUiPrefs.isMergeNbt() ? 1 : 0;
        s = (s << 1) | (LeiUiPrefs.isMergeFamily() ? 1 : 0);
        s = (s << 1) | (LeiUiPrefs.isMergeBuilding() ? 1 : 0);
        s = (s << 1) | (LeiUiPrefs.isMergeOredict() ? 1 : 0);
        return s;
    }
}

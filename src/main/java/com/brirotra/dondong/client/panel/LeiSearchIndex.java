/*
 * Keeps a lazily built index of creative-tab item stacks, deduplicated by component signature, and
 * answers the panel's text, mod and tag searches over it, along with the filter-dimension, color,
 * tier, rarity and tag axes. searchHits compares the query signature (text, mode, mod and
 * dimension sets, merge flags) with the last one to reuse cached hits, and otherwise routes to
 * module, creature or item-zone search. passFilter checks items against recipe tables scanned once
 * from the recipe manager. All state is static and rebuilt on demand; invalidateWorldCaches drops
 * it, and beginFilterScope must be paired with endFilterScope.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.codex.CodexEntry;
import com.brirotra.dondong.client.compat.ModSearchAliases;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.lei.LeiEffectMeta;
import com.brirotra.dondong.client.lei.LeiEnchantMeta;
import com.brirotra.dondong.client.lei.LeiMetaBridge;
import com.brirotra.dondong.client.lei.LeiMetaEngine;
import com.brirotra.dondong.client.lei.LeiObservation;
import com.brirotra.dondong.client.lei.LeiPotionMeta;
import com.brirotra.dondong.client.recipe.LeiRecipeCache;
import com.brirotra.dondong.client.state.LeiUiPrefs;
import com.brirotra.dondong.lei.data.AttrValue;
import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.data.MetaEntry;
import com.brirotra.dondong.lei.query.LeiPrefixAliases;
import com.brirotra.dondong.lei.query.LeiTagPattern;
import com.mojang.datafixers.util.Pair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.slf4j.LoggerFactory;

/**
 * LEI 面板的物品搜索索引、检索与过滤状态。
 */
public final class LeiSearchIndex {

    /**
     * All members are static, so the class is never instantiated.
     */
    private LeiSearchIndex() {}

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("LEI");

    /** 上次检索的签名（查询词/模组/维度），与 cachedMergeFlags 一起判定命中缓存能否复用。 */
    static String lastSearchQuery = "";
    static String lastSearchFilterMod = null;
    /** 上次检索的模组收束。 */
    static java.util.Set<String> lastSearchMods = null;
    /**
     * Holds a HashSet copy of the dimension selection taken when a search ran. Objects.equals
     * against it means a null value (no search yet, or after world invalidation) never matches, so
     * the next search recomputes.
     */
    static java.util.Set<String> lastSearchDims = null;
    /** 上次结果所用的合并设置指纹。 */
    private static int cachedMergeFlags = -1;
    /** 命中结果缓存。 */
    public static java.util.List<LeiSearchSession.SearchHit> cachedSearchHits = null;
    /** 物品搜索索引（按需构建，世界缓存失效时清）。 */
    static List<LeiSearchSession.SearchEntry> searchIndex = null;
    /** 上次检索用的检索方式（dim）。 */
    private static int lastSearchDim = 0;

    /** 索引世代：世界缓存失效时自增。 */
    public static int indexRevision() { return indexRev; }

    /**
     * Bumped by invalidateWorldCaches. allFilteredItemsView compares it with cachedAllFilteredRev,
     * so a new world forces a recompute even when dimensions, mods and merge flags are unchanged.
     */
    private static int indexRev = 0;
    // allFilteredItemsView 的结果缓存，按 (indexRev, 过滤维, 模组收束, 合并标志) 校验。
    private static java.util.List<net.minecraft.world.item.ItemStack> cachedAllFiltered = null;
    private static java.util.Set<String> cachedAllFilteredDims = null;
    private static java.util.Set<String> cachedAllFilteredMods = null;
    /**
     * The -1 sentinels can never match: indexRev starts at 0 and only grows, and mergeFlagSig is
     * between 0 and 15.
     */
    private static int cachedAllFilteredRev = -1;
    private static int cachedAllFilteredMerge = -1;
    /**
     * Packs the four merge toggles into one bit each. For example, NBT merge plus oredict merge
     * gives 1 | 8 = 9. Any toggle change alters the value, which invalidates both the hit cache
     * and the filtered-items view.
     */
    private static int mergeFlagSig() {
        // 只取 LeiUiPrefs 中的 merge* 标志作为指纹。
        return (LeiUiPrefs.isMergeNbt() ? 1 : 0)
                | (LeiUiPrefs.isMergeFamily() ? 2 : 0)
                | (LeiUiPrefs.isMergeBuilding() ? 4 : 0)
                | (LeiUiPrefs.isMergeOredict() ? 8 : 0);
    }
    /** 使命中缓存失效。 */
    public static void invalidateHitCache() {
        // Nulling is enough to defeat the fast path in searchHits, because that path needs
        // cachedSearchHits to be non-null even when the whole query signature matches.
        cachedSearchHits = null;
    }

    /**
     * Kind is read at p.length - 2 and pool at p.length - 1, so both lookups keep working if rows
     * gain extra columns after the name.
     */
    static final int PREFIX_TAIL = 2; // 每行末尾的 kind 与 pool 两列
    /** 前缀表：name, kind, pool。 */
    private static final String[][] PREFIXES = {
            // name, kind, pool
            {"cl", "item",     "cl"},   // 颜色
            {"ti", "item",     "ti"},   // 等级
            {"cp", "item",     "cp"},   // 组件
            {"ar", "item",     ""},     // 盔甲（按数值，无池）
            {"attack", "item", ""},     // 攻击（按数值，无池）
            {"attack", "creature", ""}, // 生物攻击（按数值，无池）
            {"rr", "item",     "rr"},   // 稀有度
            {"drop", "creature", ""},   // 掉落（无池）
            {"hp", "creature",   ""}    // 生命值
    };
    /**
     * Returns the live PREFIXES array itself, so any write through it changes every later prefix
     * lookup.
     */
    static String[][] prefixTable() { return PREFIXES; }
    private static boolean chineseUi() { return LeiLang.isChinese(); }
    /** 返回输入词命中的前缀名，否则 null。 */
    static String matchPrefix(String t) {
        // The result depends on the UI-language flag passed to LeiPrefixAliases, so the same token
        // can resolve differently after a language switch.
        return LeiPrefixAliases.match(t, chineseUi());
    }

    /** 补全候选缓存，界面语言变化时重建。 */
    private static String[][] prefixCompletionCache = null;
    private static String prefixCompletionLang = "";

    /**
     * Copies the alias rows into a new list so that appending the extra row does not modify the
     * list returned by LeiPrefixAliases.completions.
     */
    private static String[][] buildPrefixCompletions() {
        java.util.List<String[]> rows = LeiPrefixAliases.completions(chineseUi());
        java.util.List<String[]> out = new java.util.ArrayList<>(rows);
        // 始终补充 lei: 前缀。
        out.add(new String[]{"lei", "lei:"});
        return out.toArray(new String[0][]);
    }

    /** 补全候选映射（name → 追加后缀）。 */
    static String[][] prefixCompletions() {
        // The cache is keyed on the language code. Switching language rebuilds the rows once, and
        // later calls in the same language return the same array.
        String lang = LeiLang.langCode();
        if (prefixCompletionCache == null || !lang.equals(prefixCompletionLang)) {
            prefixCompletionLang = lang;
            prefixCompletionCache = buildPrefixCompletions();
        }
        return prefixCompletionCache;
    }

    /** 该前缀名是否属于给定族（kind）。 */
    static boolean prefixKind(String name, String kind) {
        // A null name returns false, so passing matchPrefix's null result for a non-prefix word is
        // harmless.
        if (name == null || kind == null) return false;
        // Every row is checked instead of stopping at the first name match, because "attack"
        // appears twice with kinds item and creature and must answer true for both.
        for (String[] p : PREFIXES)
            if (p[0].equals(name) && kind.equals(p[p.length - PREFIX_TAIL])) return true;
        return false;
    }

    /** 任意别名 → 规范前缀名；未知名原样返回。 */
    static String canonicalPrefix(String name) {
        // The ':' is appended because LeiPrefixAliases.match expects the typed form "name:". An
        // empty name gives "", and an unrecognised alias comes back unchanged.
        if (name == null || name.isEmpty()) return "";
        String canonical = LeiPrefixAliases.match(name + ":", chineseUi());
        return canonical == null ? name : canonical;
    }

    /** 按名取该前缀的值池（ti/rr/…），无则 null。 */
    static String prefixPool(String name) {
        // The first row with a matching name wins. ar, attack, drop and hp give "" (no value
        // pool), which callers can tell apart from null, meaning the name is not in PREFIXES.
        for (String[] p : PREFIXES)
            if (p[0].equals(name)) return p[p.length - 1];
        return null;
    }

    /** 是否为已登记的前缀名。 */
    static boolean isRegisteredPrefix(String name) {
        // Uses the same "name:" probe as canonicalPrefix, so a name counts as registered when any
        // alias form of it resolves under the current UI language.
        return name != null && !name.isEmpty()
                && LeiPrefixAliases.match(name + ":", chineseUi()) != null;
    }

    /** 按前缀族取可枚举的值；不可枚举时返回空。 */
    static java.util.List<String> prefixValues(String prefix) {
        java.util.List<String> out = new java.util.ArrayList<>();
        switch (prefix) {
            case "cl": out.addAll(COLORS); break;
            // Only w[0], the English key of each tier row, becomes a candidate. The contains check
            // keeps a key listed once even if the alias table repeats a row.
            case "ti": {
                // 取各 tier 的 key 作候选值（避免重复）。
                for (String[] w : tierAliases()) if (!out.contains(w[0])) out.add(w[0]);
                break;
            }
            // Rarity candidates follow RARITIES order: common, uncommon, rare, epic.
            case "rr": for (RarityDef r : RARITIES) out.add(r.key()); break;
            // Numeric prefixes (ar, attack, hp) and pool-less ones have no finite value set, so
            // they give an empty list.
            default:   break;
        }
        return out;
    }

    /** 值的界面显示名：英文界面原样返回；中文界面下 cl/rr/ti 取本地化名。 */
    public static String valueText(String prefix, String value) {
        if (value == null || value.isEmpty()) return "";
        // On an English UI every value is shown raw, including color and tier keys such as
        // light_blue.
        if (!LeiLang.isChinese()) return value;
        if ("cl".equals(prefix))
            return LeiLang.getOr("gui.lazy_enough_items.lei.color." + value, value);
        if ("rr".equals(prefix)) {
            // An unknown rarity value has no RarityDef and is shown as typed rather than looked
            // up.
            RarityDef def = rarityDef(value);
            return def == null ? value : LeiLang.getOr(def.nameKey(), value);
        }
        if ("ti".equals(prefix))
            return LeiLang.getOr("gui.lazy_enough_items.lei.tier." + value, value);
        return value;
    }

    /**
     * 查询中是否有词（剥去 '-' 后）的前缀属于生物族；结果按上次查询缓存。
     */
    public static boolean creatureQuery(String q) {
        if (q == null || q.isEmpty()) return false;
        // A single-entry cache of the last query. The cheap length test runs before the
        // case-insensitive compare, and a different query overwrites the remembered pair.
        if (creatureQueryKey != null && creatureQueryKey.length() == q.length()
                && q.equalsIgnoreCase(creatureQueryKey))
            return creatureQueryValue;
        boolean hit = false;
        // The query is lowercased before tokenizing, so prefix matching sees lowercase tokens.
        for (String t : tokenize(q.toLowerCase(Locale.ROOT))) {
            // The length > 1 guard keeps a lone "-" as it is instead of stripping it to an empty
            // token.
            String test = t.length() > 1 && t.startsWith("-") ? t.substring(1) : t;
            if (prefixKind(matchPrefix(test), "creature")) { hit = true; break; }
        }
        creatureQueryKey = q;
        creatureQueryValue = hit;
        return hit;
    }
    private static String creatureQueryKey = null;
    private static boolean creatureQueryValue = false;

    // —— 过滤维 ——
    /** 可选过滤维键与对应文案 key。 */
    public static final String[] FILTER_KEYS = {
            "synthesis", "recipes", "entity", "placement", "stackable"};
    /**
     * Parallel to FILTER_KEYS: the label at index i belongs to the key at index i, so both arrays
     * must be edited together.
     */
    public static final String[] FILTER_LABELS = {
            "gui.lazy_enough_items.lei.dim_synthesis", "gui.lazy_enough_items.lei.dim_recipes",
            "gui.lazy_enough_items.lei.dim_entity", "gui.lazy_enough_items.lei.dim_placement",
            "gui.lazy_enough_items.lei.dim_stackable"};
    /** 已启用的过滤键（按启用顺序）。 */
    public static final java.util.List<String> ACTIVE_FILTERS = new java.util.ArrayList<>();
    /** 过滤状态修订号：ACTIVE_FILTERS 增删时自增。 */
    private static int filtersVersion = 0;
    /**
     * Callers that change ACTIVE_FILTERS without toggleFilter must call this, or filtersRevision
     * will not reflect the change when the list size stays the same.
     */
    public static void markFiltersChanged() { filtersVersion++; }
    /** 过滤状态签名：修订号 + 当前启用数。 */
    static int filtersRevision() { return filtersVersion * 31 + ACTIVE_FILTERS.size(); }
    /** 组件集合内物品 id 缓存（世界缓存失效时清）。 */
    private static java.util.Set<String> collectionItemIds = null;
    /**
     * Drops everything derived from the current world's registries, recipes and stacks. WORD_CN,
     * the alias tables, componentTextCache and the prefix completions are language- or
     * resource-derived and survive. lastSearchQuery also survives, but nulling cachedSearchHits
     * already disables the fast path in searchHits.
     */
    public static void invalidateWorldCaches() {
        indexRev++;
        // 跨世界的 ItemStack 引用已陈旧，签名缓存一并清空。
        COMPONENT_SIG_CACHE.clear();
        // cachedAllFilteredMods is left as it is; resetting the revision to -1 alone is enough to
        // make allFilteredItemsView recompute.
        cachedAllFiltered = null; cachedAllFilteredDims = null;
        cachedAllFilteredRev = -1; cachedAllFilteredMerge = -1;
        // Nulling the index makes the next index(), searchHits or axis lookup rebuild it from the
        // current tabs.
        searchIndex = null;
        TAGS = null;
        modsWithItems = null;
        // TAG_CN is a final map, so it is cleared in place rather than replaced.
        TAG_CN.clear();
        collectionItemIds = null;
        LeiCollections.invalidateWorldCaches();
        craftableItems = null;
        craftableByNs = null;
        specialRecipes = null;
        specialByNs = null;
        placeableItems = null;
        modItemIds = null;
        LeiEntityDimQuery.invalidateWorldCaches();
        cachedModsWithNonPlaceable = null;
        cachedModsWithNonStackable = null;
        LeiBiomeQuery.invalidateWorldCaches();
        cachedSearchHits = null;
        lastSearchFilterMod = null;
        lastSearchMods = null;
        lastSearchDims = null;
        lastSearchDim = 0;
    }
    /** tag 中文名缓存（官方 lang 优先，其次词表拼接）。 */
    private static final Map<String, String> TAG_CN = new HashMap<>();
    /** 物品 Tag 定义。 */
    public record TagDef(String key, String cn, ItemStack icon) {}

    /** 取 lang 中 tag.item.<ns>.<path> 的译名；无则 null。 */
    private static String officialTagName(ResourceLocation loc) {
        // Slashes in the path become dots. For example, tag c:ingots/iron looks up
        // "tag.item.c.ingots.iron".
        String key = "tag.item." + loc.getNamespace() + "." + loc.getPath().replace('/', '.');
        return LeiLang.getOrNull(key);
    }
    /** 物品 Tag 定义缓存（世界缓存失效时清）。 */
    private static java.util.List<TagDef> TAGS = null;

    // tag 路径词 → 中文（由 tag_words.txt 加载，重复词后者覆盖）。
    private static final Map<String, String> WORD_CN = new HashMap<>();
    private static boolean tagWordsLoaded = false;

    /**
     * Builds the index on first use and returns the shared list itself.
     */
    public static java.util.List<LeiSearchSession.SearchEntry> index() {
        if (searchIndex == null) buildSearchIndex();
        return searchIndex;
    }

    /** 有物品的模组 modid 列表（首项 "minecraft"，余按 modid 排序）缓存。 */
    private static java.util.List<String> modsWithItems = null;
    public static java.util.List<String> modsWithItems() {
        if (modsWithItems == null) {
            // The TreeSet sorts mod ids and drops duplicates. Blank or null mod ids never enter
            // the list.
            java.util.TreeSet<String> set = new java.util.TreeSet<>();
            for (LeiSearchSession.SearchEntry e : index())
                if (e.modId() != null && !e.modId().isEmpty()) set.add(e.modId());
            java.util.List<String> out = new java.util.ArrayList<>(set.size());
            // "minecraft" moves to the front only if some indexed item has that namespace;
            // otherwise the list is just the sorted ids.
            if (set.remove("minecraft")) out.add("minecraft");
            out.addAll(set);
            modsWithItems = out;
        }
        return modsWithItems;
    }

    /** 物品签名：注册名 + 全量组件串；按 ItemStack 引用缓存，超上限整表清空。 */
    static String componentSig(ItemStack s) {
        // Keyed by object identity, so equal stacks held as separate objects each compute their
        // own string. Only the resulting strings are compared for deduplication.
        String hit = COMPONENT_SIG_CACHE.get(s);
        if (hit != null) return hit;
        // The signature is the registry id, a '|', then the string form of the full component map.
        // Two stacks of the same item with different components therefore get different
        // signatures.
        String sig = BuiltInRegistries.ITEM.getKey(s.getItem()) + "|" + s.getComponents();
        // When the cache reaches 65536 entries it is wiped in one go rather than trimmed, and this
        // insert starts the new table.
        if (COMPONENT_SIG_CACHE.size() >= COMPONENT_SIG_CACHE_MAX) COMPONENT_SIG_CACHE.clear();
        COMPONENT_SIG_CACHE.put(s, sig);
        return sig;
    }
    private static final IdentityHashMap<ItemStack, String> COMPONENT_SIG_CACHE = new IdentityHashMap<>();
    private static final int COMPONENT_SIG_CACHE_MAX = 65536;

    static void clearComponentSigCache() { COMPONENT_SIG_CACHE.clear(); }

    /** 原版创造模式搜索标签页；无则 null。 */
    private static CreativeModeTab vanillaSearchTab() {
        // Returns the first tab of type SEARCH in CreativeModeTabs.allTabs order.
        for (CreativeModeTab t : CreativeModeTabs.allTabs())
            if (t.getType() == CreativeModeTab.Type.SEARCH) return t;
        return null;
    }

    /**
     * Fills searchIndex from scratch. Each distinct componentSig is kept once, together with its
     * source tab and its position in that tab.
     */
    static void buildSearchIndex() {
        long tx = System.currentTimeMillis();
        searchIndex = new ArrayList<>();
        java.util.Set<String> seenSig = new HashSet<>();
        int books = 0;                 // 收录的附魔书数（仅用于日志）
        // Copied into a new list so that appending the search tab does not change the list
        // returned by LeiItemSource.tabs().
        java.util.List<CreativeModeTab> ts = new java.util.ArrayList<>(LeiItemSource.tabs());
        CreativeModeTab search = vanillaSearchTab();
        // The search tab goes last, so a stack already seen in a regular tab keeps that tab. The
        // search tab only adds signatures no earlier tab gave.
        if (search != null) ts.add(search);
        // Scanning starts at position 1 of the combined list, so the element at position 0 is
        // never read.
        for (int i = 1; i < ts.size(); i++) {
            CreativeModeTab t = ts.get(i);
            boolean fromSearchTab = t.getType() == CreativeModeTab.Type.SEARCH;
            java.util.List<ItemStack> tabItems = LeiItemSource.tabItems(t);
            for (int j = 0; j < tabItems.size(); j++) {
                ItemStack s = tabItems.get(j);
                if (s.isEmpty()) continue;
                // The hover name includes renamed or custom display names, which is what text
                // search later matches.
                String display = s.getHoverName().getString();  // 含自定义物品名
                String sig = componentSig(s);
                // 按签名去重，同一物品只收一次。
                if (seenSig.add(sig)) {
                    if (s.is(Items.ENCHANTED_BOOK)) books++;
                    String reg = BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
                    String modId = BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace();
                    // Entries from the search tab are recorded against LeiItemSource.allTabsTab()
                    // instead of the search tab. j is the stack's position inside its own tab's
                    // list.
                    searchIndex.add(new LeiSearchSession.SearchEntry(s, fromSearchTab ? LeiItemSource.allTabsTab() : t, j, display, reg, modId));
                }
            }
        }
        // Shown only in diagnostics. Zero enchanted books means the search tab contributed none.
        LeiDiag.info("[LEI索引] 物品搜索索引构建完成：{} 条（其中附魔书 {} 本 —— 0 = 原版搜索标签页没给，靠集合变体兜底），耗时 {} ms",
                searchIndex.size(), books, System.currentTimeMillis() - tx);
    }

    // —— 检索 ——
    // | 分割多组查询词（逻辑"或"），取各组命中的并集（按物品去重）。
    public static List<LeiSearchSession.SearchHit> searchHits(String query) {
        // Trimmed and lowercased, so "Iron " and "iron" share one cache signature.
        String q = query.trim().toLowerCase(Locale.ROOT);
        // The mod and dimension selections are copied into HashSets so later changes to the live
        // collections cannot alter the remembered signature, and so comparison is by content.
        Set<String> mods = new HashSet<>(activeMods());
        Set<String> dims = new HashSet<>(activeDims());
        // The fast path needs every part of the signature to match: text, search mode, mod set,
        // dimension set, merge flags and a non-null hit list.
        if (q.equals(lastSearchQuery) && dim == lastSearchDim && Objects.equals(mods, lastSearchMods)
                && Objects.equals(dims, lastSearchDims) && cachedSearchHits != null
                && cachedMergeFlags == mergeFlagSig()) {
            // Plain item results are cached before pinning, so pinning is reapplied on each reuse.
            // Module and creature results were stored in final form and are returned as they are.
            if (!LeiSearchBar.isModuleQuery(q) && !creatureQuery(q))
                return LeiItemSource.pinFirstHits(cachedSearchHits);
            return cachedSearchHits;
        }
        // The signature is recorded before any branch, so every path below, including the empty
        // query, updates it.
        rememberSearchSignature(q, mods, dims);
        // A new query resets both result lists to their top.
        searchScrollOffset = 0;
        leiBottomScrollOffset = 0;
        if (searchIndex == null) buildSearchIndex();
        // An empty query gives a new empty list and does not touch the cached hits.
        if (q.isEmpty()) return new ArrayList<>();
        // Module queries are checked before creature queries, so a module query that contains a
        // creature prefix still goes down the module path.
        if (LeiSearchBar.isModuleQuery(q) && moduleKeyword(q).isEmpty())
            return moduleDefaultHits(q, mods, dims);
        if (LeiSearchBar.isModuleQuery(q) && !moduleKeyword(q).isEmpty())
            return moduleKeywordHits(q, moduleKeyword(q), mods, dims);
        if (creatureQuery(q)) return creatureOnlyHits(q);
        // Plain item path: items only, merged by NBT before caching and pinned on return.
        List<LeiSearchSession.SearchHit> hits = itemZoneHits(q, false);
        cachedMergeFlags = mergeFlagSig();
        cachedSearchHits = LeiItemSource.mergeNbtHits(hits);
        return LeiItemSource.pinFirstHits(cachedSearchHits);
    }

    /**
     * Stores the sets by reference. They are the fresh copies made in searchHits, so no other code
     * holds them.
     */
    private static void rememberSearchSignature(String q, Set<String> mods, Set<String> dims) {
        lastSearchQuery = q;
        lastSearchDim = dim;
        lastSearchMods = mods;
        lastSearchDims = dims;
    }

    /** 模块查询无关键词：返回默认模块列表。 */
    private static List<LeiSearchSession.SearchHit> moduleDefaultHits(String q, Set<String> mods, Set<String> dims) {
        // The default module list comes from LeiModuleIndex unchanged. It is cached like any other
        // result, so repeated bare module queries reuse it.
        List<LeiSearchSession.SearchHit> both = LeiModuleIndex.defaultLeiHits();
        rememberSearchSignature(q, mods, dims);
        leiBottomScrollOffset = 0;
        cachedMergeFlags = mergeFlagSig();
        cachedSearchHits = both;
        return both;
    }

    /** 模块查询带关键词：物品命中在前，非物品命中在后；lastLeiSplit 记分界。 */
    private static List<LeiSearchSession.SearchHit> moduleKeywordHits(String q, String kw, Set<String> mods,
            Set<String> dims) {
        // Runs the item search in tag mode, so plain words are treated as lei: terms (see
        // normalizeZoneTerm). Items are merged and pinned here because this combined list is
        // cached as final.
        List<LeiSearchSession.SearchHit> items = LeiItemSource.pinFirstHits(
                LeiItemSource.mergeNbtHits(itemZoneHits(kw, true)));
        List<LeiSearchSession.SearchHit> nonItems = moduleSearchHits(kw, true);
        List<LeiSearchSession.SearchHit> both = new ArrayList<>(items.size() + nonItems.size());
        both.addAll(items);
        both.addAll(nonItems);
        rememberSearchSignature(q, mods, dims);
        // Records where item hits end. For example, 12 item hits and 5 module hits give a list of
        // 17 and a split of 12.
        lastLeiSplit = items.size();
        cachedMergeFlags = mergeFlagSig();
        cachedSearchHits = both;
        return both;
    }

    /** 生物查询：只返回非物品命中。 */
    private static List<LeiSearchSession.SearchHit> creatureOnlyHits(String q) {
        // Creature queries use the whole query with the single-argument module search. A split of
        // 0 marks that no item part comes first.
        List<LeiSearchSession.SearchHit> nonItems = moduleSearchHits(q);
        lastLeiSplit = 0;
        cachedMergeFlags = mergeFlagSig();
        cachedSearchHits = nonItems;
        return nonItems;
    }

    /**
     * Each '|'-separated part is searched on its own and the results are unioned in order of first
     * appearance. For example, "iron | gold" keeps every iron hit, then the gold hits not already
     * present.
     */
    private static List<LeiSearchSession.SearchHit> itemZoneHits(String q, boolean tagMode) {
        List<LeiSearchSession.SearchHit> hits = new ArrayList<>();
        Set<String> seenHits = new LinkedHashSet<>();
        for (String orPart : q.split("\\|")) {
            String sub = normalizeZoneTerm(orPart.trim(), tagMode);
            if (sub.isEmpty()) continue;
            List<LeiSearchSession.SearchHit> part = new ArrayList<>();
            // The search mode picks the matcher. 1 is mod, 2 is tag, and every other value falls
            // back to text search.
            switch (dim) {
                case 1: part.addAll(searchByMod(sub)); break;
                case 2: part.addAll(searchByTag(sub)); break;
                default: part.addAll(searchByText(sub)); break;
            }
            appendUniqueZoneHits(hits, seenHits, part);
        }
        // Precise filters run first, then hidden items and the navigation scope are removed.
        // Truncation runs last so the display cap counts only hits that can actually be shown.
        hits = LeiSearchFilters.preciseFiltered(hits);
        if (!LeiItemSource.hiddenItems.isEmpty())
            hits.removeIf(h -> h.item() != null && LeiItemSource.isHidden(h.item().stack()));
        Set<String> navScope = LeiItemSource.navScopeKeys();
        // A null nav scope means no restriction. Otherwise an item hit survives only if its item
        // key is in the scope set; mod hits are never removed here.
        if (navScope != null)
            hits.removeIf(h -> h.item() != null && !navScope.contains(LeiItemSource.itemKey(h.item().stack())));
        hits = LeiSearchFilters.truncate(hits);
        if (tagMode) logZoneHits(q, navScope, hits);
        return hits;
    }

    /** 模块查询下把普通词补成 lei: 词（保留 '-' 取反）。 */
    private static String normalizeZoneTerm(String sub, boolean tagMode) {
        // Adds the lei: prefix while keeping a leading '-'. For example, "-iron" becomes
        // "-lei:iron", and "lei:x" or "-lei:x" pass through unchanged. Outside tag mode the text
        // is returned as it is.
        if (sub.isEmpty() || !tagMode) return sub;
        boolean neg = sub.startsWith("-");
        String body = neg ? sub.substring(1) : sub;
        if (body.startsWith("lei:")) return sub;
        return (neg ? "-lei:" : "lei:") + body;
    }

    private static void appendUniqueZoneHits(List<LeiSearchSession.SearchHit> hits, Set<String> seenHits,
            List<LeiSearchSession.SearchHit> part) {
        for (LeiSearchSession.SearchHit h : part) {
            // Item hits are deduplicated by component signature and mod hits by mod id. The 'i:'
            // and 'm:' prefixes keep the two kinds from colliding.
            String key = h.item() != null ? "i:" + componentSig(h.item().stack()) : "m:" + h.mod().modId();
            if (seenHits.add(key)) hits.add(h);
        }
    }

    private static void logZoneHits(String q, Set<String> navScope, List<LeiSearchSession.SearchHit> hits) {
        LeiDiag.info("[LEI诊断] 检索落点：q=「{}」dim={} 范围={} 命中={}",
                q, dim, navScope == null ? "全局" : navScope.size() + " 项", hits.size());
    }

    /**
     * Every token must match (AND); a token starting with '-' must not match. Entries come from
     * the index plus collection items and items from registered search sources.
     */
    private static List<LeiSearchSession.SearchHit> searchByText(String q) {
        List<LeiSearchSession.SearchHit> hits = new ArrayList<>();
        List<String> terms = tokenize(q);
        // A copy, so the extra stacks appended below never enter the cached searchIndex.
        List<LeiSearchSession.SearchEntry> src = new ArrayList<>(searchIndex);
        List<ItemStack> extra = new ArrayList<>();
        for (CollectionDef c : COLLECTIONS) extra.addAll(LeiCollections.collectionItems(c.key()));
        // The items of the search sources registered through LeiApi join the same way.
        for (com.brirotra.dondong.api.search.ISearchSource ss : com.brirotra.dondong.api.LeiApi.searchSources()) extra.addAll(ss.items());
        // Extra stacks are wrapped as entries attributed to the all-tabs tab at position 0. They
        // are not deduplicated against index entries.
        for (ItemStack s : extra)
            src.add(new LeiSearchSession.SearchEntry(s, LeiItemSource.allTabsTab(), 0, s.getHoverName().getString(),
                    BuiltInRegistries.ITEM.getKey(s.getItem()).getPath(),
                    BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace()));
        for (LeiSearchSession.SearchEntry e : src) {
            Collection<String> modScope = activeMods();
            // The mod scope is tested against the mod of the entry's tab, not against the item's
            // own namespace.
            if (!modScope.isEmpty() && !modScope.contains(LeiItemSource.modIdOf(e.tab()))) continue;
            // 所有词都须满足；'-' 开头的词取反。
            boolean all = true;
            for (String t : terms) {
                boolean neg = t.length() > 1 && t.startsWith("-");
                String test = neg ? t.substring(1) : t;
                boolean hit = itemTermMatches(e.stack(), e.displayName(), e.registryName(), e.modId(), test);
                // A negated token fails the entry when it hits; a plain token fails it when it
                // misses. The first failure stops the loop.
                if (neg ? hit : !hit) { all = false; break; }
            }
            // A registered search source may also claim the entry for the whole query.
            if (!all) all = com.brirotra.dondong.api.LeiApi.searchSources().stream().anyMatch(ss -> ss.matches(q, e.stack()));
            // The filter dimensions are applied only after the text test passes, so expensive
            // filter checks run on fewer entries.
            if (all && itemPassesFilters(e.stack())) hits.add(LeiSearchSession.SearchHit.ofItem(e));
        }
        // Mod buttons join the results only when no mod is selected. They match the whole query
        // against the button's name or through termHitsMod.
        if (LeiItemSource.selectedMods.isEmpty()) {
            for (LeiSearchSession.ModButton mb : LeiItemSource.modButtons())
                if (mb.name().toLowerCase(Locale.ROOT).contains(q) || termHitsMod(q, mb.modId()))
                    hits.add(LeiSearchSession.SearchHit.ofMod(mb));
        }
        if (hits.size() > 1) {
            // Ranking uses only the first whitespace-separated word. For example, "iron sword"
            // ranks by "iron".
            String first = q.split("\\s+")[0];
            // Sorts by descending score. List.sort is stable, so hits with equal scores keep index
            // order.
            hits.sort((a, b) -> Integer.compare(rankScore(b, first), rankScore(a, first)));
        }
        return hits;
    }

    /** 排序分：名称前缀 3 > 名称包含 2 > 其他命中方式 1 > 0。 */
    private static int rankScore(LeiSearchSession.SearchHit hit, String first) {
        // Mod hits and an empty first word score 0, so mod buttons sink below every scored item.
        if (hit.item() == null || first.isEmpty()) return 0;
        String dn = hit.item().displayName().toLowerCase(Locale.ROOT);
        // For example, with "iron", "Iron Ingot" scores 3 and "Raw Iron" scores 2. An item found
        // only through its registry path or mod scores 1.
        if (dn.startsWith(first)) return 3;
        if (dn.contains(first)) return 2;
        if (hit.item().registryName().contains(first) || termHitsMod(first, hit.item().modId())) return 1;
        if (LeiPinyin.matches(hit.item().displayName(), first)) return 1;
        if (componentTextRelevant(hit.item().stack())) {
            String extra = componentSearchText(hit.item().stack());
            if (!extra.isEmpty() && extra.contains(first)) return 1;
        }
        return 0;
    }

    /**
     * Plain substring match on the tab's mod id. It uses no alias table and no filter dimensions.
     */
    private static List<LeiSearchSession.SearchHit> searchByMod(String q) {
        List<LeiSearchSession.SearchHit> hits = new ArrayList<>();
        for (LeiSearchSession.SearchEntry e : searchIndex)
            if (LeiItemSource.modIdOf(e.tab()).toLowerCase(Locale.ROOT).contains(q))
                hits.add(LeiSearchSession.SearchHit.ofItem(e));
        return hits;
    }

    /**
     * Searches only the cached index, not collection or search-source items.
     */
    private static List<LeiSearchSession.SearchHit> searchByTag(String q) {
        List<LeiSearchSession.SearchHit> hits = new ArrayList<>();
        for (LeiSearchSession.SearchEntry e : searchIndex)
            if (hasTag(e.stack(), q)) hits.add(LeiSearchSession.SearchHit.ofItem(e));
        return hits;
    }

    /** 物品是否有 tag 的全名、路径或显示名包含 q。 */
    static boolean hasTag(ItemStack stack, String q) {
        if (q.isEmpty()) return false;
        // Both sides go through norm, so underscores and spaces are interchangeable. For example,
        // "iron_ingot" and "iron ingot" both hit a tag path containing "iron_ingot".
        String nq = norm(q);
        return stack.getTags().anyMatch(t ->
                norm(t.location().toString()).contains(nq)
                        || norm(t.location().getPath()).contains(nq)
                        || norm(tagDisplayName(t)).contains(nq)
                        || LeiLang.isChinese() && norm(tagChineseName(t)).contains(nq));
    }

    /** 单个检索词对物品的匹配："短语"、@模组、#tag、lei: 词、前缀词，其余按文本匹配。 */
    static boolean itemTermMatches(ItemStack stack, String displayName, String registryPath, String modId, String t) {
        // Term syntaxes are tried in a fixed order: quoted phrase, @mod, #tag, lei:, registered
        // prefix, then plain text. An empty or null term always matches.
        if (t == null || t.isEmpty()) return true;
        String fullId = modId != null && !modId.isEmpty() ? modId + ":" + registryPath : registryPath;
        // A quoted term is matched as one normalized phrase. For example, "\"iron ingot\"" matches
        // the registry path iron_ingot after norm.
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            String ph = norm(t.substring(1, t.length() - 1));
            return norm(displayName).contains(ph) || norm(registryPath).contains(ph) || norm(fullId).contains(ph)
                    || norm(modId).contains(ph);
        }
        if (t.startsWith("@")) {
            String m = t.substring(1);
            // A bare "@" matches nothing rather than every mod.
            return !m.isEmpty() && termHitsMod(m, modId);
        }
        if (t.startsWith("#")) return hasTag(stack, t.substring(1).trim());
        if (t.startsWith("lei:")) {
            String arg = t.substring(t.indexOf(':') + 1).trim();
            // "lei:desc:" searches description text; any other lei: argument is a tag or attribute
            // term.
            if (arg.startsWith("desc:")) return matchDescTerm(stack, arg.substring(arg.indexOf(':') + 1).trim());
            return matchLeiTagTerm(stack, arg);
        }
        Boolean prefixVerdict = itemPrefixVerdict(stack, registryPath, t);
        // A non-null verdict is final, so a registered prefix word never falls through to text
        // matching.
        if (prefixVerdict != null) return prefixVerdict;
        // On a non-Chinese UI a term containing CJK characters matches nothing.
        if (textLangBlocked(t)) return false;
        return textTermMatches(stack, displayName, registryPath, fullId, modId, t);
    }

    /** 前缀词判定：非前缀词返回 null；非物品族前缀返回 false。 */
    private static Boolean itemPrefixVerdict(ItemStack stack, String registryPath, String t) {
        // Returns null when the word is not a prefix word. A creature-family prefix gives FALSE
        // here, so a term such as an hp: filter never matches an item.
        String pf = matchPrefix(t);
        if (pf == null) return null;
        if (!prefixKind(pf, "item")) return Boolean.FALSE;
        // The argument is everything after the first ':'. For example, "ar:5..10" gives "5..10"
        // for numSatisfies.
        String arg = t.substring(t.indexOf(':') + 1);
        switch (pf) {
            case "cl": {
                String c = matchColor(arg);
                return c != null && itemInColor(registryPath, c);
            }
            case "ti": {
                String tier = matchTier(arg);
                return tier != null && itemInTier(registryPath, tier);
            }
            // cp ignores its argument and passes any stack with a non-empty component patch.
            case "cp": return !stack.getComponentsPatch().isEmpty();
            case "ar": return numSatisfies(LeiAttrNumeric.attributeValue(stack, Attributes.ARMOR), arg);
            case "attack": return numSatisfies(LeiAttrNumeric.attributeValue(stack, Attributes.ATTACK_DAMAGE), arg);
            case "rr": {
                String rk = matchRarity(arg);
                // The rarity must first resolve through matchRarity, so an unknown rarity word
                // matches no item.
                return rk != null && rarityKey(stack).equals(rk);
            }
            default: return false;
        }
    }

    private static boolean textTermMatches(ItemStack stack, String displayName, String registryPath, String fullId,
            String modId, String t) {
        // Matches are tried from cheapest to dearest: names and ids, mod, the other-language name,
        // enchantment or potion text, and finally pinyin.
        String nt = norm(t);
        if (norm(displayName).contains(nt) || norm(registryPath).contains(nt) || norm(fullId).contains(nt)
                || termHitsMod(t, modId)) return true;
        // The item's name from LeiLang.otherName for its description id also counts, so a term can
        // match a name in a language other than the one shown.
        String other = LeiLang.otherName(stack.getItem().getDescriptionId());
        if (other != null && norm(other).contains(nt)) return true;
        if (componentTextRelevant(stack)) {
            String extra = componentSearchText(stack);
            // Pinyin matching is tried only for terms of plain lowercase a to z letters.
            if (!extra.isEmpty() && (extra.contains(nt) || t.matches("[a-z]+") && LeiPinyin.matches(extra, t)))
                return true;
        }
        return t.matches("[a-z]+") && LeiPinyin.matches(displayName, t);
    }

    /** 附魔书与药水类物品的组件文本（附魔/效果名）参与检索。 */
    private static boolean componentTextRelevant(ItemStack s) {
        // Only these item types carry enchantment or effect text worth searching.
        Item it = s.getItem();
        return it == Items.ENCHANTED_BOOK || it == Items.POTION || it == Items.SPLASH_POTION
                || it == Items.LINGERING_POTION || it == Items.TIPPED_ARROW;
    }

    /** 附魔与药水效果的名称/id 拼成的检索文本，按签名缓存，界面语言变化时清空。 */
    static String componentSearchText(ItemStack s) {
        if (s == null || s.isEmpty()) return "";
        // The cache holds localized names, so a language change clears it as a whole. It is
        // otherwise unbounded and survives world invalidation.
        if (!LeiLang.langCode().equals(componentTextLang)) {
            componentTextLang = LeiLang.langCode();
            componentTextCache.clear();
        }
        // Keyed by component signature, so equal stacks share one entry even when they are
        // different objects.
        String key = componentSig(s);
        String cached = componentTextCache.get(key);
        if (cached != null) return cached;
        StringBuilder sb = new StringBuilder();
        appendEnchantmentText(sb, s.get(DataComponents.ENCHANTMENTS));
        appendEnchantmentText(sb, s.get(DataComponents.STORED_ENCHANTMENTS));
        PotionContents potion = s.get(DataComponents.POTION_CONTENTS);
        if (potion != null) {
            for (MobEffectInstance inst : potion.getAllEffects()) {
                sb.append(' ').append(inst.getEffect().value().getDisplayName().getString());
                // The effect id path is appended next to the display name, so both localized and
                // id spellings can match.
                inst.getEffect().unwrapKey().ifPresent(k -> sb.append(' ').append(k.location().getPath()));
            }
        }
        // Normalized once before storing, so callers compare against norm'd terms directly.
        String text = norm(sb.toString());
        componentTextCache.put(key, text);
        return text;
    }

    /**
     * Adds each enchantment's description text and, when the holder has a key, its id path. A null
     * component adds nothing.
     */
    private static void appendEnchantmentText(StringBuilder sb, ItemEnchantments ench) {
        if (ench == null) return;
        for (Holder<Enchantment> h : ench.keySet()) {
            sb.append(' ').append(h.value().description().getString());
            h.unwrapKey().ifPresent(k -> sb.append(' ').append(k.location().getPath()));
        }
    }

    private static final Map<String, String> componentTextCache = new HashMap<>();
    private static String componentTextLang = "";
    // 临时过滤范围：非 null 时替代全局过滤维/模组收束。
    private static Collection<String> scopeDims;
    private static Collection<String> scopeMods;

    /**
     * True when any dimension or mod restriction applies, whether it comes from a temporary scope
     * or the global selection.
     */
    public static boolean preciseContext() {
        return !activeDims().isEmpty() || !activeMods().isEmpty();
    }

    public static Collection<String> activeDims() {
        return scopeDims != null ? scopeDims : ACTIVE_FILTERS;
    }

    public static Collection<String> activeMods() {
        return scopeMods != null ? scopeMods : LeiItemSource.selectedMods;
    }

    /**
     * A null argument becomes an empty collection, so the scope means "no restriction" instead of
     * falling back to the global selection. It stays in force until endFilterScope.
     */
    public static void beginFilterScope(Collection<String> dims, Collection<String> mods) {
        scopeDims = dims == null ? List.of() : dims;
        scopeMods = mods == null ? Set.of() : mods;
    }

    /**
     * Restores the global selections. Leaving this out keeps the temporary scope active for every
     * later search and filter.
     */
    public static void endFilterScope() {
        scopeDims = null;
        scopeMods = null;
    }

    /** lei: 词：含 == 或 != 时按属性比较，否则按 LEI 标签匹配。 */
    static boolean matchLeiTagTerm(ItemStack stack, String arg) {
        if (arg.isEmpty()) return false;
        // Without an == or != operator the argument is treated as a LEI tag.
        if (!arg.contains("==") && !arg.contains("!=")) return leiHasTag(stack, arg);
        return matchLeiAttrTerm(stack, arg);
    }

    private static boolean matchLeiAttrTerm(ItemStack stack, String body) {
        int opAt = -1;
        String op = "==";
        String[] ops = {"!=", "=="};
        // The first operator found with a non-empty key wins, and != is tried before ==. For
        // example, "power==3" gives key "power" and operand "3".
        for (String cand : ops) {
            int i = body.indexOf(cand);
            if (i > 0) { opAt = i; op = cand; break; }
        }
        // An operator at position 0, such as "==3", has no key and fails.
        if (opAt <= 0) return false;
        String key = body.substring(0, opAt).trim();
        String operand = body.substring(opAt + op.length()).trim();
        MetaEntry meta = LeiMetaEngine.metaOf(stack);
        if (meta == null) return false;
        // The attribute map is read raw and cast, so an absent key gives null and fails the test.
        AttrValue v = (AttrValue) meta.attrs().get(key);
        return v != null && v.satisfies(op, operand);
    }

    static boolean leiHasTag(ItemStack stack, String tag) {
        if (tag.isEmpty()) return false;
        MetaEntry meta = LeiMetaEngine.metaOf(stack);
        String t = tag.trim();
        if (t.isEmpty()) return false;
        // A tag without a namespace is also tried with "lei:" in front. For example, "foo" checks
        // both "foo" and "lei:foo" against the item's meta tags.
        if (meta != null && (LeiTagPattern.anyMatches(meta.tags(), t)
                || LeiTagPattern.needsNamespace(t) && LeiTagPattern.anyMatches(meta.tags(), "lei:" + t)))
            return true;
        String full = LeiTagPattern.needsNamespace(t) ? "lei:" + t : t;
        // Enchantment and effect tags come from what the stack carries rather than from static
        // meta, so they are checked separately and only for those two tag families.
        if (full.startsWith("lei:enchantment") && LeiTagPattern.anyMatches(LeiEnchantMeta.carriedTags(stack), full))
            return true;
        return full.startsWith("lei:effect") && LeiTagPattern.anyMatches(LeiEffectMeta.carriedTags(stack), full);
    }

    /** lei:desc: 词：在元数据描述、附魔/药水描述与观察记录中查找文本。 */
    static boolean matchDescTerm(ItemStack stack, String text) {
        if (text.isEmpty()) return false;
        MetaEntry meta = LeiMetaEngine.metaOf(stack);
        // Meta, enchantment and potion lines are compared in normalized form. The observation
        // lookup receives the raw text.
        String q = norm(text);
        if (meta != null)
            for (String line : meta.desc()) if (norm(line).contains(q)) return true;
        if (LeiEnchantMeta.hasEnchantDescription(stack))
            for (String line : LeiEnchantMeta.descsOf(stack)) if (norm(line).contains(q)) return true;
        for (String line : LeiPotionMeta.descsOf(stack)) if (norm(line).contains(q)) return true;
        ItemRef ref = LeiMetaBridge.refOf(stack);
        return ref != null && LeiObservation.anyContains(ref, text);
    }

    public static void toggleFilter(String key) {
        // Removes the key if present, otherwise appends it, so ACTIVE_FILTERS keeps the order in
        // which filters were turned on.
        if (!ACTIVE_FILTERS.remove(key)) ACTIVE_FILTERS.add(key);
        // Marking module views dirty and bumping the revision lets dependent views and caches
        // notice the change. Dropping a stale navigation selection keeps the panel from pointing
        // at an item the new filter excludes.
        moduleViewsDirty = true;
        markFiltersChanged();
        LeiItemSource.dropStaleNavSelection();
    }

    /** 产出该物品的全部配方来源模组（合成与特殊配方）。 */
    public static List<String> providersOfItemAll(String itemId) {
        if (itemId == null) return List.of();
        // A TreeSet, so the returned provider list is sorted and free of duplicates.
        Set<String> out = new TreeSet<>();
        try {
            Map<String, Set<String>> sp = specialByNs().get(itemId);
            if (sp != null) for (Map.Entry<String, Set<String>> e : sp.entrySet()) out.addAll(e.getValue());
            Map<String, Set<String>> cr = craftableByNs().get(itemId);
            if (cr != null) for (Map.Entry<String, Set<String>> e : cr.entrySet()) out.addAll(e.getValue());
        } catch (Throwable ignored) {
            return List.of();
        }
        return new ArrayList<>(out);
    }

    /** 按当前启用的 recipes/synthesis 维取配方来源模组，并按模组收束取交。 */
    public static List<String> providersOf(String itemId) {
        if (itemId == null) return List.of();
        Set<String> out = new TreeSet<>();
        try {
            // Providers are collected only for the dimensions that are on. With neither recipes
            // nor synthesis active the result is empty before the mod intersection.
            if (activeDims().contains("recipes")) {
                Map<String, Set<String>> kinds = specialByNs().get(itemId);
                if (kinds != null) for (Map.Entry<String, Set<String>> e : kinds.entrySet()) out.addAll(e.getValue());
            }
            if (activeDims().contains("synthesis")) {
                Map<String, Set<String>> kinds = craftableByNs().get(itemId);
                if (kinds != null) for (Map.Entry<String, Set<String>> e : kinds.entrySet()) out.addAll(e.getValue());
            }
        } catch (Throwable ignored) {
            return List.of();
        }
        Collection<String> sel = activeMods();
        // With mods selected, only providers inside the selection remain.
        if (!sel.isEmpty()) out.retainAll(sel);
        return new ArrayList<>(out);
    }

    // —— 检索状态 ——
    public static int dim = 0;            // 0 文本 1 模组 2 Tag
    static int searchScrollOffset = 0;    // 检索结果滚动
    static int leiBottomScrollOffset = 0;
    static float leiTopAreaZoom = 1.0F;
    static float leiBottomAreaZoom = 1.0F;
    private static final float AREA_ZOOM_MIN = 0.6F;
    private static final float AREA_ZOOM_MAX = 2.2F;
    private static final float AREA_ZOOM_STEP = 1.15F;
    public static final int MAX_HITS = 400; // 命中展示上限
    public static boolean truncated = false;
    /** 模块视图脏标记：过滤维变更时置位。 */
    public static boolean moduleViewsDirty = true;

    /** 按方向缩放上/下区域；布局锁定或已到边界时返回 false。 */
    public static boolean leiAreaZoomStep(boolean bottom, int dir) {
        if (dir == 0 || LeiUiPrefs.isLockLayout()) return false;
        float before = bottom ? leiBottomAreaZoom : leiTopAreaZoom;
        // Multiplies or divides by 1.15 and clamps to 0.6 to 2.2. For example, 2.0 steps up to 2.3
        // and is clamped to 2.2; one more step up stays at 2.2 and returns false.
        float z = dir > 0 ? before * AREA_ZOOM_STEP : before / AREA_ZOOM_STEP;
        z = Math.max(AREA_ZOOM_MIN, Math.min(AREA_ZOOM_MAX, z));
        if (z == before) return false;
        if (bottom) leiBottomAreaZoom = z;
        else leiTopAreaZoom = z;
        return true;
    }

    /** 集合定义（实现见 {@link LeiCollections}）。 */
    public record CollectionDef(String key, String nameKey, ItemStack icon, net.minecraft.network.chat.Component name) {
        /**
         * The name component is null in this form, so displayName falls back to conceptName.
         */
        public CollectionDef(String key, String nameKey, ItemStack icon) { this(key, nameKey, icon, null); }
        public String displayName() { return name != null ? name.getString() : conceptName(key, nameKey); }
    }
    /**
     * Shares the list object held by LeiCollections, not a copy.
     */
    public static final java.util.List<CollectionDef> COLLECTIONS = LeiCollections.COLLECTIONS;

    public static CollectionDef collectionDef(String key) { return LeiCollections.collectionDef(key); }
    /** 集合内的物品。 */
    public static java.util.List<ItemStack> collectionItems(String key) { return LeiCollections.collectionItems(key); }

    /** 合成表：物品 id → 合成种类（shaped/shapeless/stonecutting/smithing）。 */
    private static Map<String, java.util.Set<String>> craftableItems = null;
    /** 合成表：itemId → kind → 配方所属模组 ns 集合。 */
    private static Map<String, Map<String, java.util.Set<String>>> craftableByNs = null;

    /** 合成配方产出物 id → kinds（shaped/shapeless/stonecutting/smithing），批量扫描；世界缓存失效时清。 */
    static Map<String, java.util.Set<String>> craftableItems() {
        // With no level loaded it returns a new empty map without caching it, so a later call
        // retries once a world exists.
        if (craftableItems != null) return craftableItems;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return new LinkedHashMap<>();
        Map<String, java.util.Set<String>> m = new LinkedHashMap<>();
        Map<String, Map<String, Set<String>>> byNs = new LinkedHashMap<>();
        RecipeManager rm = mc.level.getRecipeManager();
        // Crafting recipes: any crafting recipe that is not a ShapedRecipe is recorded as
        // "shapeless".
        for (RecipeHolder<CraftingRecipe> h : rm.getAllRecipesFor(RecipeType.CRAFTING)) {
            try {
                // A recipe whose result throws is logged and skipped, so one bad recipe does not
                // stop the scan.
                ItemStack res = h.value().getResultItem(mc.level.registryAccess());
                if (res.isEmpty()) continue;
                String id = BuiltInRegistries.ITEM.getKey(res.getItem()).toString();
                String kind = h.value() instanceof ShapedRecipe ? "shaped" : "shapeless";
                putKind(m, id, kind);
                putKindNs(byNs, id, kind, h.id().getNamespace());
            } catch (Exception ignored) {
                LOGGER.warn("[LEI降级] 跳过一条合成配方（产物取值失败）: {}", h.id(), ignored);
            }
        }
        addKindFromType(rm, m, byNs, RecipeType.STONECUTTING, "stonecutting");
        addKindFromType(rm, m, byNs, RecipeType.SMITHING, "smithing");
        // Both maps are assigned together, which is why craftableByNs() calls this method to fill
        // its own field.
        craftableItems = m;
        craftableByNs = byNs;
        LeiDiag.info("[LEI配方表] 合成配方物品共 {} 个", m.size());
        return m;
    }
    /**
     * One entry per output id, with a set of kinds, so repeated recipes for the same kind add
     * nothing.
     */
    private static void putKind(Map<String, java.util.Set<String>> m, String id, String kind) {
        m.computeIfAbsent(id, k -> new java.util.HashSet<>()).add(kind);
    }
    /**
     * The namespace recorded is that of the recipe id, not the output item. For example, a recipe
     * ns:torch_alt making minecraft:torch adds ns under torch, then shaped.
     */
    private static void putKindNs(Map<String, Map<String, java.util.Set<String>>> m, String id, String kind, String ns) {
        m.computeIfAbsent(id, k -> new LinkedHashMap<>()).computeIfAbsent(kind, k -> new java.util.HashSet<>()).add(ns);
    }
    private static void addKindFromType(RecipeManager rm, Map<String, java.util.Set<String>> m,
                                        Map<String, Map<String, java.util.Set<String>>> byNs, RecipeType<?> type, String kind) {
        Minecraft mc = Minecraft.getInstance();
        // The raw cast lets one method scan any recipe type without spelling out its generic
        // recipe class.
        for (var hObj : rm.getAllRecipesFor((RecipeType) type)) {
            RecipeHolder<?> h = (RecipeHolder<?>) hObj;
            try {
                @SuppressWarnings({"unchecked","rawtypes"})
                ItemStack res = h.value().getResultItem(mc.level.registryAccess());
                if (res.isEmpty()) continue;
                String id = BuiltInRegistries.ITEM.getKey(res.getItem()).toString();
                putKind(m, id, kind); putKindNs(byNs, id, kind, h.id().getNamespace());
            } catch (Exception ignored) {
                LOGGER.warn("[LEI降级] 跳过一条特殊配方（产物取值失败）: {}", h.id(), ignored);
            }
        }
    }

    /** 特殊配方：产物 id → 种类（熔炉系或自定义配方类型 id）。 */
    private static Map<String, Set<String>> specialRecipes = null;
    private static Map<String, Map<String, Set<String>>> specialByNs = null;
    /**
     * Same lazy, not-cached-when-no-level pattern as craftableItems, but scans every recipe in the
     * manager.
     */
    static Map<String, Set<String>> specialRecipes() {
        if (specialRecipes != null) return specialRecipes;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return new LinkedHashMap<>();
        Map<String, Set<String>> m = new LinkedHashMap<>();
        Map<String, Map<String, Set<String>>> byNs = new LinkedHashMap<>();
        RecipeManager rm = mc.level.getRecipeManager();
        for (RecipeHolder<?> h : rm.getRecipes()) collectSpecialRecipe(h, mc, m, byNs);
        specialRecipes = m; specialByNs = byNs;
        logSpecialRecipeSummary(m, byNs);
        return m;
    }

    /** 收录一条非合成配方：合成类跳过，熔炉系归为固定种类，其余按配方类型 id 记。 */
    private static void collectSpecialRecipe(RecipeHolder<?> h, Minecraft mc, Map<String, Set<String>> m, Map<String, Map<String, Set<String>>> byNs) {
        try {
            net.minecraft.world.item.crafting.RecipeType<?> type = h.value().getType();
            net.minecraft.resources.ResourceLocation typeId = BuiltInRegistries.RECIPE_TYPE.getKey(type);
            if (typeId == null) return;
            String ns = typeId.getNamespace(), path = typeId.getPath();
            // Crafting, stonecutting and smithing are skipped here because craftableItems already
            // records them.
            if (ns.equals("minecraft") && (path.equals("crafting") || path.equals("stonecutting") || path.equals("smithing"))) return; // 合成类
            String kind;
            if (ns.equals("minecraft") && path.equals("smelting")) kind = "smelting";
            else if (ns.equals("minecraft") && path.equals("blasting")) kind = "blasting";
            else if (ns.equals("minecraft") && path.equals("smoking")) kind = "smoking";
            else if (ns.equals("minecraft") && path.equals("campfire_cooking")) kind = "campfire";
            else kind = typeId.toString(); // 其他类型用配方类型全名
            // The result comes from LeiRecipeCache.resultItemOf rather than getResultItem
            // directly.
            net.minecraft.world.item.ItemStack res = LeiRecipeCache.resultItemOf(h.value(), mc.level.registryAccess());
            if (res.isEmpty()) return;
            String id = BuiltInRegistries.ITEM.getKey(res.getItem()).toString();
            putKind(m, id, kind); putKindNs(byNs, id, kind, h.id().getNamespace());
        } catch (Exception e) {
            // Only the exception's text is logged, not its stack trace.
            org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI配方表] 跳过配方 {}: {}", h.id(), e.toString());
        }
    }

    /** 输出特殊配方统计日志。 */
    private static void logSpecialRecipeSummary(Map<String, Set<String>> m, Map<String, Map<String, Set<String>>> byNs) {
        java.util.List<String> kinds = customRecipeKinds(m);
        int machineItems = 0;
        // An item counts as machine-made if at least one of its kinds is not a furnace kind. The
        // break stops the count at one per item; the remaining items are furnace-only.
        for (var e : byNs.entrySet()) for (String k : e.getValue().keySet()) if (!isFurnaceKind(k)) { machineItems++; break; }
        LeiDiag.info("[LEI配方表] 特殊配方物品共 {} 个（机器加工 {} / 熔炉系 {}），自定义类型 {} 种: {}",
                m.size(), machineItems, m.size() - machineItems, kinds.size(), String.join(", ", kinds));
    }

    /** 自定义特殊配方类型（非熔炉系，带命名空间的全名）。 */
    public static java.util.List<String> customRecipeKinds() { return customRecipeKinds(specialRecipes()); }
    /** 收束内（selectedMods）的自定义类型：类型命名空间属于任一选中模组即入列。 */
    public static java.util.List<String> customRecipeKindsInScope() {
        // Without a mod selection every custom kind is returned. Otherwise a kind stays when the
        // namespace before its first ':' is selected, and a kind with no ':' is treated as
        // minecraft.
        java.util.List<String> all = customRecipeKinds();
        java.util.Set<String> sel = LeiItemSource.selectedMods;
        if (sel.isEmpty()) return all;
        java.util.List<String> out = new ArrayList<>();
        for (String kind : all) {
            int i = kind.indexOf(':');
            String ns = i > 0 ? kind.substring(0, i) : "minecraft";
            if (sel.contains(ns)) out.add(kind);
        }
        return out;
    }
    private static java.util.List<String> customRecipeKinds(Map<String, Set<String>> m) {
        java.util.List<String> out = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        // Kinds are gathered in first-seen order over the LinkedHashMap, with the four furnace
        // kinds excluded and duplicates dropped.
        for (var e : m.entrySet()) for (String k : e.getValue())
            if (!k.equals("smelting") && !k.equals("blasting") && !k.equals("smoking") && !k.equals("campfire") && seen.add(k)) out.add(k);
        return out;
    }
    private static boolean isFurnaceKind(String kind) {
        return kind.equals("smelting") || kind.equals("blasting") || kind.equals("smoking") || kind.equals("campfire");
    }
    /** 熔炉系种类。 */
    public static final String[] FURNACE_KINDS = {"smelting", "blasting", "smoking", "campfire"};
    /** 当前过滤下有物品的熔炉系种类。 */
    public static java.util.List<String> furnaceKindsInScope() {
        java.util.List<String> out = new java.util.ArrayList<>();
        // A furnace kind is listed as soon as one of its module sub-items passes the current
        // filters. The break avoids testing the rest.
        for (String k : FURNACE_KINDS)
            for (net.minecraft.world.item.ItemStack s : moduleSubItems("recipes", k))
                if (itemPassesFilters(s)) { out.add(k); break; }
        return out;
    }

    /** 物品是否通过当前启用的全部过滤维。 */
    public static boolean itemPassesFilters(net.minecraft.world.item.ItemStack s) {
        return itemPassesFilters(s, activeDims());
    }
    public static boolean itemPassesFilters(net.minecraft.world.item.ItemStack s, java.util.Collection<String> dims) {
        // No active dimensions, or a null or empty stack, passes outright.
        if (s == null || s.isEmpty() || dims == null || dims.isEmpty()) return true;
        // 各维取交集。
        for (String k : dims) if (!passFilter(s, k)) return false;
        return true;
    }
    /** {@link #allFilteredItemsView} 的可修改拷贝。 */
    public static java.util.List<net.minecraft.world.item.ItemStack> allFilteredItems() {
        // A fresh copy, so callers may change it without touching the shared cached view.
        return new java.util.ArrayList<>(allFilteredItemsView());
    }
    /**
     * 按当前过滤维筛出的全部物品（共享缓存，调用方不得修改）。
     * (indexRev, 过滤维, 模组收束, 合并标志) 不变时返回同一 List 对象。
     */
    public static java.util.List<net.minecraft.world.item.ItemStack> allFilteredItemsView() {
        // The dimensions are copied for the cache key. Mods are compared through
        // LeiItemSource.selectedMods, because nsInScope reads that set directly.
        java.util.Set<String> dims = new java.util.HashSet<>(activeDims());
        int merge = mergeFlagSig();
        if (cachedAllFiltered != null && cachedAllFilteredRev == indexRev
                && cachedAllFilteredMerge == merge && cachedAllFilteredDims.equals(dims)
                && LeiItemSource.selectedMods.equals(cachedAllFilteredMods))
            return cachedAllFiltered;
        java.util.List<net.minecraft.world.item.ItemStack> out = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        // 组件维开启时先收集合物品。
        if (activeDims().contains("component")) {
            for (CollectionDef c : COLLECTIONS)
                for (net.minecraft.world.item.ItemStack s : LeiCollections.collectionItems(c.key()))
                    if (itemPassesFilters(s) && seen.add(componentSig(s))) out.add(s);
        }
        if (searchIndex == null) buildSearchIndex();
        for (LeiSearchSession.SearchEntry e : searchIndex)
            if (itemPassesFilters(e.stack()) && seen.add(componentSig(e.stack()))) out.add(e.stack());
        // The mod selection is copied so that later selection changes are detected instead of
        // compared with themselves.
        cachedAllFiltered = out; cachedAllFilteredDims = dims; cachedAllFilteredMods = new java.util.HashSet<>(LeiItemSource.selectedMods);
        cachedAllFilteredRev = indexRev; cachedAllFilteredMerge = merge;
        return out;
    }
    /** list 是否正是当前缓存对象。 */
    static boolean isAllFilteredCached(java.util.List<net.minecraft.world.item.ItemStack> list) {
        // Compares identity, not contents: only the exact list object last returned by
        // allFilteredItemsView counts.
        return list != null && list == cachedAllFiltered;
    }
    /** 物品是否属于任一组件集合（按 id 缓存，世界缓存失效时清）。 */
    private static boolean itemInCollections(net.minecraft.world.item.ItemStack s) {
        // Built once from the registry ids of every collection stack. Any stack of an item that
        // appears in some collection therefore counts, whatever its components.
        if (collectionItemIds == null) {
            java.util.Set<String> ids = new java.util.HashSet<>();
            for (CollectionDef c : COLLECTIONS) {
                try {
                    for (net.minecraft.world.item.ItemStack v : LeiCollections.collectionItems(c.key()))
                        ids.add(BuiltInRegistries.ITEM.getKey(v.getItem()).toString());
                } catch (Exception ignored) {
                    // 单个集合收集失败不阻断其余集合。
                    org.slf4j.LoggerFactory.getLogger("LEI").warn(
                        "[LEI降级] 组件集合物品收集失败，跳过该集合", ignored);
                }
            }
            collectionItemIds = ids;
        }
        return collectionItemIds.contains(BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
    }

    /** 按过滤键判定物品；未知键放行。 */
    private static boolean passFilter(net.minecraft.world.item.ItemStack s, String k) {
        // Each key tests one property; an unknown key passes. Several keys pass the opposite of
        // what their name says: placement passes non-block items and stackable passes items that
        // stack to at most 1.
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(s.getItem());
        String path = key.getPath();
        switch (k) {
            // Passes when the item has a crafting-family recipe and at least one recipe namespace
            // for some kind is within the mod selection.
            case "synthesis": {  // 有合成表条目，且（有模组收束时）配方来源模组在收束内
                java.util.Map<String, java.util.Set<String>> kinds = craftableByNs().get(key.toString());
                if (kinds == null) return false;
                for (var e : kinds.entrySet()) if (nsInScope(e.getValue())) return true;
                return false;
            }
            case "placement": { // 不是方块物品
                return !(s.getItem() instanceof net.minecraft.world.item.BlockItem);
            }
            case "entity":    // 实体相关
                return LeiEntityDimQuery.isEntityRelated(s);
            // Same rule as synthesis but against the non-crafting recipe table.
            case "recipes": {    // 是某特殊配方的产物，且（有模组收束时）配方来源模组在收束内
                java.util.Map<String, java.util.Set<String>> kinds = specialByNs().get(key.toString());
                if (kinds == null) return false;
                for (var e : kinds.entrySet()) if (nsInScope(e.getValue())) return true;
                return false;
            }
            case "stackable": return s.getMaxStackSize() <= 1;   // 不可叠放
            case "color":     return matchesAnyColor(path);  // 任一颜色
            case "attr":      return hasAttrOrTier(s, path); // 任一工具/护甲类别或材质
            // Passes whenever LeiAttrNumeric.foodNutrition returns zero or more.
            case "food":      return LeiAttrNumeric.foodNutrition(s) >= 0;
            // Passes for stacks with a component patch, or for items that any collection lists by
            // registry id.
            case "component": return !s.getComponentsPatch().isEmpty() || itemInCollections(s); // 含组件或属于组件集合
            // Any rarity other than common passes.
            case "rarity":    return !rarityKey(s).equals("common");                          // 非普通稀有度
            default:          return true;
        }
    }

    private static boolean matchesAnyColor(String path) {
        // Uses the same id-prefix rule as itemInColor, so light_blue_wool counts for light_blue
        // but not for blue.
        for (String c : COLORS) if (itemInColor(path, c)) return true;
        return false;
    }

    private static boolean hasAttrOrTier(ItemStack s, String path) {
        // Every ATTRS row is tested by tag, including the tier rows with their *_tools tags,
        // before the six fixed tier names are tested by id path.
        for (AttrDef a : ATTRS) if (hasTag(s, a.tag())) return true;
        for (String t : new String[]{"wooden", "stone", "iron", "golden", "diamond", "netherite"})
            if (itemInTier(path, t)) return true;
        return false;
    }

    /** 有模组收束时，配方来源模组需落在收束内；无收束不限。 */
    private static boolean nsInScope(java.util.Set<String> nss) {
        // Reads LeiItemSource.selectedMods directly, so a temporary filter scope's mods do not
        // change this test.
        java.util.Set<String> sel = LeiItemSource.selectedMods;
        if (sel.isEmpty()) return true;                           // 无收束不限
        for (String ns : nss) if (sel.contains(ns)) return true;  // 任一来源模组在收束内即可
        return false;
    }

    static boolean kindInScope(Map<String, Map<String, Set<String>>> byNs, String itemId, String kind) {
        Map<String, Set<String>> kinds = byNs.get(itemId);
        if (kinds == null) return false;
        Set<String> nss = kinds.get(kind);
        // A kind present with an empty namespace set counts as not in scope.
        return nss != null && !nss.isEmpty() && nsInScope(nss);
    }

    private static boolean anyKindInScope(Map<String, Map<String, Set<String>>> byNs, String itemId) {
        // True when some kind of the item has a namespace inside the selection; with no selection,
        // any recorded kind is enough.
        Map<String, Set<String>> kinds = byNs.get(itemId);
        if (kinds == null) return false;
        for (Set<String> nss : kinds.values()) if (nsInScope(nss)) return true;
        return false;
    }

    static Map<String, Map<String, java.util.Set<String>>> craftableByNs() {
        // Called only for its side effect of filling craftableByNs. Without a level the field
        // stays null and an immutable empty map is returned.
        craftableItems();
        return craftableByNs == null ? java.util.Map.of() : craftableByNs;
    }
    static Map<String, Map<String, java.util.Set<String>>> specialByNs() {
        // Same pattern for the non-crafting table.
        specialRecipes();
        return specialByNs == null ? java.util.Map.of() : specialByNs;
    }

    /**
     * 配方类型是否落在当前 synthesis/recipes 维内；两维都未启用时放行，再按子分区细分。
     */
    public static boolean recipeTypeInScope(net.minecraft.world.item.crafting.Recipe<?> recipe, String moduleSub) {
        var t = recipe.getType();
        // Reads ACTIVE_FILTERS directly, not activeDims, so a temporary filter scope does not
        // affect recipe-type scoping.
        boolean synth = ACTIVE_FILTERS.contains("synthesis");
        boolean rec = ACTIVE_FILTERS.contains("recipes");
        if (!synth && !rec) return true;                // 两维未启用：一律放行
        boolean craftFamily = t == RecipeType.CRAFTING || t == RecipeType.STONECUTTING || t == RecipeType.SMITHING;
        boolean ok;
        // Both dimensions on admit everything. Synthesis alone admits crafting, stonecutting and
        // smithing; recipes alone admits every other type.
        if (synth && rec) ok = true;                    // 两维全开 = 全放
        else if (synth) ok = craftFamily;               // 只取合成类
        else ok = !craftFamily;                         // 只取其他配方类型
        if (!ok) return false;
        if (moduleSub == null) return true;
        return recipeSubInScope(recipe, t, moduleSub);
    }

    /** 子分区（如 "synthesis:shaped"/"recipes:smelting"/"recipes:<类型 id>"）细分判定。 */
    private static boolean recipeSubInScope(net.minecraft.world.item.crafting.Recipe<?> recipe,
                                            net.minecraft.world.item.crafting.RecipeType<?> t, String moduleSub) {
        // For example, "recipes:ns:path" takes everything after "recipes:" as a type id and
        // compares it with the recipe type's registry key. An unrecognised "synthesis:" sub or any
        // other string admits the recipe.
        return switch (moduleSub) {
            case "synthesis:shaped"      -> t == RecipeType.CRAFTING && recipe instanceof ShapedRecipe;
            case "synthesis:shapeless"   -> t == RecipeType.CRAFTING && !(recipe instanceof ShapedRecipe);
            case "synthesis:stonecutting"-> t == RecipeType.STONECUTTING;
            case "synthesis:smithing"    -> t == RecipeType.SMITHING;
            case "recipes:smelting"      -> t == RecipeType.SMELTING;
            case "recipes:blasting"      -> t == RecipeType.BLASTING;
            case "recipes:smoking"       -> t == RecipeType.SMOKING;
            case "recipes:campfire"      -> t == RecipeType.CAMPFIRE_COOKING;
            default -> {
                if (moduleSub.startsWith("recipes:")) {
                    String typeId = moduleSub.substring("recipes:".length());
                    var rid = BuiltInRegistries.RECIPE_TYPE.getKey(t);
                    yield rid != null && rid.toString().equals(typeId);
                }
                yield true;   // 无子维，不缩
            }
        };
    }

    /** 按当前过滤维与子分区筛选配方记录；无过滤上下文时原样返回。 */
    public static java.util.List<LeiRecipeCache.Entry> scopeRecipeEntries(java.util.List<LeiRecipeCache.Entry> entries) {
        // A null or empty list comes back unchanged, and so does any list when no filter context
        // applies. Otherwise a new filtered list is returned.
        if (entries == null || entries.isEmpty()) return entries;
        if (!preciseContext()) return entries;             // 无维/无收束：不过滤
        String moduleSub = LeiItemSource.selectedModuleSub();
        java.util.List<LeiRecipeCache.Entry> out = new java.util.ArrayList<>();
        for (LeiRecipeCache.Entry e : entries) if (recipeTypeInScope(e.recipe(), moduleSub)) out.add(e);
        return out;
    }

    // —— 方块物品池 ——
    /** 可放置（方块）物品 id → modid 缓存，首次扫注册表之后复用。 */
    private static Map<String, String> placeableItems = null;
    /**
     * Filled once from the item registry in registry order. Each id maps to its own namespace;
     * putIfAbsent keeps the first value.
     */
    private static Map<String, String> placeableItems() {
        if (placeableItems != null) return placeableItems;
        placeableItems = new LinkedHashMap<>();
        for (Item item : BuiltInRegistries.ITEM)
            if (item instanceof net.minecraft.world.item.BlockItem) {
                String id = BuiltInRegistries.ITEM.getKey(item).toString();
                placeableItems.putIfAbsent(id, net.minecraft.resources.ResourceLocation.parse(id).getNamespace());
            }
        return placeableItems;
    }
    /** 有可放置（方块）物品的模组 modid 列表。 */
    public static java.util.List<String> placeableMods() {
        // Namespaces in first-appearance order over the registry, each listed once.
        java.util.List<String> mods = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (String id : placeableItems().keySet()) {
            String m = net.minecraft.resources.ResourceLocation.parse(id).getNamespace();
            if (seen.add(m)) mods.add(m);
        }
        return mods;
    }
    /** 模组 modid -> 物品 id 集合缓存。 */
    private static Map<String, java.util.Set<String>> modItemIds = null;
    /**
     * Groups every registered item id under its namespace. Not tied to the search index, so items
     * absent from creative tabs are included.
     */
    private static Map<String, java.util.Set<String>> modItemIds() {
        if (modItemIds != null) return modItemIds;
        modItemIds = new LinkedHashMap<>();
        for (Item item : BuiltInRegistries.ITEM) {
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            String mod = net.minecraft.resources.ResourceLocation.parse(id).getNamespace();
            modItemIds.computeIfAbsent(mod, k -> new java.util.HashSet<>()).add(id);
        }
        return modItemIds;
    }
    /** 某模组的"不可放置（非方块）"物品栈列表。 */
    public static java.util.List<net.minecraft.world.item.ItemStack> nonPlaceableByMod(String modId) {
        java.util.List<net.minecraft.world.item.ItemStack> out = new java.util.ArrayList<>();
        // An unknown mod id gives an empty set and therefore an empty list.
        for (String id : modItemIds().getOrDefault(modId, java.util.Set.of())) {
            Item it = BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse(id));
            if (it != null && !(it instanceof net.minecraft.world.item.BlockItem)) {
                net.minecraft.world.item.ItemStack s = itemById(id);
                if (!s.isEmpty()) out.add(s);
            }
        }
        return out;
    }
    /** 某模组的"不可堆叠（最大堆叠=1）"物品栈列表。 */
    public static java.util.List<net.minecraft.world.item.ItemStack> nonStackableByMod(String modId) {
        java.util.List<net.minecraft.world.item.ItemStack> out = new java.util.ArrayList<>();
        for (String id : modItemIds().getOrDefault(modId, java.util.Set.of())) {
            Item it = BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse(id));
            // A throwaway stack is built only to read the item's maximum stack size.
            if (it != null && new net.minecraft.world.item.ItemStack(it).getMaxStackSize() <= 1) {
                net.minecraft.world.item.ItemStack s = itemById(id);
                if (!s.isEmpty()) out.add(s);
            }
        }
        return out;
    }
    /** 有非方块物品的模组（缓存）。 */
    private static java.util.List<String> cachedModsWithNonPlaceable = null;
    /** 有不可堆叠物品的模组（缓存）。 */
    private static java.util.List<String> cachedModsWithNonStackable = null;
    /** 有非方块物品的模组。 */
    public static java.util.List<String> modsWithNonPlaceable() {
        if (cachedModsWithNonPlaceable != null) return cachedModsWithNonPlaceable;
        cachedModsWithNonPlaceable = new java.util.ArrayList<>();
        for (String mod : modItemIds().keySet())
            if (!nonPlaceableByMod(mod).isEmpty()) cachedModsWithNonPlaceable.add(mod);
        return cachedModsWithNonPlaceable;
    }
    /** 有不可堆叠物品的模组。 */
    public static java.util.List<String> modsWithNonStackable() {
        if (cachedModsWithNonStackable != null) return cachedModsWithNonStackable;
        cachedModsWithNonStackable = new java.util.ArrayList<>();
        for (String mod : modItemIds().keySet())
            if (!nonStackableByMod(mod).isEmpty()) cachedModsWithNonStackable.add(mod);
        return cachedModsWithNonStackable;
    }

    // —— 实体维（实现见 {@link LeiEntityDimQuery}）——
    static void addEntityItem(java.util.List<net.minecraft.world.item.ItemStack> out, java.util.Set<String> seen, net.minecraft.world.item.ItemStack s) {
        // The remaining entity-dimension methods forward to LeiEntityDimQuery with the same
        // arguments.
        LeiEntityDimQuery.addEntityItem(out, seen, s);
    }

    public static java.util.List<String> blockEntityMods() { return LeiEntityDimQuery.blockEntityMods(); }
    /** 物品是否实体相关。 */
    public static boolean isEntityRelated(net.minecraft.world.item.ItemStack s) { return LeiEntityDimQuery.isEntityRelated(s); }
    public static java.util.List<net.minecraft.world.item.ItemStack> entityAllItems() { return LeiEntityDimQuery.entityAllItems(); }
    public static java.util.List<net.minecraft.world.item.ItemStack> entitySpawnItems() { return LeiEntityDimQuery.entitySpawnItems(); }
    public static java.util.List<net.minecraft.world.item.ItemStack> entityBlockEntityItems(String modId) { return LeiEntityDimQuery.entityBlockEntityItems(modId); }

    // —— Tag ——
    /** 把 tag 路径按 '_' 拆词，逐词查中文词表拼接。 */
    private static String translateTagPath(String path) {
        // Each '_' part is replaced by its word-table entry, or kept as typed when absent, with no
        // separator between parts. For example, "foo_bar" with only "foo" in the table gives foo's
        // entry followed directly by "bar".
        loadTagWords();
        String[] parts = path.split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (sb.length() > 0) sb.append(""); // 词间不加分隔
            String cn = WORD_CN.get(p);
            sb.append(cn == null ? p : cn);
        }
        return sb.toString();
    }

    /** 首次使用时加载 tag_words.txt（每行 "词 中文"）。 */
    private static void loadTagWords() {
        // The flag is set before reading, so a missing or failed resource is not retried and the
        // table simply stays empty.
        if (tagWordsLoaded) return;
        tagWordsLoaded = true;
        Set<String> seen = new HashSet<>();
        Set<String> duplicated = new LinkedHashSet<>();
        try (InputStream in = LeiSearchIndex.class.getResourceAsStream("/assets/lazy_enough_items/tag_words.txt")) {
            if (in != null) {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        // Splits at the first space. A line with no space, or one starting with a
                        // space, is skipped.
                        int sp = line.indexOf(' ');
                        if (sp <= 0) continue;
                        String word = line.substring(0, sp);
                        // Later lines for a repeated word overwrite earlier ones; repeats are only
                        // counted for the warning.
                        if (!seen.add(word)) duplicated.add(word);
                        WORD_CN.put(word, line.substring(sp + 1));
                    }
                }
            }
        } catch (Exception ignored) {
            LOGGER.warn("[LEI降级] tag_words.txt 词表加载失败，词表保持为空", ignored);
        }
        if (!duplicated.isEmpty())
            LoggerFactory.getLogger("LEI")
                    .warn("[LEI索引] tag_words.txt 重复词 {} 个（同词多行，后者覆盖）", duplicated.size());
    }

    /** 物品 Tag 定义列表（跳过路径含 '/' 与空 tag，按 key 排序）。 */
    public static List<TagDef> tags() {
        // Built once per world. If building fails partway, the tags collected so far are still
        // sorted and cached.
        if (TAGS == null) {
            List<TagDef> l = new ArrayList<>();
            try {
                for (Pair<TagKey<Item>, HolderSet.Named<Item>> pair : BuiltInRegistries.ITEM.getTags().toList()) {
                    TagKey<Item> tk = pair.getFirst();
                    // Tags whose path contains '/' are left out of the list.
                    if (tk.location().getPath().contains("/")) continue;
                    Optional<HolderSet.Named<Item>> set = BuiltInRegistries.ITEM.getTag(tk);
                    // Absent or empty tags are skipped, so every listed tag has at least one
                    // member.
                    if (set.isEmpty() || set.get().size() == 0) continue;
                    String key = tk.location().toString();
                    String cn = tagDisplayName(tk);
                    l.add(new TagDef(key, cn, tagIcon(tk)));
                }
            } catch (Exception ignored) {
                LOGGER.warn("[LEI降级] 物品 Tag 列表构建失败，按已收集到的部分返回", ignored);
            }
            l.sort(Comparator.comparing(TagDef::key));
            TAGS = l;
        }
        return TAGS;
    }

    /** tag 图标：首个非空气成员，否则命名牌。 */
    private static ItemStack tagIcon(TagKey<Item> tk) {
        // Falls back to a name tag when the tag has no non-air member or reading it fails.
        try {
            Optional<HolderSet.Named<Item>> set = BuiltInRegistries.ITEM.getTag(tk);
            if (set.isPresent())
                for (Holder<Item> h : set.get())
                    if (h.value() != Items.AIR) return new ItemStack(h.value());
        } catch (Exception ignored) {
            LOGGER.warn("[LEI降级] Tag 图标取值失败，回退命名牌图标", ignored);
        }
        return new ItemStack(Items.NAME_TAG);
    }

    /**
     * The official lang entry is preferred over the word-table translation. Either result is
     * cached by tag id until world invalidation.
     */
    private static String tagChineseName(TagKey<Item> tk) {
        String id = tk.location().toString();
        String cached = TAG_CN.get(id);
        if (cached != null) return cached;
        String official = officialTagName(tk.location());
        String name = official != null ? official : translateTagPath(tk.location().getPath());
        TAG_CN.put(id, name);
        return name;
    }

    public static String wordName(String path) {
        // On a Chinese UI the path is translated word by word; otherwise it is prettified.
        return LeiLang.isChinese() ? translateTagPath(path) : LeiLang.prettifyToken(path);
    }

    private static String tagDisplayName(TagKey<Item> tk) {
        return LeiLang.isChinese() ? tagChineseName(tk) : LeiLang.prettifyToken(tk.location().getPath());
    }

    public static TagDef tagDef(String key) {
        // A linear scan of the sorted list; an unknown key gives null.
        for (TagDef t : tags()) if (t.key().equals(key)) return t;
        return null;
    }

    /** 索引中带该 tag 的物品。 */
    public static List<ItemStack> tagItems(String tagKey) {
        // Requires an exact full tag id such as "c:ingots", unlike hasTag's substring matching.
        List<ItemStack> out = new ArrayList<>();
        if (searchIndex == null) buildSearchIndex();
        for (LeiSearchSession.SearchEntry e : searchIndex)
            if (e.stack().getTags().anyMatch(t -> t.location().toString().equals(tagKey))) out.add(e.stack());
        return out;
    }

    // —— 检索词工具 ——
    /** 按空白与 '&' 分词；双引号括起的短语作为一个词（含引号）。 */
    static List<String> tokenize(String s) {
        // Splits on whitespace and '&'. A token that starts with '"' runs to the next '"' and
        // keeps both quotes. For example, iron "light blue"&wool gives [iron, "light blue", wool].
        List<String> out = new ArrayList<>();
        if (s == null) return out;
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || c == '&') { i++; continue; }
            if (c != '"') {
                int j = i;
                while (j < n && !Character.isWhitespace(s.charAt(j)) && s.charAt(j) != '&') j++;
                out.add(s.substring(i, j));
                i = j;
                continue;
            }
            int j = s.indexOf('"', i + 1);
            // indexOf returns -1 when there is no closing quote, so the rest of the string becomes
            // one token and scanning stops.
            if (j <= i) { out.add(s.substring(i)); break; }
            out.add(s.substring(i, j + 1));
            i = j + 1;
        }
        return out;
    }

    /** 小写、'_' 转空格、合并空白。 */
    static String norm(String s) {
        if (s == null) return "";
        // For example, "Iron_Ingot  X" becomes "iron ingot x".
        return s.toLowerCase(Locale.ROOT).replace('_', ' ').replaceAll("\\s+", " ").trim();
    }

    /** 非中文界面下含中日韩字符的词不做文本匹配。 */
    static boolean textLangBlocked(String t) {
        // Keeps CJK terms from matching on non-Chinese UIs, where item names have no CJK text to
        // hit.
        return !LeiLang.isChinese() && LeiPrefixAliases.hasCjk(t);
    }

    /** 数值条件："=x" 相等，"a..b" 区间，"x" 为下限。 */
    static boolean numSatisfies(double value, String arg) {
        if (arg == null) return false;
        String a = arg.trim();
        if (a.isEmpty()) return false;
        try {
            // "=x" is equality within 1e-9. "a..b" is an inclusive range, and a bare number is a
            // lower bound. For example, "2..4" accepts 4, and "3" accepts 3.5.
            if (a.startsWith("=")) return Math.abs(value - Double.parseDouble(a.substring(1).trim())) < 1e-09;
            int dd = a.indexOf("..");
            // The range form needs text before "..". "..4" fails this test, then fails to parse as
            // a number, so it returns false.
            if (dd > 0) {
                double lo = Double.parseDouble(a.substring(0, dd).trim());
                double hi = Double.parseDouble(a.substring(dd + 2).trim());
                return value >= lo && value <= hi;
            }
            return value >= Double.parseDouble(a);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** 模组简写 → modid。 */
    private static final Map<String, String[]> MOD_ALIASES = buildModAliases();

    /**
     * Each short key maps to one or more exact mod ids. For example, "te" maps to five ids, and
     * "tf" shares one id with "te".
     */
    private static Map<String, String[]> buildModAliases() {
        Map<String, String[]> m = new HashMap<>();
        m.put("ae2", new String[]{"ae2"});
        m.put("ae", new String[]{"ae2"});
        m.put("mek", new String[]{"mekanism"});
        m.put("eio", new String[]{"enderio"});
        m.put("ie", new String[]{"immersiveengineering"});
        m.put("te", new String[]{"thermal_foundation", "thermal_expansion", "thermal_dynamics", "thermal_innovation",
                "thermal_cultivation"});
        m.put("gt", new String[]{"gregtech", "gtceu"});
        m.put("rs", new String[]{"refinedstorage", "refinedstorageaddons"});
        m.put("cc", new String[]{"computercraft"});
        m.put("bot", new String[]{"botania"});
        m.put("ars", new String[]{"ars_nouveau"});
        m.put("bm", new String[]{"bloodmagic"});
        m.put("de", new String[]{"draconicevolution"});
        m.put("tf", new String[]{"twilightforest", "thermal_foundation"});
        m.put("xu", new String[]{"extrautilities", "extrautilitiesreborn"});
        m.put("iaf", new String[]{"iceandfire"});
        m.put("tic", new String[]{"tconstruct"});
        m.put("tinkers", new String[]{"tconstruct"});
        m.put("oc", new String[]{"opencomputers"});
        m.put("lei", new String[]{"lazy_enough_items"});
        return m;
    }

    /**
     * Lookup is case-insensitive on the term.
     */
    private static String[] aliasMods(String t) {
        return MOD_ALIASES.get(t.toLowerCase(Locale.ROOT));
    }

    /** 词是简写时按简写表精确匹配 modid，否则按 modid 包含匹配。 */
    static boolean termHitsMod(String t, String modId) {
        // A term that is an alias key only matches that key's exact mod ids and never falls back
        // to substring matching. Any other term matches when it is a substring of the mod id.
        String[] am = aliasMods(t);
        if (am != null) {
            for (String m : am) if (modId.equals(m)) return true;
            return false;
        }
        return modId.contains(t);
    }

    public static String conceptName(String token, String nameKey) {
        return conceptLabel(token, LeiLang.getOrNull(nameKey));
    }

    public static String conceptLabel(String token, String zh) {
        // A missing or empty translation always gives the prettified token. On an English UI the
        // token is prettified even when a translation exists.
        if (zh == null || zh.isEmpty()) return LeiLang.prettifyToken(token);
        return LeiLang.isChinese() ? zh : LeiLang.prettifyToken(token);
    }

    public static String translatedOrPrettify(String key, String id) {
        String n = LeiLang.getOrNull(key);
        // Unlike conceptLabel, any translation found is used whatever the UI language.
        return n == null ? LeiLang.prettifyToken(id) : n;
    }

    public static boolean zhAliasHitsMod(String q, String modId) {
        return ModSearchAliases.hits(q, modId);
    }

    // —— 颜色轴 ——
    // 16 色英文键。
    public static final java.util.List<String> COLORS = java.util.List.of(
            "red","orange","yellow","lime","green","cyan","light_blue","blue",
            "purple","magenta","pink","brown","gray","light_gray","black","white");
    /** 颜色本地化名（gui.lazy_enough_items.lei.color.*）。 */
    public static String colorCn(String colorEn) {
        return LeiLang.getOr("gui.lazy_enough_items.lei.color." + colorEn, colorEn);
    }
    /** 颜色图标：该色羊毛，取不到时白色羊毛。 */
    public static net.minecraft.world.item.ItemStack colorIcon(String colorEn) {
        // Builds the wool id from the color key. An id with no such item gives EMPTY from
        // itemById, which is replaced by white wool.
        String id = "minecraft:" + colorEn + "_wool";
        net.minecraft.world.item.ItemStack s = itemById(id);
        return s.isEmpty() ? new net.minecraft.world.item.ItemStack(Items.WHITE_WOOL) : s;
    }
    /** 该颜色下的物品。 */
    public static java.util.List<net.minecraft.world.item.ItemStack> colorItems(String colorEn) {
        // Uses the same id-path rule as the cl: prefix, over index entries only.
        java.util.List<net.minecraft.world.item.ItemStack> out = new java.util.ArrayList<>();
        if (searchIndex == null) buildSearchIndex();
        for (LeiSearchSession.SearchEntry e : searchIndex)
            if (itemInColor(e.registryName(), colorEn)) out.add(e.stack());
        return out;
    }
    /**
     * 颜色判定：id 路径以 {color}_ 开头；红色额外含 redstone/red_sand。
     */
    static boolean itemInColor(String path, String colorEn) {
        // The underscore in the prefix keeps "redstone" out of "red_" and "light_blue_wool" out of
        // "blue_". Red then adds redstone and red sand explicitly.
        if (path.startsWith(colorEn + "_")) return true;
        // red：redstone（红石）/ red_sand（红沙）也属红色系。
        if (colorEn.equals("red") && (path.startsWith("redstone") || path.startsWith("red_sand"))) return true;
        return false;
    }
    /**
     * 解析颜色输入：先认英文 key；中文界面下另认中文名（相等或拼音）。无匹配返回 null。
     */
    public static String matchColor(String input) {
        // English keys match case-insensitively. Chinese names match only on a Chinese UI, by
        // equality or pinyin, in COLORS order.
        String q = input == null ? "" : input.trim();
        if (q.isEmpty()) return null;
        String lq = q.toLowerCase(java.util.Locale.ROOT);
        for (String c : COLORS)
            if (c.equals(lq)) return c;
        if (!LeiLang.isChinese()) return null;
        for (String c : COLORS) {
            String cn = LeiLang.getOrNull("gui.lazy_enough_items.lei.color." + c);
            if (cn != null && (cn.equals(q) || LeiPinyin.matches(cn, q))) return c;
        }
        return null;
    }

    // —— 属性轴 ——
    /** 属性维选项：key、文案 key、对应物品 tag 路径、图标。 */
    public record AttrDef(String key, String nameKey, String tag, net.minecraft.world.item.ItemStack icon) {
        public String displayName() { return conceptName(key, nameKey); }
    }
    public static final java.util.List<AttrDef> ATTRS = buildAttrs();
    /**
     * Nine tool and armor rows map keys to item tag paths; six tier rows follow. hasAttrOrTier
     * uses every row's tag, while attrItems handles the tier rows by id path.
     */
    private static java.util.List<AttrDef> buildAttrs() {
        java.util.List<AttrDef> l = new java.util.ArrayList<>();
        l.add(new AttrDef("helmet", "gui.lazy_enough_items.lei.attr.helmet", "head_armor", new net.minecraft.world.item.ItemStack(Items.IRON_HELMET)));
        l.add(new AttrDef("chestplate", "gui.lazy_enough_items.lei.attr.chestplate", "chest_armor", new net.minecraft.world.item.ItemStack(Items.IRON_CHESTPLATE)));
        l.add(new AttrDef("leggings", "gui.lazy_enough_items.lei.attr.leggings", "leg_armor", new net.minecraft.world.item.ItemStack(Items.IRON_LEGGINGS)));
        l.add(new AttrDef("boots", "gui.lazy_enough_items.lei.attr.boots", "foot_armor", new net.minecraft.world.item.ItemStack(Items.IRON_BOOTS)));
        l.add(new AttrDef("sword", "gui.lazy_enough_items.lei.attr.sword", "swords", new net.minecraft.world.item.ItemStack(Items.IRON_SWORD)));
        l.add(new AttrDef("pickaxe", "gui.lazy_enough_items.lei.attr.pickaxe", "pickaxes", new net.minecraft.world.item.ItemStack(Items.IRON_PICKAXE)));
        l.add(new AttrDef("axe", "gui.lazy_enough_items.lei.attr.axe", "axes", new net.minecraft.world.item.ItemStack(Items.IRON_AXE)));
        l.add(new AttrDef("shovel", "gui.lazy_enough_items.lei.attr.shovel", "shovels", new net.minecraft.world.item.ItemStack(Items.IRON_SHOVEL)));
        l.add(new AttrDef("hoe", "gui.lazy_enough_items.lei.attr.hoe", "hoes", new net.minecraft.world.item.ItemStack(Items.IRON_HOE)));
        // 材质维：物品按 id 路径判定（见 itemInTier）。
        l.add(new AttrDef("tier_wooden", "gui.lazy_enough_items.lei.attr.tier_wooden", "wooden_tools", new net.minecraft.world.item.ItemStack(Items.WOODEN_PICKAXE)));
        l.add(new AttrDef("tier_stone", "gui.lazy_enough_items.lei.attr.tier_stone", "stone_tools", new net.minecraft.world.item.ItemStack(Items.STONE_PICKAXE)));
        l.add(new AttrDef("tier_iron", "gui.lazy_enough_items.lei.attr.tier_iron", "iron_tools", new net.minecraft.world.item.ItemStack(Items.IRON_PICKAXE)));
        l.add(new AttrDef("tier_golden", "gui.lazy_enough_items.lei.attr.tier_golden", "golden_tools", new net.minecraft.world.item.ItemStack(Items.GOLDEN_PICKAXE)));
        l.add(new AttrDef("tier_diamond", "gui.lazy_enough_items.lei.attr.tier_diamond", "diamond_tools", new net.minecraft.world.item.ItemStack(Items.DIAMOND_PICKAXE)));
        l.add(new AttrDef("tier_netherite", "gui.lazy_enough_items.lei.attr.tier_netherite", "netherite_tools", new net.minecraft.world.item.ItemStack(Items.NETHERITE_PICKAXE)));
        return l;
    }
    /** 该属性下的物品：材质维用 id 路径判定，其余用对应 tag。 */
    public static java.util.List<net.minecraft.world.item.ItemStack> attrItems(String attrKey) {
        java.util.List<net.minecraft.world.item.ItemStack> out = new java.util.ArrayList<>();
        if (attrKey.startsWith("tier_")) {
            // For example, "tier_iron" becomes "iron" and is matched through itemInTier.
            String tier = attrKey.substring("tier_".length());
            if (searchIndex == null) buildSearchIndex();
            for (LeiSearchSession.SearchEntry e : searchIndex)
                if (itemInTier(e.registryName(), tier)) out.add(e.stack());
            return out;
        }
        // The loop has no break; only rows whose key equals attrKey add items.
        for (AttrDef a : ATTRS) {
            if (!a.key().equals(attrKey)) continue;
            if (searchIndex == null) buildSearchIndex();
            for (LeiSearchSession.SearchEntry e : searchIndex) if (hasTag(e.stack(), a.tag())) out.add(e.stack());
        }
        return out;
    }
    /** 属性定义（按 key），无则 null。 */
    public static AttrDef attrDef(String key) {
        for (AttrDef a : ATTRS) if (a.key().equals(key)) return a;
        return null;
    }
    /** id 路径恰为 <tier>_<工具或护甲类型> 时属于该材质。 */
    static boolean itemInTier(String path, String tier) {
        String[] types = {"sword","pickaxe","axe","shovel","hoe","helmet","chestplate","leggings","boots"};
        // Requires an exact "<tier>_<type>" path. For example, "iron_sword" passes,
        // "iron_sword_upgrade" does not, and the tier must be spelled "golden", not "gold".
        for (String t : types) if (path.equals(tier + "_" + t)) return true;
        return false;
    }

    /**
     * 解析材质输入：先认英文 key；中文界面下另认别名（相等或拼音）。无匹配返回 null。
     */
    public static String matchTier(String input) {
        String q = input == null ? "" : input.trim();
        if (q.isEmpty()) return null;
        String lq = q.toLowerCase(java.util.Locale.ROOT);
        // English keys are matched first and case-insensitively; aliases only on a Chinese UI, by
        // equality or pinyin, in table order.
        for (String[] w : tierAliases()) if (w[0].equals(lq)) return w[0];
        if (!LeiLang.isChinese()) return null;
        for (String[] w : tierAliases()) for (int i = 1; i < w.length; i++)
            if (w[i].equals(q) || LeiPinyin.matches(w[i], q)) return w[0];
        return null;
    }

    // —— 别名表（从 search_aliases.json 加载，失败时用内置表）——
    /** 材质别名：{key, 别名...}。 */
    private static String[][] tierAliases() { return aliasTables().tiers(); }
    /** 生物 id → 别名。 */
    static Map<String, String[]> codexAliases() { return aliasTables().entities(); }
    /** 模块行：{nameKey, descKey, action, parent(可空), 别名...}。 */
    static String[][] modules() { return aliasTables().modules(); }

    private record AliasTables(String[][] tiers, Map<String, String[]> entities,
                                String[][] modules) {}
    private static final String ALIAS_RESOURCE =
            "/assets/lazy_enough_items/lei/search_aliases.json";
    /**
     * Volatile publication lets the lock-free read in aliasTables() see a fully built record.
     */
    private static volatile AliasTables aliasTables;
    private static AliasTables aliasTables() {
        AliasTables t = aliasTables;
        if (t != null) return t;
        // Double-checked locking: only the first caller parses. A failed parse stores the built-in
        // tables, so the resource is never read again.
        synchronized (LeiSearchIndex.class) {
            if (aliasTables == null) {
                AliasTables loaded = parseAliasTables();
                aliasTables = loaded != null ? loaded
                        : new AliasTables(TIER_ALIASES_BUILTIN, CODEX_ALIASES_BUILTIN,
                            LeiModuleIndex.MODULES_BUILTIN);
            }
            return aliasTables;
        }
    }
    private static AliasTables parseAliasTables() {
        try (java.io.InputStream in = LeiSearchIndex.class.getResourceAsStream(ALIAS_RESOURCE)) {
            if (in == null) {
                org.slf4j.LoggerFactory.getLogger("LEI")
                        .warn("[LEI] search aliases missing: {}", ALIAS_RESOURCE);
                return null;
            }
            // The whole resource is read as UTF-8 and parsed as one JSON object; any failure
            // reaches the Throwable catch and gives null.
            com.google.gson.JsonObject root = com.google.gson.JsonParser.parseString(
                    new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)
            ).getAsJsonObject();
            String[][] tiers = parseIdAliases(root.getAsJsonArray("tierAliases"));
            Map<String, String[]> entities = parseEntityAliases(root.getAsJsonArray("entityAliases"));
            String[][] mods = parseModuleRows(root.getAsJsonArray("modules"));
            // All three sections must be valid. One bad section rejects the whole file in favour
            // of all built-in tables.
            if (tiers == null || entities == null || mods == null) {
                org.slf4j.LoggerFactory.getLogger("LEI")
                        .warn("[LEI] search aliases malformed, falling back to builtin: {}", ALIAS_RESOURCE);
                return null;
            }
            return new AliasTables(tiers, entities, mods);
        } catch (Throwable t) {
            org.slf4j.LoggerFactory.getLogger("LEI")
                    .warn("[LEI] search aliases load failed: {}", t.toString());
            return null;
        }
    }
    private static String[][] parseIdAliases(com.google.gson.JsonArray arr) {
        if (arr == null) return null;
        String[][] out = new String[arr.size()][];
        for (int i = 0; i < arr.size(); i++) {
            String[] row = idAliasRow(arr.get(i));
            if (row == null) return null;
            out[i] = row;
        }
        // An empty array counts as malformed, so it also triggers the built-in fallback.
        return out.length == 0 ? null : out;
    }
    /** {id, aliases[]} → {id, alias...} 行（材质/生物共用形）。 */
    private static String[] idAliasRow(com.google.gson.JsonElement el) {
        // A row needs an "id" and an "aliases" array, giving {id, alias...}. An alias element that
        // cannot be read as a string throws, which parseAliasTables catches.
        if (el == null || !el.isJsonObject()) return null;
        com.google.gson.JsonObject o = el.getAsJsonObject();
        com.google.gson.JsonElement id = o.get("id");
        com.google.gson.JsonElement al = o.get("aliases");
        if (id == null || id.isJsonNull() || al == null || !al.isJsonArray()) return null;
        String[] row = new String[1 + al.getAsJsonArray().size()];
        row[0] = id.getAsString();
        for (int i = 0; i < row.length - 1; i++) row[i + 1] = al.getAsJsonArray().get(i).getAsString();
        return row;
    }
    private static Map<String, String[]> parseEntityAliases(com.google.gson.JsonArray arr) {
        if (arr == null) return null;
        Map<String, String[]> out = new java.util.LinkedHashMap<>();
        for (int i = 0; i < arr.size(); i++) {
            String[] row = idAliasRow(arr.get(i));
            // Each entity needs at least one alias. A repeated id overwrites the earlier entry in
            // the map.
            if (row == null || row.length < 2) return null;            // 每个生物至少一个别名
            out.put(row[0], java.util.Arrays.copyOfRange(row, 1, row.length));
        }
        return out.isEmpty() ? null : out;
    }
    /** 模块行 {nameKey,descKey,action,parent,aliases[]} → 平铺行；任一行残缺则整表作废。 */
    private static String[][] parseModuleRows(com.google.gson.JsonArray arr) {
        if (arr == null) return null;
        String[][] out = new String[arr.size()][];
        for (int i = 0; i < arr.size(); i++) {
            com.google.gson.JsonElement el = arr.get(i);
            if (el == null || !el.isJsonObject()) return null;
            com.google.gson.JsonObject o = el.getAsJsonObject();
            com.google.gson.JsonElement nameKey = o.get("nameKey");
            com.google.gson.JsonElement descKey = o.get("descKey");
            com.google.gson.JsonElement action = o.get("action");
            com.google.gson.JsonElement al = o.get("aliases");
            if (nameKey == null || nameKey.isJsonNull() || descKey == null || descKey.isJsonNull()
                    || action == null || action.isJsonNull()
                    || al == null || !al.isJsonArray()) return null;
            com.google.gson.JsonElement parent = o.get("parent");
            // Row layout: 0 nameKey, 1 descKey, 2 action, 3 parent (null when absent), then the
            // aliases from index 4.
            String[] row = new String[4 + al.getAsJsonArray().size()];
            row[0] = nameKey.getAsString();
            row[1] = descKey.getAsString();
            row[2] = action.getAsString();
            row[3] = (parent == null || parent.isJsonNull()) ? null : parent.getAsString();
            for (int a = 0; a < al.getAsJsonArray().size(); a++)
                row[4 + a] = al.getAsJsonArray().get(a).getAsString();
            out[i] = row;
        }
        return out.length == 0 ? null : out;
    }
    /**
     * First column is the tier key, the rest are aliases. The order decides which key wins when
     * aliases or pinyin overlap.
     */
    private static final String[][] TIER_ALIASES_BUILTIN = {
            {"netherite", "下界合金"},
            {"diamond", "钻石"},
            {"golden", "黄金", "金"},
            {"iron", "铁"},
            {"stone", "石头", "石"},
            {"wooden", "木头", "木"},
    };

    // —— 稀有度轴 ——
    /** 稀有度定义。 */
    public record RarityDef(String key, String nameKey, net.minecraft.world.item.ItemStack icon) {
        /**
         * Display name is the translated name on a Chinese UI, otherwise the prettified key.
         */
        public String displayName() { return conceptName(key, nameKey); }
    }
    /**
     * The keys must equal the lowercased enum names produced by rarityKey, or rarity matching
     * never succeeds.
     */
    public static final java.util.List<RarityDef> RARITIES = java.util.List.of(
            new RarityDef("common", "gui.lazy_enough_items.lei.rarity.common", new net.minecraft.world.item.ItemStack(Items.STONE)),
            new RarityDef("uncommon", "gui.lazy_enough_items.lei.rarity.uncommon", new net.minecraft.world.item.ItemStack(Items.EMERALD)),
            new RarityDef("rare", "gui.lazy_enough_items.lei.rarity.rare", new net.minecraft.world.item.ItemStack(Items.DIAMOND)),
            new RarityDef("epic", "gui.lazy_enough_items.lei.rarity.epic", new net.minecraft.world.item.ItemStack(Items.NETHERITE_INGOT)));
    /** 物品稀有度 key。 */
    static String rarityKey(net.minecraft.world.item.ItemStack stack) {
        // Lowercases the enum constant name. For example, UNCOMMON becomes "uncommon".
        try { return stack.getRarity().name().toLowerCase(java.util.Locale.ROOT); }
        catch (Exception e) {
            // 解析失败按 common 处理，并记录原因。
            LOGGER.warn("[LEI降级] 稀有度解析失败，按 common 处理", e);
            return "common";
        }
    }
    /** 该稀有度下的物品。 */
    public static java.util.List<net.minecraft.world.item.ItemStack> rarityItems(String key) {
        java.util.List<net.minecraft.world.item.ItemStack> out = new java.util.ArrayList<>();
        // Scans the index, so only stacks reachable from creative tabs are returned.
        if (searchIndex == null) buildSearchIndex();
        for (LeiSearchSession.SearchEntry e : searchIndex) if (rarityKey(e.stack()).equals(key)) out.add(e.stack());
        return out;
    }
    /** 稀有度定义（按 key）。 */
    public static RarityDef rarityDef(String key) {
        for (RarityDef r : RARITIES) if (r.key().equals(key)) return r;
        return null;
    }

    static net.minecraft.world.item.ItemStack itemById(String id) {
        // A malformed id gives null from tryParse. An unknown id gives air from the defaulted item
        // registry. Both become EMPTY.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) return net.minecraft.world.item.ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.get(rl);
        return (item == null || item == Items.AIR) ? net.minecraft.world.item.ItemStack.EMPTY
                : new net.minecraft.world.item.ItemStack(item);
    }

    /**
     * 解析稀有度输入：先认英文 key；中文界面下先认中文名相等，再认拼音。无匹配返回 null。
     */
    public static String matchRarity(String input) {
        String q = input == null ? "" : input.trim();
        if (q.isEmpty()) return null;
        String lq = q.toLowerCase(java.util.Locale.ROOT);
        for (RarityDef r : RARITIES) if (r.key().equals(lq)) return r.key();
        if (!LeiLang.isChinese()) return null;
        for (RarityDef r : RARITIES) {
            String zh = LeiLang.getOrNull(r.nameKey());
            // Exact Chinese names are tried for every rarity before any pinyin match, so an exact
            // name wins over a pinyin hit on an earlier entry.
            if (zh != null && zh.equals(q)) return r.key();
        }
        for (RarityDef r : RARITIES) {
            String zh = LeiLang.getOrNull(r.nameKey());
            if (zh != null && LeiPinyin.matches(zh, q)) return r.key();
        }
        return null;
    }

    public static List<List<String>> splitQuery(String k) {
        return LeiCodexQuery.splitQuery(k);
    }

    /** 内置生物别名表（search_aliases.json 不可用时使用）。 */
    private static final Map<String, String[]> CODEX_ALIASES_BUILTIN = Map.ofEntries(
            Map.entry("minecraft:creeper", new String[]{"\u722c\u884c\u8005", "\u82e6\u529b\u6015"}),
            Map.entry("minecraft:enderman", new String[]{"\u5c0f\u9ed1", "\u672b\u5f71\u4eba"}),
            Map.entry("minecraft:zombified_piglin", new String[]{"\u50f5\u5c38\u732a\u4eba", "\u732a\u4eba"}),
            Map.entry("minecraft:blaze", new String[]{"\u70c8\u7130\u4eba", "\u70c8\u7130\u602a"}),
            Map.entry("minecraft:ghast", new String[]{"\u6076\u9b42", "\u5730\u72f1\u6c34\u6bcd"}),
            Map.entry("minecraft:vex", new String[]{"\u607c\u9b3c", "\u70e6\u4eba\u9b3c"}),
            Map.entry("minecraft:evoker", new String[]{"\u5524\u9b54\u8005", "\u5524\u9b54\u5e08"}),
            Map.entry("minecraft:warden", new String[]{"\u76d1\u5b88\u8005", "\u5178\u72f1\u957f"}),
            Map.entry("minecraft:ravager", new String[]{"\u63a0\u593a\u517d", "\u52ab\u63a0\u517d"}),
            Map.entry("minecraft:vindicator", new String[]{"\u536b\u9053\u58eb", "\u520c\u6c11"}),
            Map.entry("minecraft:pillager", new String[]{"\u63a0\u593a\u8005", "\u520c\u6c11"}),
            Map.entry("minecraft:silverfish", new String[]{"\u8839\u866b", "\u94f6\u9c7c"}),
            Map.entry("minecraft:phantom", new String[]{"\u5e7b\u7ffc", "\u5e7b\u5f71\u9cd0"}),
            Map.entry("minecraft:husk", new String[]{"\u5c38\u58f3", "\u6c99\u6f20\u50f5\u5c38"}),
            Map.entry("minecraft:stray", new String[]{"\u6d41\u6d6a\u8005", "\u5bd2\u51b0\u9ab7\u9ac5"}),
            Map.entry("minecraft:drowned", new String[]{"\u6eba\u5c38", "\u6c34\u9b3c"}),
            Map.entry("minecraft:guardian", new String[]{"\u5b88\u536b\u8005", "\u5b88\u536b"}),
            Map.entry("minecraft:elder_guardian",
                    new String[]{"\u8fdc\u53e4\u5b88\u536b\u8005", "\u8fdc\u53e4\u5b88\u536b"}),
            Map.entry("minecraft:shulker", new String[]{"\u6f5c\u5f71\u8d1d", "\u6f5c\u5f71\u76d2\u602a"}),
            Map.entry("minecraft:slime", new String[]{"\u53f2\u83b1\u59c6", "\u7c98\u6db2\u602a"}),
            Map.entry("minecraft:magma_cube", new String[]{"\u5ca9\u6d46\u602a", "\u7194\u5ca9\u53f2\u83b1\u59c6"}),
            Map.entry("minecraft:endermite", new String[]{"\u672b\u5f71\u87a8", "\u672b\u5730\u87a8"}),
            Map.entry("minecraft:wither_skeleton", new String[]{"\u51cb\u7075\u9ab7\u9ac5", "\u51cb\u96f6\u9ab7\u9ac5"}),
            Map.entry("minecraft:snow_golem", new String[]{"\u96ea\u5080\u5121", "\u96ea\u4eba"}),
            Map.entry("minecraft:iron_golem", new String[]{"\u94c1\u5080\u5121", "\u94c1\u4eba"}),
            Map.entry("minecraft:mooshroom", new String[]{"\u54de\u83c7", "\u8611\u83c7\u725b"}),
            Map.entry("minecraft:wandering_trader", new String[]{"\u6d41\u6d6a\u5546\u4eba", "\u884c\u5546"}),
            Map.entry("minecraft:zombie_villager", new String[]{"\u50f5\u5c38\u6751\u6c11", "\u6751\u6c11\u50f5\u5c38"}));

    /** LEI 命中内部前缀。 */
    public static final String LEI_HIT_PREFIX = "lei#";
    /** CODEX 命中内部前缀。 */
    public static final String CODEX_HIT_PREFIX = "codex#";
    /** 工作台成品命中内部前缀。 */
    public static final String WORKSHOP_HIT_PREFIX = "ws#";
    /** 云货架结果命中内部前缀。 */
    public static final String CLOUD_HIT_PREFIX = "cloud#";

    /**
     * Forwards to LeiCodexQuery.
     */
    public static List<CodexEntry> codexSearchHits(String keyword) {
        return LeiCodexQuery.codexSearchHits(keyword);
    }

    /** 模块查询结果中物品命中与非物品命中的分界位置。 */
    public static int lastLeiSplit = 0;

    // —— 模块（实现见 {@link LeiModuleIndex}）——
    public static final Map<String, String[]> MODULE_SUBS = LeiModuleIndex.MODULE_SUBS;
    /**
     * These fields hold the very objects owned by LeiModuleIndex, so changes made through either
     * name are seen by both.
     */
    public static final Set<String> visibleSubs = LeiModuleIndex.visibleSubs;
    public static final List<CreativeModeTab> visibleModTabs = LeiModuleIndex.visibleModTabs;

    /**
     * The module methods below forward to LeiModuleIndex unchanged.
     */
    public static String moduleKeyword(String q) {
        return LeiModuleIndex.moduleKeyword(q);
    }

    public static List<String[]> moduleHitsWithNeg(String keyword) {
        return LeiModuleIndex.moduleHitsWithNeg(keyword);
    }

    public static List<LeiSearchSession.SearchHit> moduleSearchHits(String keyword) {
        return LeiModuleIndex.moduleSearchHits(keyword);
    }

    public static List<LeiSearchSession.SearchHit> moduleSearchHits(String keyword, boolean tagMode) {
        return LeiModuleIndex.moduleSearchHits(keyword, tagMode);
    }

    public static List<String[]> moduleHits(String keyword) {
        return LeiModuleIndex.moduleHits(keyword);
    }

    public static void refreshModuleViewsIfDirty() {
        // Rebuilds module views only when needed; toggleFilter sets moduleViewsDirty to request
        // this.
        LeiModuleIndex.refreshModuleViewsIfDirty();
    }

    public static boolean isSubVisible(String module, String sub) {
        return LeiModuleIndex.isSubVisible(module, sub);
    }

    public static List<ItemStack> moduleSubItems(String module, String sub) {
        return LeiModuleIndex.moduleSubItems(module, sub);
    }

    // —— 结构（实现见 {@link LeiBiomeQuery}）——
    public static Set<String> structureItems(String structureKey) {
        // The structure methods forward to LeiBiomeQuery, whose caches invalidateWorldCaches also
        // clears.
        return LeiBiomeQuery.structureItems(structureKey);
    }

    public static void fillStructureCache(Map<String, List<String>> entries) {
        LeiBiomeQuery.fillStructureCache(entries);
    }

    public static boolean structureHasLoot(String structureKey) {
        return LeiBiomeQuery.structureHasLoot(structureKey);
    }
}

package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.api.LeiTags;
import com.brirotra.dondong.client.codex.CodexContent;
import com.brirotra.dondong.client.codex.CodexEntry;
import com.brirotra.dondong.client.compat.LeiAgeratumCompat;
import com.brirotra.dondong.client.compat.LeiPatchouliCompat;
import com.brirotra.dondong.client.recipe.LeiRecipeCache;
import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.query.LeiTagPattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Module search helpers: search-keyword parsing, module matching, workshop/cloud/codex topic hits,
 * and the per-module sub-item lists with their visibility caches.
 */
public final class LeiModuleIndex {

    private LeiModuleIndex() {}

    /** Built-in modules. Each row: nameKey, descKey, action, parent action (null = top-level),
     *  then match terms (CN, EN, ids). */
    static final String[][] MODULES_BUILTIN = {
            {"gui.lazy_enough_items.module.name.cloud", "gui.lazy_enough_items.module.desc.cloud", "cloud", null, "云匣", "云存储", "数据背包", "storage", "casket"},
            {"gui.lazy_enough_items.module.name.workshop", "gui.lazy_enough_items.module.desc.workshop", "workshop", null, "工坊", "调试", "debug"},
            {"gui.lazy_enough_items.module.name.codex", "gui.lazy_enough_items.module.desc.codex", "codex", null, "图鉴", "知识", "百科", "codex", "手册"},
            {"gui.lazy_enough_items.module.name.handbook", "gui.lazy_enough_items.module.desc.handbook", "codex_handbook", "codex", "手册", "书", "patchouli", "handbook", "book", "books"},
            {"gui.lazy_enough_items.module.name.ageratum", "gui.lazy_enough_items.module.desc.ageratum", "codex_ageratum", "codex", "藿香", "ageratum", "文档"},
            {"gui.lazy_enough_items.module.name.lei", "gui.lazy_enough_items.module.desc.lei", "config", null, "配置LEI", "配置", "设置", "config", "settings", "option"},
            {"gui.lazy_enough_items.module.name.menu", "gui.lazy_enough_items.module.desc.menu", "options", null, "选项设置", "选项", "options"},
            {"gui.lazy_enough_items.module.name.keys", "gui.lazy_enough_items.module.desc.keys", "keys", null, "按键设置", "按键管理", "按键", "keys", "keybind", "改键", "键位"},
            {"gui.lazy_enough_items.module.name.rules", "gui.lazy_enough_items.module.desc.rules", "rules", null, "规则", "检索规则", "search rules"},
            {"gui.lazy_enough_items.module.name.syntax", "gui.lazy_enough_items.module.desc.syntax", "syntax", null, "语法", "前缀", "prefix"},
            {"gui.lazy_enough_items.module.name.gesture", "gui.lazy_enough_items.module.desc.gesture", "gesture", null, "手势"},
    };


    /** Module keyword portion after ':' (e.g. "模组:藿香#类别" → "藿香#类别"); "" if no ':'. */
    public static String moduleKeyword(String query) {
        String t = query.trim();
        int i = t.indexOf(':');
        // Falls back to the full-width colon only when no ASCII ':' exists, so for "a:b：c" the
        // split happens at the ASCII colon and the keyword is "b：c".
        if (i < 0) i = t.indexOf('：');
        return i < 0 ? "" : t.substring(i + 1).trim();
    }

    /** A copy of all modules from {@link LeiSearchIndex#modules()}. */
    private static List<String[]> allModules() { return new ArrayList<>(Arrays.asList(LeiSearchIndex.modules())); }

    /** True when the keyword {@code k} matches any searchable text of module row {@code m}. */
    private static boolean moduleTextHits(String[] m, String k) {
        if (I18n.get(m[0]).toLowerCase(Locale.ROOT).contains(k)) return true;
        for (int i = 4; i < m.length; i++) if (m[i] != null && m[i].toLowerCase(Locale.ROOT).contains(k)) return true;
        return false;
    }

    /**
     * moduleHits with the {@code -neg} syntax: {@code 模组:-工坊} lists the modules whose own name/terms miss
     * {@code 工坊}. Positive terms are resolved by {@link #moduleHits} first, then the exclusions apply.
     */
    public static List<String[]> moduleHitsWithNeg(String keyword) {
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        List<String> neg = new ArrayList<>();
        List<String> pos = new ArrayList<>();
        // Dots become spaces here too, so "codex.-手册" still reaches moduleHits as the parent.child
        // form "codex" with "手册" excluded.
        for (String t : k.replace('.', ' ').split("\\s+")) {
            if (t.isEmpty()) continue;
            // A lone "-" has length 1 and is kept as a positive term rather than becoming an empty
            // exclusion that would match everything.
            if (t.startsWith("-") && t.length() > 1) neg.add(t.substring(1));
            else pos.add(t);
        }
        // With no positive terms the start set is every module, children included, so "-工坊" alone
        // lists all other modules rather than only the top-level ones.
        List<String[]> base = pos.isEmpty() ? allModules() : moduleHits(String.join(" ", pos));
        if (neg.isEmpty()) return base;
        List<String[]> out = new ArrayList<>();
        for (String[] m : base) {
            boolean excluded = false;
            // Exclusion checks only the localized name and the term aliases from index 4 on;
            // pinyin is not consulted, so a "-" term needs the literal text or alias.
            for (String n : neg) if (moduleTextHits(m, n)) { excluded = true; break; }
            if (!excluded) out.add(m);
        }
        return out;
    }

    /** Vanilla icon stack for a module, keyed by its action. */
    private static ItemStack moduleIcon(String action) {
        ItemStack stack = switch (action) {
            case "cloud" -> new ItemStack(Items.ENDER_CHEST);
            case "workshop" -> new ItemStack(Items.ENCHANTING_TABLE);
            case "codex" -> new ItemStack(Items.KNOWLEDGE_BOOK);
            case "codex_handbook" -> new ItemStack(Items.WRITTEN_BOOK);
            case "codex_ageratum" -> new ItemStack(Items.WRITABLE_BOOK);
            case "config" -> new ItemStack(Items.COMPARATOR);
            case "options" -> new ItemStack(Items.CRAFTING_TABLE);
            case "keys" -> new ItemStack(Items.LEVER);
            case "rules" -> new ItemStack(Items.BOOK);
            case "syntax" -> new ItemStack(Items.NAME_TAG);
            case "gesture" -> new ItemStack(Items.STICK);
            default -> new ItemStack(Items.PAPER);
        };
        return stack;
    }

    /** Cached navigation topic targets (rebuilt per language+impl). */
    private static List<INav.NavTarget> cachedWorkshopTargets, cachedCloudTargets, cachedCodexCategories;

    private static String navTargetKey;

    private static void ensureNavTargets() {
        Minecraft mc = Minecraft.getInstance();
        // Before the client or its language manager exists the caches stay as they were, and
        // callers must tolerate null lists.
        if (mc == null || mc.getLanguageManager() == null) return;
        String key = LeiLang.langCode() + "#" + LeiNav.implId();
        // The three lists are refetched together whenever the language or the nav implementation
        // changes, or if any of them came back null last time.
        if (key.equals(navTargetKey) && cachedWorkshopTargets != null
                && cachedCloudTargets != null && cachedCodexCategories != null) return;
        navTargetKey = key;
        cachedWorkshopTargets = LeiNav.workshopModules();
        cachedCloudTargets = LeiNav.cloudModes();
        cachedCodexCategories = LeiNav.codexCategories();
    }

    /** A topic matches a keyword by its live name (current lang) or stable id, ALL space terms
     *  ({@code -term} excludes). */
    private static boolean navTargetHits(INav.NavTarget t, String keyword) {
        String name = t.name() == null ? "" : t.name().toLowerCase(Locale.ROOT);
        String id = t.id() == null ? "" : t.id().toLowerCase(Locale.ROOT);
        // Tracks whether at least one positive term was seen; a keyword of only exclusions
        // therefore matches nothing, unlike moduleHitsWithNeg.
        boolean any = false;
        for (String term : keyword.trim().split("\\s+")) {
            if (term.isEmpty()) continue;
            boolean neg = term.length() > 1 && term.startsWith("-");
            String k = neg ? term.substring(1) : term;
            boolean hit = name.contains(k) || id.contains(k)
                    || (k.matches("[a-z]+") && LeiPinyin.matches(t.name(), k));
            if (neg) { if (hit) return false; }
            else { any = true; if (!hit) return false; }
        }
        return any;
    }

    /** Appends matching targets as mod-buttons with a stable key prefix. */
    private static void addNavTargetHits(List<LeiSearchSession.SearchHit> out, Set<String> seen,
                                                String prefix, List<INav.NavTarget> targets, String keyword) {
        if (targets == null) return;
        for (INav.NavTarget t : targets) {
            if (t == null || t.name() == null || t.id() == null) continue;
            if (!navTargetHits(t, keyword)) continue;
            // The seen key carries the prefix, so a workshop and a cloud target with the same id
            // are both kept, while the same target matched by two |-parts appears once.
            if (!seen.add(prefix + t.id())) continue;
            ItemStack icon = t.icon() != null && !t.icon().isEmpty() ? t.icon() : new ItemStack(Items.PAPER);
            out.add(LeiSearchSession.SearchHit.ofMod(new LeiSearchSession.ModButton(prefix + t.id(), t.name(), icon)));
        }
    }

    /** Default grid: items first, then codex topic buttons. */
    static List<LeiSearchSession.SearchHit> defaultLeiHits() {
        if (LeiSearchIndex.searchIndex == null) LeiSearchIndex.buildSearchIndex();
        // Active provider namespaces (empty picker → vanilla).
        final java.util.Set<String> scope = LeiItemSource.selectedMods.isEmpty()
                ? java.util.Set.of("minecraft") : new java.util.LinkedHashSet<>(LeiItemSource.selectedMods);
        Map<Item, LeiSearchSession.SearchEntry> byItem = new HashMap<>();
        // putIfAbsent keeps the first index entry per item, so items with several stacks in the
        // index map to the earliest one.
        for (LeiSearchSession.SearchEntry se : LeiSearchIndex.searchIndex) byItem.putIfAbsent(se.stack().getItem(), se);
        List<LeiSearchSession.SearchHit> out = new ArrayList<>();
        // seenCodexId is reset on every call, so dedup here covers one default grid and never
        // leaks into the next.
        seenCodexId.clear();
        // Items of the scoped display list that have a search-index entry.
        for (ItemStack s : LeiItemSource.displayList(scope, null)) {
            LeiSearchSession.SearchEntry se = (s == null || s.isEmpty()) ? null : byItem.get(s.getItem());
            if (se != null) out.add(LeiSearchSession.SearchHit.ofItem(se));
        }
        // Boundary between the item hits and the module buttons that follow.
        LeiSearchIndex.lastLeiSplit = out.size();
        // Codex topic entries (not Patchouli books) within the scope.
        for (CodexEntry e : CodexContent.entries()) {
            // Scope is "minecraft" alone when no mod is picked, so only vanilla codex topics show
            // by default; Patchouli book entries, which carry a bookId, are left out.
            if (e.bookId() == null && e.name() != null && scope.contains(e.namespace())
                    && seenCodexId.add(e.id())) {
                ItemStack icon = (e.icon() == null || e.icon().isEmpty()) ? new ItemStack(Items.BOOK) : e.icon();
                out.add(LeiSearchSession.SearchHit.ofMod(new LeiSearchSession.ModButton("codex#" + e.id(), e.name(), icon)));
            }
        }
        return out;
    }

    /** Codex ids already added by {@link #defaultLeiHits()}. */
    private static final java.util.Set<String> seenCodexId = new java.util.LinkedHashSet<>();

    public static List<LeiSearchSession.SearchHit> moduleSearchHits(String keyword) {
        return moduleSearchHits(keyword, false);
    }

    /** @param tagMode when true codex entries are also matched by TAG (lei: namespace), added first. */
    public static List<LeiSearchSession.SearchHit> moduleSearchHits(String keyword, boolean tagMode) {
        // Workshop topic buttons + cloud mode buttons + the codex category buttons, matched live by
        // their current-language names.
        ensureNavTargets();
        List<LeiSearchSession.SearchHit> out = new ArrayList<>();
        // 模组:X|Y — each |-part resolves its own modules + codex; de-duped by key across parts.
        Set<String> seen = new LinkedHashSet<>();
        // Each |-separated part runs the whole pipeline; the shared seen set keeps the first
        // occurrence, so earlier parts decide the order of duplicates.
        for (String orPart : keyword.trim().split("\\|")) {
            String kw = orPart.trim();
            if (kw.isEmpty()) continue;
            // In tag mode the tag hits claim their codex keys first, so a later category or index
            // hit for the same entry is skipped rather than listed twice.
            if (tagMode) addCodexTagHits(out, seen, "lei:" + kw); // tag hits first
            for (String[] m : moduleHitsWithNeg(kw)) {
                String action = m[2];
                // Module buttons use "lei#" plus the action as both the dedup key and the button
                // key; book, chapter and doc rows carry their open target in index 2 the same way.
                if (action != null && seen.add("lei#" + action)) out.add(LeiSearchSession.SearchHit.ofMod(
                        new LeiSearchSession.ModButton("lei#" + action, I18n.get(m[0]), moduleIcon(action))));
            }
            // Codex entries of every category whose localised name matches this part.
            List<String> cats = codexCategoryKeysFor(kw);
            if (!cats.isEmpty()) {
                for (CodexEntry e : CodexContent.entries()) {
                    // Category matches consider only codex topics, not Patchouli entries, and
                    // respect the 模组 scope through modsFilteredOut.
                    if (e.bookId() != null || e.name() == null || !cats.contains(e.category())) continue;
                    if (modsFilteredOut(e) || !seen.add("codex#" + e.id())) continue;
                    ItemStack icon = (e.icon() == null || e.icon().isEmpty()) ? new ItemStack(Items.BOOK) : e.icon();
                    out.add(LeiSearchSession.SearchHit.ofMod(
                            new LeiSearchSession.ModButton("codex#" + e.id(), e.name(), icon)));
                }
            }
            // Codex entry hits from the search index, de-duped by id.
            for (CodexEntry e : LeiSearchIndex.codexSearchHits(kw)) {
                if (e.name() != null && seen.add("codex#" + e.id())) {
                    ItemStack icon = (e.icon() == null || e.icon().isEmpty()) ? new ItemStack(Items.BOOK) : e.icon();
                    out.add(LeiSearchSession.SearchHit.ofMod(
                            new LeiSearchSession.ModButton("codex#" + e.id(), e.name(), icon)));
                }
            }
            addNavTargetHits(out, seen, "ws#", cachedWorkshopTargets, kw);
            addNavTargetHits(out, seen, "cloud#", cachedCloudTargets, kw);
        }
        return out;
    }

    /**
     * 模组:lei:<id> → codex entries. Effect queries hit the "gameplay:effects" entry, enchantment queries the
     * "gameplay:enchanting" entry; other entries hit when a tag of their research anchor matches. Matched
     * entries pass through modsFilteredOut so the 模组 scope governs.
     */
    private static void addCodexTagHits(List<LeiSearchSession.SearchHit> out, Set<String> seen, String tag) {
        // Prefix match: "lei:effect" and "lei:effects" both count as effect queries.
        boolean effectQuery = tag.startsWith("lei:effect"); // also matches lei:effect-arrow etc.
        boolean enchantQuery = tag.startsWith("lei:enchantment");
        for (CodexEntry e : CodexContent.entries()) {
            if (e.name() == null || e.bookId() != null || modsFilteredOut(e)) continue;
            boolean hit = effectQuery && "gameplay:effects".equals(e.id());
            // The enchanting check runs only if the effect check missed, so one entry is matched
            // at most once per pass.
            if (!hit && enchantQuery) hit = "gameplay:enchanting".equals(e.id());
            if (!hit) {
                String key = codexAnchorKey(e);
                // Entries with no anchor, or whose key ItemRef.parse rejects, are skipped instead
                // of matching on an empty tag set.
                ItemRef ref = key == null ? null : ItemRef.parse(key);
                if (ref == null) continue;
                hit = LeiTagPattern.anyMatches(LeiTags.tagsOf(ref), tag);
            }
            if (hit && seen.add("codex#" + e.id())) {
                ItemStack icon = (e.icon() == null || e.icon().isEmpty()) ? new ItemStack(Items.BOOK) : e.icon();
                out.add(LeiSearchSession.SearchHit.ofMod(
                        new LeiSearchSession.ModButton("codex#" + e.id(), e.name(), icon)));
            }
        }
    }

    /** A codex entry's research anchor as a scanner ref key (null = no anchor).
     *  Effect entries anchor through their own "effect:" id. */
    private static String codexAnchorKey(CodexEntry e) {
        if (e == null || e.id() == null || e.category() == null) return null;
        // Effect ids already have the "effect:" ref form and are used as-is; other categories get
        // a prefix, e.g. id "minecraft:zombie" in "creatures" becomes "entity:minecraft:zombie".
        if (e.id().startsWith("effect:")) return e.id();
        String prefix = switch (e.category()) {
            case "creatures" -> "entity:";
            case "biomes" -> "biome:";
            case "structures" -> "structure:";
            case "progress" -> "advancement:";
            default -> null;
        };
        return prefix == null ? null : prefix + e.id();
    }

    /** Codex category keys whose localised name or id hits the keyword. */
    private static List<String> codexCategoryKeysFor(String keyword) {
        List<String> out = new ArrayList<>();
        if (keyword == null || keyword.isEmpty() || cachedCodexCategories == null) return out;
        for (INav.NavTarget t : cachedCodexCategories) {
            // A category id listed twice in the nav targets is added only once.
            if (t == null || t.id() == null || out.contains(t.id())) continue;
            if (navTargetHits(t, keyword)) out.add(t.id());
        }
        return out;
    }

    /** True when the 模组 provider filter excludes entry e's mod. */
    private static boolean modsFilteredOut(CodexEntry e) {
        // An empty pick means no mod filter, so nothing is filtered out.
        return !LeiItemSource.selectedMods.isEmpty() && !LeiItemSource.selectedMods.contains(e.namespace());
    }

    /** A module row matches a keyword by its localized name (or pinyin) or any of its term aliases. */
    private static boolean matchesModule(String[] m, String k) {
        String name = I18n.get(m[0]);
        if (name.toLowerCase(Locale.ROOT).contains(k)
                || (k.matches("[a-z]+") && LeiPinyin.matches(name, k))) return true;
        // Unlike moduleTextHits, a null alias here would throw; built-in rows have no null from
        // index 4 on.
        for (int i = 4; i < m.length; i++) if (m[i].toLowerCase(Locale.ROOT).contains(k)) return true;
        return false;
    }

    /** A module that has child modules under it. */
    private static boolean hasChildren(String action) {
        for (String[] m : LeiSearchIndex.modules()) if (action.equals(m[3])) return true;
        return false;
    }

    /**
     * Module hits for a raw keyword. Supports parent.child syntax (space, or "."): the first word picks a
     * top-level parent module and the rest filters its children. A plain word matches modules directly;
     * a single match that has children opens its submenu.
     */
    public static List<String[]> moduleHits(String keyword) {
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty()) return topModules(); // no keyword → just top-level modules

        String[] parts = k.replace('.', ' ').split("\\s+");
        String parentK = null;
        String childK = null;
        // Only two or more words select the parent.child form; "codex handbook" makes "codex" the
        // parent and "handbook" the child filter.
        if (parts.length >= 2) {
            parentK = parts[0];
            childK = joinTail(parts);
        }

        // Resolve a parent module by keyword and list its children (optionally filtered by the child term).
        String parentAction = parentK == null ? null : parentActionOf(parentK);
        if (parentAction != null) {
            List<String[]> out = new ArrayList<>();
            for (String[] m : LeiSearchIndex.modules()) {
                if (!parentAction.equals(m[3])) continue;
                if (childK == null || childK.isEmpty() || matchesModule(m, childK)) out.add(m);
            }
            return out;
        }
        // A multi-word keyword whose first word names no top-level module returns nothing, and
        // books, chapters and docs are not searched for it.
        if (parentK != null) return List.of(); // parent term given but no such parent module → nothing

        // Plain keyword: modules match by localized name / pinyin / terms.
        List<String[]> out = new ArrayList<>();
        for (String[] m : LeiSearchIndex.modules()) if (matchesModule(m, k)) out.add(m);

        // Exactly one match with children → show its submenu directly.
        if (out.size() == 1 && hasChildren(out.get(0)[2])) return childrenOf(out.get(0)[2]);
        // k is never empty at this point because the empty case returned early.
        if (!k.isEmpty()) {
            addBookHits(k, out); // 手册 (Patchouli books): match the book name itself
            addChapterHits(k, out); // ... or a handbook chapter
            addDocHits(k, out);  // 文档 (藿香 doc pages): match a doc title
        }
        return out;
    }

    /** Top-level modules (no parent). */
    private static List<String[]> topModules() {
        List<String[]> top = new ArrayList<>();
        for (String[] m : LeiSearchIndex.modules()) if (m[3] == null) top.add(m);
        return top;
    }

    /** Space-joined tail of the tokens after the parent. */
    private static String joinTail(String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < parts.length; i++) { if (sb.length() > 0) sb.append(' '); sb.append(parts[i]); }
        return sb.toString();
    }

    /** The action of the top-level module the parent keyword refers to, or null. */
    private static String parentActionOf(String parentK) {
        for (String[] m : LeiSearchIndex.modules()) {
            // Only top-level rows can be parents, and the first matching row in module order wins.
            if (m[3] != null) continue; // parent term names a TOP-LEVEL module
            if (matchesModule(m, parentK)) return m[2];
        }
        return null;
    }

    /** All child modules whose parent is the given action. */
    private static List<String[]> childrenOf(String action) {
        List<String[]> kids = new ArrayList<>();
        for (String[] m : LeiSearchIndex.modules()) if (action.equals(m[3])) kids.add(m);
        return kids;
    }

    /**
     * Adds Patchouli books whose name or id matches the keyword in the module-row shape:
     * index 0 = display name, index 1 = the handbook desc key, index 2 = "codex_book:id",
     * index 4 = display name as match term, index 5 = book id.
     */
    private static void addBookHits(String k, List<String[]> out) {
        for (LeiPatchouliCompat.BookEntry b : LeiPatchouliCompat.books()) {
            String bn = b.name().toLowerCase(Locale.ROOT);
            String bid = b.id().toLowerCase(Locale.ROOT);
            if (!bn.contains(k) && !bid.contains(k)
                    && !(k.matches("[a-z]+") && LeiPinyin.matches(b.name(), k))) continue;
            String display = CodexContent.bookDisplayName(b.id());
            // Book rows leave index 3 null so they count as top-level; the display name is
            // repeated at index 4 so term matching also sees it.
            out.add(new String[] {display != null ? display : b.name(),
                    "gui.lazy_enough_items.module.desc.handbook",
                    "codex_book:" + b.id(), null,
                    display != null ? display : b.name(), b.id()});
        }
    }

    /**
     * Adds handbook chapters (Patchouli entries) whose name matches the keyword, opening straight
     * into the book at that entry ("codex_entry:book/entry"). Uses a localized display name when available.
     */
    private static void addChapterHits(String k, List<String[]> out) {
        for (LeiPatchouliCompat.ChapterEntry c : LeiPatchouliCompat.chapters()) {
            String cn = c.name().toLowerCase(Locale.ROOT);
            if (!cn.contains(k) && !(k.matches("[a-z]+") && LeiPinyin.matches(c.name(), k))) continue;
            String display = CodexContent.entryDisplayName(c.bookId(), c.entryId());
            String bookName = CodexContent.bookDisplayName(c.bookId());
            if (bookName == null) bookName = c.bookId();
            // Chapter rows put the book's display name, or its id when unnamed, at index 1 where
            // other rows hold a desc key.
            out.add(new String[] {display != null ? display : c.name(), bookName,
                    "codex_entry:" + c.bookId() + "/" + c.entryId(), null,
                    display != null ? display : c.name(), c.bookId() + "/" + c.entryId()});
        }
    }

    /**
     * Adds 藿香 (Ageratum) documents in the module-row shape (see addBookHits): match by title or path,
     * open directly via "ageratum_doc:" + key. The key is stored in index 5.
     */
    private static void addDocHits(String k, List<String[]> out) {
        for (LeiAgeratumCompat.Doc d : LeiAgeratumCompat.docs()) {
            String dt = d.title().toLowerCase(Locale.ROOT);
            String dp = d.path().toLowerCase(Locale.ROOT);
            if (!dt.contains(k) && !dp.contains(k)
                    && !(k.matches("[a-z]+") && LeiPinyin.matches(d.title(), k))) continue;
            // Doc rows put the mod display name at index 1, likewise in place of a desc key.
            out.add(new String[] {d.title(), LeiItemSource.modDisplayName(d.namespace()),
                    "ageratum_doc:" + d.key(), null, d.title(), d.key()});
        }
    }

    // ---- module-of-items mode: each sub-module owns its own item source (real stacks).
    /** Parent module action → its fixed sub-module keys (dynamic subs are added in rebuildVisibleSubs). */
    public static final Map<String, String[]> MODULE_SUBS = Map.of(
            "synthesis", new String[] {"shaped", "shapeless", "stonecutting", "smithing"},
            "placement", new String[] {},
            "entity", new String[] {"spawn"},
            "recipes", new String[] {},
            "stackable", new String[] {});

    private static final String[] EMPTY_SUBS = new String[0];

    /** Sub-modules that HAVE content right now, as "module:sub". */
    public static final Set<String> visibleSubs = new HashSet<>();

    /** Mod creative tabs (beyond the first) that have visible items right now. */
    public static final List<CreativeModeTab> visibleModTabs = new ArrayList<>();

    /** Rebuild the module derived views ONLY when filters/scope changed (LeiSearchIndex.moduleViewsDirty). */
    public static void refreshModuleViewsIfDirty() {
        if (!LeiSearchIndex.moduleViewsDirty) return;
        // The flag is cleared before rebuilding, so a rebuild that throws is not retried until
        // something marks the views dirty again.
        LeiSearchIndex.moduleViewsDirty = false;
        rebuildVisibleSubs();
        rebuildVisibleModTabs();
    }

    /** Recompute visibleSubs from the active filters + the 模组 provider scope. */
    private static void rebuildVisibleSubs() {
        visibleSubs.clear();
        for (String m : LeiSearchIndex.ACTIVE_FILTERS) {
            for (String sub : MODULE_SUBS.getOrDefault(m, EMPTY_SUBS)) {
                // Only sub-modules that have items in the current scope get a row.
                if (!moduleSubItems(m, sub).isEmpty()) visibleSubs.add(m + ":" + sub);
            }
            // Dynamic per-mod / per-kind sub-modules:
            if (m.equals("placement")) {
                for (String mod : LeiSearchIndex.modsWithNonPlaceable()) {
                    if (!moduleSubItems(m, "mod:" + mod).isEmpty()) visibleSubs.add(m + ":mod:" + mod);
                }
            } else if (m.equals("entity")) {
                for (String mod : LeiSearchIndex.blockEntityMods()) {
                    if (!moduleSubItems(m, "be:" + mod).isEmpty()) visibleSubs.add(m + ":be:" + mod);
                }
            } else if (m.equals("stackable")) {
                for (String mod : LeiSearchIndex.modsWithNonStackable()) {
                    if (!moduleSubItems(m, "mod:" + mod).isEmpty()) visibleSubs.add(m + ":mod:" + mod);
                }
            } else if (m.equals("recipes")) {
                for (String kind : LeiSearchIndex.customRecipeKinds()) {
                    if (!moduleSubItems(m, kind).isEmpty()) visibleSubs.add(m + ":" + kind); // 自定义 kinds
                }
                for (String kind : LeiSearchIndex.FURNACE_KINDS) {
                    if (!moduleSubItems(m, kind).isEmpty()) visibleSubs.add(m + ":" + kind);
                }
            }
        }
    }

    /** Recompute visibleModTabs from the 模组 picks + active filters. */
    private static void rebuildVisibleModTabs() {
        visibleModTabs.clear();
        for (String mod : LeiItemSource.selectedMods) {
            var ts = LeiItemSource.tabs();
            // Index 0 is skipped, and the all-tabs tab too, so only real mod tabs beyond the first
            // are candidates.
            for (int i = 1; i < ts.size(); i++) {
                CreativeModeTab t = ts.get(i);
                // Outer loop over picks means a tab appears once per matching pick; tab order
                // follows the pick order.
                if (t != LeiItemSource.allTabsTab() && LeiItemSource.modIdOf(t).equals(mod)
                        && tabHasFilteredItems(t)) visibleModTabs.add(t);
            }
        }
    }

    /** A mod tab survives the filters iff it holds at least one item that passes them. */
    private static boolean tabHasFilteredItems(CreativeModeTab t) {
        // With no active filter every tab of a picked mod is visible, even one with no items.
        if (LeiSearchIndex.ACTIVE_FILTERS.isEmpty()) return true; // no filter → any tab
        for (ItemStack s : LeiItemSource.tabItems(t)) {
            if (LeiSearchIndex.itemPassesFilters(s)) return true;
        }
        return false;
    }

    /** True when the sub-module has content in the current scope. */
    public static boolean isSubVisible(String module, String sub) {
        return visibleSubs.contains(module + ":" + sub);
    }

    /** A sub-module's own real item stacks. */
    public static List<ItemStack> moduleSubItems(String module, String sub) {
        List<ItemStack> out = new ArrayList<>();
        // seen is shared across the sources of one call, so addEntityItem can drop repeats across
        // recipe kinds and fluid icons.
        Set<String> seen = new HashSet<>();
        collectModuleSubItems(module, sub, out, seen);
        // Apply the active filters, then the 模组 provider scope.
        return selectedModScoped(activeFiltered(out), module);
    }

    /** Collect a sub-module's raw stacks. */
    private static void collectModuleSubItems(String module, String sub, List<ItemStack> out, Set<String> seen) {
        switch (module) {
            case "entity" -> {
                if (sub.equals("spawn")) out.addAll(LeiSearchIndex.entitySpawnItems());
                else if (sub.startsWith("be:")) out.addAll(LeiSearchIndex.entityBlockEntityItems(sub.substring(3)));
            }
            case "recipes" -> {
                // Special-recipe outputs of this kind; with a 模组 pick, only kinds in scope count.
                var customByNs = LeiSearchIndex.specialByNs();
                boolean customScoped = !LeiItemSource.selectedMods.isEmpty();
                for (var e : LeiSearchIndex.specialRecipes().entrySet()) {
                    if (!e.getValue().contains(sub)) continue;
                    // With a 模组 pick, an item counts only if this recipe kind exists for it within
                    // the picked namespaces.
                    if (customScoped && !LeiSearchIndex.kindInScope(customByNs, e.getKey(), sub)) continue;
                    LeiSearchIndex.addEntityItem(out, seen, LeiSearchIndex.itemById(e.getKey()));
                }
                // One representative icon per fluid substance of this kind.
                for (String sk : LeiRecipeCache.fluidSubstancesOfKind(sub)) {
                    ItemStack icon = LeiRecipeCache.substanceIconOf(sk);
                    // Empty icons are skipped so a substance without an icon adds no blank stack.
                    if (!icon.isEmpty()) LeiSearchIndex.addEntityItem(out, seen, icon);
                }
            }
            case "stackable" -> { // non-stackables of the chosen 模组 (sub is "mod:<ns>")
                if (sub.startsWith("mod:")) out.addAll(LeiSearchIndex.nonStackableByMod(sub.substring(4)));
            }
            case "placement" -> { // non-placeables of the chosen 模组 (sub is "mod:<ns>")
                if (sub.startsWith("mod:")) out.addAll(LeiSearchIndex.nonPlaceableByMod(sub.substring(4)));
            }
            case "synthesis" -> { // craftables of the chosen pattern (shaped/shapeless/cutting/smithing)
                var byNs = LeiSearchIndex.craftableByNs();
                boolean scoped = !LeiItemSource.selectedMods.isEmpty();
                for (var e : LeiSearchIndex.craftableItems().entrySet()) {
                    if (!e.getValue().contains(sub)) continue;
                    if (scoped && !LeiSearchIndex.kindInScope(byNs, e.getKey(), sub)) continue;
                    LeiSearchIndex.addEntityItem(out, seen, LeiSearchIndex.itemById(e.getKey()));
                }
            }
            default -> {}
        }
    }

    /** Narrow the list to items passing the active filters. */
    private static List<ItemStack> activeFiltered(List<ItemStack> out) {
        if (LeiSearchIndex.ACTIVE_FILTERS.isEmpty()) return out;
        List<ItemStack> and = new ArrayList<>();
        for (ItemStack s : out) if (LeiSearchIndex.itemPassesFilters(s)) and.add(s);
        return and;
    }

    /**
     * Scope the list to the 模组 picks (provider scope). Skipped for the recipes/synthesis modules while
     * their own filter is active — those already scope by recipe kind.
     */
    private static List<ItemStack> selectedModScoped(List<ItemStack> out, String module) {
        // These two modules skip the provider scope only while their own filter is active;
        // otherwise they are scoped by item namespace like the rest.
        boolean providerScoped = (module.equals("recipes") || module.equals("synthesis"))
                && LeiSearchIndex.ACTIVE_FILTERS.contains(module);
        if (providerScoped || LeiItemSource.selectedMods.isEmpty()) return out;
        List<ItemStack> or = new ArrayList<>();
        for (ItemStack s : out) {
            // Scope is by the item's registry namespace, so an item from another mod's recipe is
            // dropped unless its own mod is picked.
            String ns = BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace();
            if (LeiItemSource.selectedMods.contains(ns)) or.add(s);
        }
        return or;
    }
}

/*
 * Builds a dictionary of lei tags from the dictionary array of a JSON object. Each tag keeps its
 * localized names, member item IDs, vanilla targets, note and identity flag, and a reverse map
 * links each vanilla target to the lei tags that list it. parse and rebuild fill both maps and
 * keep the reverse map in step with the entries' targets. overlay copies the entries, applies an
 * authority's notes, then its definitions, then its per-item patches, and finally rebuilds the
 * reverse map. toTagInjection flattens every entry's targets into lei=target lines for
 * TagInjection.parse, and problems are gathered as text instead of being thrown.
 */
package com.brirotra.dondong.lei.inject;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirotra.dondong.lei.authority.LeiAuthority;
import com.brirotra.dondong.lei.data.JsonOpts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * LEI 物品词典。
 *
 * <p>在 {@link TagInjection}（"lei标签 → vanilla 目标"）之上新增"lei标签 → 原版物品 ID 列表"一层，
 * 回答查询"某个标签有哪些成员物品"。</p>
 *
 * <p>词典由 JSON 提供（顶层对象的 {@code dictionary} 数组），见 {@link #parse(String)}。</p>
 */
public final class LeiDictionary {

    /**
     * 一个 lei 标签的词典条目。
     * <ul>
     *   <li>{@code members} —— 组内成员物品 ID。</li>
     *   <li>{@code targets} —— 该标签落地的 vanilla 目标。</li>
     *   <li>{@code names} —— 人类可读名，键为语言码（如 "en_us"、"zh_cn"），值为该语言的名字。</li>
     *   <li>{@code identity} —— 是否"身份标签"：只有 {@code true} 的条目参与 {@link #identityTags(Collection)}。</li>
     * </ul>
     */
    public record Entry(String lei, Map<String, String> names, List<String> members, List<String> targets, String note,
            boolean identity) {
        /** 默认身份标签。 */
        public Entry(String lei, Map<String, String> names, List<String> members, List<String> targets, String note) {
            // Entries built without an explicit flag count as identity tags, so the entries that
            // overlay creates automatically take part in identityTags.
            this(lei, names, members, targets, note, true);
        }

        /**
         * Prefers zh_cn, then en_us, treating null or blank names as missing, and falls back to
         * the lei tag itself.
         */
        public String displayNameZh() {
            String zh = names.get("zh_cn");
            if (zh != null && !zh.isBlank()) return zh;
            String en = names.get("en_us");
            return en != null && !en.isBlank() ? en : lei;
        }

        /** 按语言取名字：先 {@code lang}（zh 开头则再试 zh_cn），缺则回落 en_us，再回落 lei 标签本身。 */
        public String displayName(String langCode) {
            // A null or blank code becomes en_us. The map lookup uses the code as given, but the
            // zh test lowercases it. Example: for ZH_TW with names {zh_cn: 木头, en_us: Wood}, the
            // lookup misses ZH_TW, the prefix test retries zh_cn and returns 木头. For fr_fr the
            // lookup goes straight to en_us.
            String code = langCode != null && !langCode.isBlank() ? langCode : "en_us";
            String v = names.get(code);
            if ((v == null || v.isBlank()) && code.toLowerCase(java.util.Locale.ROOT).startsWith("zh")) {
                v = names.get("zh_cn");
            }
            if (v == null || v.isBlank()) v = names.get("en_us");
            return v != null && !v.isBlank() ? v : lei;
        }

        /**
         * 工具提示用的单行说明：zh 开头的语言码原样输出；其它语言下含中日韩文字的说明不输出。
         */
        public String note(String langCode) {
            if (note == null || note.isBlank()) return "";
            // A null code becomes an empty string and is treated as non-Chinese. Lowercasing makes
            // ZH_CN also get the note verbatim.
            String code = langCode == null ? "" : langCode.toLowerCase(java.util.Locale.ROOT);
            if (code.startsWith("zh")) return note;
            // Outside zh locales a note that hasCjk flags is dropped whole, not trimmed.
            return com.brirotra.dondong.lei.query.LeiPrefixAliases.hasCjk(note) ? "" : note;
        }
    }

    private final Map<String, Entry> byLei;                       // lei 标签 → 条目
    private final Map<String, List<String>> leiByTarget;          // vanilla 目标 → 拥有它的 lei 标签
    /**
     * Text descriptions of skipped entries and fallbacks; overlay copies them into the new
     * dictionary and adds its own.
     */
    private final List<String> problems;

    private LeiDictionary(Map<String, Entry> byLei, Map<String, List<String>> leiByTarget,
                          List<String> problems) {
        // The maps are stored as passed, not copied, so iteration follows the order in which parse
        // or rebuild inserted entries.
        this.byLei = byLei;
        this.leiByTarget = leiByTarget;
        this.problems = problems;
    }

    public static LeiDictionary empty() {
        // Unlike parse on blank input, which records one problem, the empty dictionary records
        // none and uses immutable collections.
        return new LeiDictionary(Map.of(), Map.of(), List.of());
    }

    public int size() { return byLei.size(); }
    public boolean isEmpty() { return byLei.isEmpty(); }
    public List<String> problems() { return problems; }

    /**
     * 词典收录的全部 lei 标签：{@link #byLei} 的 key（即 {@code dictionary[].lei}）。
     *
     * <p>包含没有 vanilla 目标的标签；{@link #allTargets()} 只返回目标，不能据之列出全部 lei 标签。</p>
     */
    public Set<String> allLeiTags() { return byLei.keySet(); }

    public Collection<Entry> entries() { return byLei.values(); }
    /**
     * Returns null for an unknown tag, unlike membersOf, which returns an empty list.
     */
    public Entry entry(String lei) { return byLei.get(lei); }

    /** 所有 vanilla 落地目标。 */
    public Set<String> allTargets() { return leiByTarget.keySet(); }

    /** 拥有该目标的 lei 标签（可能多个）。 */
    public List<String> leiTagsForTarget(String target) {
        List<String> l = leiByTarget.get(target);
        return l == null ? List.of() : l;
    }

    /** 某 lei 标签下的全部成员物品 ID。 */
    public List<String> membersOf(String lei) {
        Entry e = byLei.get(lei);
        return e == null ? List.of() : e.members();
    }

    /** 全部条目的成员总数。 */
    public int memberCount() {
        int n = 0;
        // An item listed under several tags is counted once per tag.
        for (Entry e : byLei.values()) n += e.members().size();
        return n;
    }

    /** 物品是否在某 lei 标签组内。 */
    public boolean isMember(String lei, String itemId) {
        // A null item is rejected before the lookup, and an unknown lei gives an empty list and so
        // false.
        return itemId != null && membersOf(lei).contains(itemId);
    }

    /**
     * 给定标签中的<b>身份标签</b>：在 {@code identity=true} 且成员非空的词典条目中，取成员数最少者；
     * 多个打平则全收。
     */
    public List<String> identityTags(Collection<String> tags) {
        if (tags == null || tags.isEmpty()) return List.of();
        // Starting at MAX_VALUE makes the first qualifying tag always win. Example: for tags [a,
        // b, c] with 5, 2 and 2 members, a sets best to 5, b lowers it to 2 and clears the list,
        // and c ties, giving [b, c].
        int best = Integer.MAX_VALUE;
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String t : tags) {
            Entry e = byLei.get(t);
            // Unknown tags, non-identity tags and tags with no members are never chosen. The
            // contains check keeps a tag repeated in the input from appearing twice.
            if (e == null || !e.identity()) continue;
            int n = e.members().size();
            if (n == 0) continue;
            if (n < best) { best = n; out.clear(); out.add(t); }
            else if (n == best && !out.contains(t)) out.add(t);
        }
        return out;
    }

    /** 转为可注入的 {@link TagInjection}（每个目标一行 "lei标签=目标"）。 */
    public TagInjection toTagInjection() {
        // Entries without targets add no lines. TagInjection.parse disables itself when no valid
        // line exists, so a dictionary without targets yields a disabled injection even though
        // true is passed.
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (Entry e : byLei.values()) {
            for (String t : e.targets()) {
                lines.add(e.lei() + "=" + t);
            }
        }
        return TagInjection.parse(true, lines);
    }

    /**
     * 把权威声明叠加到本词典，返回新词典；无权威或权威为空时返回自身。
     * 依次应用：说明覆盖 → 词条定义（名字覆盖，成员/目标取并集）→ 逐物品的成员增删。
     */
    public LeiDictionary overlay(LeiAuthority auth) {
        // Returns this same instance when there is nothing to apply.
        if (auth == null || auth.isEmpty()) return this;
        // Works on a copy of the entry map and replaces entries with new records, so this
        // dictionary is left unchanged.
        Map<String, Entry> next = new LinkedHashMap<>(byLei);
        List<String> nextProblems = new ArrayList<>(problems);
        for (Map.Entry<String, String> n : auth.dictNotes()) {
            Entry e = next.get(n.getKey());
            // Notes apply only to tags already present. Notes for other tags are read again by the
            // definition step through dictNote.
            if (e != null && !n.getValue().equals(e.note())) {
                next.put(e.lei(), new Entry(e.lei(), e.names(), e.members(), e.targets(), n.getValue(), e.identity()));
            }
        }
        for (LeiAuthority.DictDef d : auth.dictionaryDefs()) {
            Entry old = next.get(d.lei());
            Map<String, String> names = old == null ? new LinkedHashMap<>() : new LinkedHashMap<>(old.names());
            // Authority names override names with the same language key. Members and targets are
            // appended without duplicates, with existing ones kept first.
            names.putAll(d.names());
            List<String> members = old == null ? new ArrayList<>() : new ArrayList<>(old.members());
            for (String m : d.members()) {
                if (!members.contains(m)) members.add(m);
            }
            List<String> targets = old == null ? new ArrayList<>() : new ArrayList<>(old.targets());
            for (String t : d.targets()) {
                if (!targets.contains(t)) targets.add(t);
            }
            String authNote = auth.dictNote(d.lei());
            // Note priority is the authority note, then the existing note, then a fixed marker for
            // a new tag. A tag created by a definition is an identity tag, and an existing tag
            // keeps its flag.
            String note = authNote != null ? authNote : old == null ? "由权威声明新增" : old.note();
            next.put(d.lei(), new Entry(d.lei(), names, members, targets, note, old == null || old.identity()));
        }
        for (LeiAuthority.MetaPatch p : auth.metaPatches()) {
            String itemId = LeiAuthority.itemIdOf(p.anchor());
            // Patches whose anchor yields an empty item ID are skipped entirely.
            if (itemId.isEmpty()) continue;
            for (String lei : p.add()) {
                Entry e = next.get(lei);
                if (e == null) {
                    // 词典里没有的 lei：自动建条目，名字回落为 lei 本身
                    Map<String, String> names = new LinkedHashMap<>();
                    names.put("en_us", lei);
                    nextProblems.add("authority decl references a lei absent from dictionary; fell back to en_us: "
                            + lei);
                    // The new entry has this item as its only member and no targets, so it adds
                    // nothing to the reverse map. Later patches find it in next and extend it.
                    next.put(lei, new Entry(lei, names, List.of(itemId), List.of(), "由权威声明自动创建"));
                    continue;
                }
                // Adding an item that is already a member changes nothing.
                if (!e.members().contains(itemId)) {
                    List<String> members = new ArrayList<>(e.members());
                    members.add(itemId);
                    next.put(lei, new Entry(lei, e.names(), members, e.targets(), e.note(), e.identity()));
                }
            }
            // Removals run after additions within one patch, so an item both added to and removed
            // from one tag ends up absent. Removing from an unknown tag, or removing a non-member,
            // is ignored.
            for (String lei : p.remove()) {
                Entry e = next.get(lei);
                if (e != null && e.members().contains(itemId)) {
                    List<String> members = new ArrayList<>(e.members());
                    members.remove(itemId);
                    next.put(lei, new Entry(lei, e.names(), members, e.targets(), e.note(), e.identity()));
                }
            }
        }
        // The reverse map is rebuilt from scratch because definitions may have added targets.
        return rebuild(next, nextProblems);
    }

    /** 由条目重建"目标 → lei 标签"反查表。 */
    private static LeiDictionary rebuild(Map<String, Entry> byLei, List<String> problems) {
        Map<String, List<String>> leiByTarget = new LinkedHashMap<>();
        for (Entry e : byLei.values()) {
            for (String t : e.targets()) {
                leiByTarget.computeIfAbsent(t, k -> new ArrayList<>());
                // Target keys follow entry order, and each target's lei list holds no duplicates.
                if (!leiByTarget.get(t).contains(e.lei())) leiByTarget.get(t).add(e.lei());
            }
        }
        return new LeiDictionary(byLei, leiByTarget, problems);
    }

    /**
     * 解析词典 JSON。出错的条目跳过并记入 {@link #problems()}；同一 lei 重复出现时后者覆盖前者。
     */
    public static LeiDictionary parse(String json) {
        Map<String, Entry> byLei = new LinkedHashMap<>();
        Map<String, List<String>> leiByTarget = new LinkedHashMap<>();
        List<String> problems = new ArrayList<>();
        // Blank input, a non-object root, bad syntax and a missing array each return an empty
        // dictionary with exactly one problem.
        if (json == null || json.isBlank()) {
            problems.add("词典内容为空");
            return new LeiDictionary(byLei, leiByTarget, problems);
        }
        JsonObject root;
        try {
            JsonElement e = JsonParser.parseString(json);
            if (!e.isJsonObject()) {
                problems.add("词典顶层不是对象");
                return new LeiDictionary(byLei, leiByTarget, problems);
            }
            root = e.getAsJsonObject();
        } catch (RuntimeException ex) {
            // Gson reports malformed JSON as a runtime exception, which is logged and recorded
            // instead of being rethrown.
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ex.toString());
            problems.add("词典 JSON 语法错误: " + ex.getMessage());
            return new LeiDictionary(byLei, leiByTarget, problems);
        }
        JsonElement dictEl = root.get("dictionary");
        if (dictEl == null || !dictEl.isJsonArray()) {
            problems.add("缺少 dictionary 数组");
            return new LeiDictionary(byLei, leiByTarget, problems);
        }
        // i is 1-based, so messages number items the way a reader counts them.
        int i = 0;
        for (JsonElement item : dictEl.getAsJsonArray()) {
            i++;
            if (!item.isJsonObject()) {
                problems.add("第 " + i + " 项不是对象，已跳过");
                continue;
            }
            JsonObject o = item.getAsJsonObject();
            String lei = JsonOpts.optString(o, "lei");
            // Only values beginning with lei: are accepted.
            if (lei.isEmpty() || !lei.startsWith("lei:")) {
                problems.add("第 " + i + " 项缺少合法的 lei 字段，已跳过");
                continue;
            }
            Map<String, String> names = new LinkedHashMap<>();
            JsonElement namesEl = o.get("name");
            if (namesEl != null && namesEl.isJsonObject()) {
                for (Map.Entry<String, JsonElement> n : namesEl.getAsJsonObject().entrySet()) {
                    // Only primitive name values are kept, and nested objects or arrays under name
                    // are ignored.
                    if (n.getValue().isJsonPrimitive()) names.put(n.getKey(), n.getValue().getAsString());
                }
            }
            List<String> targets = trimmedList(o.get("targets"));
            List<String> members = trimmedList(o.get("members"));
            // An entry needs at least one member or target, so one that has only names is skipped.
            if (targets.isEmpty() && members.isEmpty()) {
                problems.add("第 " + i + " 项（" + lei + "）既没有 members 也没有 targets，已跳过");
                continue;
            }
            String note = JsonOpts.optString(o, "note");
            Entry entry = new Entry(lei, names, members, targets, note, JsonOpts.optBool(o, "identity", true));
            // LinkedHashMap keeps a replaced key in its first position. A later duplicate
            // therefore takes the earlier slot, and the old entry's targets must leave the reverse
            // map first, or targets only the old entry had would still point at this tag.
            Entry old = byLei.put(lei, entry);
            if (old != null) {
                // 被覆盖的旧条目：从其目标的反查表中撤下
                for (String t : old.targets()) {
                    List<String> refs = leiByTarget.get(t);
                    if (refs != null) {
                        refs.remove(lei);
                        // Targets left with no lei tags are removed so that allTargets lists only
                        // owned targets.
                        if (refs.isEmpty()) leiByTarget.remove(t);
                    }
                }
            }
            for (String t : targets) {
                leiByTarget.computeIfAbsent(t, k -> new ArrayList<>());
                if (!leiByTarget.get(t).contains(lei)) leiByTarget.get(t).add(lei);
            }
        }
        return new LeiDictionary(byLei, leiByTarget, problems);
    }

    /** 取字符串数组：去空白、去掉开头的 {@code #}、去空、去重。 */
    private static List<String> trimmedList(JsonElement el) {
        List<String> out = new ArrayList<>();
        if (el == null || !el.isJsonArray()) return out;
        for (JsonElement e : el.getAsJsonArray()) {
            if (!e.isJsonPrimitive()) continue;
            // Example: "  #minecraft:logs " becomes "minecraft:logs". Only one leading # is
            // removed, a lone "#" becomes empty and is dropped, and non-primitive items are
            // skipped.
            String s = e.getAsString().trim();
            if (s.startsWith("#")) s = s.substring(1);
            if (!s.isEmpty() && !out.contains(s)) out.add(s);
        }
        return out;
    }

    public String summary() {
        // Members are counted once per tag, targets are counted as distinct keys, and the problem
        // count appears only when it is nonzero.
        StringBuilder b = new StringBuilder("LEI 词典：").append(byLei.size()).append(" 个词典 / ")
            .append(memberCount()).append(" 个成员 / ").append(leiByTarget.size()).append(" 个落地目标");
        if (!problems.isEmpty()) b.append("（问题 ").append(problems.size()).append(" 条）");
        return b.toString();
    }
}

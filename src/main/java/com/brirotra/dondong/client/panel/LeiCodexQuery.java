/*
 * Filters and orders codex entries against a text query. A query is split on "|" into OR groups,
 * and each group is tokenized into terms that must all hold; an entry passes when any non-empty
 * group passes. Each term is tried first as a quoted phrase, then as a creature prefix such as hp,
 * attack or drop, then as plain text, pinyin or alias. When LeiItemSource.selectedMods is not
 * empty, entries are also limited to those namespaces, and hits are ranked by how well the first
 * term fits the entry name.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.codex.CodexContent;
import com.brirotra.dondong.client.codex.CodexEntry;
import com.brirotra.dondong.client.codex.vanilla.VanillaCodexData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;

/** 图鉴条目搜索。 */
final class LeiCodexQuery {

    private LeiCodexQuery() {
    }

    /** OR(|) 分组；每组内 tokenize 后按 AND 匹配。空查询返回一个空组。 */
    static List<List<String>> splitQuery(String query) {
        List<List<String>> groups = new ArrayList<>();
        // A null or blank query yields one empty group, so callers see a group with no terms
        // rather than an empty list of groups.
        if (query == null || query.trim().isEmpty()) {
            groups.add(new ArrayList<>());
            return groups;
        }
        // For example "zombie|skeleton" yields two groups, and an entry matching either word is a
        // hit.
        for (String orPart : query.split("\\|")) {
            groups.add(LeiSearchIndex.tokenize(orPart.trim()));
        }
        return groups;
    }

    /** 图鉴搜索命中（匹配名/组/描述）。 */
    static List<CodexEntry> codexSearchHits(String keyword) {
        String query = keyword == null ? "" : keyword.trim();
        List<CodexEntry> out = new ArrayList<>();
        List<CodexEntry> entries = CodexContent.entries();
        boolean modsActive = !LeiItemSource.selectedMods.isEmpty();
        List<List<String>> groups = splitQuery(query);
        // True once any group holds at least one term; empty groups are also skipped during
        // matching.
        boolean hasQuery = groups.stream().anyMatch(g -> !g.isEmpty());
        // 图鉴整体规则：仅Mod过滤生效；两者都无=浏览起点目录(跳过)
        boolean browseOnly = !hasQuery && !modsActive;
        for (CodexEntry e : entries) {
            if ((modsActive && !LeiItemSource.selectedMods.contains(e.namespace())) || browseOnly) {
                continue;
            }
            if (!hasQuery) {
                out.add(e);
                continue;
            }
            if (codexEntryMatches(e, groups)) {
                out.add(e);
            }
        }
        if (hasQuery && out.size() > 1) {
            // Ranking uses only the first term of the first non-empty group; for "zom skel" the
            // needle is "zom".
            String first = groups.stream().filter(g -> !g.isEmpty()).map(g -> g.get(0)
                    .toLowerCase(java.util.Locale.ROOT)).findFirst().orElse("");
            // Higher rank comes first; the list sort is stable, so entries with equal rank keep
            // the order of CodexContent.entries().
            out.sort((a, b) -> Integer.compare(codexRank(b, first), codexRank(a, first)));
        }
        return out;
    }

    /**
     * Scores 4 when the lowercased name starts with the needle, 3 when it contains it, 2 when the
     * group or description contains it, and 1 otherwise; an empty needle gives 0 to every entry.
     * With needle "zom", "Zombie" scores 4 and "Baby Zombie" scores 3.
     */
    private static int codexRank(CodexEntry e, String needle) {
        if (needle.isEmpty()) {
            return 0;
        }
        String name = e.name() == null ? "" : e.name().toLowerCase(java.util.Locale.ROOT);
        if (name.startsWith(needle)) {
            return 4;
        }
        if (name.contains(needle)) {
            return 3;
        }
        String group = e.groupName() == null ? "" : e.groupName().toLowerCase(java.util.Locale.ROOT);
        String desc = e.desc() == null ? "" : e.desc().toLowerCase(java.util.Locale.ROOT);
        return (group.contains(needle) || desc.contains(needle)) ? 2 : 1;
    }

    private static boolean codexEntryMatches(CodexEntry e, java.util.List<java.util.List<String>> groups) {
        for (java.util.List<String> terms : groups) {
            if (terms.isEmpty()) {
                continue;
            }
            boolean all = true;
            for (String t : terms) {
                // A leading "-" negates a term, but a lone "-" has length 1 and is matched
                // literally. In the group ["zombie", "-baby"], an entry passes only if it matches
                // zombie and does not match baby.
                boolean neg = t.length() > 1 && t.startsWith("-");
                String test = neg ? t.substring(1) : t;
                boolean hit = matchesCodexTerm(e, test);
                // A negated term fails the group on a hit and a plain term fails it on a miss; the
                // first failing term ends the group.
                if (neg ? hit : !hit) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads health when key is "hp" and attack for any other key; a missing creature record, a "-"
     * placeholder or an unparsable number gives null, so numeric prefixes fail for that entry.
     */
    private static Double creatureStat(CodexEntry e, String key) {
        VanillaCodexData.CreatureInfo ci = VanillaCodexData.creatureInfo(e.id());
        if (ci == null) {
            return null;
        }
        String s = "hp".equals(key) ? ci.health() : ci.attack();
        if (s == null || s.equals("-")) {
            return null;
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static boolean codexDropsMatch(CodexEntry e, String arg) {
        VanillaCodexData.CreatureInfo ci = VanillaCodexData.creatureInfo(e.id());
        if (ci == null || ci.drops().isEmpty()) {
            return false;
        }
        // For each non-empty drop stack, the normalized argument is looked for in the hover name,
        // the registry id and the recorded drop name. An argument made only of lowercase ASCII
        // letters is also tried as pinyin against the hover name. Empty stacks are skipped, so
        // their drop names are never checked.
        String na = LeiSearchIndex.norm(arg);
        for (VanillaCodexData.DropInfo d : ci.drops()) {
            if (d.stack() == null || d.stack().isEmpty()) continue;
            String name = d.stack().getHoverName().getString();
            String reg = BuiltInRegistries.ITEM.getKey(d.stack().getItem()).toString();
            if (LeiSearchIndex.norm(name).contains(na) || LeiSearchIndex.norm(reg).contains(na)) {
                return true;
            }
            if (d.name() != null && LeiSearchIndex.norm(d.name()).contains(na)) {
                return true;
            }
            if (arg.matches("[a-z]+") && LeiPinyin.matches(name, arg)) {
                return true;
            }
        }
        return false;
    }

    /** 图鉴别名命中：别名文本包含，或拼音全拼/首字母匹配。 */
    static boolean codexAliasMatches(CodexEntry e, String t) {
        // Aliases are keyed by entry id, and an entry with none never matches here; the pinyin
        // test applies only to terms made solely of lowercase ASCII letters.
        String[] aliases = LeiSearchIndex.codexAliases().get(e.id());
        if (aliases == null) {
            return false;
        }
        String nt = LeiSearchIndex.norm(t);
        for (String alias : aliases) {
            if (LeiSearchIndex.norm(alias).contains(nt)) {
                return true;
            }
            if (t.matches("[a-z]+") && LeiPinyin.matches(alias, t)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesCodexTerm(CodexEntry e, String t) {
        // An empty term counts as a match.
        if (t == null || t.isEmpty()) {
            return true;
        }
        // A term wrapped in double quotes has its inner text matched as one normalized phrase
        // against name, group, description and id. It skips both prefix handling and the language
        // check.
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            String ph = LeiSearchIndex.norm(t.substring(1, t.length() - 1));
            return LeiSearchIndex.norm(e.name()).contains(ph) || LeiSearchIndex.norm(e.groupName()).contains(ph)
                    || LeiSearchIndex.norm(e.desc()).contains(ph) || LeiSearchIndex.norm(e.id()).contains(ph);
        }
        // A non-null verdict means the term was a prefix term, and that verdict is final even when
        // it is false.
        Boolean prefixVerdict = codexPrefixVerdict(e, t);
        if (prefixVerdict != null) {
            return prefixVerdict;
        }
        // 语言受限的文本词不参与图鉴文本匹配
        if (LeiSearchIndex.textLangBlocked(t)) {
            return false;
        }
        return codexTextMatches(e, t);
    }

    /** 图鉴生物前缀判定；返回 null 表示不是前缀词。非生物类前缀一律不满足；drop 比对掉落，其余按数值比较。 */
    private static Boolean codexPrefixVerdict(CodexEntry e, String t) {
        String pf = LeiSearchIndex.matchPrefix(t);
        if (pf == null) {
            return null;
        }
        // Prefixes of any non-creature kind reject every codex entry.
        if (!LeiSearchIndex.prefixKind(pf, "creature")) {
            return false;
        }
        // The argument is everything after the first colon, trimmed; "hp: 20" gives "20".
        String arg = t.substring(t.indexOf(':') + 1).trim();
        if ("drop".equals(pf)) {
            // "drop:" with an empty argument accepts every entry, whether or not it has drops.
            return arg.isEmpty() || codexDropsMatch(e, arg);
        }
        // "hp" reads health; every other creature prefix except drop reads attack.
        Double v = creatureStat(e, "hp".equals(pf) ? "hp" : "attack");
        return v != null && LeiSearchIndex.numSatisfies(v, arg);
    }

    private static boolean codexTextMatches(CodexEntry e, String t) {
        // The name check uses normalization, while the group, description and id checks use plain
        // lowercase containment.
        String lower = t.toLowerCase(java.util.Locale.ROOT);
        if (e.name() != null && LeiSearchIndex.norm(e.name()).contains(LeiSearchIndex.norm(t))) {
            return true;
        }
        if (e.groupName() != null && !e.groupName().isEmpty()
                && e.groupName().toLowerCase(java.util.Locale.ROOT).contains(lower)) {
            return true;
        }
        if (e.desc() != null && !e.desc().isEmpty() && e.desc().toLowerCase(java.util.Locale.ROOT).contains(lower)) {
            return true;
        }
        if (e.id() != null && e.id().toLowerCase(java.util.Locale.ROOT).contains(lower)) {
            return true;
        }
        if ("creatures".equals(e.category()) && e.id() != null) {
            // For creatures the translation key is rebuilt from the id, so "minecraft:zombie"
            // becomes "entity.minecraft.zombie", and the creature's name in the other language is
            // searched as well.
            String descId = "entity." + e.id().replace(':', '.');
            String other = LeiLang.otherName(descId);
            if (other != null && LeiSearchIndex.norm(other).contains(LeiSearchIndex.norm(t))) {
                return true;
            }
        }
        // Pinyin matching runs only for terms made solely of lowercase ASCII letters; aliases are
        // the last fallback.
        if (lower.matches("[a-z]+") && e.name() != null && LeiPinyin.matches(e.name(), lower)) {
            return true;
        }
        return codexAliasMatches(e, t);
    }
}

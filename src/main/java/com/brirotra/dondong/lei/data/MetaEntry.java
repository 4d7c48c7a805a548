/*
 * Immutable metadata record for one ItemRef: names, description lines, tags, typed attributes,
 * groups, obtain hints, prerequisites, a schema number and the set of sources it came from. The
 * compact constructor copies every collection into an unmodifiable one and replaces null strings
 * and collections with empty ones, so readers need no null checks. MetaEntryBuilder and MetaJson
 * create these, and the query helpers read the normalised fields.
 */
package com.brirotra.dondong.lei.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 不可变的「条目元数据」快照（按 {@link ItemRef} 索引）。
 * <p>
 * 所有集合字段构造后存为不可变视图；String 字段拒绝 null（替为 {@code ""}）。
 * 不持有 Minecraft 类型。
 */
public record MetaEntry(
    ItemRef ref,
    String nameKey,
    String name,
    List<String> desc,
    Set<String> tags,
    Map<String, AttrValue> attrs,
    List<String> groups,
    List<String> obtainHints,
    List<String> prerequisites,
    int schema,
    Set<SourceKind> sources
) {

    /** 数据来源：原版 / mod 提供方 / 数据包 / 玩家 / 其它。 */
    public enum SourceKind {
        NATIVE,
        MOD,
        DATAPACK,
        PLAYER,
        OTHER
    }

    /** 当前 schema。 */
    public static final int CURRENT_SCHEMA = 1;

    public MetaEntry {
        // ref is the only component that may not be null; every other component gets an empty
        // default.
        Objects.requireNonNull(ref, "ref");
        nameKey = emptyIfNull(nameKey);
        name = emptyIfNull(name);
        desc = immutableList(desc);
        tags = immutableSet(tags);
        // Copying into a LinkedHashMap keeps insertion order and cuts the record off from later
        // changes to the caller's map.
        attrs = Collections.unmodifiableMap(
            new LinkedHashMap<>(attrs == null ? Map.of() : attrs)
        );
        groups = immutableList(groups);
        obtainHints = immutableList(obtainHints);
        prerequisites = immutableList(prerequisites);
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the empty case
        // takes its own branch.
        sources = sources == null || sources.isEmpty()
            ? Collections.unmodifiableSet(EnumSet.noneOf(SourceKind.class))
            : Collections.unmodifiableSet(EnumSet.copyOf(sources));
    }

    /** 创建一条空条目（仅身份）。 */
    public static MetaEntry empty(ItemRef ref) {
        return new MetaEntry(
            ref, "", "",
            List.of(), Set.of(), Map.of(),
            List.of(), List.of(), List.of(),
            CURRENT_SCHEMA,
            EnumSet.noneOf(SourceKind.class)
        );
    }

    /** 是否全字段空（除 ref、schema、sources 外）。 */
    public boolean isEmpty() {
        // schema and sources are ignored, so an entry that only records where it came from still
        // counts as empty.
        return nameKey.isEmpty()
            && name.isEmpty()
            && desc.isEmpty()
            && tags.isEmpty()
            && attrs.isEmpty()
            && groups.isEmpty()
            && obtainHints.isEmpty()
            && prerequisites.isEmpty();
    }

    /** 显示名（即 {@code name} 字段，可能为空串）。 */
    public String displayName() {
        return name;
    }

    /** 调试用摘要文本。 */
    public String summary() {
        return ref.key() + " tags=" + tags.size()
            + " desc=" + desc.size()
            + " attrs=" + attrs.size();
    }

    /** 是否至少有一个可显示项（名称、说明、标签或属性）。 */
    public boolean hasDisplayContent() {
        // Unlike isEmpty, this ignores groups, obtainHints and prerequisites, so an entry holding
        // only those is neither empty nor displayable.
        return !nameKey.isEmpty() || !name.isEmpty()
            || !desc.isEmpty() || !tags.isEmpty() || !attrs.isEmpty();
    }

    /** 判定条目是否拥有指定标签（完全匹配或以 {@code tag/} 为前缀的子标签）。 */
    public boolean hasTag(String tag) {
        if (tag == null || tag.isEmpty()) return false;
        if (tags.contains(tag)) return true;
        // Child tags match only at a slash boundary: tag "ore" matches "ore/iron" but not "ores".
        // A tag given with a trailing slash is used as the prefix unchanged.
        String prefix = tag.endsWith("/") ? tag : tag + "/";
        for (String t : tags) {
            if (t.startsWith(prefix)) return true;
        }
        return false;
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Null and empty inputs share List.of(); any other list is copied before being wrapped.
     */
    private static List<String> immutableList(List<String> in) {
        if (in == null || in.isEmpty()) {
            return List.of();
        }
        return Collections.unmodifiableList(new ArrayList<>(in));
    }

    private static Set<String> immutableSet(Set<String> in) {
        if (in == null || in.isEmpty()) {
            return Set.of();
        }
        // LinkedHashSet keeps the caller's iteration order while dropping duplicates.
        return Collections.unmodifiableSet(new LinkedHashSet<>(in));
    }
}

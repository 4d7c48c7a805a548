/*
 * Accumulates metadata for one ItemRef from several MetaEntry values and single-field calls, then
 * freezes the result with build. Both merge and mergeReplacing let a non-empty nameKey, name or
 * desc from the later call win, so the order of calls decides which source overrides which. merge
 * adds to attrs and the lists, while mergeReplacing swaps them whole when the incoming one is
 * non-empty. The builder's collections stay mutable and are copied by the MetaEntry constructor,
 * so the builder can keep changing after build without affecting entries already built.
 */
package com.brirotra.dondong.lei.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 可变构建器：合并多源条目（原版扫描 / mod 提供方 / 数据包 / 玩家）。
 * <p>
 * 合并规则：
 * <ul>
 *   <li>{@code nameKey / name}：非空字段覆盖（后合并者优先）。</li>
 *   <li>{@code desc}：非空时整列替换。</li>
 *   <li>{@code tags}：累积去重。</li>
 *   <li>{@code attrs}：按 key 覆盖。</li>
 *   <li>{@code groups / obtain / prerequisites}：累积去重。</li>
 *   <li>{@code sources}：累加。</li>
 * </ul>
 */
public final class MetaEntryBuilder {
    private final ItemRef ref;
    private String nameKey = "";
    private String name = "";
    /**
     * desc keeps order and may hold duplicates. merge keeps groups, obtainHints and prerequisites
     * unique.
     */
    private final List<String> desc = new ArrayList<>();
    private final Set<String> tags = new LinkedHashSet<>();
    private final Map<String, AttrValue> attrs = new LinkedHashMap<>();
    private final List<String> groups = new ArrayList<>();
    private final List<String> obtainHints = new ArrayList<>();
    private final List<String> prerequisites = new ArrayList<>();
    /**
     * Starts at the current schema and only rises, because merges keep the larger value.
     */
    private int schema = MetaEntry.CURRENT_SCHEMA;
    /**
     * An EnumSet, so repeated merges from the same source record that source once.
     */
    private final EnumSet<MetaEntry.SourceKind> sources = EnumSet.noneOf(MetaEntry.SourceKind.class);

    public MetaEntryBuilder(ItemRef ref) {
        this.ref = Objects.requireNonNull(ref, "ref");
    }

    /** 合并另一条（来源 {@code source}）；非空字段覆盖 / 集合累积。 */
    public MetaEntryBuilder merge(MetaEntry e, MetaEntry.SourceKind source) {
        if (e == null) {
            return this;
        }
        // Empty strings mean absent, so a later source with no name leaves the earlier one in
        // place.
        if (!e.nameKey().isEmpty()) {
            nameKey = e.nameKey();
        }
        if (!e.name().isEmpty()) {
            name = e.name();
        }
        // desc is replaced, not appended: merging ["a"] and then ["b", "c"] leaves ["b", "c"].
        if (!e.desc().isEmpty()) {
            desc.clear();
            desc.addAll(e.desc());
        }
        tags.addAll(e.tags());
        // The later entry wins for each key it carries; keys it lacks keep their earlier values.
        attrs.putAll(e.attrs());
        // The contains check keeps first-seen order and also drops duplicates within the incoming
        // list.
        for (String g : e.groups()) {
            if (!groups.contains(g)) {
                groups.add(g);
            }
        }
        for (String h : e.obtainHints()) {
            if (!obtainHints.contains(h)) {
                obtainHints.add(h);
            }
        }
        for (String p : e.prerequisites()) {
            if (!prerequisites.contains(p)) {
                prerequisites.add(p);
            }
        }
        if (e.schema() > schema) {
            schema = e.schema();
        }
        // A null source still merges the content but adds nothing to sources.
        if (source != null) {
            sources.add(source);
        }
        return this;
    }

    /**
     * 覆盖式合并：与 {@link #merge} 类似，但 attrs / groups / obtainHints / prerequisites
     * 非空时整列覆盖而非累积。tags 仍累积。
     */
    public MetaEntryBuilder mergeReplacing(MetaEntry e, MetaEntry.SourceKind source) {
        if (e == null) {
            return this;
        }
        if (!e.nameKey().isEmpty()) {
            nameKey = e.nameKey();
        }
        if (!e.name().isEmpty()) {
            name = e.name();
        }
        if (!e.desc().isEmpty()) {
            desc.clear();
            desc.addAll(e.desc());
        }
        // An entry with no attrs leaves the existing attrs untouched; replacement happens only
        // when the incoming map is non-empty.
        if (!e.attrs().isEmpty()) {
            attrs.clear();
            attrs.putAll(e.attrs());
        }
        if (!e.groups().isEmpty()) {
            groups.clear();
            // Unlike merge, the incoming list is taken as given, so duplicates inside it are kept.
            groups.addAll(e.groups());
        }
        if (!e.obtainHints().isEmpty()) {
            obtainHints.clear();
            obtainHints.addAll(e.obtainHints());
        }
        if (!e.prerequisites().isEmpty()) {
            prerequisites.clear();
            prerequisites.addAll(e.prerequisites());
        }
        // Tags still accumulate here; dropping earlier tags takes clearTags or removeTag first.
        tags.addAll(e.tags());
        if (e.schema() > schema) {
            schema = e.schema();
        }
        if (source != null) {
            sources.add(source);
        }
        return this;
    }

    /** 单独加标签。 */
    public MetaEntryBuilder addTag(String tag) {
        if (tag != null && !tag.isBlank()) {
            // Tags are trimmed both here and in removeTag, so " ore " and "ore" name the same tag;
            // tags that arrive through merge are stored as given.
            tags.add(tag.trim());
        }
        return this;
    }

    /** 单独加说明行。 */
    public MetaEntryBuilder addDesc(String line) {
        if (line != null && !line.isBlank()) {
            // Blank lines are dropped, but non-blank lines are stored untrimmed.
            desc.add(line);
        }
        return this;
    }

    /** 整列替换说明。 */
    public MetaEntryBuilder setDesc(Collection<String> lines) {
        desc.clear();
        if (lines != null) {
            for (String line : lines) {
                if (line != null && !line.isBlank()) {
                    desc.add(line);
                }
            }
        }
        return this;
    }

    /** 清空说明（供「整列覆盖」语义）。 */
    public MetaEntryBuilder clearDesc() {
        desc.clear();
        return this;
    }

    /** 清空标签（用于「整列覆盖」语义）。 */
    public MetaEntryBuilder clearTags() {
        tags.clear();
        return this;
    }

    /** 单独删除标签（保留其余累积标签）。 */
    public MetaEntryBuilder removeTag(String tag) {
        if (tag != null) {
            tags.remove(tag.trim());
        }
        return this;
    }

    /** 单独设置属性。 */
    public MetaEntryBuilder putAttr(String key, AttrValue value) {
        if (key != null && !key.isBlank() && value != null) {
            // The key is trimmed. A null value is ignored rather than removing the key.
            attrs.put(key.trim(), value);
        }
        return this;
    }

    public ItemRef ref() {
        return ref;
    }

    /** 是否有任一内容字段。 */
    public boolean hasContent() {
        // Checks the same fields as MetaEntry.isEmpty, negated: schema and sources alone do not
        // count as content.
        return !nameKey.isEmpty() || !name.isEmpty()
            || !desc.isEmpty() || !tags.isEmpty()
            || !attrs.isEmpty() || !groups.isEmpty()
            || !obtainHints.isEmpty() || !prerequisites.isEmpty();
    }

    public MetaEntry build() {
        // Each call makes a fresh MetaEntry, whose constructor copies these collections.
        return new MetaEntry(
            ref, nameKey, name,
            desc, tags, attrs,
            groups, obtainHints, prerequisites,
            schema,
            sources
        );
    }
}

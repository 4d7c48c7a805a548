/*
 * Keeps three in-memory tiers of item and enchantment metadata and exposes each tier to the
 * loading pipeline as a MetaSource. The API tier takes per-anchor entries, tags, descriptions and
 * clear markers (tombstones). The default-description and language tiers are only ever replaced
 * whole. Every mutation goes through one LOCK. It is cleaned first (descriptions are clipped and
 * tags filtered), and warnings go to a capped buffer. API-tier changes then notify listeners after
 * the lock is released. A source copies its tier's live map each time it is loaded, so
 * registrations made at any time appear on the next load.
 */
package com.brirotra.dondong.lei.api;

import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.data.MetaEntry;
import com.brirotra.dondong.lei.data.MetaEntryBuilder;
import com.brirotra.dondong.lei.query.MetaValidation;
import com.brirotra.dondong.lei.query.TagSegments;
import com.brirotra.dondong.lei.source.MetaSink;
import com.brirotra.dondong.lei.source.MetaSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.slf4j.LoggerFactory;

/**
 * 元数据注册表（公共 API 组件）：下游直接调本类 {@code register(...)} 等方法，为物品 / 附魔等锚
 * 声明描述、标签等元数据。
 *
 * <p><b>通道</b>：任一注册面变更即通知已登记的 {@link ChangeListener}；各层经 {@link MetaSource}
 * 每次加载时读取最新快照，注册可在任意时机进行。内部状态由 {@code synchronized} 保护。
 *
 * <p><b>三层：</b>
 * <ul>
 *   <li><b>内置默认描述（{@link #DEFAULT_PRIORITY}）= {@link #DEFAULTS} 层</b>：经
 *       {@link #replaceDefaults(Map)} 整层替换。</li>
 *   <li><b>语言键（{@link #LANG_PRIORITY}）= {@link #LANG_KEYS} 层</b>：经
 *       {@link #replaceLangKeys(Map)} 整层替换。</li>
 *   <li><b>API（{@link #SOURCE_PRIORITY}）= 本源</b>：运行时 / 代码注册，优先级最高，且携带墓碑。</li>
 * </ul>
 *
 * <p>默认描述层与语言键层只提供整层替换入口，不提供逐条注册面。
 */
public final class LeiMetaApi {

    private LeiMetaApi() {}

    // ---- 层 ----

    /** API 层的 {@code source} 标识。 */
    public static final String SOURCE_ID = "api";

    /** API 层的排序优先级（=150）：程序化注册，合并中压过内置与语言键。 */
    public static final int SOURCE_PRIORITY = 150;

    /** 默认描述层的 {@code source} 标识。 */
    public static final String DEFAULT_SOURCE_ID = "api_default";

    /** 默认描述层的排序优先级（= 0）：三层中最低。 */
    public static final int DEFAULT_PRIORITY = 0;

    /** 语言键层的 {@code source} 标识。 */
    public static final String LANG_SOURCE_ID = "api_lang";

    /** 语言键层的排序优先级（= 50）：内置之上、API 层之下。 */
    public static final int LANG_PRIORITY = 50;

    // ---- 纪律 ----

    /** 描述单行最大字符数（按 Unicode code point 计，超长截断并标警）。 */
    public static final int MAX_DESC_CHARS = 300;

    /** 描述最大行数（超出部分丢弃并标警）。 */
    public static final int MAX_DESC_LINES = 6;

    /**
     * Warnings past this many pending ones are dropped until drainWarnings empties the buffer.
     */
    private static final int MAX_WARNINGS = 64;

    /**
     * 每层条目数安全上限，防止调用方无界灌入。覆盖既有锚不新增条目因而永远放行。
     */
    private static final int MAX_TIER_ENTRIES = 4096;

    // ---- 注册表 ----

    private static final Object LOCK = new Object();

    /** API 层条目。 */
    private static final Map<ItemRef, MetaEntry> ENTRIES = new LinkedHashMap<>();

    /** 默认描述层（backing {@code api_default} source）。 */
    private static final Map<ItemRef, MetaEntry> DEFAULTS = new LinkedHashMap<>();

    /** 语言键层（backing {@code api_lang} source）：存描述行。 */
    private static final Map<ItemRef, MetaEntry> LANG_KEYS = new LinkedHashMap<>();

    /** 变更监听。{@link CopyOnWriteArrayList}：迭代无须外锁。 */
    private static final List<ChangeListener> LISTENERS = new CopyOnWriteArrayList<>();

    /**
     * Added to only inside LOCK by warn and emptied inside LOCK by drainWarnings, so the size
     * check and the add in warn cannot interleave with a drain.
     */
    private static final List<String> WARNINGS = new CopyOnWriteArrayList<>();

    /** 已声明「清掉此锚既有描述」的锚（墓碑，仅 API 层投放）。 */
    private static final Set<ItemRef> CLEARED_LORE = new LinkedHashSet<>();

    /** 已声明「清掉此锚既有标签」的锚（墓碑，仅 API 层投放）。 */
    private static final Set<ItemRef> CLEARED_TAGS = new LinkedHashSet<>();

    // ---- 各层的 MetaSource（每次加载读最新快照）----

    private static final MetaSource SOURCE = new TierSource(
        SOURCE_ID, MetaEntry.SourceKind.OTHER, SOURCE_PRIORITY, true, LeiMetaApi::entries);
    /**
     * Only the API source passes true for tombstones, so only that tier sends clear markers. Each
     * supplier copies its map under LOCK on every load.
     */
    private static final MetaSource DEFAULT_SOURCE = new TierSource(
        DEFAULT_SOURCE_ID, MetaEntry.SourceKind.NATIVE, DEFAULT_PRIORITY, false, () -> snapshot(DEFAULTS));
    private static final MetaSource LANG_SOURCE = new TierSource(
        LANG_SOURCE_ID, MetaEntry.SourceKind.OTHER, LANG_PRIORITY, false, () -> snapshot(LANG_KEYS));

    // ======================== API 层注册面（最高优先级）========================

    /**
     * 用一条完整条目声明一个锚的元数据；锚已存在则整条覆盖。条目清理后为空则忽略并记警告。
     *
     * @param anchor 锚
     * @param entry  条目（其自带锚与传入锚不一致时以传入锚为准、警告）
     */
    public static void register(ItemRef anchor, MetaEntry entry) {
        // Null input is recorded as a warning rather than thrown. Later paths call anchor.key(),
        // so a null anchor must stop here.
        if (anchor == null || entry == null) {
            warn("register", "锚点或条目为空，已忽略");
            return;
        }
        // Cleaning runs outside LOCK. It reads only the arguments, and any warning it raises takes
        // LOCK on its own.
        MetaEntry prepared = sanitize(anchor, entry);
        // Emptiness is judged after cleaning. An entry whose tags were all rejected and whose
        // description lines were all blank is dropped here, not stored.
        if (prepared.isEmpty()) {
            warn(anchor.key(), "条目没有任何内容（标签 / 描述 / 属性全空），已忽略");
            return;
        }
        // The capacity check and the put share one LOCK block. This keeps two concurrent new
        // anchors from both passing the check at 4095 entries.
        synchronized (LOCK) {
            if (!canPut(anchor)) {
                warn(anchor.key(), "条目数已达上限 " + MAX_TIER_ENTRIES + "，已忽略");
                return;
            }
            // The whole previous entry for this anchor is overwritten, whereas addTags and
            // setDescription merge into it.
            ENTRIES.put(anchor, prepared);
        }
        // Listeners are called only after LOCK is released, so no callback ever runs while the
        // registry lock is held.
        notifyChanged();
    }

    /**
     * 字符型入口：锚为文本；解析失败整条忽略并警告，不抛异常。
     *
     * @param anchor {@code item:<命名空间>:<路径>} / {@code item:<命名空间>:<路径>#<component>} /
     *               {@code enchantment:<命名空间>:<路径>}
     * @param entry  条目
     */
    public static void register(String anchor, MetaEntry entry) {
        // A malformed anchor string gives null here and only produces a warning. String.valueOf
        // below keeps a null input printable.
        ItemRef parsed = ItemRef.parse(anchor);
        if (parsed == null) {
            warn(String.valueOf(anchor), "锚点格式非法（应为 item:<命名空间>:<路径>[#组件] 或 enchantment:<命名空间>:<路径>），已忽略");
            return;
        }
        register(parsed, entry);
    }

    /**
     * 在锚上追加标签。单个标签不合规仅丢该标签并警告。
     */
    public static void addTags(ItemRef anchor, String... tags) {
        // Empty varargs return without a warning, while the collection overload warns on an empty
        // collection.
        if (tags == null || tags.length == 0) {
            return;
        }
        addTags(anchor, Arrays.asList(tags));
    }

    /**
     * 在锚上追加标签（集合重载，逐个校验，单标签非法仅丢该标签并警告）。
     */
    public static void addTags(ItemRef anchor, Collection<String> tags) {
        if (anchor == null || tags == null || tags.isEmpty()) {
            warn("addTags", "锚点或标签为空，已忽略");
            return;
        }
        List<String> good = new ArrayList<>();
        for (String t : tags) {
            // Null or blank tags are skipped without a warning. Surrounding whitespace is trimmed
            // before validation.
            if (t == null || t.isBlank()) {
                continue;
            }
            String tag = t.trim();
            // A tag must pass all three gates in tagWritable: the name rules, the lei segment
            // rules, and a match with this anchor's type.
            if (tagWritable(anchor, tag)) {
                good.add(tag);
            } else {
                warn(anchor.key(), "标签名不合规（只允许小写字母/数字/下划线/斜杠，且需带命名空间）: " + tag);
            }
        }
        // If every tag was blank or rejected, nothing is stored and no listener fires.
        if (good.isEmpty()) {
            return;
        }
        synchronized (LOCK) {
            // The same 4096 cap as register. Adding tags to an anchor that already has an entry
            // always passes.
            if (!canPut(anchor)) {
                warn(anchor.key(), "条目数已达上限 " + MAX_TIER_ENTRIES + "，已忽略");
                return;
            }
            // The builder starts from the anchor's current entry, so tags are added on top of it.
            // For example, an anchor holding ns:a that gets addTags(ns:b) ends holding both.
            MetaEntryBuilder b = builderOf(anchor);
            for (String tag : good) {
                b.addTag(tag);
            }
            ENTRIES.put(anchor, b.build());
        }
        notifyChanged();
    }

    /**
     * 设定锚的描述（单行）。
     */
    public static void setDescription(ItemRef anchor, String line) {
        // A null or blank line is caught here before wrapping, since List.of rejects null
        // elements.
        if (line == null || line.isBlank()) {
            warn("setDescription", "描述为空，已忽略");
            return;
        }
        setDescription(anchor, List.of(line));
    }

    /**
     * 设定锚的描述（多行），保留该锚既有条目的其它内容。
     */
    public static void setDescription(ItemRef anchor, Collection<String> lines) {
        if (anchor == null || lines == null || lines.isEmpty()) {
            warn("setDescription", "锚点或描述为空，已忽略");
            return;
        }
        // Descriptions are clipped outside LOCK. If every line was blank, the result is empty and
        // the call ends without storing or notifying.
        List<String> desc = clip(anchor, lines);
        if (desc.isEmpty()) {
            return;
        }
        synchronized (LOCK) {
            if (!canPut(anchor)) {
                warn(anchor.key(), "条目数已达上限 " + MAX_TIER_ENTRIES + "，已忽略");
                return;
            }
            MetaEntryBuilder b = builderOf(anchor);
            // Only the description is set here. Tags and the other fields come from the earlier
            // entry through builderOf.
            b.setDesc(desc);
            ENTRIES.put(anchor, b.build());
        }
        notifyChanged();
    }

    /** 语义同 {@link #setDescription(ItemRef, String)} 的别名。 */
    public static void addDescription(ItemRef anchor, String line) {
        setDescription(anchor, line);
    }

    /** 语义同 {@link #setDescription(ItemRef, Collection)} 的别名。 */
    public static void addDescription(ItemRef anchor, Collection<String> lines) {
        setDescription(anchor, lines);
    }

    /**
     * 注册附魔说明。等价 {@link #setDescription}，但直接吃附魔标识，省去自拼
     * {@code enchantment:<ns>:<path>} 锚。
     *
     * @param enchantId {@code <命名空间>:<路径>}（亦可已带 {@code enchantment:} 头）
     * @param line      单行说明
     */
    public static void registerEnchantDescription(String enchantId, String line) {
        // An id without the prefix gets it added, so "ns:path" becomes "enchantment:ns:path". A
        // prefixed id is parsed as given.
        ItemRef anchor = enchantRef(enchantId);
        if (anchor == null) {
            warn(String.valueOf(enchantId), "附魔 id 非法（应为 <命名空间>:<路径>），已忽略");
            return;
        }
        // Goes through the single-line overload, so a null or blank line is warned about there.
        setDescription(anchor, line);
    }

    /**
     * 去除 API 层的一条条目（锚不存在则静默忽略）。
     */
    public static void unregister(ItemRef anchor) {
        if (anchor == null) {
            return;
        }
        boolean removed;
        synchronized (LOCK) {
            // Only the entry is removed. Clear markers for the same anchor stay until restored or
            // until clear().
            removed = ENTRIES.remove(anchor) != null;
        }
        if (removed) {
            notifyChanged();
        }
    }

    /**
     * 清空 API 层全部条目与墓碑。
     */
    public static void clear() {
        boolean empty;
        synchronized (LOCK) {
            // Emptiness is read before clearing, so listeners fire only when an entry or marker
            // was actually dropped.
            empty = ENTRIES.isEmpty() && CLEARED_LORE.isEmpty() && CLEARED_TAGS.isEmpty();
            ENTRIES.clear();
            CLEARED_LORE.clear();
            CLEARED_TAGS.clear();
        }
        if (!empty) {
            notifyChanged();
        }
    }

    /**
     * 列出当前 API 层全部锚。返回不可变快照。
     */
    public static Collection<ItemRef> anchors() {
        synchronized (LOCK) {
            // The copy is made under LOCK, and later registrations do not change it.
            return List.copyOf(ENTRIES.keySet());
        }
    }

    /**
     * 当前 API 层全部条目（不可变快照）。
     */
    public static Map<ItemRef, MetaEntry> entries() {
        // Also serves as the API tier's supplier, so each load of that source sees the entries
        // present at that moment.
        return snapshot(ENTRIES);
    }

    /**
     * 取 API 层在某锚上的条目；无则 {@code null}。
     */
    public static MetaEntry entryOf(ItemRef anchor) {
        // A null anchor returns null without taking the lock.
        if (anchor == null) {
            return null;
        }
        synchronized (LOCK) {
            return ENTRIES.get(anchor);
        }
    }

    // ======================== 内置 / 语言键 层入口 ========================

    /**
     * <b>内置默认描述层</b>整层替换。替换后层为空时记警告。
     */
    public static void replaceDefaults(Map<ItemRef, List<String>> map) {
        // Goes through replaceTier, so each list is clipped and the 4096 cap applies to this tier
        // on its own.
        replaceTier(DEFAULTS, map, "内置默认描述");
    }

    /**
     * <b>语言键层</b>整层替换。替换后层为空时记警告。
     */
    public static void replaceLangKeys(Map<ItemRef, List<String>> map) {
        replaceTier(LANG_KEYS, map, "语言键描述");
    }

    // ======================== 抹除（墓碑：清既有描述/标签，不删条目）========================

    /**
     * 声明「清掉此锚既有描述」，由 API 层加载时投放给 sink。墓碑<b>不建条目</b>。幂等。
     */
    public static void clearDescription(ItemRef anchor) {
        // A marker adds no entry, so the entry cap is not checked. A repeated call finds the
        // anchor already in the set and fires nothing.
        if (anchor == null) {
            return;
        }
        boolean added;
        synchronized (LOCK) {
            added = CLEARED_LORE.add(anchor);
        }
        if (added) {
            notifyChanged();
        }
    }

    /** 撤销 {@link #clearDescription}。幂等。 */
    public static void restoreDescription(ItemRef anchor) {
        // Notifies only if a marker for this anchor was actually present.
        removeTombstone(CLEARED_LORE, anchor);
    }

    /** 声明「清掉此锚既有标签」，由 API 层加载时投放给 sink。幂等。 */
    public static void clearTags(ItemRef anchor) {
        if (anchor == null) {
            return;
        }
        boolean added;
        synchronized (LOCK) {
            added = CLEARED_TAGS.add(anchor);
        }
        if (added) {
            notifyChanged();
        }
    }

    /** 撤销 {@link #clearTags}。幂等。 */
    public static void restoreTags(ItemRef anchor) {
        removeTombstone(CLEARED_TAGS, anchor);
    }

    /** 是否已声明清描述。 */
    public static boolean descriptionCleared(ItemRef anchor) {
        synchronized (LOCK) {
            return CLEARED_LORE.contains(anchor);
        }
    }

    /** 是否已声明清标签。 */
    public static boolean tagsCleared(ItemRef anchor) {
        synchronized (LOCK) {
            return CLEARED_TAGS.contains(anchor);
        }
    }

    // ======================== 管线接入 / 监听 / 警告 ========================

    /**
     * API 层的 {@link MetaSource}（每次加载读最新，携带墓碑）。
     */
    public static MetaSource asSource() {
        return SOURCE;
    }

    /**
     * 默认描述层的 {@link MetaSource}（backing {@code api_default}）。
     */
    public static MetaSource asDefaultSource() {
        return DEFAULT_SOURCE;
    }

    /**
     * 语言键层的 {@link MetaSource}（backing {@code api_lang}）。
     */
    public static MetaSource asLangKeySource() {
        return LANG_SOURCE;
    }

    /**
     * 注册一监听——API 层条目或墓碑变更时回调。幂等（同实例不重复登记）。
     */
    public static void addListener(ChangeListener listener) {
        // Duplicates are detected with equals, so a listener equal to one already registered is
        // not added again.
        if (listener != null && !LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        }
    }

    /** 取消监听。 */
    public static void removeListener(ChangeListener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * 排空警告：非法锚 / 标签不合规 / 超长截断 / 超出上限 / 监听异常等。
     */
    public static List<String> drainWarnings() {
        // The copy and the clear share LOCK with warn, so a warning cannot slip in between them
        // and be lost.
        synchronized (LOCK) {
            List<String> out = new ArrayList<>(WARNINGS);
            WARNINGS.clear();
            return out;
        }
    }

    // ======================== 实现 ========================

    private static boolean canPut(ItemRef anchor) {
        // Overwriting an existing anchor always passes. A new anchor passes only while fewer than
        // 4096 entries exist. Every caller holds LOCK.
        return ENTRIES.containsKey(anchor) || ENTRIES.size() < MAX_TIER_ENTRIES;
    }

    /** 建该锚的 builder 并预填其既有条目（addTags/setDescription 皆合并而非替换）。须在 LOCK 内调。 */
    private static MetaEntryBuilder builderOf(ItemRef anchor) {
        MetaEntryBuilder b = new MetaEntryBuilder(anchor);
        MetaEntry old = ENTRIES.get(anchor);
        if (old != null) {
            b.merge(old, null);
        }
        return b;
    }

    /** 在 LOCK 内拷贝一层的不可变快照。 */
    private static Map<ItemRef, MetaEntry> snapshot(Map<ItemRef, MetaEntry> store) {
        synchronized (LOCK) {
            // Map.copyOf gives an unmodifiable map with unspecified iteration order, so the sink
            // receives entries in no set order.
            return Map.copyOf(store);
        }
    }

    /** 清描述墓碑集的不可变快照（供 {@link TierSource#load} 投放）。 */
    private static List<ItemRef> clearedDesc() {
        synchronized (LOCK) {
            // List.copyOf keeps the insertion order of the LinkedHashSet.
            return List.copyOf(CLEARED_LORE);
        }
    }

    /** 同上（清标签墓碑）。 */
    private static List<ItemRef> clearedTags() {
        synchronized (LOCK) {
            return List.copyOf(CLEARED_TAGS);
        }
    }

    /** 整层替换（内置 / 语言键）：先在锁外建好新表，再在锁内一次替换旧层。 */
    private static void replaceTier(Map<ItemRef, MetaEntry> store, Map<ItemRef, List<String>> map, String what) {
        // The new table is built outside LOCK, so clipping and building never block other registry
        // calls.
        Map<ItemRef, MetaEntry> next = new LinkedHashMap<>();
        if (map != null) {
            for (Map.Entry<ItemRef, List<String>> e : map.entrySet()) {
                ItemRef anchor = e.getKey();
                if (anchor == null) {
                    continue;
                }
                // 层级安全上限：异常输入不得拖出无界大表。
                if (next.size() >= MAX_TIER_ENTRIES) {
                    // Anchors skipped for null keys or empty descriptions do not count. Only
                    // entries actually placed in the new table fill the 4096 slots.
                    warn(what, "层条目数已达上限 " + MAX_TIER_ENTRIES + "，多余条目已忽略");
                    break;
                }
                // A null or all-blank description list clips to empty, and that anchor is left out
                // of the new tier.
                List<String> desc = clip(anchor, e.getValue());
                if (desc.isEmpty()) {
                    continue;
                }
                // Tier entries carry only description lines, added one by one in clipped order.
                MetaEntryBuilder b = new MetaEntryBuilder(anchor);
                for (String line : desc) {
                    b.addDesc(line);
                }
                next.put(anchor, b.build());
            }
        }
        // Clear and putAll happen in one LOCK block. A snapshot taken by a concurrent load
        // therefore sees either the whole old tier or the whole new one.
        synchronized (LOCK) {
            store.clear();
            store.putAll(next);
        }
        // No listener is notified here. The replaced tier is read on the next load of its source.
        if (next.isEmpty()) {
            // 新层为空：记警告，便于发现资源缺失等情况。
            warn("replaceTier", what + "层为空（可能是语言不支持或资源缺失）");
        }
    }

    /** 撤销墓碑公共段：幂等摘除，有变更才通知。 */
    private static void removeTombstone(Set<ItemRef> set, ItemRef anchor) {
        if (anchor == null) {
            return;
        }
        boolean removed;
        synchronized (LOCK) {
            removed = set.remove(anchor);
        }
        if (removed) {
            notifyChanged();
        }
    }

    /**
     * register 入口的内容纪律：以传入 anchor 为准（其自带锚冲突时警告）、标签逐个校验、描述截断，其余字段原样保留。
     */
    private static MetaEntry sanitize(ItemRef anchor, MetaEntry entry) {
        // The argument anchor always wins. A mismatch is only warned about, and the entry is
        // rebuilt under the argument anchor.
        if (entry.ref() != null && !entry.ref().equals(anchor)) {
            warn(anchor.key(), "条目自带的锚点 " + entry.ref().key() + " 与传入锚点不一致，以传入锚点为准");
        }
        // Only the description and tags are rewritten. Name, attributes, groups and the remaining
        // fields are carried over from the given entry.
        return new MetaEntry(anchor, entry.nameKey(), entry.name(), clip(anchor, entry.desc()),
            validTags(anchor, entry.tags()), entry.attrs(), entry.groups(), entry.obtainHints(),
            entry.prerequisites(), entry.schema(), entry.sources());
    }

    /** 校验集合内标签：单标签非法仅丢该标签并警告。 */
    private static Set<String> validTags(ItemRef anchor, Collection<String> tags) {
        // A LinkedHashSet keeps first-seen order and drops repeated tags after trimming.
        Set<String> out = new LinkedHashSet<>();
        if (tags == null) {
            return out;
        }
        for (String t : tags) {
            if (t == null || t.isBlank()) {
                continue;
            }
            String tag = t.trim();
            if (tagWritable(anchor, tag)) {
                out.add(tag);
            } else {
                warn(anchor.key(), "标签名不合规已跳过: " + tag);
            }
        }
        return out;
    }

    /**
     * 下游写入的标签门：既要<b>名合规</b>（{@link MetaValidation#isValidTagName} + {@link #isWellFormedTag}），
     * <b>又要与本锚类型相符</b>（{@link #fitsAnchor}）。
     */
    private static boolean tagWritable(ItemRef anchor, String tag) {
        // The lei-segment check runs again inside fitsAnchor, so a tag failing it is rejected
        // either way.
        return MetaValidation.isValidTagName(tag) && isWellFormedTag(tag) && fitsAnchor(tag, anchor.type());
    }

    /**
     * 形合规：{@code lei:} 命名空间的标签，其段必须是保留段；其它命名空间不限。
     */
    private static boolean isWellFormedTag(String tag) {
        if (tag == null) {
            return false;
        }
        String t = tag.trim();
        // A tag outside the lei namespace passes. A lei tag passes only if its segment is one of
        // the reserved ones.
        return !TagSegments.isLeiNamespace(t) || TagSegments.isReserved(TagSegments.leiSegment(t));
    }

    /**
     * 类型匹配：锚类型为空或不是有效类型时放行；否则标签的 lei 段须为空、等于锚类型或为 {@code dict}。
     */
    private static boolean fitsAnchor(String tag, String anchorType) {
        if (!isWellFormedTag(tag)) {
            return false;
        }
        String own = anchorType == null ? null : anchorType.trim();
        // An anchor with no type, or a type ItemRef does not accept, takes any well-formed tag.
        if (own == null || !ItemRef.isValidType(own)) {
            return true;
        }
        String seg = TagSegments.leiSegment(tag);
        // For an anchor of type T, a lei tag passes when its segment is absent, equal to T, or
        // dict. A different reserved segment is rejected.
        return seg == null || own.equals(seg) || "dict".equals(seg);
    }

    /**
     * 描述纪律：逐行按行分隔（{@code \R}）拆细后截行（超 {@link #MAX_DESC_LINES} 弃余）、截长（超
     * {@link #MAX_DESC_CHARS} 个 Unicode code point 保留前缀加省略号，不劈开代理对）。
     */
    private static List<String> clip(ItemRef anchor, Collection<String> lines) {
        List<String> out = new ArrayList<>();
        if (lines == null) {
            return out;
        }
        boolean truncatedChar = false;
        boolean truncatedLine = false;
        outer:
        for (String raw : lines) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            // \R 覆盖 \n / \r / \r\n / \u0085 / \u2028 等行分隔，在源头统一拆行。
            for (String piece : raw.split("\\R")) {
                if (piece.isBlank()) {
                    continue;
                }
                // The limit is checked before each non-blank piece is added, so at most 6 pieces
                // are kept. A seventh sets the flag and ends the scan over all remaining input.
                if (out.size() >= MAX_DESC_LINES) {
                    truncatedLine = true;
                    break outer;
                }
                // Length counts code points. A 301-code-point piece keeps its first 300, cut with
                // offsetByCodePoints so a surrogate pair is never split, and gains an ellipsis.
                if (piece.codePointCount(0, piece.length()) > MAX_DESC_CHARS) {
                    out.add(piece.substring(0, piece.offsetByCodePoints(0, MAX_DESC_CHARS)) + "…");
                    truncatedChar = true;
                } else {
                    out.add(piece);
                }
            }
        }
        // Each kind of warning is raised at most once per call, however many lines were cut.
        if (truncatedChar) {
            warn(anchor.key(), "描述单行超过 " + MAX_DESC_CHARS + " 字符，已截断");
        }
        if (truncatedLine) {
            warn(anchor.key(), "描述超过 " + MAX_DESC_LINES + " 行，多余部分已忽略");
        }
        return out;
    }

    /**
     * 附魔标识（可不带 {@code enchantment:} 头）→ {@link ItemRef}；非法为 {@code null}。
     */
    private static ItemRef enchantRef(String enchantId) {
        // Null or blank ids return null, and the caller turns that into a warning.
        if (enchantId == null || enchantId.isBlank()) {
            return null;
        }
        String id = enchantId.trim();
        String prefix = "enchantment:";
        if (!id.startsWith(prefix)) {
            id = prefix + id;
        }
        return ItemRef.parse(id);
    }

    private static void notifyChanged() {
        // The copy-on-write list is iterated over a snapshot. A listener that adds or removes
        // listeners during its callback does not disturb this loop.
        for (ChangeListener l : LISTENERS) {
            try {
                l.onMetaApiChanged();
            } catch (RuntimeException e) {
                // 吞掉单个监听的异常，不影响调用方与其它监听，并记警告。
                LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", e.toString());
                // Only RuntimeException is caught. The failing listener is logged and recorded,
                // and later listeners still run.
                warn("listener", "变更监听抛异常，已跳过: " + e);
            }
        }
    }

    private static void warn(String subject, String detail) {
        synchronized (LOCK) {
            // Once 64 warnings are pending, new ones are dropped silently until drainWarnings is
            // called.
            if (WARNINGS.size() >= MAX_WARNINGS) {
                return;
            }
            WARNINGS.add(subject + " → " + detail);
        }
    }

    /**
     * API 变更监听——由 {@link #addListener} 注册，API 层变更后回调。抛出的运行时异常会被吞掉并记警告。
     */
    public interface ChangeListener {

        /** API 注册面已变更（不带载荷，监听自取快照）。 */
        void onMetaApiChanged();
    }

    /**
     * {@link LeiMetaApi} 三层 {@link MetaSource} 的共同实现：差异只在身份常量、是否投放墓碑与
     * {@code supplier} 源。{@code load}：先投放墓碑（仅携墓碑的层），再逐条 {@code sink.merge}。
     */
    private static final class TierSource implements MetaSource {

        private final String id;
        private final MetaEntry.SourceKind kind;
        private final int priority;

        /** 是否投放墓碑（仅 API 本层携带墓碑）。 */
        private final boolean tombstones;
        /**
         * Called once per load to get a fresh immutable copy of the tier's map.
         */
        private final Supplier<Map<ItemRef, MetaEntry>> supplier;

        TierSource(String id, MetaEntry.SourceKind kind, int priority,
                   boolean tombstones, Supplier<Map<ItemRef, MetaEntry>> supplier) {
            this.id = id;
            this.kind = kind;
            this.priority = priority;
            this.tombstones = tombstones;
            this.supplier = supplier;
        }

        @Override
        public String id() {
            return id;
        }

        @Override
        public MetaEntry.SourceKind kind() {
            return kind;
        }

        @Override
        public int priority() {
            return priority;
        }

        @Override
        public void load(MetaSink sink) {
            // Clear markers are sent before entries, so within this source a clear for an anchor
            // reaches the sink ahead of that anchor's merge.
            if (tombstones) {
                for (ItemRef a : clearedDesc()) {
                    sink.clearDesc(a);
                }
                for (ItemRef a : clearedTags()) {
                    sink.clearTags(a);
                }
            }
            // Each load takes a new snapshot, so anything registered since the last load is
            // included now.
            for (Map.Entry<ItemRef, MetaEntry> e : supplier.get().entrySet()) {
                sink.merge(e.getKey(), e.getValue());
            }
        }
    }
}

package com.brirotra.dondong.lei.store;

import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.data.MetaEntry;
import com.brirotra.dondong.lei.data.MetaEntryBuilder;
import com.brirotra.dondong.lei.query.MetaValidation;
import com.brirotra.dondong.lei.source.MetaSink;
import com.brirotra.dondong.lei.source.MetaSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.LoggerFactory;

/**
 * Metadata store. Sources merge in via {@link #addSource}; {@link #rebuild}
 * runs them in priority order, reduces per field, and builds an inverted tag index. Reads
 * ({@link #get}/{@link #byTag}) are lock-free against an immutable snapshot swapped atomically on rebuild.
 */
public final class MetaStore {
    private static final class Snapshot {
        final Map<ItemRef, MetaEntry> byRef;
        final Map<String, Set<ItemRef>> tagIndex;
        final Map<ItemRef, Set<String>> sharedOnly;
        final long revision;

        Snapshot(Map<ItemRef, MetaEntry> byRef,
                 Map<String, Set<ItemRef>> tagIndex,
                 Map<ItemRef, Set<String>> sharedOnly,
                 long revision) {
            this.byRef = byRef;
            this.tagIndex = tagIndex;
            this.sharedOnly = sharedOnly;
            this.revision = revision;
        }
    }

    private static final Snapshot EMPTY = new Snapshot(
            Collections.emptyMap(),
            Collections.emptyMap(),
            Collections.emptyMap(),
            0L);

    /**
     * Only refs of these types form same-name families; order here is the order siblings are
     * produced.
     */
    private static final String[] SHARE_TYPES = {"item", "block", "fluid"};

    /** Tag fan-in: receiver → source whose tags the receiver also gets, applied at rebuild time. */
    private volatile Map<ItemRef, ItemRef> tagSources = Map.of();

    public void setTagSources(Map<ItemRef, ItemRef> sources) {
        // Copied so later changes to the caller's map do not reach a rebuild; null or empty clears
        // fan-in.
        this.tagSources = sources == null || sources.isEmpty() ? Map.of() : Map.copyOf(sources);
    }

    private final List<MetaSource> sources = new CopyOnWriteArrayList<>();

    /**
     * Volatile so readers see a whole new Snapshot after a swap; the maps inside are never changed
     * once published.
     */
    private volatile Snapshot snapshot = EMPTY;

    /** Register a source; a source whose id is already registered is ignored. */
    public void addSource(MetaSource source) {
        if (source == null) {
            return;
        }
        // Ids are matched by equals; the first registered source with an id wins.
        for (MetaSource s : sources) {
            if (s.id().equals(source.id())) {
                LoggerFactory.getLogger("LEI").warn("[LEI] duplicate meta source id ignored: {}", source.id());
                return;
            }
        }
        this.sources.add(source);
    }

    public List<MetaSource> sources() {
        return List.copyOf(sources);
    }

    /** Run every available source by priority, reduce per field, then atomically swap in a new snapshot. */
    public synchronized long rebuild() {
        List<MetaSource> ordered = new ArrayList<>(sources);
        // List.sort is stable, so equal priorities run in registration order.
        ordered.sort(Comparator.comparingInt(MetaSource::priority));

        Map<ItemRef, MetaEntryBuilder> builders = new LinkedHashMap<>();
        SinkImpl sink = new SinkImpl(builders);
        for (MetaSource src : ordered) {
            if (!src.available()) {
                continue;
            }
            try {
                // Kind is set before load so every merge from this source is attributed to it.
                sink.kind = src.kind();
                src.load(sink);
            } catch (RuntimeException ignored) {
                // a broken source must not block other sources / index rebuild
                LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
            }
        }

        Map<ItemRef, MetaEntry> byRef = new LinkedHashMap<>();
        Map<String, Set<ItemRef>> tagIndex = new LinkedHashMap<>();
        for (Map.Entry<ItemRef, MetaEntryBuilder> e : builders.entrySet()) {
            // Refs left empty after clears or empty merges get no entry.
            if (!e.getValue().hasContent()) {
                continue;
            }
            MetaEntry entry = e.getValue().build();
            if (entry.isEmpty()) {
                continue;
            }
            byRef.put(e.getKey(), entry);
        }
        // Same-name family members share the union of their tags.
        Map<ItemRef, Set<String>> sharedOnly = unionSharedTags(byRef);
        for (Map.Entry<ItemRef, MetaEntry> e : byRef.entrySet()) {
            indexTags(tagIndex, e.getKey(), e.getValue().tags());
        }
        // members with NO entry of their own get the union as a query-only set —
        // absent from `byRef` (allRefs still reports real data only) but reachable via byTag.
        for (Map.Entry<ItemRef, Set<String>> e : sharedOnly.entrySet()) {
            indexTags(tagIndex, e.getKey(), e.getValue());
        }
        Map<ItemRef, MetaEntry> frozenByRef = Collections.unmodifiableMap(byRef);
        Map<String, Set<ItemRef>> frozenIndex = new LinkedHashMap<>();
        for (Map.Entry<String, Set<ItemRef>> e : tagIndex.entrySet()) {
            frozenIndex.put(e.getKey(), Collections.unmodifiableSet(e.getValue()));
        }

        Map<ItemRef, Set<String>> frozenShared = Collections.unmodifiableMap(sharedOnly);
        // Revision increases on every rebuild and clear, so readers can detect a change by
        // comparing values.
        long rev = this.snapshot.revision + 1;
        // One volatile write publishes the whole snapshot; readers see either the old one or the
        // new one, never a mix.
        this.snapshot = new Snapshot(frozenByRef, Collections.unmodifiableMap(frozenIndex), frozenShared, rev);
        return rev;
    }

    private static void indexTags(Map<String, Set<ItemRef>> tagIndex, ItemRef ref, Set<String> tags) {
        for (String tag : tags) {
            // a malformed tag must never reach the index
            if (!MetaValidation.isValidTagName(tag)) {
                continue;
            }
            addTagIndex(tagIndex, tag, ref);
            // index ancestor paths too, so prefix lookups hit
            int slash = tag.length();
            // Each pass moves left to the previous '/': "ns:a/b/c" also indexes "ns:a/b" and
            // "ns:a"; a slash at index 0 ends the loop.
            while ((slash = tag.lastIndexOf('/', slash - 1)) > 0) {
                addTagIndex(tagIndex, tag.substring(0, slash), ref);
            }
        }
    }

    /** Union tags across same-name candidates and return the tags the query family should see.
     * Family members with their own real entry are normalized in the main map; members without a
     * real entry become sharedOnly. This avoids depending on entry insertion order. */
    private Map<ItemRef, Set<String>> unionSharedTags(Map<ItemRef, MetaEntry> byRef) {
        Map<ItemRef, Set<String>> union = new LinkedHashMap<>();
        for (Map.Entry<ItemRef, MetaEntry> e : byRef.entrySet()) {
            // Each ref with an entry gets its family's combined tags, including its own.
            Set<String> tags = sameNameTags(byRef, e.getKey());
            if (!tags.isEmpty()) {
                union.put(e.getKey(), tags);
            }
        }
        // fan-in receivers also get their source's own and same-name tags
        for (Map.Entry<ItemRef, ItemRef> e : tagSources.entrySet()) {
            // Reads union filled above, so a receiver also gets tags its source gets from its own
            // family; a receiver that is itself a source is not chained further.
            Set<String> donated = sourceTags(byRef, union, e.getValue());
            if (!donated.isEmpty()) {
                union.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).addAll(donated);
            }
        }

        Map<ItemRef, Set<String>> sharedOnly = new LinkedHashMap<>();
        for (Map.Entry<ItemRef, Set<String>> e : union.entrySet()) {
            // A family member with no entry takes the first union set it appears in; the set is
            // shared, not copied.
            for (ItemRef sibling : sameNameFamily(e.getKey())) {
                if (!byRef.containsKey(sibling) && !sharedOnly.containsKey(sibling)) {
                    sharedOnly.put(sibling, e.getValue());
                }
            }
        }
        // fan-in receivers without an entry or family still need a query-only visibility set
        for (Map.Entry<ItemRef, ItemRef> e : tagSources.entrySet()) {
            ItemRef receiver = e.getKey();
            // Checked after the family pass, so a family set already assigned takes precedence
            // over the donated set.
            if (!byRef.containsKey(receiver) && !sharedOnly.containsKey(receiver)) {
                Set<String> donated = sourceTags(byRef, union, e.getValue());
                if (!donated.isEmpty()) {
                    sharedOnly.put(receiver, donated);
                }
            }
        }
        for (Map.Entry<ItemRef, Set<String>> e : union.entrySet()) {
            MetaEntry old = byRef.get(e.getKey());
            // Entries are rebuilt only when they gain tags; all other fields are carried over
            // unchanged.
            if (old != null && !old.tags().containsAll(e.getValue())) {
                Set<String> tags = new LinkedHashSet<>(old.tags());
                tags.addAll(e.getValue());
                byRef.put(e.getKey(), new MetaEntry(old.ref(), old.nameKey(), old.name(), old.desc(), tags,
                        old.attrs(), old.groups(), old.obtainHints(), old.prerequisites(), old.schema(),
                        old.sources()));
            }
        }
        return sharedOnly;
    }

    /** Own tags plus tags already visible through the same-name union. */
    private Set<String> sourceTags(
            Map<ItemRef, MetaEntry> byRef,
            Map<ItemRef, Set<String>> union,
            ItemRef source) {
        Set<String> out = new LinkedHashSet<>();
        MetaEntry own = byRef.get(source);
        if (own != null) {
            out.addAll(own.tags());
        }
        Set<String> extra = union.get(source);
        if (extra != null) {
            out.addAll(extra);
        }
        return out;
    }

    /** Union of every same-name family entry's tags. */
    private Set<String> sameNameTags(Map<ItemRef, MetaEntry> byRef, ItemRef ref) {
        Set<String> tags = new LinkedHashSet<>();
        for (ItemRef sibling : sameNameFamily(ref)) {
            MetaEntry other = byRef.get(sibling);
            if (other != null) {
                tags.addAll(other.tags());
            }
        }
        return tags;
    }

    /** The item/block/fluid refs sharing the bare ref's path (incl self). Component-bearing
     * refs share nothing — a specific stack is not interchangeable with its base id. */
    private Set<ItemRef> sameNameFamily(ItemRef ref) {
        Set<ItemRef> out = new LinkedHashSet<>();
        // Stacks with components and other types form no family, so they receive no shared tags.
        if (ref.hasComponents() || !isShareType(ref.type())) {
            return out;
        }
        for (String type : SHARE_TYPES) {
            // Includes the ref itself, e.g. "block:stone" gives item:stone, block:stone and
            // fluid:stone.
            out.add(ItemRef.of(type + ":" + ref.path()));
        }
        return out;
    }

    private static boolean isShareType(String type) {
        for (String t : SHARE_TYPES) {
            if (t.equals(type)) {
                return true;
            }
        }
        return false;
    }

    private static void addTagIndex(Map<String, Set<ItemRef>> index, String tag, ItemRef ref) {
        index.computeIfAbsent(tag, k -> new LinkedHashSet<>()).add(ref);
    }

    /** Sink that merges into the rebuilding builders, attributed to the current source's kind. */
    private static final class SinkImpl implements MetaSink {
        private final Map<ItemRef, MetaEntryBuilder> builders;
        private MetaEntry.SourceKind kind = MetaEntry.SourceKind.OTHER;

        SinkImpl(Map<ItemRef, MetaEntryBuilder> builders) {
            this.builders = builders;
        }

        @Override
        public void merge(ItemRef ref, MetaEntry entry) {
            if (ref == null || entry == null) {
                return;
            }
            // A builder is created on first merge; the current kind picks the field rule.
            builders.computeIfAbsent(ref, MetaEntryBuilder::new).merge(entry, kind);
        }

        @Override
        public void mergeReplacing(ItemRef ref, MetaEntry entry) {
            if (ref == null || entry == null) {
                return;
            }
            builders.computeIfAbsent(ref, MetaEntryBuilder::new).mergeReplacing(entry, kind);
        }

        @Override
        public void clearDesc(ItemRef ref) {
            if (ref == null) {
                return;
            }
            // Clears affect only builders already created by earlier sources, so a clear before
            // any merge does nothing.
            MetaEntryBuilder builder = builders.get(ref);
            if (builder != null) {
                builder.clearDesc();
            }
        }

        @Override
        public void clearTags(ItemRef ref) {
            if (ref == null) {
                return;
            }
            MetaEntryBuilder builder = builders.get(ref);
            if (builder != null) {
                builder.clearTags();
            }
        }

        @Override
        public void clearTag(ItemRef ref, String tag) {
            if (ref == null || tag == null) {
                return;
            }
            MetaEntryBuilder builder = builders.get(ref);
            if (builder != null) {
                builder.removeTag(tag);
            }
        }
    }

    /** Lock-free read against the current snapshot. A ref with its own entry gets it verbatim;
     * a sharedOnly ref gets a synthesized tag-only entry from the query union so filters treat
     * it like its siblings. */
    public MetaEntry get(ItemRef ref) {
        if (ref == null) {
            return null;
        }
        // Own entries win over shared sets; the synthetic entry is new on every call and carries
        // tags only.
        MetaEntry own = snapshot.byRef.get(ref);
        if (own != null) {
            return own;
        }
        Set<String> shared = snapshot.sharedOnly.get(ref);
        // Uses one read of snapshot for byRef and sharedOnly? No: each field access rereads the
        // volatile, so a concurrent rebuild can be seen between the two lookups.
        return shared == null
                ? null
                : new MetaEntry(ref, "", "", List.of(), shared, Map.of(), List.of(), List.of(),
                        List.of(), 1, Set.of());
    }

    public boolean has(ItemRef ref) {
        return get(ref) != null;
    }

    public Set<ItemRef> allRefs() {
        // Lists only refs with real entries; shared-only refs are absent here but found by get and
        // byTag.
        return snapshot.byRef.keySet();
    }

    public Set<String> tagsOf(ItemRef ref) {
        MetaEntry e = get(ref);
        return e == null ? Set.of() : e.tags();
    }

    /** Exact-tag lookup via the inverted index (ancestor paths are indexed too). */
    public Collection<ItemRef> byTag(String tag) {
        if (tag == null || tag.isEmpty()) {
            return List.of();
        }
        // Exact key match on the stored tag string; no lowercasing or pattern matching is done
        // here.
        Set<ItemRef> s = snapshot.tagIndex.get(tag);
        return s == null ? List.of() : s;
    }

    public Set<String> allTags() {
        return snapshot.tagIndex.keySet();
    }

    public long revision() {
        return snapshot.revision;
    }

    public int size() {
        return snapshot.byRef.size();
    }

    /** Drop all data and the index, bumping the revision. */
    public synchronized void clear() {
        this.snapshot = new Snapshot(Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap(),
                this.snapshot.revision + 1);
    }
}

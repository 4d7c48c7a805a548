package com.brirotra.dondong.lei.source;

import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.data.MetaEntry;
import com.brirotra.dondong.lei.query.MetaValidation;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Where a {@link MetaSource} pushes entries. Implemented by the store during rebuild.
 * Multiple sources may merge() into the same ref; the provided per-field rules decide the result.
 */
public interface MetaSink {
    /** Merge one entry attributed to the current source kind. */
    void merge(ItemRef ref, MetaEntry entry);

    /** Merge an entry whose non-empty fields overwrite the current ones. Defaults to
     * {@link #merge}. */
    default void mergeReplacing(ItemRef ref, MetaEntry entry) {
        // Sinks that do not override this get plain merge rules, so fields are not overwritten.
        merge(ref, entry);
    }

    /** Clear a ref's accumulated description. Only attributed sources should call this. */
    default void clearDesc(ItemRef ref) {
    }

    /** Clear a ref's accumulated tags. Only attributed sources should call this. */
    default void clearTags(ItemRef ref) {
    }

    /** Clear one accumulated tag. Only attributed sources should call this. */
    default void clearTag(ItemRef ref, String tag) {
    }

    /** Convenience: add plain valid tags (no attrs/desc/name). */
    default void addTags(ItemRef ref, Iterable<String> tags) {
        if (ref == null || tags == null) {
            return;
        }
        MetaEntryBuilderHolder holder = new MetaEntryBuilderHolder(ref);
        for (String t : tags) {
            // The trimmed name is validated, and add trims again, so surrounding spaces never
            // reach the entry.
            if (t != null && MetaValidation.isValidTagName(t.trim())) {
                holder.add(t);
            }
        }
        // No merge happens when every tag was rejected, so no empty entry is created for the ref.
        if (!holder.isEmpty()) {
            merge(ref, holder.build());
        }
    }

    /** Convenience: a name-only entry. */
    default void addName(ItemRef ref, String name) {
        if (ref == null || name == null || name.isBlank()) {
            return;
        }
        merge(ref, new MetaEntry(ref, "", name, List.of(), Set.of(), Map.of(), List.of(), List.of(),
                List.of(), 1, Set.of()));
    }

    /**
     * Collects unique trimmed tags in insertion order for one ref and builds a tag-only entry.
     */
    final class MetaEntryBuilderHolder {
        private final ItemRef ref;
        private final Set<String> tags = new LinkedHashSet<>();

        MetaEntryBuilderHolder(ItemRef ref) {
            this.ref = ref;
        }

        void add(String tag) {
            if (tag != null && !tag.isBlank()) {
                tags.add(tag.trim());
            }
        }

        boolean isEmpty() {
            return tags.isEmpty();
        }

        MetaEntry build() {
            return new MetaEntry(ref, "", "", List.of(), tags, Map.of(), List.of(), List.of(),
                    List.of(), 1, Set.of());
        }
    }
}

package com.brirotra.dondong.lei.source;

import com.brirotra.dondong.lei.data.MetaEntry;

/**
 * One metadata contributor. Sources run in ascending {@link #priority()} order and merge into a store.
 * Implementations call {@link MetaSink#merge} per entry.
 */
public interface MetaSource {
    /** Stable id, for diagnostics and dedup. */
    String id();

    /** Kind decides the store's per-field merge rule. */
    MetaEntry.SourceKind kind();

    /** Lower applies earlier. Defaults: NATIVE 0 / MOD 100 / OTHER 150 / DATAPACK 200 / PLAYER 300. */
    int priority();

    /** Whether this source can supply data now. */
    default boolean available() {
        return true;
    }

    /** Produce this source's entries and push them into the sink. */
    void load(MetaSink sink);

    /**
     * Exhaustive switch over the kinds; adding a kind requires a case here or compilation fails.
     */
    static int defaultPriority(MetaEntry.SourceKind kind) {
        // OTHER (150) sits between MOD and DATAPACK, so datapacks and players still apply after
        // it.
        return switch (kind) {
            case NATIVE -> 0;
            case MOD -> 100;
            case DATAPACK -> 200;
            case PLAYER -> 300;
            case OTHER -> 150;
        };
    }
}

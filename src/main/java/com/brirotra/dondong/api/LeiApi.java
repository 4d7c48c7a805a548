/*
 * Keeps five static registries of extension instances, which plugins fill through the register
 * methods and the library reads back through the internal accessors. Each registry is a plain list
 * in insertion order. Every register method appends an instance only when it is non-null and no
 * equal entry is already present.
 */
package com.brirotra.dondong.api;

import com.brirotra.dondong.api.fill.IFillTarget;
import com.brirotra.dondong.api.panel.IPanelEntry;
import com.brirotra.dondong.api.recipe.IRecipeExtension;
import com.brirotra.dondong.api.search.ICollectionProvider;
import com.brirotra.dondong.api.search.ISearchSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.ApiStatus;

/**
 * LEI public SPI facade.
 *
 * <p>Plugins and extension hosts register their instances here.
 *
 * <p>Null and already registered instances are ignored.
 */
public final class LeiApi {

    /** SPI version (major.minor). */
    public static final String API_VERSION = "1.1";

    /**
     * Holds only static members, so construction is blocked.
     */
    private LeiApi() {}

    /**
     * Duplicate detection uses contains, so two instances count as the same entry whenever the
     * element type's equals method says they are equal.
     */
    private static final List<ISearchSource> SEARCH_SOURCES = new ArrayList<>();
    private static final List<ICollectionProvider> COLLECTIONS = new ArrayList<>();
    private static final List<IFillTarget> FILL_TARGETS = new ArrayList<>();
    /**
     * The deprecated list is still filled by registerPanelEntry and read by panelEntries, exactly
     * like the other registries.
     */
    @Deprecated(since = "1.0.1")
    private static final List<IPanelEntry> PANEL_ENTRIES = new ArrayList<>();
    private static final List<IRecipeExtension> RECIPE_EXTENSIONS = new ArrayList<>();

    /** Register a search source. */
    public static void registerSearchSource(ISearchSource source) {
        // Each registration scans the list linearly; registering the same instance again changes
        // nothing and keeps its first position.
        if (source != null && !SEARCH_SOURCES.contains(source)) SEARCH_SOURCES.add(source);
    }

    /** Register a collection provider. */
    public static void registerCollection(ICollectionProvider provider) {
        if (provider != null && !COLLECTIONS.contains(provider)) COLLECTIONS.add(provider);
    }

    /** Register a custom fill target. */
    public static void registerFillTarget(IFillTarget target) {
        if (target != null && !FILL_TARGETS.contains(target)) FILL_TARGETS.add(target);
    }

    /** Register a panel entry. */
    @Deprecated(since = "1.0.1")
    @org.jetbrains.annotations.ApiStatus.Experimental
    public static void registerPanelEntry(IPanelEntry entry) {
        if (entry != null && !PANEL_ENTRIES.contains(entry)) PANEL_ENTRIES.add(entry);
    }

    /** Register a recipe-screen extension; kept in registration order. */
    public static void registerRecipeExtension(IRecipeExtension extension) {
        if (extension != null && !RECIPE_EXTENSIONS.contains(extension)) RECIPE_EXTENSIONS.add(extension);
    }

    /**
     * Returns a read-only view over the live list, not a snapshot. Later registrations appear
     * through a view already handed out, and mutation attempts on it throw
     * UnsupportedOperationException.
     */
    @ApiStatus.Internal
    public static List<ISearchSource> searchSources() {
        return Collections.unmodifiableList(SEARCH_SOURCES);
    }

    @ApiStatus.Internal
    public static List<ICollectionProvider> collections() {
        return Collections.unmodifiableList(COLLECTIONS);
    }

    @ApiStatus.Internal
    public static List<IFillTarget> fillTargets() {
        return Collections.unmodifiableList(FILL_TARGETS);
    }

    @Deprecated(since = "1.0.1")
    @org.jetbrains.annotations.ApiStatus.Experimental
    @ApiStatus.Internal
    public static List<IPanelEntry> panelEntries() {
        return Collections.unmodifiableList(PANEL_ENTRIES);
    }

    @ApiStatus.Internal
    public static List<IRecipeExtension> recipeExtensions() {
        return Collections.unmodifiableList(RECIPE_EXTENSIONS);
    }
}

/*
 * A client-side front end over one MetaStore that merges item metadata from many registered
 * sources. rebuild refreshes the config, registers the sources and the egg-to-entity tag map on
 * first use, refreshes enchant metadata on the client, rebuilds the store and sets built. Lookups
 * map stacks through LeiMetaBridge.refOf, and most return empty results while the engine is
 * disabled. metaOf overlays the player's tags and descriptions on merged entries and caches these
 * unions per store revision. allTags caches the union of store and player tags, keyed by both
 * revisions. Metadata API changes only set a flag, and flushApiChanges does the rebuild later.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.util.LeiReflect;
import com.brirotra.dondong.core.config.LeiClientConfigSpec;
import com.brirotra.dondong.lei.api.LeiMetaApi;
import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.data.MetaEntry;
import com.brirotra.dondong.lei.store.MetaStore;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.fml.loading.FMLEnvironment;

public final class LeiMetaEngine {
    /**
     * Follows the config on each refreshFromConfig, which rebuild calls first, so setEnabled lasts
     * only until the next rebuild.
     */
    private static volatile boolean enabled = true;
    private static final MetaStore STORE = new MetaStore();

    private static volatile boolean sourcesRegistered = false;

    /**
     * Egg-to-entity map, built on first use and then reused as is.
     */
    private static volatile Map<ItemRef, ItemRef> eggTagSources;

    private static volatile boolean built = false;

    private static volatile boolean apiRebuildPending = false;

    /**
     * Guarded by its own monitor and emptied whenever the store revision differs from
     * playerTagUnionRevision.
     */
    private static final Map<ItemRef, MetaEntry> PLAYER_TAG_UNION = new HashMap<>();
    private static volatile long playerTagUnionRevision = -1L;

    private LeiMetaEngine() {
    }

    /**
     * If the config read throws, enabled keeps its previous value and the problem is reported
     * through degradeOnce.
     */
    public static void refreshFromConfig() {
        try {
            enabled = LeiClientConfigSpec.METADATA_ENABLED.get();
        } catch (RuntimeException e) {
            LeiReflect.degradeOnce("metadata.enabled 配置读取", e.toString());
        }
    }

    /**
     * If the config read throws, these getters fall back to fixed defaults: tooltip on, expand
     * off, more description on.
     */
    public static boolean tooltipEnabled() {
        try {
            return LeiClientConfigSpec.METADATA_TOOLTIP.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    public static boolean tooltipExpanded() {
        try {
            return LeiClientConfigSpec.METADATA_TOOLTIP_EXPAND.get();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static boolean moreDesc() {
        try {
            return LeiClientConfigSpec.METADATA_MORE_DESC.get();
        } catch (RuntimeException e) {
            return true;
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * The flag check inside a synchronized method makes registration run only once. That also
     * keeps the API listener from being added more than once. Sources are added in this fixed
     * order.
     */
    private static synchronized void ensureSources() {
        if (sourcesRegistered) return;

        STORE.addSource(new LeiBuiltinMetaSource());
        STORE.addSource(new LeiNativeMetaSource());
        STORE.addSource(new LeiModJsonSource());
        STORE.addSource(new LeiDataPackSource());
        STORE.addSource(new LeiDictionarySource());
        STORE.addSource(new LeiAuthoritySource());
        STORE.addSource(LeiPlayerMetaStore.asSource());

        STORE.addSource(LeiMetaApi.asDefaultSource());
        STORE.addSource(LeiMetaApi.asLangKeySource());

        STORE.addSource(LeiMetaApi.asSource());

        STORE.setTagSources(spawnEggTagSources());

        LeiMetaApi.addListener(LeiMetaEngine::onMetaApiChanged);

        sourcesRegistered = true;
    }

    /**
     * Maps each spawn egg's item ref to the entity ref it spawns and skips entity types with no
     * egg. If anything throws, the loop stops and whatever was collected so far is kept. The
     * result is cached even after a failure, so it is not retried.
     */
    private static Map<ItemRef, ItemRef> spawnEggTagSources() {
        Map<ItemRef, ItemRef> cached = eggTagSources;
        if (cached != null) return cached;
        Map<ItemRef, ItemRef> out = new LinkedHashMap<>();
        try {
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
                Item egg = spawnEggOf(type);
                if (id == null || egg == null) continue;
                ResourceLocation eggId = BuiltInRegistries.ITEM.getKey(egg);
                if (eggId == null) continue;
                out.put(ItemRef.of("item", eggId.toString(), ""), ItemRef.of("entity", id.toString(), ""));
            }
            LazyEnoughItems.LOGGER.info("[LEI] 同物来源（刷怪蛋 ← 生物）：{} 组", out.size());
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 刷怪蛋同物来源构建失败（已跳过）：{}", t.toString());
        }
        eggTagSources = out;
        return out;
    }

    /**
     * A throwing byId lookup is treated the same as having no egg.
     */
    private static Item spawnEggOf(EntityType<?> type) {
        try {
            return SpawnEggItem.byId(type);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Synchronized with invalidate and ensureSources so that only one rebuild runs at a time. The
     * recipe fallback is invalidated only after the store has been rebuilt. If a RuntimeException
     * occurs, built becomes false, so isReady reports false, and the timing is logged either way.
     */
    public static synchronized void rebuild() {
        refreshFromConfig();
        long t0 = System.nanoTime();
        try {
            ensureSources();
            if (FMLEnvironment.dist.isClient()) LeiEnchantMeta.refresh();
            STORE.rebuild();
            built = true;
            LeiRecipeFallback.invalidate();
            drainApiWarnings();
        } catch (RuntimeException e) {
            built = false;
            LazyEnoughItems.LOGGER.warn("[LEI] 元数据引擎重建失败（沿用上一份索引）", e);
        }
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        LeiDiag.info("[LEI] 引擎重建：{} 条 / {}ms", STORE.size(), ms);
    }

    /**
     * Only sets a flag, so several API changes in a row lead to one rebuild when flushApiChanges
     * next runs.
     */
    private static void onMetaApiChanged() {
        apiRebuildPending = true;
    }

    public static void flushApiChanges() {
        if (!apiRebuildPending) return;
        // The flag is cleared before the rebuild, so a change reported during the rebuild sets it
        // again for the next flush.
        apiRebuildPending = false;
        rebuild();
    }

    private static void drainApiWarnings() {
        for (String warning : LeiMetaApi.drainWarnings()) {
            LeiReflect.degradeOnce("meta API 注册", warning);
        }
    }

    /**
     * Empties the store but leaves the sources registered. A later rebuild fills it again without
     * registering anything.
     */
    public static synchronized void invalidate() {
        STORE.clear();
        built = false;
    }

    public static boolean isReady() {
        return enabled && built;
    }

    public static long revision() {
        return STORE.revision();
    }

    public static int size() {
        return STORE.size();
    }

    /**
     * Returns null while the engine is disabled or when the stack has no ref. Otherwise the merged
     * entry may be swapped for a union that includes player data.
     */
    public static MetaEntry metaOf(ItemStack stack) {
        if (!enabled) return null;
        ItemRef ref = LeiMetaBridge.refOf(stack);
        return ref == null ? null : displayEntry(ref, STORE.get(ref), stack);
    }

    public static boolean hasTag(ItemStack stack, String tag) {
        MetaEntry e = metaOf(stack);
        return e != null && e.hasTag(tag);
    }

    /**
     * Returns only the merged store tags. The player tags that metaOf adds are not included here.
     */
    public static Collection<String> tagsOf(ItemStack stack) {
        if (!enabled) return Set.of();
        ItemRef ref = LeiMetaBridge.refOf(stack);
        MetaEntry e = ref == null ? null : STORE.get(ref);
        return e == null ? Set.of() : e.tags();
    }

    /**
     * Takes the ref's own description first, and the player's notes win over the merged text
     * there. If that is empty, it falls back to the sibling ref, so an item with nothing of its
     * own can use the text of the block with the same path.
     */
    public static List<String> displayDesc(ItemRef ref) {
        if (ref == null) return List.of();
        List<String> own = descAt(ref);
        if (!own.isEmpty()) return own;
        ItemRef sibling = siblingAnchor(ref);
        return sibling == null ? List.of() : descAt(sibling);
    }

    private static List<String> descAt(ItemRef ref) {
        MetaEntry player = LeiPlayerMetaStore.entryOf(ref);
        if (player != null && !player.desc().isEmpty()) return player.desc();
        MetaEntry merged = STORE.get(ref);
        return merged == null ? List.of() : merged.desc();
    }

    public static ItemRef siblingAnchor(ItemRef ref) {
        // Refs that carry components, and types other than item and block, have no sibling.
        if (ref == null || ref.hasComponents()) return null;
        String type = ref.type();
        String other = null;
        if ("item".equals(type)) other = "block";
        else if ("block".equals(type)) other = "item";
        if (other == null) return null;
        return ItemRef.of(other + ":" + ref.path());
    }

    /**
     * Returns the merged entry unchanged when there are no player tags and no description from any
     * source, including enchant and potion descriptions. Otherwise it builds a union entry once
     * per ref and caches it until STORE.revision() changes.
     */
    private static MetaEntry displayEntry(ItemRef ref, MetaEntry merged, ItemStack stack) {
        Set<String> playerTags = LeiPlayerMetaStore.tagsOf(ref);
        boolean hasDesc = !displayDesc(ref).isEmpty()
                || (stack != null && (LeiEnchantMeta.hasEnchantDescription(stack)
                || LeiPotionMeta.hasDescription(stack)));
        if (playerTags.isEmpty() && !hasDesc) return merged;
        synchronized (PLAYER_TAG_UNION) {
            long revision = STORE.revision();
            if (playerTagUnionRevision != revision) {
                PLAYER_TAG_UNION.clear();
                playerTagUnionRevision = revision;
            }
            MetaEntry cached = PLAYER_TAG_UNION.get(ref);
            if (cached != null) return cached;
            // Player tags come first and merged tags follow. The LinkedHashSet keeps the first
            // position of any duplicate.
            Set<String> tags = new LinkedHashSet<>(playerTags);
            if (merged != null) tags.addAll(merged.tags());
            MetaEntry union = new MetaEntry(
                    ref,
                    merged == null ? "" : merged.nameKey(),
                    merged == null ? "" : merged.name(),
                    displayDesc(ref),
                    tags,
                    merged == null ? Map.of() : merged.attrs(),
                    merged == null ? List.of() : merged.groups(),
                    merged == null ? List.of() : merged.obtainHints(),
                    merged == null ? List.of() : merged.prerequisites(),
                    merged == null ? 1 : merged.schema(),
                    merged == null ? EnumSet.of(MetaEntry.SourceKind.PLAYER) : merged.sources()
            );
            PLAYER_TAG_UNION.put(ref, union);
            return union;
        }
    }

    public static Collection<ItemRef> refsByTag(String tag) {
        return enabled ? STORE.byTag(tag) : List.of();
    }

    /**
     * Unlike refsByTag, this ignores the enabled flag and always queries the store.
     */
    public static Collection<ItemRef> refsByTagForInjection(String tag) {
        return STORE.byTag(tag);
    }

    private static volatile long allTagsRevision = -1L;
    private static volatile long allTagsPlayerRevision = -1L;
    private static volatile Set<String> allTagsCache = Set.of();

    /**
     * Recomputes only when the store revision or the player-store revision has changed, and
     * returns the same unmodifiable set until then.
     */
    public static Collection<String> allTags() {
        if (!enabled) return Set.of();
        long revision = STORE.revision();
        long playerRevision = LeiPlayerMetaStore.revision();
        if (revision == allTagsRevision && playerRevision == allTagsPlayerRevision) {
            return allTagsCache;
        }
        Set<String> out = new LinkedHashSet<>(STORE.allTags());
        out.addAll(LeiPlayerMetaStore.allTags());
        Set<String> frozen = Collections.unmodifiableSet(out);
        allTagsCache = frozen;
        allTagsRevision = revision;
        allTagsPlayerRevision = playerRevision;
        return frozen;
    }

    public static boolean hasAny() {
        return enabled && STORE.size() > 0;
    }

    public static MetaStore store() {
        return STORE;
    }
}

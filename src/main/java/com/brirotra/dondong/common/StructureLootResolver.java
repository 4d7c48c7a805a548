/*
 * Finds the items a structure's loot can produce and builds block-voxel previews of structures,
 * reading both from the server's registries. For loot, a jigsaw structure is walked from its start
 * pool through fallback pools, list elements and the sub-pools named in template block NBT; every
 * string LootTable tag found in block NBT is expanded through the table's item, tag and
 * nested-table entries. Other structures use their lootTable field, then a declared map, then
 * naming conventions. For previews, the structure is generated near chunk (0,0), or its pieces are
 * built directly, and each piece is projected to {x, y, z, blockId} arrays from its template or
 * from blocks recorded while its postProcess runs; fully enclosed blocks are then culled. Private
 * framework fields are read through reflection handles cached per class, while per-thread budget
 * and visited sets bound a single resolve call.
 */
package com.brirotra.dondong.common;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.util.LeiReflect;
import com.mojang.datafixers.util.Either;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.pools.ListPoolElement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.entries.NestedLootTable;
import net.minecraft.world.level.storage.loot.entries.TagEntry;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.VersionInfo;

/**
 * All state is static: the two ThreadLocal fields hold per-call loot-walk state that resolve
 * resets, while the voxel, convention and field-handle caches below are shared by every thread.
 */
public final class StructureLootResolver {
    private StructureLootResolver() {}

    /**
     * A single-element array lets collectTemplate decrement the count in place. Each thread's
     * value is reset to 120 at the start of resolve, so one resolve call reads at most 120
     * templates before collectTemplate stops.
     */
    private static final ThreadLocal<int[]> TEMPLATE_BUDGET = ThreadLocal.withInitial(() -> new int[] {120});
    /**
     * Template ids already read during the current resolve on this thread. collectTemplate(String)
     * skips an id it has seen, and resolve clears the set first so ids from an earlier call don't
     * hide templates.
     */
    private static final ThreadLocal<Set<String>> VISITED_TEMPLATES = ThreadLocal.withInitial(HashSet::new);

    /**
     * 结构方块体素缓存：(server identity | structure id) -> 体素列表。
     */
    private static final Map<String, List<int[]>> VOXEL_CACHE = new ConcurrentHashMap<>();
    /**
     * Upper bound for VOXEL_CACHE. Once it is reached, new results are still returned but are no
     * longer stored, and no entry is evicted.
     */
    private static final int MAX_VOXEL_CACHE_ENTRIES = 4096;
    /**
     * Caps Structure.generate attempts in computeFullStructureVoxels. Each chunk takes up to two
     * attempts (native biomes, then deep ocean), so 256 covers 128 chunks: rings 0 to 5 in full
     * (121 chunks) plus the first 7 chunks of ring 6, short of the loop's last ring 8.
     */
    private static final int MAX_GENERATE_PROBES = 256;
    /**
     * One daemon worker runs every asynchronous voxel job in submission order. Extractions
     * therefore never run in parallel with each other, and the thread doesn't keep the JVM alive
     * at shutdown.
     */
    private static final ExecutorService VOXEL_EXECUTOR =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "LEI-StructureVoxel");
                t.setDaemon(true);
                return t;
            });
    /**
     * Number of counted inserts allowed before rememberHandle clears the whole FIELD_HANDLES cache
     * and starts counting from zero again.
     */
    private static final int MAX_FIELD_HANDLE_ENTRIES = 512;
    /**
     * Per-class maps from a field name, or from a PIECE_KEY_PREFIX key for type-based lookups, to
     * the resolved Field. Only successful lookups are stored.
     */
    private static final ConcurrentHashMap<Class<?>, ConcurrentHashMap<String, Field>> FIELD_HANDLES =
            new ConcurrentHashMap<>();
    /**
     * Counts puts into FIELD_HANDLES, including a put for a key that already exists, and drives
     * the wholesale clear in rememberHandle.
     */
    private static final AtomicInteger FIELD_HANDLE_COUNT = new AtomicInteger();
    /**
     * Keeps pieceFieldHandle's type-based keys apart from plain field names in the same per-class
     * map, because a key such as piece|exact|net.minecraft.world.level.block.Rotation can't be a
     * Java field name.
     */
    private static final String PIECE_KEY_PREFIX = "piece|";
    /**
     * computeReflectionAllowed compares the runtime NeoForge version string against this prefix
     * using startsWith.
     */
    private static final String TESTED_NEOFORGE_LINE = "21.1.";
    /**
     * Size at which conventionTables empties CONVENTION_CACHE entirely before it adds the next
     * entry.
     */
    private static final int MAX_CONVENTION_CACHE_ENTRIES = 4096;

    /**
     * Null until the first version check, then it holds that result, so FMLLoader is normally
     * asked only once. Threads racing on the first call may each compute and write a value.
     */
    private static volatile Boolean reflectionAllowedCache = null;

    /**
     * Returns the item ids a structure's loot can produce. The result is empty when the key isn't
     * a registered structure or resolution fails; a malformed key makes ResourceLocation.parse
     * throw, and the catch below logs it. The per-thread budget and visited set are reset first
     * because collectTemplate reads them across the whole walk.
     */
    public static Set<String> resolve(MinecraftServer server, String structureKey) {
        Set<String> out = new HashSet<>();
        TEMPLATE_BUDGET.get()[0] = 120;
        VISITED_TEMPLATES.get().clear();
        try {
            var holder = server.registryAccess()
                    .lookupOrThrow(Registries.STRUCTURE)
                    .get(ResourceKey.create(Registries.STRUCTURE, ResourceLocation.parse(structureKey)));
            if (holder.isEmpty()) return out;
            Structure structure = holder.get().value();
            // A jigsaw structure keeps its loot in chest block NBT inside its templates, so the
            // walk starts at the private startPool holder, read through reflection.
            if (structure instanceof JigsawStructure jigsaw) {
                Holder<StructureTemplatePool> pool = null;
                if (JIGSAW_START_POOL != null) {
                    Object v = LeiReflect.fieldValue(JIGSAW_START_POOL, jigsaw);
                    if (v instanceof Holder<?> h) pool = (Holder<StructureTemplatePool>) h;
                } else {
                    LazyEnoughItems.LOGGER.warn("[LEI索引] startPool 字段缺失");
                }
                if (pool != null && pool.isBound()) {
                    // A fresh identity set for each call stops pool cycles. Depth starts at 0, and
                    // collectPool stops once the depth passes 5.
                    collectPool(server, pool.value(), out, newIdentitySet(), 0);
                } else {
                    LazyEnoughItems.LOGGER.warn("[LEI索引] startPool 未绑定: {}", structureKey);
                }
            } else {
                // A non-jigsaw structure goes through its lootTable field and the fallbacks in
                // resolveNonJigsaw. The unwrapped registry key lets those fallbacks look tables up
                // by structure id.
                resolveNonJigsaw(server, structure, holder.get().unwrapKey(), out);
                if (out.isEmpty()) LazyEnoughItems.LOGGER.warn("[LEI索引] 非 Jigsaw 结构: {}", structureKey);
            }
        } catch (Exception e) {
            LazyEnoughItems.LOGGER.warn("[LEI索引] 解析失败 {}", structureKey, e);
        }
        LazyEnoughItems.LOGGER.info("[LEI索引] 解析完成 {}: {} 个物品", structureKey, out.size());
        return out;
    }

    // 按 loot table 分组解析：每张表各自收集物品，空表不计入。
    public static Map<String, Set<String>> resolveByChest(MinecraftServer server, String structureKey) {
        // The LinkedHashMap keeps the order chestTables returned, and each table gets its own
        // visited set, so a nested table shared by two chests counts toward both groups. Tables
        // that yield nothing are left out: tables A with 3 items and B with 0 items give a map
        // holding only A.
        Map<String, Set<String>> groups = new LinkedHashMap<>();
        for (String tid : chestTables(server, structureKey)) {
            Set<String> items = new HashSet<>();
            collectLootTable(server, tid, items, new HashSet<>());
            if (!items.isEmpty()) groups.put(tid, items);
        }
        return groups;
    }

    // 结构内所有宝箱的 loot table id：优先走 StructureLootMap 人工表，再走模板 nbt 扫描；
    // 人工表没登记且 nbt 扫描也抓不到才回落命名约定。
    private static List<String> chestTables(MinecraftServer server, String structureKey) {
        // A declared mapping wins outright, before the registry is consulted. It is copied into a
        // new list, so changes by the caller don't reach the declared list.
        List<String> declared = StructureLootMap.tablesFor(structureKey);
        if (!declared.isEmpty()) return new ArrayList<>(declared);
        Set<String> ids = new LinkedHashSet<>();
        try {
            var holder = server.registryAccess()
                    .lookupOrThrow(Registries.STRUCTURE)
                    .get(ResourceKey.create(Registries.STRUCTURE, ResourceLocation.parse(structureKey)));
            // An unknown structure id gives an empty list, not the naming-convention fallback.
            if (holder.isEmpty()) return List.of();
            Structure structure = holder.get().value();
            // Non-jigsaw structures, or a runtime without the startPool field, go straight to
            // naming conventions.
            if (!(structure instanceof JigsawStructure jigsaw) || JIGSAW_START_POOL == null) return conventionTables(server, structureKey);
            Object v = LeiReflect.fieldValue(JIGSAW_START_POOL, jigsaw);
            if (!(v instanceof Holder<?> h) || !h.isBound()) return conventionTables(server, structureKey);
            VISITED_TEMPLATES.get().clear();
            // Only the start pool and its fallback chain are scanned here; sub-pools named by
            // jigsaw blocks are not followed.
            collectPoolTableIds(server, (Holder<StructureTemplatePool>) h, ids, newIdentitySet(), 0);
        } catch (Exception t) {
            LeiReflect.degradeOnce("StructureLootResolver.chestTables " + structureKey, t.toString());
        }
        // Conventions also cover a jigsaw walk that found no LootTable tags, or that threw before
        // collecting anything. Ids collected before an exception are kept and returned.
        return ids.isEmpty() ? conventionTables(server, structureKey) : new ArrayList<>(ids);
    }

    /**
     * Keyed by the server's identity hash plus the structure id, so a new server object gets its
     * own entries. Stored values are unmodifiable views.
     */
    private static final Map<String, List<String>> CONVENTION_CACHE = new ConcurrentHashMap<>();

    /**
     * Runs StructureLootNaming against every loot table id registered on this server and caches
     * the resulting list. A failure is logged and an empty list is cached as well, so later calls
     * for the same server and structure return empty without trying again.
     */
    private static List<String> conventionTables(MinecraftServer server, String structureKey) {
        String cacheKey = System.identityHashCode(server) + "|" + structureKey;
        List<String> cached = CONVENTION_CACHE.get(cacheKey);
        if (cached != null) return cached;
        List<String> out = new ArrayList<>();
        try {
            // 以注册表中真实存在的 loot table id 作为候选，交给命名约定匹配；结果按 structureKey 缓存。
            Set<String> candidates = new LinkedHashSet<>();
            // Candidates come from the loot-table registry's key set, so the naming rules are only
            // ever offered ids that exist on this server.
            for (ResourceLocation id : server.reloadableRegistries().get().registryOrThrow(Registries.LOOT_TABLE).keySet()) {
                candidates.add(id.toString());
            }
            out.addAll(StructureLootNaming.tables(structureKey, candidates));
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI索引] 命名约定匹配失败 {}", structureKey, t);
        }
        // The cache is cleared wholesale at the limit rather than evicting single entries. The
        // entry being added survives because the put comes after the clear.
        if (CONVENTION_CACHE.size() >= MAX_CONVENTION_CACHE_ENTRIES) CONVENTION_CACHE.clear();
        CONVENTION_CACHE.put(cacheKey, Collections.unmodifiableList(out));
        return out;
    }

    /**
     * Depth counts fallback hops: depth 0 is the start pool and anything past 5 stops, so at most
     * six pools are read in one chain. The identity set is keyed on Holder objects, and the fixed
     * seed 0 makes the element order the same on every run.
     */
    private static void collectPoolTableIds(MinecraftServer server, Holder<StructureTemplatePool> poolH, Set<String> ids, Set<Object> visitedPools, int depth) {
        if (depth > 5 || !poolH.isBound() || !visitedPools.add(poolH)) return;
        try {
            StructureTemplatePool pool = poolH.value();
            // The shuffled list can repeat weighted elements. That is harmless here because ids is
            // a set.
            for (StructurePoolElement element : pool.getShuffledTemplates(RandomSource.create(0L))) {
                collectElementTableIds(server, element, ids, depth);
            }
            Holder<StructureTemplatePool> fb = pool.getFallback();
            if (fb != null && fb.isBound()) collectPoolTableIds(server, fb, ids, visitedPools, depth + 1);
        } catch (Exception t) {
            LeiReflect.degradeOnce("StructureLootResolver.collectPoolTableIds", t.toString());
        }
    }

    /**
     * Only SinglePoolElements that name their template by id contribute. Inline templates on the
     * Either's right side, and element types other than single and list, are skipped; a list
     * element recurses into each child.
     */
    private static void collectElementTableIds(MinecraftServer server, StructurePoolElement element, Set<String> ids, int depth) {
        try {
            if (element instanceof SinglePoolElement sp) {
                Object v = fieldValueCached(sp.getClass(), sp, "template");
                if (v instanceof Either<?, ?> either && either.left().isPresent()
                        && either.left().get() instanceof ResourceLocation rl) {
                    // An id with no loadable template gives an empty Optional and adds nothing.
                    var t = server.getStructureManager().get(rl);
                    if (t.isPresent()) collectTemplateTableIds(server, t.get(), ids);
                }
            } else if (element instanceof ListPoolElement lp) {
                Field f = fieldHandle(lp.getClass(), "elements");
                if (f != null && LeiReflect.fieldValue(f, lp) instanceof List<?> subs) {
                    for (Object sub : subs) if (sub instanceof StructurePoolElement pe) collectElementTableIds(server, pe, ids, depth);
                }
            }
        } catch (Exception t) {
            LeiReflect.degradeOnce("StructureLootResolver.collectElementTableIds", t.toString());
        }
    }

    /**
     * Scans every palette, not only the first, and takes each block's string LootTable tag as a
     * table id (NBT type 8 is the string tag). Blocks without NBT are skipped.
     */
    private static void collectTemplateTableIds(MinecraftServer server, StructureTemplate template, Set<String> ids) {
        try {
            Field f = fieldHandle(template.getClass(), "palettes");
            if (f == null || !(LeiReflect.fieldValue(f, template) instanceof List<?> palettes)) return;
            for (Object p : palettes) {
                if (p instanceof StructureTemplate.Palette pal) {
                    for (StructureTemplate.StructureBlockInfo info : pal.blocks()) {
                        CompoundTag nbt = info.nbt();
                        if (nbt != null && nbt.contains("LootTable", 8)) ids.add(nbt.getString("LootTable"));
                    }
                }
            }
        } catch (Exception t) {
            LeiReflect.degradeOnce("StructureLootResolver.collectTemplateTableIds", t.toString());
        }
    }

    // 只取方块数最多的模板做体素投影，方块数据来自 palette。
    public static List<int[]> extractLargestTemplateVoxels(MinecraftServer server, String structureKey) {
        // Templates come only from the start pool and its fallback chain. A non-jigsaw structure,
        // or a missing startPool field, leaves the list empty and the method returns an empty
        // list.
        List<StructureTemplate> templates = new ArrayList<>();
        try {
            var holder = server.registryAccess()
                    .lookupOrThrow(Registries.STRUCTURE)
                    .get(ResourceKey.create(Registries.STRUCTURE, ResourceLocation.parse(structureKey)));
            if (holder.isEmpty()) return List.of();
            Structure structure = holder.get().value();
            if (structure instanceof JigsawStructure jigsaw && JIGSAW_START_POOL != null) {
                Object v = LeiReflect.fieldValue(JIGSAW_START_POOL, jigsaw);
                if (v instanceof Holder<?> h && h.isBound()) {
                    collectPoolTemplates(server, (Holder<StructureTemplatePool>) h, templates, newIdentitySet(), 0);
                }
            }
        } catch (Exception t) {
            LeiReflect.degradeOnce("StructureLootResolver.extractLargestTemplateVoxels", t.toString());
        }
        // A template's size is the sum of its block counts over all palettes, and the strict
        // comparison keeps the first template on a tie: sizes 120, 300, 300 pick the second.
        // Templates whose palettes can't be read are skipped.
        StructureTemplate largest = null; int max = 0;
        for (StructureTemplate t : templates) {
            try {
                Field f = fieldHandle(t.getClass(), "palettes");
                if (f == null || !(LeiReflect.fieldValue(f, t) instanceof List<?> palettes) || palettes.isEmpty()) continue;
                int n = palettes.stream().mapToInt(p -> p instanceof StructureTemplate.Palette pal ? pal.blocks().size() : 0).sum();
                if (n > max) { max = n; largest = t; }
            } catch (Exception ex) {
                LeiReflect.degradeOnce("StructureLootResolver.extractLargestTemplateVoxels.palette", ex.toString());
            }
        }
        if (largest == null) return List.of();
        List<int[]> out = new ArrayList<>();
        // Projects at the origin with no rotation, and uses only the first palette, even though
        // the size above counted all of them.
        collectTemplateVoxels(server.overworld(), largest, out);
        // Caps the result at 30,000 voxels before culling and keeps the first ones in palette
        // order. This path does no position de-duplication, unlike cullInterior.
        if (out.size() > 30000) out = new ArrayList<>(out.subList(0, 30000));
        // Culling tests the six face neighbours against this position set, and a block is dropped
        // only when all six are occupied. A solid 3×3×3 cube therefore keeps 26 blocks and loses
        // its centre.
        Set<BlockPos> posSet = new HashSet<>();
        for (int[] v : out) posSet.add(new BlockPos(v[0], v[1], v[2]));
        List<int[]> visible = new ArrayList<>();
        for (int[] v : out) {
            if (fullyEnclosed(posSet, v[0], v[1], v[2])) continue;
            visible.add(v);
        }
        return visible;
    }

    // -----------------------------------------------------------------------
    // 结构方块体素投影
    // -----------------------------------------------------------------------

    private static String voxelCacheKey(MinecraftServer server, String structureKey) {
        // Uses the same identity-hash scheme as the convention cache. Entries for a server object
        // that is no longer running stay in VOXEL_CACHE, because nothing removes them.
        return System.identityHashCode(server) + "|" + structureKey;
    }

    /** 提取完整结构体素（带缓存）。可能耗时，建议异步调用。 */
    public static List<int[]> extractFullStructureVoxels(MinecraftServer server, String structureKey) {
        // Every caller gets the same cached list instance, so callers must not modify it. Two
        // threads that miss at the same time both compute, and the later put overwrites the
        // earlier one.
        String cacheKey = voxelCacheKey(server, structureKey);
        List<int[]> cached = VOXEL_CACHE.get(cacheKey);
        if (cached != null) return cached;
        List<int[]> result = computeFullStructureVoxels(server, structureKey);
        if (result != null) {
            if (VOXEL_CACHE.size() < MAX_VOXEL_CACHE_ENTRIES) VOXEL_CACHE.put(cacheKey, result);
            LazyEnoughItems.LOGGER.info("[LEI索引] {} 投影方块 {} 个（已缓存）", structureKey, result.size());
        }
        return result;
    }

    /** 异步提取体素，完成后回主线程调用 onDone。 */
    public static void extractFullStructureVoxelsAsync(MinecraftServer server, String structureKey, Consumer<List<int[]>> onDone) {
        // A cache hit runs onDone right away on the calling thread, not on the server thread. Only
        // a miss goes through the worker and server.execute.
        List<int[]> cached = VOXEL_CACHE.get(voxelCacheKey(server, structureKey));
        if (cached != null) {
            onDone.accept(cached);
            return;
        }
        // The worker computes and caches the result, then server.execute queues onDone on the
        // server thread. If queuing throws, the callback never runs and the failure goes only to
        // degradeOnce.
        CompletableFuture.runAsync(() -> {
            List<int[]> result = extractFullStructureVoxels(server, structureKey);
            try {
                server.execute(() -> onDone.accept(result));
            } catch (RuntimeException t) {
                LeiReflect.degradeOnce("StructureLootResolver.extractFullStructureVoxelsAsync",
                        "回主线程回调失败，客户端收不到投影回包: " + t);
            }
        }, VOXEL_EXECUTOR).whenComplete((ignored, ex) -> {
            // Reports exceptions that escape the extraction itself. In that case onDone is not
            // called.
            if (ex != null) LeiReflect.degradeOnce("StructureLootResolver.voxel", ex.toString());
        });
    }

    /**
     * Same worker-then-server-thread flow as the structure variant, but template projections are
     * never cached, so each call computes again.
     */
    public static void extractTemplateVoxelsAsync(MinecraftServer server, String templateId, Consumer<List<int[]>> onDone) {
        CompletableFuture.runAsync(() -> {
            List<int[]> result = extractTemplateVoxels(server, templateId);
            try {
                server.execute(() -> onDone.accept(result));
            } catch (RuntimeException t) {
                LeiReflect.degradeOnce("StructureLootResolver.extractTemplateVoxelsAsync",
                        "回主线程回调失败，客户端收不到模板投影回包: " + t);
            }
        }, VOXEL_EXECUTOR).whenComplete((ignored, ex) -> {
            if (ex != null) LeiReflect.degradeOnce("StructureLootResolver.voxel.template", ex.toString());
        });
    }

    /**
     * Falls back to the largest single template when the registry lookup misses, when no pieces
     * come out, when projection yields nothing, or when anything throws. A successful projection
     * is de-duplicated, culled and capped at 50,000 voxels by cullInterior.
     */
    private static List<int[]> computeFullStructureVoxels(MinecraftServer server, String structureKey) {
        List<int[]> out = new ArrayList<>();
        try {
            var holder = server.registryAccess()
                    .lookupOrThrow(Registries.STRUCTURE)
                    .get(ResourceKey.create(Registries.STRUCTURE, ResourceLocation.parse(structureKey)));
            if (holder.isEmpty()) return extractLargestTemplateVoxels(server, structureKey);
            Structure structure = holder.get().value();
            ServerLevel level = server.overworld();
            ChunkGenerator chunkGen = level.getChunkSource().getGenerator();

            // 先在原点附近的区块探测 Structure.generate（原生物群系与深海各试一次），
            // 探测不到再直接调用 generatePieces 取 StructurePiece。
            StructureStart start = null;
            FixedBiomeSource source = null;
            int probes = 0;
            outer:
            for (int r = 0; r <= 8; r++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (r > 0 && Math.abs(dx) != r && Math.abs(dz) != r) continue;
                        // 探测次数上限
                        if (probes >= MAX_GENERATE_PROBES) break outer;

                        ChunkPos cp = new ChunkPos(dx, dz);
                        probes++;
                        // The first attempt uses the generator's own biome source. A start with
                        // pieces means the structure's placement accepted this chunk.
                        start = generateStart(structure, level, chunkGen, server, chunkGen.getBiomeSource(), cp);
                        if (!start.getPieces().isEmpty()) break outer;
                        // Built once and reused: a biome source that reports deep ocean
                        // everywhere, for structures whose biome check fails near the origin.
                        // getOrThrow throws if that biome is absent, which sends the method to the
                        // template fallback through the catch.
                        if (source == null) {
                            var deepOcean = level.registryAccess()
                                    .lookupOrThrow(Registries.BIOME)
                                    .getOrThrow(ResourceKey.create(Registries.BIOME,
                                    ResourceLocation.parse("minecraft:deep_ocean")));
                            source = new FixedBiomeSource(deepOcean);
                        }
                        probes++;
                        start = generateStart(structure, level, chunkGen, server, source, cp);
                        if (!start.getPieces().isEmpty()) break outer;
                    }
                }
            }

            List<StructurePiece> pieces = null;
            // start can still hold the last empty result from the loop, hence the emptiness check.
            if (start != null && !start.getPieces().isEmpty()) pieces = start.getPieces();
            else pieces = generatePiecesDirectly(structure, level, chunkGen, server);
            // generatePiecesDirectly returns an empty list when reflection isn't allowed or no
            // overload works, and that case also lands on the template fallback.
            if (pieces == null || pieces.isEmpty()) return extractLargestTemplateVoxels(server, structureKey);

            collectPieceVoxels(server, level, pieces, out);
        } catch (Throwable e) {
            LazyEnoughItems.LOGGER.warn("[LEI索引] 完整结构提取失败 {}", structureKey, e);
            return extractLargestTemplateVoxels(server, structureKey);
        }
        if (out.isEmpty()) return extractLargestTemplateVoxels(server, structureKey);
        return cullInterior(out);
    }

    /**
     * Each piece is projected from the first source that applies: a single pool element's
     * template, otherwise a StructureTemplate field on the piece, otherwise the blocks recorded
     * while its postProcess runs.
     */
    private static void collectPieceVoxels(MinecraftServer server,
                                           ServerLevel level,
                                           List<StructurePiece> pieces,
                                           List<int[]> out) {
        for (StructurePiece piece : pieces) {
            BoundingBox box = piece.getBoundingBox();
            // Bounding-box minimum corner, used as origin only when a pool-element piece does not
            // expose its own placement position.
            BlockPos offset = new BlockPos(box.minX(), box.minY(), box.minZ());
            // Rotation is matched by exact field type, while the pool element is matched by
            // assignable type, so a field declared as any StructurePoolElement subtype also
            // matches. A missing rotation defaults to NONE.
            Object rot = pieceField(piece, Rotation.class, false);
            Rotation rotation = rot instanceof Rotation r ? r : Rotation.NONE;
            StructurePoolElement element = (StructurePoolElement) pieceField(piece, StructurePoolElement.class, true);

            // A single pool element always ends this piece here, even when its template can't be
            // found. Such a piece adds nothing rather than falling through to recording.
            if (element instanceof SinglePoolElement sp) {
                Field f = fieldHandle(sp.getClass(), "template"); if (f == null) continue;
                Object v = LeiReflect.fieldValue(f, sp);
                StructureTemplate template = null;
                // The Either holds either a template id on the left, loaded through the template
                // manager, or an inline template on the right.
                if (v instanceof Either<?, ?> either) {
                    if (either.left().isPresent() && either.left().get() instanceof ResourceLocation rl) {
                        var t = server.getStructureManager().get(rl);
                        if (t.isPresent()) template = t.get();
                    } else if (either.right().isPresent() && either.right().get() instanceof StructureTemplate st) {
                        template = st;
                    }
                }
                if (template != null) {
                    // After rotation, a template's blocks can sit at negative local coordinates,
                    // so for jigsaw pieces the template origin is getPosition rather than the box
                    // corner.
                    collectTemplateVoxelsAt(level, template, rotation,
                            piece instanceof PoolElementStructurePiece pep ? pep.getPosition() : offset, out);
                }
                continue;
            }

            // Matches a field of exactly type StructureTemplate anywhere on the piece's class
            // chain.
            StructureTemplate tpl = (StructureTemplate) pieceField(piece, StructureTemplate.class, false);
            if (tpl != null) {
                // Non-jigsaw template pieces are offset by their template position rather than the
                // box corner.
                collectTemplateVoxelsAt(level, tpl, rotation,
                        piece instanceof TemplateStructurePiece tsp ? tsp.templatePosition() : piece.getLocatorPosition(), out);
                continue;
            }

            // 没有模板的 piece，用录制 WorldGenLevel 跑它的 postProcess。
            capturePieceBlocks(level, piece, out);
        }
    }

    private static StructureStart generateStart(Structure structure,
                                                ServerLevel level,
                                                ChunkGenerator chunkGen,
                                                MinecraftServer server,
                                                BiomeSource biomeSource,
                                                ChunkPos chunkPos) {
        // Calls Structure.generate with a reference count of 0, the level as height accessor, and
        // a biome predicate that accepts every biome, so only the structure's own placement logic
        // decides. The same seed and chunk give the same start each time.
        return structure.generate(level.registryAccess(), chunkGen, biomeSource,
                level.getChunkSource().randomState(), server.getStructureManager(),
                level.getSeed(), chunkPos, 0, level, h -> true);
    }

    /** 直接反射调用 Structure 的 generatePieces（含父类声明的），按参数类型匹配。 */
    private static List<StructurePiece> generatePiecesDirectly(Structure structure,
                                                               ServerLevel level,
                                                               ChunkGenerator chunkGen,
                                                               MinecraftServer server) {
        // Skipped entirely outside the tested NeoForge line, because this path depends on the
        // GenerationContext constructor signature and on a method found by name.
        if (!reflectionPathsAllowed()) return List.of();
        try {
            Class<?> ctxClass = Structure.GenerationContext.class;
            // The context targets chunk (0,0), with the generator's own biome source and a biome
            // filter that accepts everything. getConstructor only finds a public constructor with
            // exactly these nine parameter types; otherwise it throws, and the method returns an
            // empty list.
            Object ctx = ctxClass.getConstructor(
                    RegistryAccess.class, ChunkGenerator.class, BiomeSource.class,
                    RandomState.class, StructureTemplateManager.class, long.class,
                    ChunkPos.class, LevelHeightAccessor.class, Predicate.class
            ).newInstance(level.registryAccess(), chunkGen, chunkGen.getBiomeSource(),
                            level.getChunkSource().randomState(), server.getStructureManager(),
                            level.getSeed(), new ChunkPos(0, 0), level,
                            (Predicate<Holder<Biome>>) h -> true);
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            // Searches the concrete class first, then each superclass, for two-argument
            // generatePieces methods whose first parameter accepts a StructurePiecesBuilder. The
            // second parameter type isn't checked, so a mismatch throws from invoke and the search
            // goes on; the first invocation that returns normally supplies the pieces.
            for (Class<?> c = structure.getClass(); c != null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (!m.getName().equals("generatePieces") || m.getParameterCount() != 2) continue;
                    Class<?>[] pt = m.getParameterTypes();
                    if (!StructurePiecesBuilder.class.isAssignableFrom(pt[0])) continue;
                    LeiReflect.accessible(m);
                    try { m.invoke(structure, builder, ctx); return builder.build().pieces(); }
                    catch (Throwable t) { LeiReflect.degradeOnce("StructureLootResolver.generatePieces " + c.getName(), t.toString()); }
                }
            }
        } catch (Throwable t) {
            LeiReflect.degradeOnce("StructureLootResolver.generatePiecesDirectly", t.toString());
        }
        return List.of();
    }

    // 预览中跳过空气、流体和技术性方块。
    private static boolean isPreviewableBlock(BlockState state) {
        // Null states are rejected before getBlock is called.
        if (state == null) return false;
        Block b = state.getBlock();
        return b != Blocks.AIR
                && b != Blocks.CAVE_AIR
                && b != Blocks.VOID_AIR
                && b != Blocks.WATER
                && b != Blocks.LAVA
                && b != Blocks.STRUCTURE_BLOCK
                && b != Blocks.JIGSAW
                && b != Blocks.COMMAND_BLOCK
                && b != Blocks.CHAIN_COMMAND_BLOCK
                && b != Blocks.REPEATING_COMMAND_BLOCK
                && b != Blocks.BARRIER
                && b != Blocks.LIGHT
                && b != Blocks.STRUCTURE_VOID;
    }

    /**
     * True only when all six face-adjacent positions are in the set; diagonal neighbours don't
     * count. Each call builds seven BlockPos objects and does up to six hash lookups.
     */
    private static boolean fullyEnclosed(Set<BlockPos> posSet, int x, int y, int z) {
        BlockPos p = new BlockPos(x, y, z);
        return posSet.contains(p.east()) && posSet.contains(p.west())
                && posSet.contains(p.above()) && posSet.contains(p.below())
                && posSet.contains(p.south()) && posSet.contains(p.north());
    }

    /**
     * Reads the first field on the piece's class chain that matches the type, with the handle
     * cached per concrete class.
     */
    private static Object pieceField(Object piece, Class<?> type, boolean assignable) {
        return LeiReflect.fieldValue(pieceFieldHandle(piece.getClass(), type, assignable), piece);
    }

    // =====================================================================
    // 让 piece.postProcess 写入代理 WorldGenLevel，记录它放置的方块。
    // =====================================================================

    /**
     * 代理记录 setBlock 的方块；getBlockState / isEmptyBlock 先查已记录的方块，再回落真实 level；
     * 其余调用转发给真实 level。
     */
    private static void capturePieceBlocks(ServerLevel level, StructurePiece piece, List<int[]> out) {
        // Also gated by the version check, because it calls postProcess through reflection and
        // forwards arbitrary level methods by reflection.
        if (!reflectionPathsAllowed()) return;
        try {
            BoundingBox pieceBox = piece.getBoundingBox();
            BlockPos locator = piece.getLocatorPosition();
            // Detected by simple class name, so any piece class named MonumentBuilding gets the
            // sea-level override below.
            boolean isMonument = "MonumentBuilding".equals(piece.getClass().getSimpleName());
            // Records every state that is set, including air and fluids that the preview skips. A
            // later getBlockState or isEmptyBlock from the same postProcess then sees the piece's
            // own placements, for example air carved out of a block it set earlier.
            Map<BlockPos, BlockState> recorded = new HashMap<>();

            WorldGenLevel fake = (WorldGenLevel) Proxy.newProxyInstance(
                    WorldGenLevel.class.getClassLoader(),
                    new Class[]{WorldGenLevel.class},
                    (proxy, method, args) -> {
                        String n = method.getName();
                        // setBlock overloads take position, state and flags first. Only the first
                        // two are read, and returning true reports success to the piece.
                        if ("setBlock".equals(n) && args != null && args.length >= 3) {
                            Object posArg = args[0];
                            if (posArg instanceof BlockPos pos) {
                                Object stateArg = args[1];
                                if (stateArg instanceof BlockState st) {
                                    // Keys are immutable copies because the piece may pass a
                                    // mutable BlockPos and move it between calls.
                                    recorded.put(pos.immutable(), st);
                                    if (isPreviewableBlock(st)) {
                                        // Previewable placements go straight to out, so a position
                                        // set twice yields two voxels; cullInterior later keeps
                                        // the last one.
                                        out.add(new int[]{pos.getX(), pos.getY(), pos.getZ(), BuiltInRegistries.BLOCK.getId(st.getBlock())});
                                    }
                                    return true;
                                }
                            }
                        }
                        if ("getBlockState".equals(n) && args != null && args.length >= 1) {
                            Object posArg = args[0];
                            if (posArg instanceof BlockPos pos) {
                                BlockState rec = recorded.get(pos);
                                if (rec != null) return rec;
                                // Positions the piece hasn't set are read from the real world. Any
                                // failure reads as air, just as isEmptyBlock below treats a
                                // failure as empty.
                                try { return level.getBlockState(pos); }
                                catch (Throwable t) { return Blocks.AIR.defaultBlockState(); }
                            }
                        }
                        if ("isEmptyBlock".equals(n) && args != null && args.length >= 1) {
                            Object posArg = args[0];
                            if (posArg instanceof BlockPos pos) {
                                BlockState rec = recorded.get(pos);
                                if (rec != null) return rec.isAir();
                                try { return level.isEmptyBlock(pos); }
                                catch (Throwable t) { return true; }
                            }
                        }
                        // 海底神殿查询海平面时，返回包围盒底部 +64。
                        if (isMonument && "getSeaLevel".equals(n)) {
                            return pieceBox.minY() + 64;
                        }
                        // Entities the piece spawns, block entities it fills and ticks it
                        // schedules stay out of the live world: nothing is added or handed out.
                        if (n.startsWith("addFreshEntity") || "getBlockEntity".equals(n) || "scheduleTick".equals(n)) {
                            Class<?> rt = method.getReturnType();
                            // The answer matches the method's return type: false for boolean, an
                            // empty Optional for Optional, and null otherwise.
                            return rt == boolean.class ? Boolean.FALSE : rt == Optional.class ? Optional.empty() : null;
                        }
                        // Object methods are answered locally, so logging or hashing the proxy
                        // doesn't call into the real level.
                        if ("toString".equals(n)) return "LEI_RecordingLevel";
                        if ("hashCode".equals(n)) return System.identityHashCode(proxy);
                        if ("equals".equals(n)) return proxy == args[0];
                        try {
                            // Every other call goes to the real level with the proxy's arguments,
                            // so the calls not answered above act on the live world.
                            return method.invoke(level, args);
                        } catch (Throwable t) {
                            // A failed forwarded call is reported under its method name and
                            // answered with null.
                            LeiReflect.degradeOnce("StructureLootResolver.proxy " + n, t.toString());
                            return null;
                        }
                    }
            );
            // Runs the piece with the recording level in place of the world, so its setBlock calls
            // are captured.
            invokePostProcess(piece, level, fake, pieceBox, locator, out);
        } catch (Throwable t) {
            LeiReflect.degradeOnce("StructureLootResolver.capturePieceBlocks", t.toString());
        }
    }

    /**
     * Fills each postProcess parameter by exact type: the recording level, the live structure
     * manager and generator, a RandomSource seeded with 0 so the output repeats, the piece's own
     * box, and the locator as both BlockPos and ChunkPos. An overload with any other parameter
     * type is skipped. The first call that returns normally ends the search, and a failed call
     * leaves whatever it already recorded in out.
     */
    private static void invokePostProcess(StructurePiece piece, ServerLevel level, WorldGenLevel fake, BoundingBox pieceBox, BlockPos locator, List<int[]> out) {
        for (Method m : StructurePiece.class.getMethods()) {
            if (!m.getName().equals("postProcess")) continue;
            LeiReflect.accessible(m);
            Class<?>[] pt = m.getParameterTypes();
            Object[] real = new Object[pt.length];
            boolean ok = true;
            for (int i = 0; i < pt.length; i++) {
                Class<?> c = pt[i];
                if (c == WorldGenLevel.class) real[i] = fake;
                else if (c == StructureManager.class) real[i] = level.structureManager();
                else if (c == ChunkGenerator.class) real[i] = level.getChunkSource().getGenerator();
                else if (c == RandomSource.class) real[i] = RandomSource.create(0L);
                else if (c == BoundingBox.class) real[i] = pieceBox;
                else if (c == ChunkPos.class) real[i] = new ChunkPos(locator);
                else if (c == BlockPos.class) real[i] = locator;
                else { ok = false; break; }
            }
            if (!ok) continue;
            try {
                m.invoke(piece, real);
                return; // 成功处理完一个 piece，退出
            } catch (Throwable t) {
                LeiReflect.degradeOnce("StructureLootResolver.postProcess " + piece.getClass().getSimpleName(),
                        t + "（已捕获 " + out.size() + " 方块）");
                continue;
            }
        }
    }

    // =====================================================================
    // 去重 + 内部面剔除 + 数量上限
    // =====================================================================

    private static List<int[]> cullInterior(List<int[]> in) {
        // The LinkedHashMap keeps each position where it was first inserted but holds its last
        // voxel. Two entries at (0,0,0) with ids 5 then 9 collapse into one id-9 voxel in the
        // first entry's slot.
        Map<BlockPos, int[]> byPos = new LinkedHashMap<>();
        for (int[] v : in) byPos.put(new BlockPos(v[0], v[1], v[2]), v);
        List<int[]> deduped = new ArrayList<>(byPos.values());
        Set<BlockPos> posSet = new HashSet<>();
        for (int[] v : deduped) posSet.add(new BlockPos(v[0], v[1], v[2]));
        // A voxel is kept when at least one face neighbour is free. Skipped blocks such as air or
        // water never entered the list, so they count as free, and blocks next to them stay
        // visible.
        List<int[]> visible = new ArrayList<>();
        for (int[] v : deduped) {
            if (fullyEnclosed(posSet, v[0], v[1], v[2])) continue;
            visible.add(v);
        }
        // The cap of 50,000 is applied after culling and keeps the earliest voxels.
        if (visible.size() > 50000) visible = new ArrayList<>(visible.subList(0, 50000));
        return visible;
    }


    // 列出结构下可单独投影的模板 id。
    public static List<String> listStructureTemplates(MinecraftServer server, String structureKey) {
        // The LinkedHashSet keeps discovery order and drops ids met twice. Non-jigsaw structures,
        // or a missing startPool field, give an empty list.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        try {
            var holder = server.registryAccess()
                    .lookupOrThrow(Registries.STRUCTURE)
                    .get(ResourceKey.create(Registries.STRUCTURE, ResourceLocation.parse(structureKey)));
            if (holder.isEmpty()) return new ArrayList<>();
            Structure structure = holder.get().value();
            if (structure instanceof JigsawStructure jigsaw && JIGSAW_START_POOL != null) {
                Object v = LeiReflect.fieldValue(JIGSAW_START_POOL, jigsaw);
                if (v instanceof Holder<?> h && h.isBound()) {
                    collectTemplateIds(server, (Holder<StructureTemplatePool>) h, ids, newIdentitySet(), 0);
                }
            }
        } catch (Exception e) {
            LazyEnoughItems.LOGGER.warn("[LEI索引] 模板清单失败 {}", structureKey, e);
        }
        return new ArrayList<>(ids);
    }

    // 单个模板独立投影：原点放置、不旋转。
    public static List<int[]> extractTemplateVoxels(MinecraftServer server, String templateId) {
        List<int[]> out = new ArrayList<>();
        try {
            // An unknown template id gives an empty list, and a malformed one is logged by the
            // catch. Output goes through cullInterior, unlike extractLargestTemplateVoxels.
            var template = server.getStructureManager().get(ResourceLocation.parse(templateId));
            if (template.isPresent()) collectTemplateVoxels(server.overworld(), template.get(), out);
        } catch (Exception e) {
            LazyEnoughItems.LOGGER.warn("[LEI索引] 模板方块提取失败 {}", templateId, e);
        }
        return cullInterior(out);
    }

    // 结构下所有模板 id：SinglePoolElement 直接收、ListPoolElement 拆子元素，其余元素类型跳过；
    // 再沿回退池和模板内 jigsaw 方块引用的子池递归。
    private static void collectTemplateIds(MinecraftServer server, Holder<StructureTemplatePool> poolH, LinkedHashSet<String> ids, Set<Object> visitedPools, int depth) {
        // The depth limit is one deeper than in the loot walk: pools at depths 0 to 6 are read,
        // and sub-pools are followed only below depth 6. visitedPools compares Holder objects by
        // identity.
        if (depth > 6 || !poolH.isBound() || !visitedPools.add(poolH)) return;
        try {
            StructureTemplatePool pool = poolH.value();
            Set<String> subPools = new HashSet<>();
            for (StructurePoolElement element : pool.getShuffledTemplates(RandomSource.create(0L))) {
                collectTemplateIdFromElement(server, element, ids, subPools);
            }
            // 先展开回退池
            Holder<StructureTemplatePool> fb = pool.getFallback();
            if (fb != null && fb.isBound()) {
                collectTemplateIds(server, fb, ids, visitedPools, depth + 1);
            }
            // 再递归子池——visitedPools 防环
            if (depth < 6 && !subPools.isEmpty()) {
                // Sub-pool ids come from block NBT and are looked up among the template pools of
                // the reloadable registries, and an id with no entry is skipped. A malformed id
                // throws, and the catch below then ends this pool's remaining sub-pools.
                var poolReg = server.reloadableRegistries().get().lookupOrThrow(Registries.TEMPLATE_POOL);
                for (String spId : subPools) {
                    var h = poolReg.get(ResourceKey.create(Registries.TEMPLATE_POOL, ResourceLocation.parse(spId)));
                    if (h.isPresent() && h.get().isBound()) {
                        collectTemplateIds(server, h.get(), ids, visitedPools, depth + 1);
                    }
                }
            }
        } catch (Exception t) {
            LeiReflect.degradeOnce("StructureLootResolver.collectTemplateIds", t.toString());
        }
    }

    /**
     * Records only templates named by id, in element order, and queues the pools their jigsaw
     * blocks reference. Inline templates have no id and are skipped.
     */
    private static void collectTemplateIdFromElement(MinecraftServer server, StructurePoolElement element, LinkedHashSet<String> ids, Set<String> subPools) {
        try {
            if (element instanceof SinglePoolElement sp) {
                Field f = fieldHandle(sp.getClass(), "template"); if (f == null) return;
                Object v = LeiReflect.fieldValue(f, sp);
                if (v instanceof Either<?, ?> either && either.left().isPresent() && either.left().get() instanceof ResourceLocation rl) {
                    ids.add(rl.toString());
                    // 收集模板内引用的子池，交给上层 collectTemplateIds 展开
                    collectTemplateSubPools(server, rl, subPools);
                }
            } else if (element instanceof ListPoolElement lp) {
                Field f = fieldHandle(lp.getClass(), "elements"); if (f == null) return;
                if (LeiReflect.fieldValue(f, lp) instanceof List<?> subs) {
                    for (Object sub : subs) if (sub instanceof StructurePoolElement pe) collectTemplateIdFromElement(server, pe, ids, subPools);
                }
            }
        } catch (Exception t) {
            LeiReflect.degradeOnce("StructureLootResolver.collectTemplateIdFromElement", t.toString());
        }
    }

    // 扫描模板方块 nbt 里的 pool 引用，只收 pool id。
    private static void collectTemplateSubPools(MinecraftServer server, ResourceLocation templateId, Set<String> subPools) {
        // Loads the template again by id and reads string pool tags from block NBT across all
        // palettes. These are the pool ids that jigsaw blocks target.
        try {
            var t = server.getStructureManager().get(templateId);
            if (t.isEmpty()) return;
            Field f = fieldHandle(t.get().getClass(), "palettes"); if (f == null) return;
            if (!(LeiReflect.fieldValue(f, t.get()) instanceof List<?> palettes)) return;
            for (Object p : palettes) {
                if (p instanceof StructureTemplate.Palette pal) {
                    for (StructureTemplate.StructureBlockInfo info : pal.blocks()) {
                        CompoundTag nbt = info.nbt();
                        if (nbt != null && nbt.contains("pool", 8)) {
                            subPools.add(nbt.getString("pool"));
                        }
                    }
                }
            }
        } catch (Exception t) { LeiReflect.degradeOnce("StructureLootResolver.collectTemplateSubPools", t.toString()); }
    }

    // 收集池及其回退池下的模板，自定义元素类型跳过。
    private static void collectPoolTemplates(MinecraftServer server, Holder<StructureTemplatePool> poolH, List<StructureTemplate> templates, Set<Object> visitedPools, int depth) {
        // Same start-plus-fallback walk as collectPoolTableIds, but it collects template objects,
        // inline ones included. A template listed under several elements is added once per
        // occurrence; duplicates have equal size, so the strict comparison in
        // extractLargestTemplateVoxels still picks the first.
        if (depth > 5 || !poolH.isBound() || !visitedPools.add(poolH)) return;
        try {
            StructureTemplatePool pool = poolH.value();
            for (StructurePoolElement element : pool.getShuffledTemplates(RandomSource.create(0L))) {
                collectElementTemplates(server, element, templates, depth);
            }
            Holder<StructureTemplatePool> fb = pool.getFallback();
            if (fb != null && fb.isBound()) collectPoolTemplates(server, fb, templates, visitedPools, depth + 1);
        } catch (Exception t) {
            LeiReflect.degradeOnce("StructureLootResolver.collectPoolTemplates", t.toString());
        }
    }

    /**
     * Both sides of the Either are accepted, and list elements recurse into each child.
     */
    private static void collectElementTemplates(MinecraftServer server, StructurePoolElement element, List<StructureTemplate> templates, int depth) {
        try {
            if (element instanceof SinglePoolElement sp) {
                Field f = fieldHandle(sp.getClass(), "template"); if (f == null) return;
                Object v = LeiReflect.fieldValue(f, sp);
                if (v instanceof Either<?, ?> either) {
                    if (either.left().isPresent() && either.left().get() instanceof ResourceLocation rl) {
                        var t = server.getStructureManager().get(rl);
                        if (t.isPresent()) templates.add(t.get());
                    } else if (either.right().isPresent() && either.right().get() instanceof StructureTemplate st) {
                        templates.add(st);
                    }
                }
            } else if (element instanceof ListPoolElement lp) {
                Field f = fieldHandle(lp.getClass(), "elements"); if (f == null) return;
                if (LeiReflect.fieldValue(f, lp) instanceof List<?> subs) {
                    for (Object sub : subs) if (sub instanceof StructurePoolElement pe) collectElementTemplates(server, pe, templates, depth);
                }
            }
        } catch (Exception t) {
            LeiReflect.degradeOnce("StructureLootResolver.collectElementTemplates", t.toString());
        }
    }

    private static void collectTemplateVoxels(ServerLevel level,
                                              StructureTemplate template,
                                              List<int[]> out) {
        // Origin placement with no rotation: template-local coordinates become voxel coordinates
        // directly.
        collectTemplateVoxelsAt(level, template, Rotation.NONE, BlockPos.ZERO, out);
    }

    /**
     * Projects only the first palette. Each previewable block's local position is rotated about
     * the template origin, shifted by offset, and given the block's numeric registry id. For
     * example, local (1,0,2) with CLOCKWISE_90 becomes (-2,0,1), and with offset (100,64,50) the
     * voxel is {98,64,51,id}.
     */
    private static void collectTemplateVoxelsAt(ServerLevel level,
                                                StructureTemplate template,
                                                Rotation rotation,
                                                BlockPos offset,
                                                List<int[]> out) {
        try {
            Field f = fieldHandle(template.getClass(), "palettes"); if (f == null) return;
            if (!(LeiReflect.fieldValue(f, template) instanceof List<?> palettes) || palettes.isEmpty()) return;
            Object firstPalette = palettes.get(0);
            if (!(firstPalette instanceof StructureTemplate.Palette pal)) return;
            for (StructureTemplate.StructureBlockInfo info : pal.blocks()) {
                BlockState state = info.state();
                if (!isPreviewableBlock(state)) continue;
                BlockPos world = info.pos()
                        .rotate(rotation)
                        .offset(offset);
                // The id is the block registry's numeric index on this server, so a consumer must
                // decode it against the same registry contents.
                int blockId = BuiltInRegistries.BLOCK.getId(state.getBlock());
                out.add(new int[]{world.getX(), world.getY(), world.getZ(), blockId});
            }
        } catch (Exception t) {
            LeiReflect.degradeOnce("StructureLootResolver.collectTemplateVoxelsAt", t.toString());
        }
    }

    // -----------------------------------------------------------------------
    // 非 Jigsaw 结构：解析 lootTable 字段
    // -----------------------------------------------------------------------

    private static void resolveNonJigsaw(MinecraftServer server, Structure structure,
                                         Optional<ResourceKey<Structure>> key, Set<String> out) {
        // lootTable may hold a ResourceKey or a plain ResourceLocation depending on the structure
        // class, and both become a string id. A missing field or any other value type adds
        // nothing, and nothing is logged.
        try {
            Field f = fieldHandle(structure.getClass(), "lootTable");
            if (f != null) {
                Object v = LeiReflect.fieldValue(f, structure);
                if (v instanceof ResourceKey<?> rk) collectLootTable(server, rk.location().toString(), out, new HashSet<>());
                else if (v instanceof ResourceLocation rl) collectLootTable(server, rl.toString(), out, new HashSet<>());
            }
        } catch (Exception e) {
            LazyEnoughItems.LOGGER.warn("[LEI索引] 非Jigsaw lootTable 反射异常 {}", structure.getClass().getSimpleName(), e);
        }
        // lootTable 字段没给出物品时，回落人工映射表，再回落命名约定。
        if (out.isEmpty() && key.isPresent()) {
            // Fallbacks run only when the field yielded no items, and only one source is used: the
            // declared tables if there are any, otherwise the naming conventions.
            List<String> fallback = new ArrayList<>(StructureLootMap.tablesFor(key.get().location().toString()));
            if (fallback.isEmpty()) fallback.addAll(conventionTables(server, key.get().location().toString()));
            for (String lootId : fallback) collectLootTable(server, lootId, out, new HashSet<>());
        }
    }

    // -----------------------------------------------------------------------
    // StructureTemplatePool → 递归遍历所有元素、回退池与子池
    // -----------------------------------------------------------------------

    private static void collectPool(MinecraftServer server, StructureTemplatePool pool,
                                    Set<String> out, Set<Object> visitedPools, int depth) {
        // Unlike the other pool walks, the visited set here holds pool objects rather than
        // holders. The item cap of 400 is checked before each element and each sub-pool, pools at
        // depths 0 to 5 are read, and sub-pools are followed only below depth 5.
        if (pool == null || depth > 5 || !visitedPools.add(pool)) return;
        try {
            Set<String> subPools = new HashSet<>();
            for (StructurePoolElement element : pool.getShuffledTemplates(RandomSource.create(0L))) {
                // The cap is checked between elements, so a single template whose tables add many
                // items can carry out past 400.
                if (out.size() >= 400) return; // 物品数上限
                collectPoolElement(server, element, out, subPools, depth);
            }
            // 处理 Fallback 池
            Holder<StructureTemplatePool> fb = pool.getFallback();
            if (fb != null && fb.isBound()) {
                collectPool(server, fb.value(), out, visitedPools, depth + 1);
            }
            // 递归进模板内 jigsaw 方块引用的子池
            if (depth < 5 && !subPools.isEmpty()) {
                var poolReg = server.reloadableRegistries().get().lookupOrThrow(Registries.TEMPLATE_POOL);
                for (String spId : subPools) {
                    if (out.size() >= 400) return;
                    var h = poolReg.get(ResourceKey.create(Registries.TEMPLATE_POOL, ResourceLocation.parse(spId)));
                    if (h.isPresent() && h.get().isBound()) {
                        collectPool(server, h.get().value(), out, visitedPools, depth + 1);
                    }
                }
            }
        } catch (Exception e) {
            LazyEnoughItems.LOGGER.warn("[LEI索引] 池展开异常 {}", pool.getClass().getSimpleName(), e);
        }
    }

    /**
     * 处理池元素：
     * - SinglePoolElement → 读取其模板
     * - ListPoolElement   → 递归子元素
     * - 其他类型          → 跳过
     */
    private static void collectPoolElement(MinecraftServer server, StructurePoolElement element,
                                            Set<String> out, Set<String> subPools, int depth) {
        try {
            if (element instanceof SinglePoolElement sp) {
                Field f = fieldHandle(sp.getClass(), "template"); if (f == null) { LazyEnoughItems.LOGGER.warn("[LEI索引] SinglePoolElement.template 字段缺失: {}", sp.getClass()); return; }
                Object v = LeiReflect.fieldValue(f, sp);
                if (v instanceof Either<?, ?> either) {
                    // A template id goes through the per-thread visited-template check. An inline
                    // template goes straight to the template scan, where only the budget limits
                    // it.
                    if (either.left().isPresent()) {
                        Object id = either.left().get();
                        if (id instanceof ResourceLocation rl) collectTemplate(server, rl.toString(), out, subPools);
                    } else if (either.right().isPresent()) {
                        Object t = either.right().get();
                        if (t instanceof StructureTemplate st) collectTemplate(server, st, out, subPools);
                    }
                }
            } else if (element instanceof ListPoolElement lp) {
                Field f = fieldHandle(lp.getClass(), "elements"); if (f != null) {
                    Object v = LeiReflect.fieldValue(f, lp);
                    if (v instanceof List<?> subs) {
                        for (Object sub : subs) {
                            if (sub instanceof StructurePoolElement pe) collectPoolElement(server, pe, out, subPools, depth);
                        }
                    }
                } else {
                    LazyEnoughItems.LOGGER.warn("[LEI索引] ListPoolElement.elements 字段缺失: {}", lp.getClass());
                }
            }
            // 其他元素类型无需处理
        } catch (Exception e) {
            LazyEnoughItems.LOGGER.warn("[LEI索引] 池元素反射异常 {}", element.getClass().getSimpleName(), e);
        }
    }

    private static void collectTemplate(MinecraftServer server, String templateId,
                                        Set<String> out, Set<String> subPools) {
        if (!VISITED_TEMPLATES.get().add(templateId)) return; // 避免在同一次解析中重复处理模板
        try {
            Optional<StructureTemplate> template = server.getStructureManager().get(ResourceLocation.parse(templateId));
            if (template.isPresent()) {
                collectTemplate(server, template.get(), out, subPools);
            } else {
                LazyEnoughItems.LOGGER.warn("[LEI索引] 模板缺失: {}", templateId);
            }
        } catch (Exception e) {
            LazyEnoughItems.LOGGER.warn("[LEI索引] 模板加载失败 {}", templateId, e);
        }
    }

    /**
     * 遍历模板方块数据，找出带有战利品表的方块（如箱子）并解析，同时记录子池引用。
     */
    private static void collectTemplate(MinecraftServer server, StructureTemplate template,
                                        Set<String> out, Set<String> subPools) {
        // The budget and the item cap are checked before any work. Every template read, by id or
        // inline, spends one unit of the 120 set in resolve, even if its palettes then can't be
        // read.
        int[] budget = TEMPLATE_BUDGET.get();
        if (budget[0] <= 0 || out.size() >= 400) return; // 模板数与物品数上限
        budget[0]--;
        try {
            Field f = fieldHandle(template.getClass(), "palettes"); if (f == null) { LazyEnoughItems.LOGGER.warn("[LEI索引] palettes 字段缺失: {}", template.getClass()); return; }
            Object v = LeiReflect.fieldValue(f, template);
            if (!(v instanceof List<?> palettes)) { LazyEnoughItems.LOGGER.warn("[LEI索引] palettes 类型异常: {}", v); return; }
            for (Object p : palettes) {
                if (p instanceof StructureTemplate.Palette pal) {
                    for (StructureTemplate.StructureBlockInfo info : pal.blocks()) {
                        CompoundTag nbt = info.nbt();
                        if (nbt != null) {
                            // 解析现有战利品表
                            if (nbt.contains("LootTable", 8)) {
                                // Each chest table gets a fresh visited set, so a table already
                                // seen in another chest is walked again; duplicate items merge in
                                // out.
                                collectLootTable(server, nbt.getString("LootTable"), out, new HashSet<>());
                            }
                            // 记录子池引用
                            if (nbt.contains("pool", 8)) {
                                // Sub-pool ids gathered here are expanded by collectPool after
                                // every element of the current pool has been read.
                                subPools.add(nbt.getString("pool"));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LazyEnoughItems.LOGGER.warn("[LEI索引] 模板方块读取异常 {}", template.getClass().getSimpleName(), e);
        }
    }

    // -----------------------------------------------------------------------
    // LootTable → 递归提取所有物品 ID
    // -----------------------------------------------------------------------

    /**
     * 解析战利品表，收集 LootItem 与 TagEntry 的物品，递归处理 NestedLootTable。
     */
    public static void collectLootTable(MinecraftServer server, String id, Set<String> out, Set<String> visited) {
        // Null or empty ids, and ids already in visited, return at once. visited spans one chain
        // of nested tables, so a table that nests itself stops after one pass. Missing tables are
        // logged and skipped, and a malformed id throws from parse and is logged by the catch
        // below.
        if (id == null || id.isEmpty() || !visited.add(id)) return;
        try {
            ResourceLocation rl = ResourceLocation.parse(id);
            ResourceKey<LootTable> key = ResourceKey.create(Registries.LOOT_TABLE, rl);
            HolderLookup.RegistryLookup<LootTable> lookup = server.reloadableRegistries().get().lookupOrThrow(Registries.LOOT_TABLE);
            Optional<Holder.Reference<LootTable>> holder = lookup.get(key);

            if (holder.isEmpty()) { LazyEnoughItems.LOGGER.warn("[LEI索引] 战利品表缺失: {}", id); return; }
            LootTable table = holder.get().value();

            // 反射读取 pools，再读取每个池的 entries
            Field poolsField = fieldHandle(table.getClass(), "pools"); if (poolsField == null) { LazyEnoughItems.LOGGER.warn("[LEI索引] 战利品表 pools 字段缺失: {}", id); return; }
            Object poolsObj = LeiReflect.fieldValue(poolsField, table);
            if (!(poolsObj instanceof List<?> pools)) return;

            for (Object poolObj : pools) {

                Field entriesField = fieldHandle(poolObj.getClass(), "entries"); if (entriesField == null) { LazyEnoughItems.LOGGER.warn("[LEI索引] 战利品池 entries 字段缺失: {}", id); continue; }
                Object entriesObj = LeiReflect.fieldValue(entriesField, poolObj);
                if (!(entriesObj instanceof List<?> entries)) continue;

                for (Object entryObj : entries) {
                    if (entryObj instanceof LootPoolEntryContainer e) {
                        collectLootEntry(server, e, out, visited);
                    }
                }
            }
        } catch (Exception e) {
            LazyEnoughItems.LOGGER.warn("[LEI索引] 战利品表解析异常 {}", id, e);
        }
    }

    /**
     * 检查条目类型，叶子条目（单物品、标签）添加到 ID 集合，嵌套表递归继续。
     */
    private static void collectLootEntry(MinecraftServer server, LootPoolEntryContainer entry,
                                         Set<String> out, Set<String> visited) {
        try {
            // The item field may be a bare Item or a Holder wrapping one. Air adds nothing, and
            // only an unreadable value is logged.
            if (entry instanceof LootItem li) {
                Field f = fieldHandle(li.getClass(), "item");
                if (f != null) {
                    Object v = LeiReflect.fieldValue(f, li);
                    Item item = null;
                    if (v instanceof Item it) item = it;
                    else if (v instanceof Holder<?> h) {
                        Object val = h.value();
                        if (val instanceof Item it) item = it;
                    }
                    if (item != null && item != Items.AIR) {
                        out.add(BuiltInRegistries.ITEM.getKey(item).toString());
                    } else if (item == null) {
                        LazyEnoughItems.LOGGER.warn("[LEI索引] LootItem item 字段反射失败");
                    }
                } else {
                    LazyEnoughItems.LOGGER.warn("[LEI索引] LootItem item 字段缺失");
                }
            } else if (entry instanceof NestedLootTable nl) {
                // visited is passed through, so nested tables share cycle protection with the
                // table that references them.
                Field f = fieldHandle(nl.getClass(), "name");
                if (f != null) {
                    // name 字段是 NestedLootTable 中 LootTable 的引用
                    Object v = LeiReflect.fieldValue(f, nl);
                    if (v instanceof ResourceKey<?> key) {
                        collectLootTable(server, key.location().toString(), out, visited);
                    } else if (v instanceof ResourceLocation rl) {
                        collectLootTable(server, rl.toString(), out, visited);
                    }
                }
            } else if (entry instanceof TagEntry te) {
                Field f = fieldHandle(te.getClass(), "tag");
                if (f != null) {
                    Object v = LeiReflect.fieldValue(f, te);
                    // The tag is re-keyed onto the item registry and expanded into every item it
                    // currently contains, with air left out. An unknown tag adds nothing.
                    if (v instanceof TagKey<?> tk) {
                        Optional<HolderSet.Named<Item>> itemTag = server.registryAccess()
                                .lookupOrThrow(Registries.ITEM).get(TagKey.create(Registries.ITEM, tk.location()));
                        if (itemTag.isPresent()) {
                             itemTag.get().stream().forEach(itemHolder -> {
                                 if (itemHolder.value() != Items.AIR) {
                                     out.add(BuiltInRegistries.ITEM.getKey(itemHolder.value()).toString());
                                 }
                             });
                        }
                    }
                }
            }
            // 其余条目类型忽略。
        } catch (Exception e) {
            LazyEnoughItems.LOGGER.warn("[LEI索引] 战利品条目异常 {}", entry.getClass().getSimpleName(), e);
        }
    }

    /**
     * Looks in the two-level cache first and calls LeiReflect.findField on a miss. Only found
     * fields are remembered, so a name the class lacks is searched again on every call.
     */
    private static Field fieldHandle(Class<?> owner, String name) {
        if (owner == null || name == null) return null;
        ConcurrentHashMap<String, Field> byName = FIELD_HANDLES.get(owner);
        if (byName != null) {
            Field hit = byName.get(name);
            if (hit != null) return hit;
        }
        Field f = LeiReflect.findField(owner, name);
        if (f != null) rememberHandle(owner, name, f);
        return f;
    }

    private static Object fieldValueCached(Class<?> owner, Object target, String name) {
        return LeiReflect.fieldValue(fieldHandle(owner, name), target);
    }

    /**
     * Finds the first declared field, walking from the concrete class up through its superclasses,
     * whose type equals type (or is assignable to it when assignable is true) and which
     * LeiReflect.accessible accepts. A hit is cached under the concrete class with a key such as
     * piece|exact|net.minecraft.world.level.block.Rotation; a miss is not cached, and the method
     * returns null.
     */
    private static Field pieceFieldHandle(Class<?> owner, Class<?> type, boolean assignable) {
        String key = PIECE_KEY_PREFIX + (assignable ? "assignable|" : "exact|") + type.getName();
        ConcurrentHashMap<String, Field> byName = FIELD_HANDLES.get(owner);
        if (byName != null) {
            Field hit = byName.get(key);
            if (hit != null) return hit;
        }
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            for (Field f : LeiReflect.declaredFields(c)) {
                if ((assignable ? type.isAssignableFrom(f.getType()) : f.getType() == type)
                        && LeiReflect.accessible(f)) {
                    rememberHandle(owner, key, f);
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Once 512 inserts have been counted, the whole cache is dropped, and later lookups go through
     * reflection again until their handles are remembered.
     */
    private static void rememberHandle(Class<?> owner, String key, Field f) {
        if (FIELD_HANDLE_COUNT.get() >= MAX_FIELD_HANDLE_ENTRIES) {
            FIELD_HANDLES.clear();
            FIELD_HANDLE_COUNT.set(0);
        }
        FIELD_HANDLES.computeIfAbsent(owner, k -> new ConcurrentHashMap<>()).put(key, f);
        FIELD_HANDLE_COUNT.incrementAndGet();
    }

    /**
     * Identity semantics, so pools and holders are compared by reference rather than through their
     * equals and hashCode; the pool walks use this set to detect reaching the same object again.
     */
    private static Set<Object> newIdentitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * Single gate for both reflection-heavy preview paths, generatePiecesDirectly and
     * capturePieceBlocks.
     */
    private static boolean reflectionPathsAllowed() {
        return readReflectionAllowed();
    }

    private static boolean readReflectionAllowed() {
        Boolean cached = reflectionAllowedCache;
        if (cached != null) return cached;
        boolean allowed = computeReflectionAllowed();
        reflectionAllowedCache = allowed;
        return allowed;
    }

    /**
     * Allows reflection when version info is unavailable, when reading it throws, or when it
     * reports a blank or "null" version; otherwise only when the NeoForge version begins with
     * TESTED_NEOFORGE_LINE. A refusal is reported through degradeOnce, generatePiecesDirectly then
     * returns an empty list, and capturePieceBlocks records nothing.
     */
    private static boolean computeReflectionAllowed() {
        VersionInfo v;
        String mc, neo;
        try {
            v = FMLLoader.versionInfo();
            if (v == null) return true;
            // String.valueOf turns a null version into the text "null", which the check below
            // treats as unknown.
            mc = String.valueOf(v.mcVersion());
            neo = String.valueOf(v.neoForgeVersion());
        } catch (Throwable t) {
            return true;
        }
        if (mc.isBlank() || neo.isBlank() || "null".equals(mc) || "null".equals(neo)) return true;
        boolean allowed = neo.startsWith(TESTED_NEOFORGE_LINE);
        if (!allowed) {
            LeiReflect.degradeOnce("StructureLootResolver.version", "runtime NeoForge " + neo
                    + " / MC " + mc + " is outside the tested line " + TESTED_NEOFORGE_LINE
                    + "; bare structure reflection falls back to the existing chain");
        }
        return allowed;
    }

    /**
     * Resolved once when the class initializes, and null when JigsawStructure has no field of that
     * name; every method that reads it checks for null first.
     */
    private static final Field JIGSAW_START_POOL = LeiReflect.findField(JigsawStructure.class, "startPool");
}

/*
 * Reads LEI metadata JSON files from the running server's data packs. It enumerates every `.json`
 * under `lei_metadata` and sorts them by id. Each file whose name matches a dedicated file name
 * goes to that table's parser, and the results are collected into local layers. Only after the
 * loop are these layers installed into their stores, all at once. Authority files are folded one
 * over another, and every other file becomes entries merged into the `MetaSink`. The static
 * counters are reset by `load`, bumped by each per-file reader and reported by `stats`.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.client.recipe.LeiCatalystMap;
import com.brirotra.dondong.client.recipe.LeiWorkstationMap;
import com.brirotra.dondong.common.StructureLootMap;
import com.brirotra.dondong.common.StructureSpawnMap;
import com.brirotra.dondong.lei.authority.LeiAuthority;
import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.data.MetaEntry;
import com.brirotra.dondong.lei.data.MetaEntryBuilder;
import com.brirotra.dondong.lei.data.MetaJson;
import com.brirotra.dondong.lei.source.MetaSink;
import com.brirotra.dondong.lei.source.MetaSource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.LoggerFactory;

/**
 * 数据包层（MetaSource）—— 读取服务端数据包 data/&lt;ns&gt;/lei_metadata/ 下的 json。
 *
 * <p>{@link #load} 遍历服务端资源管理器里 {@code lei_metadata} 目录下全部 {@code *.json}（按 id 排序）：
 * 文件名为专用名（workstations.json、catalysts.json 等）的文件整文件交对应解析器，汇成各数据包层后整体落下；
 * dictionary.json 为权威声明；其余文件交 {@link MetaJson#parseDocument} 解析，每条 entry 经
 * {@link MetaSink#merge}/{@link MetaSink#mergeReplacing} 灌入 sink。
 *
 * <p>取不到服务端时（如多人客户端）不读取，只记标记供 {@link #stats} 显示。
 */
public final class LeiDataPackSource implements MetaSource {

    /** 数据包内 LEI 元数据所在目录名（data/&lt;ns&gt;/lei_metadata/*.json）。 */
    private static final String NS_DIR = "lei_metadata";
    /** 权威声明文件名。 */
    private static final String AUTHORITY_FILE = "dictionary.json";
    /** 机器映射文件名。 */
    private static final String WORKSTATION_FILE = "workstations.json";
    /** 催化剂映射文件名。 */
    private static final String CATALYST_FILE = "catalysts.json";
    /** 结构战利品映射文件名。 */
    private static final String STRUCTURE_LOOT_FILE = "structure_loot.json";
    /** 战利品归属规则文件名。 */
    private static final String LOOT_OWNERS_FILE = "loot_owners.json";
    /** 群系内容录入文件名。 */
    private static final String BIOME_CONTENTS_FILE = "biome_contents.json";
    /** 结构生成生物补录文件名。 */
    private static final String STRUCTURE_SPAWNS_FILE = "structure_spawns.json";
    /** 生物补录文件名。 */
    private static final String ENTITY_EXTRA_FILE = "entity_extra.json";
    /** 生物渲染微调文件名。 */
    private static final String ENTITY_RENDER_FILE = "entity_render.json";
    /** 结构图标映射文件名。 */
    private static final String STRUCTURE_ICONS_FILE = "structure_icons.json";

    /**
     * 最近一次 {@link #load} 的文件/条目统计，供 {@link #stats} 输出。
     * 仅 {@link #load} 写、{@link #stats} 读；{@code volatile} 保跨线程可见。
     */
    private static volatile int lastFiles;
    /**
     * Entries that reached the sink without throwing, across all generic files of the last load.
     */
    private static volatile int lastEntries;
    /**
     * Subset of `lastEntries` that were sent through `mergeReplacing` rather than `merge`.
     */
    private static volatile int lastReplaces;
    /**
     * Sum of unreadable or unparsable files, per-item problems reported by parsers, and entries
     * whose merge into the sink threw.
     */
    private static volatile int lastProblems;
    /** 本次 {@link #load} 未取到服务端标记。 */
    private static volatile boolean lastNoServer;

    @Override
    public String id() {
        // Fixed id for this source.
        return "datapack";
    }

    @Override
    public MetaEntry.SourceKind kind() {
        return MetaEntry.SourceKind.DATAPACK;
    }

    @Override
    public int priority() {
        // Takes the shared default priority for the `DATAPACK` kind rather than a value of its
        // own.
        return MetaSource.defaultPriority(MetaEntry.SourceKind.DATAPACK);
    }

    /**
     * 遍历服务端数据包资源管理器，解析 lei_metadata/*.json：专用文件落各数据包层，其余条目灌入 sink。
     */
    @Override
    public void load(MetaSink sink) {
        // Reset first so that `stats` reflects only this run, including the early returns below,
        // which leave all counts at zero.
        lastFiles = lastEntries = lastReplaces = lastProblems = 0;
        lastNoServer = false;

        MinecraftServer server = currentServer();
        if (server == null) {
            // 无服务端：数据包元数据无处可读。
            lastNoServer = true;
            // Returning here skips every `setDatapackLayer` call further down, so layers installed
            // by an earlier `load` stay as they were.
            return;
        }

        // 枚举可能抛错；此时整个数据包源跳过，不影响启动。
        Map<ResourceLocation, Resource> found;
        try {
            // Resource ids come back as namespace plus full path, for example
            // `mymod:lei_metadata/catalysts.json`. Subfolders under `lei_metadata` are included
            // too, which is why the name checks below use `endsWith`.
            found = server.getResourceManager().listResources(NS_DIR, rl -> rl.getPath().endsWith(".json"));
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 服务端数据包元数据枚举失败（已跳过）: {}", t.toString());
            // As with the no-server path, no layer is replaced when enumeration fails.
            return;
        }
        // 稳定确定序：按资源 id 排序。
        List<ResourceLocation> ids = new ArrayList<>(found.keySet());
        // Sorting on `ns:path` gives namespace-then-path order. This order decides which file wins
        // in the map layers below, because a later `putAll` overwrites equal keys. For example,
        // `b:lei_metadata/catalysts.json` is read after `a:lei_metadata/catalysts.json`, so b's
        // value for a shared key survives.
        ids.sort(Comparator.comparing(ResourceLocation::toString));
        // 数据包权威声明层：各 dictionary.json 依次叠加。
        LeiAuthority dpLayer = LeiAuthority.empty();
        // 机器层：后读到的同键覆盖先前的。
        Map<String, String> workstationLayer = new LinkedHashMap<>();
        // `putAll` replaces a key's whole list and does not concatenate, so two files listing the
        // same key keep only the later file's list.
        Map<String, List<String>> extraMachineLayer = new LinkedHashMap<>();
        // 催化剂层。
        Map<String, List<String>> catalystLayer = new LinkedHashMap<>();
        // 结构战利品层。
        Map<String, List<String>> structureLootLayer = new LinkedHashMap<>();
        // 战利品归属规则层（按读取顺序追加）。
        List<LeiLootOwners.Rule> lootOwnerLayer = new ArrayList<>();
        // 群系内容录入层。
        Map<String, List<String>> biomeContentsLayer = new LinkedHashMap<>();
        // 结构生成生物补录层。
        Map<String, List<String>> structureSpawnsLayer = new LinkedHashMap<>();
        // 生物补录层。
        Map<String, LeiEntityExtra.Entry> entityExtraLayer = new LinkedHashMap<>();
        // 生物渲染微调层（放大系数）。
        Map<String, Float> entityRenderLayer = new LinkedHashMap<>();
        // 结构图标层。
        Map<String, String> structureIconsLayer = new LinkedHashMap<>();
        // Each id takes exactly one branch. The `continue` after each dedicated match keeps
        // dedicated files out of the generic entry parser at the bottom.
        for (ResourceLocation id : ids) {
            String file = id.getPath();
            // Matching on `'/' + name` accepts `lei_metadata/workstations.json` or
            // `lei_metadata/sub/workstations.json`, but not `lei_metadata/my_workstations.json`.
            if (file.endsWith('/' + WORKSTATION_FILE) || file.equals(WORKSTATION_FILE)) {
                // A failed or missing file yields `Tables.EMPTY`, so the two `putAll` calls then
                // change nothing.
                LeiWorkstationMap.Tables tables = loadWorkstationResource(id, found.get(id));
                workstationLayer.putAll(tables.workstations());
                extraMachineLayer.putAll(tables.extraMachines());
                continue;
            }
            if (file.endsWith('/' + CATALYST_FILE) || file.equals(CATALYST_FILE)) {
                catalystLayer.putAll(loadCatalystResource(id, found.get(id)));
                continue;
            }
            if (file.endsWith('/' + STRUCTURE_LOOT_FILE) || file.equals(STRUCTURE_LOOT_FILE)) {
                structureLootLayer.putAll(loadStructureLootResource(id, found.get(id)));
                continue;
            }
            if (file.endsWith('/' + LOOT_OWNERS_FILE) || file.equals(LOOT_OWNERS_FILE)) {
                // Unlike the map layers, rules are appended. Every file's rules are kept in sorted
                // id order, and nothing is overwritten.
                lootOwnerLayer.addAll(loadLootOwnersResource(id, found.get(id)));
                continue;
            }
            if (file.endsWith('/' + BIOME_CONTENTS_FILE) || file.equals(BIOME_CONTENTS_FILE)) {
                biomeContentsLayer.putAll(loadBiomeContentsResource(id, found.get(id)));
                continue;
            }
            if (file.endsWith('/' + STRUCTURE_SPAWNS_FILE) || file.equals(STRUCTURE_SPAWNS_FILE)) {
                structureSpawnsLayer.putAll(loadStructureSpawnsResource(id, found.get(id)));
                continue;
            }
            if (file.endsWith('/' + ENTITY_EXTRA_FILE) || file.equals(ENTITY_EXTRA_FILE)) {
                entityExtraLayer.putAll(loadEntityExtraResource(id, found.get(id)));
                continue;
            }
            if (file.endsWith('/' + ENTITY_RENDER_FILE) || file.equals(ENTITY_RENDER_FILE)) {
                entityRenderLayer.putAll(loadEntityRenderResource(id, found.get(id)));
                continue;
            }
            if (file.endsWith('/' + STRUCTURE_ICONS_FILE) || file.equals(STRUCTURE_ICONS_FILE)) {
                structureIconsLayer.putAll(loadStructureIconsResource(id, found.get(id)));
                continue;
            }
            if (file.endsWith('/' + AUTHORITY_FILE) || file.equals(AUTHORITY_FILE)) {
                // 按完整文件名识别权威声明，避免误拾同后缀的其它文件。
                dpLayer = loadAuthorityResource(id, found.get(id), dpLayer);
                continue;
            }
            // Any JSON not matching a dedicated name is treated as a document of per-item entries.
            loadResource(id, found.get(id), sink);
        }
        // 每次整体替换各数据包层（空即清）。
        LeiWorkstationMap.setDatapackLayer(workstationLayer, extraMachineLayer);
        LeiCatalystMap.setDatapackLayer(catalystLayer);
        StructureLootMap.setDatapackLayer(structureLootLayer);
        LeiLootOwners.setDatapackLayer(lootOwnerLayer);
        LeiBiomeContents.setDatapackLayer(biomeContentsLayer);
        StructureSpawnMap.setDatapackLayer(structureSpawnsLayer);
        LeiEntityExtra.setDatapackLayer(entityExtraLayer);
        LeiEntityRender.setDatapackLayer(entityRenderLayer);
        StructureIconMap.setDatapackLayer(structureIconsLayer);
        // The authority store is set on both branches. This one only adds the summary log when
        // declarations exist.
        if (!dpLayer.isEmpty()) {
            LeiAuthorityStore.setDatapackLayer(dpLayer);
            LazyEnoughItems.LOGGER.info("[LEI] 数据包层声明：{}（词典定义 {} 条）",
                    dpLayer.summary(), dpLayer.dictionaryDefs().size());
        } else {
            LeiAuthorityStore.setDatapackLayer(LeiAuthority.empty()); // 无声明时置空。
        }
        // Silent when the run merged nothing and hit no problems, even if dedicated files were
        // read.
        if (lastEntries > 0 || lastProblems > 0) {
            LazyEnoughItems.LOGGER.info("[LEI] 服务端数据包元数据：{} 个文件 / {} 条（覆盖 {} 条，问题 {}）",
                    lastFiles, lastEntries, lastReplaces, lastProblems);
        }
    }

    /** 读取机器映射文件；资源缺失或读取/解析失败时返回 EMPTY，不抛。 */
    private LeiWorkstationMap.Tables loadWorkstationResource(ResourceLocation id, Resource resource) {
        // `found.get` on a key taken from the same map; a null here counts as neither a file nor a
        // problem.
        if (resource == null) {
            return LeiWorkstationMap.Tables.EMPTY;
        }
        // Try-with-resources closes the stream on every path. The bytes are decoded as UTF-8
        // whatever the pack's encoding.
        try (InputStream in = resource.open()) {
            String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            LeiWorkstationMap.Tables tables = LeiWorkstationMap.parseAll(text);
            // Counted only after `parseAll` returns, so a file that throws during parsing shows up
            // in `lastProblems` instead of `lastFiles`.
            lastFiles++;
            return tables;
        } catch (Exception e) {
            lastProblems++;
            LazyEnoughItems.LOGGER.warn("[LEI] 机器映射读取失败 {}: {}", id, e.toString());
            return LeiWorkstationMap.Tables.EMPTY;
        }
    }

    /** 读取催化剂映射文件；资源缺失或读取/解析失败时返回 {@link Map#of()}，不抛。 */
    private Map<String, List<String>> loadCatalystResource(ResourceLocation id, Resource resource) {
        if (resource == null) {
            return Map.of();
        }
        try (InputStream in = resource.open()) {
            String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            // The parsed map becomes the file's contribution and is applied with `putAll` in id
            // order by `load`.
            Map<String, List<String>> parsed = LeiCatalystMap.parseAll(text);
            lastFiles++;
            return parsed;
        } catch (Exception e) {
            lastProblems++;
            LazyEnoughItems.LOGGER.warn("[LEI] 催化剂映射读取失败 {}: {}", id, e.toString());
            return Map.of();
        }
    }

    /** 读取结构战利品映射文件；资源缺失或读取/解析失败时返回 {@link Map#of()}，不抛。 */
    private Map<String, List<String>> loadStructureLootResource(ResourceLocation id, Resource resource) {
        if (resource == null) {
            return Map.of();
        }
        try (InputStream in = resource.open()) {
            String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            // Same read-parse-count pattern as the workstation reader; only the parser and the log
            // text differ.
            Map<String, List<String>> parsed = StructureLootMap.parseAll(text);
            lastFiles++;
            return parsed;
        } catch (Exception e) {
            lastProblems++;
            LazyEnoughItems.LOGGER.warn("[LEI] 结构战利品映射读取失败 {}: {}", id, e.toString());
            return Map.of();
        }
    }

    /** 读取结构生成生物补录文件；资源缺失或读取/解析失败时返回 {@link Map#of()}，不抛。 */
    private Map<String, List<String>> loadStructureSpawnsResource(ResourceLocation id, Resource resource) {
        if (resource == null) {
            return Map.of();
        }
        try (InputStream in = resource.open()) {
            String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            // Keys and lists come straight from `StructureSpawnMap.parseAll`; no filtering happens
            // here.
            Map<String, List<String>> parsed = StructureSpawnMap.parseAll(text);
            lastFiles++;
            return parsed;
        } catch (Exception e) {
            lastProblems++;
            LazyEnoughItems.LOGGER.warn("[LEI] 结构生成生物补录读取失败 {}: {}", id, e.toString());
            return Map.of();
        }
    }

    /** 读取生物补录文件；资源缺失或读取/解析失败时返回 {@link Map#of()}，不抛。 */
    private Map<String, LeiEntityExtra.Entry> loadEntityExtraResource(ResourceLocation id, Resource resource) {
        if (resource == null) {
            return Map.of();
        }
        try (InputStream in = resource.open()) {
            String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            // Values are `LeiEntityExtra.Entry` objects, which `load` overwrites per key across
            // files.
            Map<String, LeiEntityExtra.Entry> parsed = LeiEntityExtra.parseAll(text);
            lastFiles++;
            return parsed;
        } catch (Exception e) {
            lastProblems++;
            LazyEnoughItems.LOGGER.warn("[LEI] 生物补录读取失败 {}: {}", id, e.toString());
            return Map.of();
        }
    }

    /** 读取生物渲染微调文件；资源缺失或读取/解析失败时返回 {@link Map#of()}，不抛。 */
    private Map<String, Float> loadEntityRenderResource(ResourceLocation id, Resource resource) {
        if (resource == null) {
            return Map.of();
        }
        try (InputStream in = resource.open()) {
            String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            // Float values parsed from the file; nothing here checks their range.
            Map<String, Float> parsed = LeiEntityRender.parseAll(text);
            lastFiles++;
            return parsed;
        } catch (Exception e) {
            lastProblems++;
            LazyEnoughItems.LOGGER.warn("[LEI] 生物渲染微调读取失败 {}: {}", id, e.toString());
            return Map.of();
        }
    }

    /** 读取结构图标映射文件；资源缺失或读取/解析失败时返回 {@link Map#of()}，不抛。 */
    private Map<String, String> loadStructureIconsResource(ResourceLocation id, Resource resource) {
        if (resource == null) {
            return Map.of();
        }
        try (InputStream in = resource.open()) {
            String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            // Maps each key to a single string, so a later file simply replaces the earlier
            // mapping.
            Map<String, String> parsed = StructureIconMap.parseAll(text);
            lastFiles++;
            return parsed;
        } catch (Exception e) {
            lastProblems++;
            LazyEnoughItems.LOGGER.warn("[LEI] 结构图标映射读取失败 {}: {}", id, e.toString());
            return Map.of();
        }
    }

    /** 读取战利品归属规则文件；资源缺失或读取/解析失败时返回 {@link List#of()}，不抛。 */
    private List<LeiLootOwners.Rule> loadLootOwnersResource(ResourceLocation id, Resource resource) {
        if (resource == null) {
            return List.of();
        }
        try (InputStream in = resource.open()) {
            String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            // Returned as a list because `load` appends rules from all files rather than keying
            // them.
            List<LeiLootOwners.Rule> parsed = LeiLootOwners.parseAll(text);
            lastFiles++;
            return parsed;
        } catch (Exception e) {
            lastProblems++;
            LazyEnoughItems.LOGGER.warn("[LEI] 战利品归属规则读取失败 {}: {}", id, e.toString());
            return List.of();
        }
    }

    /** 读取群系内容录入文件；资源缺失或读取/解析失败时返回 {@link Map#of()}，不抛。 */
    private Map<String, List<String>> loadBiomeContentsResource(ResourceLocation id, Resource resource) {
        if (resource == null) {
            return Map.of();
        }
        try (InputStream in = resource.open()) {
            String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            // Same pattern; an empty map on failure leaves the biome layer unchanged for this
            // file.
            Map<String, List<String>> parsed = LeiBiomeContents.parseAll(text);
            lastFiles++;
            return parsed;
        } catch (Exception e) {
            lastProblems++;
            LazyEnoughItems.LOGGER.warn("[LEI] 群系内容读取失败 {}: {}", id, e.toString());
            return Map.of();
        }
    }

    /** 解析权威声明文件并叠加在已累积的 {@code acc} 之上；读取失败时原样返回 {@code acc}。 */
    private LeiAuthority loadAuthorityResource(ResourceLocation id, Resource resource, LeiAuthority acc) {
        if (resource == null) {
            return acc;
        }
        try (InputStream in = resource.open()) {
            String text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            LeiAuthority parsed = LeiAuthority.parse(text);
            // Per-item problems are counted and logged, but the file still counts as read and its
            // valid part is still applied.
            if (!parsed.problems().isEmpty()) {
                lastProblems += parsed.problems().size();
                LazyEnoughItems.LOGGER.warn("[LEI] {} 有 {} 条问题（已跳过）", id, parsed.problems().size());
            }
            lastFiles++;
            // The value of `parsed.over(acc)` becomes the new accumulator, combining this file's
            // declarations with those from earlier ids.
            return parsed.over(acc);
        } catch (Exception e) {
            lastProblems++;
            LazyEnoughItems.LOGGER.warn("[LEI] 声明文件读取失败 {}: {}", id, e.toString());
            // Handing back `acc` unchanged means one broken `dictionary.json` does not discard
            // declarations read from earlier files.
            return acc;
        }
    }

    /**
     * 取当前服务端；取不到或钩子抛错时返回 null。
     */
    public static MinecraftServer currentServer() {
        try {
            // The hook yields null when no server is running, for example on a client connected to
            // a remote server. The callers `load` and `listFiles` test for that null.
            return ServerLifecycleHooks.getCurrentServer();
        } catch (Throwable t) {
            // 钩子抛错视为取不到服务端：记日志后返回 null，不向上抛。
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", t.toString());
            // Catches `Throwable`, so even errors from the hook become a plain null for callers.
            return null;
        }
    }

    /** 最近一次 load 的统计摘要。 */
    public static String stats() {
        // Example output: `files=3 entries=12 replaces=2 problems=1`. The suffix is appended only
        // when the last load found no server.
        return "files=" + lastFiles + " entries=" + lastEntries + " replaces=" + lastReplaces
                + " problems=" + lastProblems + (lastNoServer ? " (无服务端：多人客机不读本地包)" : "");
    }

    /** 解析一份数据包元数据 json 并灌入 sink；问题只影响本文件（或本条）。 */
    private void loadResource(ResourceLocation id, Resource resource, MetaSink sink) {
        if (resource == null) {
            return;
        }
        String text;
        // Reading is separated from parsing so that the two failures log different messages. Both
        // skip the whole file without counting it.
        try (InputStream in = resource.open()) {
            text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            lastProblems++;
            LazyEnoughItems.LOGGER.warn("[LEI] 数据包元数据读取失败 {}: {}", id, e.toString());
            return;
        }
        MetaJson.ParseReport rep;
        try {
            rep = MetaJson.parseDocument(text);
        } catch (RuntimeException e) { // 解析失败只跳过本文件
            lastProblems++;
            LazyEnoughItems.LOGGER.warn("[LEI] 数据包元数据 JSON 解析失败（已跳过该文件）: {}", id, e);
            return;
        }
        // Reported problems do not stop the file; the entries that did parse are still folded and
        // merged below.
        if (rep.hasProblems()) {
            lastProblems += rep.problems().size();
            LazyEnoughItems.LOGGER.warn("[LEI] {} 有 {} 条问题（已跳过）", id, rep.problems().size());
        }
        // 单文件内同键先折叠成一条再灌 sink。
        Map<ItemRef, MetaJson.ParsedEntry> deduped = new LinkedHashMap<>();
        for (MetaJson.ParsedEntry p : rep.entries()) {
            MetaJson.ParsedEntry prev = deduped.get(p.entry().ref());
            if (prev == null) {
                deduped.put(p.entry().ref(), p);
                continue;
            }
            // A folded entry keeps replace semantics if either side had them.
            boolean replace = prev.replace() || p.replace();
            // 带 replace 的一条作 base（最后以 mergeReplacing 叠上），另一条作 other 先 merge。
            MetaEntry base = p.replace() ? p.entry() : (prev.replace() ? prev.entry() : p.entry());
            MetaEntry other = p.replace() ? prev.entry() : (prev.replace() ? p.entry() : prev.entry());
            // Merges other first, then lays base over it with replacing semantics, both tagged as
            // datapack sourced, under p's ref.
            MetaEntry merged = new MetaEntryBuilder(p.entry().ref())
                    .merge(other, MetaEntry.SourceKind.DATAPACK)
                    .mergeReplacing(base, MetaEntry.SourceKind.DATAPACK)
                    .build();
            deduped.put(p.entry().ref(), new MetaJson.ParsedEntry(merged, replace));
        }
        // Each folded entry is merged on its own, so one throwing entry does not stop the rest of
        // the file.
        for (MetaJson.ParsedEntry p : deduped.values()) {
            try {
                if (p.replace()) {
                    sink.mergeReplacing(p.entry().ref(), p.entry());
                    // Incremented before `lastEntries`. Both are skipped if `mergeReplacing`
                    // throws, so `lastReplaces` never exceeds `lastEntries`.
                    lastReplaces++;
                } else {
                    sink.merge(p.entry().ref(), p.entry());
                }
                lastEntries++;
            } catch (RuntimeException e) { // 单条合并失败只跳过本条
                lastProblems++;
                LazyEnoughItems.LOGGER.warn("[LEI] 数据包元数据条目合并失败（已跳过该条）: {}", id, e);
            }
        }
        // Counts the file even when some entries failed or problems were reported, since the file
        // itself was read and parsed.
        lastFiles++;
    }

    /**
     * lei_metadata 下每个 json 的资源 id → 计数（每个 id 记 1）；取不到服务端或枚举失败时返回空表。
     */
    public static Map<String, Integer> listFiles() {
        // Enumerates the resources again instead of reusing anything from `load`, so it reflects
        // the server's current packs.
        Map<String, Integer> out = new java.util.LinkedHashMap<>();
        MinecraftServer server = currentServer();
        if (server == null) {
            return out;
        }
        try {
            Map<ResourceLocation, Resource> found = server.getResourceManager()
                    .listResources(NS_DIR, rl -> rl.getPath().endsWith(".json"));
            for (ResourceLocation id : found.keySet()) {
                // Keys from the resource map are distinct ids, so every count ends at 1.
                out.merge(id.toString(), 1, Integer::sum);
            }
        } catch (Throwable ignored) { // 枚举失败时返回已收集部分
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
        return out;
    }
}

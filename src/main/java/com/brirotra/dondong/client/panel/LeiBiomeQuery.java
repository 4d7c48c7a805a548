/*
 * Matches biome and structure registry entries against a query by registry id, translated name or
 * pinyin, and turns the items each one produces into item search hits. Biome items come from
 * LeiBiomeEnv and are cached only when non-empty. Structure items are resolved directly on an
 * integrated server, or requested once per key from a server that has LEI, with the reply stored
 * by fillStructureCache. All caches and the request record are static and tied to the current
 * world, so invalidateWorldCaches has to run on world change.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.codex.vanilla.LeiBiomeEnv;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.state.LeiServerState;
import com.brirotra.dondong.common.StructureLootResolver;
import com.brirotra.dondong.common.cloud.StructurePackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

/** 群系/结构检索 —— 按名称/译名/拼音匹配，产物经解析器取并缓存。 */
final class LeiBiomeQuery {
    private LeiBiomeQuery() {}

    /** 世界相关缓存 —— 换世时清。 */
    private static final Map<String, Set<String>> BIOME_CACHE = new HashMap<>();
    private static final Map<String, Set<String>> STRUCTURE_CACHE = new HashMap<>();

    /** 世界相关缓存全清（含已发请求记录）。 */
    static void invalidateWorldCaches() {
        BIOME_CACHE.clear();
        STRUCTURE_CACHE.clear();
        // Clearing the request record matters too: otherwise a key asked for in the previous world
        // would never be requested again.
        STRUCTURE_REQUESTED.clear();
    }

    /** 群系检索：按名匹配群系，取其产物条目。 */
    private static List<LeiSearchSession.SearchHit> searchByBiome(String q) {
        List<LeiSearchSession.SearchHit> hits = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        // Registries come from the integrated server when present, otherwise from the client
        // level; with neither there is nothing to search and the result is empty.
        HolderLookup.Provider regs = null;
        IntegratedServer server = mc.getSingleplayerServer();
        if (server != null) regs = server.registryAccess();
        else if (mc.level != null) regs = mc.level.registryAccess();
        if (regs == null) return hits;
        HolderLookup.RegistryLookup<Biome> biomeReg = regs.lookupOrThrow(Registries.BIOME);
        for (Holder.Reference<Biome> holder : biomeReg.listElements().toList()) {
            String name = holder.key().location().toString();
            String cn = I18n.get(
                    "biome." + name.replace(':', '.'));
            // Name and translation are lowercased but q is not, so the caller must pass an
            // already-lowercased query for these contains checks to match.
            if (!name.toLowerCase(Locale.ROOT).contains(q)
                    && !cn.toLowerCase(Locale.ROOT).contains(q)
                    && !LeiPinyin.matches(cn, q)) continue;
            Set<String> items = BIOME_CACHE.get(name);
            if (items == null) {
                items = LeiBiomeEnv.generatedItemIds(name);
                // Empty sets are not cached, so a biome with no items is asked of LeiBiomeEnv
                // again on every search.
                if (!items.isEmpty()) BIOME_CACHE.put(name, items);
            }
            for (String itemId : items) {
                ItemStack st = LeiSearchIndex.itemById(itemId);
                if (!st.isEmpty()) hits.add(LeiSearchSession.SearchHit.ofItem(toEntry(st)));
            }
        }
        // Called after every biome search, but logs at most once, and only after some biome has a
        // cached non-empty set.
        logBiomeBridge();
        return hits;
    }

    /** 群系缓存首次非空时记一行诊断。 */
    private static boolean biomeBridgeLogged = false;
    private static void logBiomeBridge() {
        if (biomeBridgeLogged || BIOME_CACHE.isEmpty()) return;
        biomeBridgeLogged = true;
        int total = 0;
        for (Set<String> s : BIOME_CACHE.values()) total += s.size();
        LeiDiag.info(
                "[LEI诊断] 群系检索桥：{} 个群系 / 平均 {} 项",
                BIOME_CACHE.size(), total / BIOME_CACHE.size());
    }

    /** 结构产物条目集。单人直接解析并缓存；多人向服务器请求（服务器装有 LEI 才问），
     * 回包到达前返空集。 */
    static Set<String> structureItems(String structureKey) {
        Set<String> cached = STRUCTURE_CACHE.get(structureKey);
        // A cached empty set also returns here, so a resolved structure without loot is not
        // resolved again.
        if (cached != null) return cached;
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        if (server != null) {
            Set<String> v = StructureLootResolver
                    .resolve(server, structureKey);
            // The single-player result is cached even when empty.
            STRUCTURE_CACHE.put(structureKey, v);
            return v;
        }
        // In multiplayer the caller gets an empty set right away and keeps getting it until the
        // server reply lands in the cache; with no level at all no request is made.
        if (mc.level != null) requestServerStructureItems(structureKey);
        return Set.of();
    }

    /** 多人下已发过解析请求的结构 key —— 每个只发一次；回包由 {@link #fillStructureCache} 入缓存。 */
    private static final Set<String> STRUCTURE_REQUESTED = new HashSet<>();

    private static void requestServerStructureItems(String structureKey) {
        // 服务器未装 LEI 时不发请求
        if (!LeiServerState.serverHasLei()) return;
        // Set.add returns false for a key already present, so each key is sent once per world;
        // when the server lacks LEI nothing is recorded, so a later call can still send it.
        if (STRUCTURE_REQUESTED.add(structureKey)) {
            LeiDiag.info(
                    "[LEI索引] 客户端请求服务器解析: {}", structureKey);
            StructurePackets
                    .sendStructureItemsRequest(structureKey);
        }
    }

    /** 服务器回包入缓存；内容有变时清空物品源缓存。 */
    static void fillStructureCache(Map<String, List<String>> entries) {
        if (entries == null) return;
        boolean changed = false;
        for (Map.Entry<String, List<String>> e : entries.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            // Converting to a set drops duplicate ids and ignores order, so a reply equal to the
            // cached set counts as no change.
            Set<String> set = new HashSet<>(e.getValue());
            if (!Objects.equals(STRUCTURE_CACHE.get(e.getKey()), set)) {
                STRUCTURE_CACHE.put(e.getKey(), set);
                changed = true;
            }
        }
        // Only a real change resets LeiItemSource's items and itemsTab, so repeated identical
        // replies leave them alone.
        if (changed) {
            LeiItemSource.items = null;
            LeiItemSource.itemsTab = null;
        }
    }

    /** 结构检索：按名匹配结构，取其产物条目。 */
    private static List<LeiSearchSession.SearchHit> searchByStructure(String q) {
        List<LeiSearchSession.SearchHit> hits = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        HolderLookup.Provider regs = null;
        IntegratedServer server = mc.getSingleplayerServer();
        if (server != null) regs = server.registryAccess();
        else if (mc.level != null) regs = mc.level.registryAccess();
        if (regs == null) return hits;
        HolderLookup.RegistryLookup<Structure> structureReg =
                regs.lookupOrThrow(Registries.STRUCTURE);
        for (Holder.Reference<Structure> holder
                : structureReg.listElements().toList()) {
            String name = holder.key().location().toString();
            String cn = I18n.get(
                    "structure." + name.replace(':', '.'));
            if (!name.toLowerCase(Locale.ROOT).contains(q)
                    && !cn.toLowerCase(Locale.ROOT).contains(q)
                    && !LeiPinyin.matches(cn, q)) continue;
            // In multiplayer this can be empty while the request is still pending, so an early
            // search may show no hits for a structure that later has items.
            Set<String> items = structureItems(name);
            for (String itemId : items) {
                ItemStack st = LeiSearchIndex.itemById(itemId);
                if (!st.isEmpty()) hits.add(LeiSearchSession.SearchHit.ofItem(toEntry(st)));
            }
        }
        return hits;
    }

    /** 视为无战利品的结构。 */
    private static final Set<String> NO_LOOT_STRUCTURES = Set.of(
            "minecraft:nether_fossil",
            "minecraft:monument",
            "minecraft:swamp_hut"
    );

    /** 结构是否有战利品：列入 {@link #NO_LOOT_STRUCTURES} 的为否；未缓存按有处理，
     * 缓存为空集为否。 */
    static boolean structureHasLoot(String structureKey) {
        if (NO_LOOT_STRUCTURES.contains(structureKey)) return false;
        Set<String> cached = STRUCTURE_CACHE.get(structureKey);
        // A key not cached yet counts as having loot; a cached empty set, e.g. from a reply with
        // an empty list, counts as none.
        return cached == null || !cached.isEmpty();
    }

    private static LeiSearchSession.SearchEntry toEntry(ItemStack st) {
        // Each hit uses the all-tabs tab with a fixed 0, the hover name, and the item id's path
        // and namespace as separate fields.
        return new LeiSearchSession.SearchEntry(st, LeiItemSource.allTabsTab(), 0,
                st.getHoverName().getString(),
                BuiltInRegistries.ITEM.getKey(st.getItem()).getPath(),
                BuiltInRegistries.ITEM.getKey(st.getItem()).getNamespace());
    }
}

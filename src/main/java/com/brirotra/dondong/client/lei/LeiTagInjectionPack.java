/*
 * Builds a data pack at runtime that adds installed items to vanilla item tags according to
 * tag-injection rules, and offers it to the server pack repository. onAddPackFinders registers a
 * repository source that hands out whatever pack CURRENT_PACK holds at scan time; generatePack
 * writes tag and recipe-override JSON under the config directory, and buildPack wraps that
 * directory as a pack. A content fingerprint, kept in memory and in a file, lets generatePack
 * reuse an unchanged directory and lets refreshServerSide skip the resource reload. On a client
 * connected to a remote server nothing is injected, and session state is cleared when the server
 * stops.
 */
package com.brirotra.dondong.client.lei;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.io.LeiJsonIo;
import com.brirotra.dondong.core.config.LeiServerConfig;
import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.inject.LeiDictionary;
import com.brirotra.dondong.lei.inject.TagInjection;
import com.brirotra.dondong.lei.inject.TagInjectionPort;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Static-only holder on the event bus; the handlers and the public entry points coordinate only
 * through the static fields below.
 */
@EventBusSubscriber(modid = "lazy_enough_items")
public final class LeiTagInjectionPack {

    private static final String PACK_ID = "lazy_enough_items_tag_injection";

    /**
     * Pack that the repository source hands out on each scan; null means the source supplies
     * nothing. Set from pack finding, refresh and clearing paths alike, so the source lambda reads
     * it at scan time rather than capturing it.
     */
    private static final AtomicReference<Pack> CURRENT_PACK = new AtomicReference<>();

    private LeiTagInjectionPack() {}

    @SubscribeEvent
    public static void onAddPackFinders(AddPackFindersEvent event) {
        // Client resource-pack scans also fire this event and are ignored here.
        if (event.getPackType() != PackType.SERVER_DATA) return;
        // Clearing first makes a source registered in an earlier session yield nothing for a
        // remote guest.
        if (isGuestOfRemoteServer()) {
            CURRENT_PACK.set(null);
            LazyEnoughItems.LOGGER.info("[LEI] 标签注入包：多人访客端不注入本机包（以服务端下发/同步的 Tag 为准）");
            return;
        }
        try {
            TagInjection rules = rulesForPackFinding();
            // Registered before any rule checks, so a pack set later by refreshServerSide becomes
            // visible on the next repository reload even if none exists now.
            RepositorySource source = onLoad -> {
                Pack cur = CURRENT_PACK.get();
                if (cur != null) onLoad.accept(cur);
            };
            event.addRepositorySource(source);
            // With no usable rules, any pack left over from a previous session is dropped.
            if (!rules.isEnabled() || rules.ruleCount() == 0) { CURRENT_PACK.set(null); return; }
            // computeItemsByTag queries LeiMetaEngine, and pack finding can run before the engine
            // has been built, so it is loaded and rebuilt here when empty.
            if (!LeiMetaEngine.isReady() || LeiMetaEngine.size() == 0) {
                LeiAuthorityStore.preloadForPackFinding();
                LeiMetaEngine.rebuild();
            }
            // A null result means no installed item matched; generatePack has already cleared
            // CURRENT_PACK in that case.
            Path packRoot = generatePack(rules, resourceManagerForRecipes());
            if (packRoot == null) return;
            Pack pack = buildPack(packRoot);
            // On invalid metadata CURRENT_PACK keeps its previous value.
            if (pack == null) return;
            CURRENT_PACK.set(pack);
            LazyEnoughItems.LOGGER.info("[LEI] 标签注入包已注册：{} 条映射 → {}", rules.ruleCount(), packRoot);
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 标签注入包注册失败（已跳过）: {}", t.toString());
        }
    }

    /**
     * Resets everything tied to one world session. With lastFingerprint emptied, the next refresh
     * can only match the persisted file.
     */
    private static void clearSessionState() {
        CURRENT_PACK.set(null);
        injectedTagIds = Set.of();
        lastFingerprint = "";
        cachedRules = null;
        cachedRulesDict = null;
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        clearSessionState();
    }

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        // Runs on every resource reload, because the client may have become a remote guest after
        // packs were found.
        event.addListener((ResourceManagerReloadListener) rm -> {
            try {
                if (isGuestOfRemoteServer()) {
                    clearSessionState();
                    logGuestPackDropped();
                }
            } catch (Throwable t) { org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", t.toString()); }
        });
    }

    /**
     * readMetaAndCreate reads pack.mcmeta through the supplier and yields null when the metadata
     * is invalid.
     */
    private static Pack buildPack(Path packRoot) {
        Pack.ResourcesSupplier supplier = new PathPackResources.PathResourcesSupplier(packRoot);
        PackLocationInfo location = new PackLocationInfo(PACK_ID, Component.literal("LEI Tag Injection"), PackSource.BUILT_IN, Optional.empty());
        // Marks the pack as required and fixes it at the bottom position.
        PackSelectionConfig selection = new PackSelectionConfig(true, Pack.Position.BOTTOM, true);
        Pack pack = Pack.readMetaAndCreate(location, supplier, PackType.SERVER_DATA, selection);
        if (pack == null) {
            LazyEnoughItems.LOGGER.warn("[LEI] 标签注入包构建失败（pack.mcmeta 无效）");
        }
        return pack;
    }


    /**
     * Only a concrete TagInjection from the config is used; any other implementation of the port
     * counts as empty.
     */
    private static TagInjection configuredRules() {
        TagInjectionPort p = LeiServerConfig.get().tagInjection();
        return p instanceof TagInjection r ? r : TagInjection.empty();
    }

    // Precedence: TOML file on disk, then the loaded config, then the built-in dictionary.
    private static TagInjection rulesForPackFinding() {
        // A file that exists but has no enabled = true in its section comes back disabled and
        // switches injection off outright, even if the config or dictionary hold rules.
        TagInjection fromToml = readFromToml();
        if (fromToml != null && !fromToml.isEnabled()) return TagInjection.empty();
        if (fromToml != null && fromToml.ruleCount() > 0) return fromToml;
        TagInjection baked = configuredRules();
        // A disabled loaded config likewise overrides the dictionary.
        if (!baked.isEnabled()) return TagInjection.empty();
        if (baked.ruleCount() > 0) return baked;
        try {
            // Errors from the dictionary are logged and treated as no rules.
            TagInjection dict = LeiDictionaryLoader.effective().toTagInjection();
            if (dict.isEnabled() && dict.ruleCount() > 0) {
                LeiDiag.info("[LEI] 标签注入规则来自内置词典（{} 条）", dict.ruleCount());
                return dict;
            }
        } catch (Throwable ignored) { org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString()); }
        return TagInjection.empty();
    }

    // Minimal line-based read of the [tagInjection] section; usable before the config system is loaded.
    private static TagInjection readFromToml() {
        // Returns null when the file is absent or unreadable, so callers can tell "no file" apart
        // from "disabled".
        try {
            Path f = FMLPaths.CONFIGDIR.get().resolve("lazy_enough_items-server.toml");
            if (!java.nio.file.Files.isRegularFile(f)) return null;
            boolean enabled = false, inSec = false;
            java.util.List<String> mappings = new java.util.ArrayList<>();
            for (String raw : java.nio.file.Files.readAllLines(f, StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                // Any header toggles the flag; only the exact header enters the section, so a
                // nested table such as [tagInjection.x] leaves it.
                if (line.startsWith("[")) { inSec = line.equals("[tagInjection]"); continue; }
                if (!inSec) continue;
                int eq = line.indexOf('=');
                // eq <= 0 skips lines with no '=' or an empty key.
                if (eq <= 0) continue;
                String k = line.substring(0, eq).trim();
                String v = line.substring(eq + 1).trim();
                // parseBoolean accepts only "true" in any case; a trailing comment, as in "true #
                // on", reads as false.
                if ("enabled".equals(k)) enabled = Boolean.parseBoolean(v);
                else if ("mappings".equals(k)) {
                    // Only single-line arrays are read, taking the text between the first '[' and
                    // the last ']'. For mappings = ["a=b", "c"] this yields a=b and c; an entry
                    // that contains a comma is cut apart.
                    int o = v.indexOf('['), c = v.lastIndexOf(']');
                    if (o >= 0 && c > o) for (String p : v.substring(o + 1, c).split(",")) {
                        String s = p.trim();
                        // One pair of double quotes is stripped; single-quoted strings keep their
                        // quotes.
                        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
                        if (!s.isEmpty()) mappings.add(s);
                    }
                }
            }
            return TagInjection.parse(enabled, mappings);
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 读取标签注入配置失败：{}", t.toString());
            return null;
        }
    }

    /**
     * Malformed ids give null from tryParse; any exception also counts as not installed.
     */
    private static boolean itemInstalled(String id) {
        try {
            ResourceLocation rl = ResourceLocation.tryParse(id);
            return rl != null && BuiltInRegistries.ITEM.containsKey(rl);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * For each vanilla target, takes the union of items under its LEI tags in first-seen order,
     * dropping duplicates and unregistered ids; targets with no hits are left out. Example: target
     * minecraft:logs with LEI tags a (x, y) and b (y, z), z not installed, gives [x, y]. Returns
     * an empty map for null or disabled rules.
     */
    static Map<String, List<String>> computeItemsByTag(TagInjection rules) {
        Map<String, List<String>> itemsByTag = new LinkedHashMap<>();
        if (rules == null || !rules.isEnabled()) return itemsByTag;
        for (String target : rules.vanillaTargets()) {
            List<String> leiTags = rules.leiTagsFor(target);
            if (leiTags.isEmpty()) continue;
            Set<String> itemIds = new LinkedHashSet<>();
            for (String leiTag : leiTags) {
                for (ItemRef ref : LeiMetaEngine.refsByTagForInjection(leiTag)) {
                    // References of any type other than "item" are ignored.
                    if (ref != null && "item".equals(ref.type())) {
                        String id = ref.path();
                        // The duplicate check comes first so a repeated id skips the registry
                        // lookup.
                        if (itemIds.contains(id) || !itemInstalled(id)) continue;
                        itemIds.add(id);
                    }
                }
            }
            // The list keeps insertion order, which becomes the order of the tag's JSON values.
            if (!itemIds.isEmpty()) itemsByTag.put(target, new ArrayList<>(itemIds));
        }
        return itemsByTag;
    }

    /**
     * Fingerprint of the content last generated, reused or skipped in this session.
     */
    private static volatile String lastFingerprint = "";
    /**
     * Target tag ids of the current pack; always replaced by a new immutable set, never mutated.
     */
    private static volatile Set<String> injectedTagIds = Set.of();

    public static Set<String> injectedTagIds() {
        return injectedTagIds;
    }


    /**
     * Recipe overrides join the fingerprint, so changing either the tags or the overrides forces a
     * rewrite. The override part is the map's string form and follows its iteration order.
     */
    private static String fingerprintWithOverrides(Map<String, List<String>> itemsByTag) {
        return fingerprintOf(itemsByTag) + '|' + recipeOverrides();
    }

    /**
     * Sorting makes the result independent of order: {b:[y,x], a:[z]} gives "a=z;b=x,y;".
     */
    private static String fingerprintOf(Map<String, List<String>> itemsByTag) {
        StringBuilder b = new StringBuilder();
        List<String> targets = new ArrayList<>(itemsByTag.keySet());
        Collections.sort(targets);
        for (String target : targets) {
            List<String> items = new ArrayList<>(itemsByTag.get(target));
            Collections.sort(items);
            b.append(target).append('=').append(String.join(",", items)).append(';');
        }
        return b.toString();
    }

    private static Path fingerprintFile() {
        return FMLPaths.CONFIGDIR.get().resolve("lazy_enough_items-taginject.fp");
    }

    /**
     * Returns "" when the file is missing or unreadable. That can never match a computed
     * fingerprint, which always contains '|'.
     */
    private static String readPersistedFingerprint() {
        try {
            Path f = fingerprintFile();
            String json = LeiJsonIo.read(f);
            if (json == null) return "";
            return decodeFingerprint(LeiJsonIo.unwrapVersion(json, f)).trim();
        } catch (Throwable t) { org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", t.toString()); }
        return "";
    }

    // Payload is a JSON string; anything that fails to parse is taken as raw text.
    private static String decodeFingerprint(String payload) {
        // Blank or missing payloads count as no fingerprint.
        if (payload == null || payload.isBlank()) return "";
        try {
            String s = LeiJsonIo.GSON_COMPACT.fromJson(payload, String.class);
            return s == null ? "" : s;
        } catch (RuntimeException e) {
            LazyEnoughItems.LOGGER.warn("[LEI] 注入指纹解包失败（按原始文本处理）", e);
            return payload;
        }
    }

    /**
     * Mirrors readPersistedFingerprint by storing a JSON string; null is stored as "". Failures
     * are only logged, so the next run regenerates the pack.
     */
    private static void writePersistedFingerprint(String fp) {
        try {
            LeiJsonIo.write(fingerprintFile(), LeiJsonIo.wrapVersion(LeiJsonIo.GSON_COMPACT.toJson(fp == null ? "" : fp)));
        } catch (Throwable ignored) { org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString()); }
    }

    /**
     * Whole milliseconds; integer division truncates.
     */
    private static long sinceMs(long startNanos) {
        return (System.nanoTime() - startNanos) / 1_000_000L;
    }

    private static void logInjectionTiming(String fmt, Object... args) {
        LeiDiag.info(fmt, args);
    }

    private static void logGuestPackDropped() {
        LeiDiag.info("[LEI] 标签注入包：重载复核判定为多人访客，已撤掉本机注入包");
    }

    /**
     * Re-indexes the recipe manager's own recipes without a resource reload. Returns false when
     * the expander is disabled, no overworld exists, or anything throws, and true after the
     * rebuild.
     */
    public static boolean applyFastPath(MinecraftServer server) {
        if (server == null) return false;
        try {
            if (!LeiIngredientExpander.enabled()) return false;
            // Expander state is invalidated before replaceRecipes re-indexes the recipes.
            LeiIngredientExpander.invalidate();
            ServerLevel level = server.overworld();
            if (level == null) return false;
            RecipeManager rm = level.getRecipeManager();
            // The recipes are copied into a fresh list before being handed back to replaceRecipes.
            java.util.ArrayList<net.minecraft.world.item.crafting.RecipeHolder<?>> recipes = new java.util.ArrayList<>(rm.getRecipes());
            long t0 = System.nanoTime();
            rm.replaceRecipes(recipes);
            long ms = (System.nanoTime() - t0) / 1_000_000L;
            // Resends data to connected players; a failure here does not undo the rebuild.
            try { server.getPlayerList().reloadResources(); } catch (Throwable ignored) { org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString()); }
            LeiDiag.info("[LEI] 配方索引快速重建：{} 条 / {}ms（未重载整包）", recipes.size(), ms);
            return true;
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 配方索引快速重建失败（已跳过）: {}", t.toString());
            return false;
        }
    }


    /**
     * Recomputes injection for a running server: rules, engine rebuild, item mapping, fingerprint
     * check, pack write, then an asynchronous reload. Returns true only when a reload was started;
     * false for no rules, unchanged content, or an error.
     */
    public static boolean refreshServerSide(MinecraftServer server) {
        if (server == null) return false;
        long tAll = System.nanoTime();
        try {
            long t0 = System.nanoTime();
            TagInjection rules = rulesForPackFinding();
            long tRules = sinceMs(t0);
            if (!rules.isEnabled() || rules.ruleCount() == 0) return false;
            long t1 = System.nanoTime();
            LeiMetaEngine.rebuild();
            long tEngine = sinceMs(t1);
            long t2 = System.nanoTime();
            Map<String, List<String>> want = computeItemsByTag(rules);
            long tCompute = sinceMs(t2);
            String wantFp = fingerprintWithOverrides(want);
            // Unchanged content: skip pack generation and the resource reload.
            if (wantFp.equals(lastFingerprint) || wantFp.equals(readPersistedFingerprint())) {
                lastFingerprint = wantFp;
                injectedTagIds = Set.copyOf(want.keySet());
                logInjectionTiming("[LEI诊断] 入世注入：内容与上次一致 ⇒ **跳过生成与资源重载**（目标 {} 个；分段：规则 {}ms / 引擎重建 {}ms / 计算 {}ms / 合计 {}ms）",
                        want.size(), tRules, tEngine, tCompute, sinceMs(tAll));
                return false;
            }
            long t3 = System.nanoTime();
            // The fingerprint has already been found to differ from the persisted one, so
            // generatePack either rewrites the directory or, for an empty mapping, clears it and
            // returns null.
            Path packRoot = generatePack(rules, server.getResourceManager());
            long tGen = sinceMs(t3);
            long tPack = 0L;
            // Even with a null root the reload below still runs, so a pack that was just removed
            // also stops applying.
            if (packRoot != null) {
                long t4 = System.nanoTime();
                Pack pack = buildPack(packRoot);
                // A failed build keeps the previous pack.
                if (pack != null) { CURRENT_PACK.set(pack); }
                tPack = sinceMs(t4);
            }
            LeiIngredientExpander.invalidate();
            LazyEnoughItems.LOGGER.info("[LEI] 服务端数据包层改变了注入内容，重载以应用（目标 {} 个）", want.size());
            long t5 = System.nanoTime();
            // Effectively final copies for use inside the completion callback.
            final long tPackMs = tPack;
            final String wantFpFinal = wantFp;
            // Rescanning sources first lets the repository pick up the new or cleared CURRENT_PACK
            // before resources reload with the selected ids.
            server.getPackRepository().reload();
            server.reloadResources(server.getPackRepository().getSelectedIds()).whenComplete((ignored, ex) -> {
                if (ex != null) {
                    LazyEnoughItems.LOGGER.warn("[LEI] 入世注入：资源重载失败（已跳过）: {}", ex.toString());
                    return;
                }
                long tReload = sinceMs(t5);
                // Stored again once the reload succeeds; for an empty mapping this is the only
                // place the new fingerprint is persisted.
                writePersistedFingerprint(wantFpFinal);
                logInjectionTiming("[LEI诊断] 入世注入：规则 {}ms / 引擎重建 {}ms / 计算 {}ms / 写包 {}ms / 装载 {}ms / **资源重载 {}ms** / 合计 {}ms（目标 {} 个）",
                        tRules, tEngine, tCompute, tGen, tPackMs, tReload, sinceMs(tAll), want.size());
            });
            return true;
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 服务端注入刷新失败（已跳过）: {}", t.toString());
            return false;
        }
    }

    private static Path injectionRoot() {
        return FMLPaths.CONFIGDIR.get().resolve("lei_tag_injection");
    }

    /**
     * Reverse path order puts children before their parents, so each directory is empty when
     * deleted. With NOFOLLOW_LINKS a symlink at the root is removed itself, and a plain file there
     * is deleted directly.
     */
    private static void clearInjectionRoot(Path root) throws java.io.IOException {
        LinkOption noFollow = LinkOption.NOFOLLOW_LINKS;
        if (!Files.exists(root, noFollow)) return;
        if (!Files.isDirectory(root, noFollow)) { Files.deleteIfExists(root); return; }
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : walk.sorted(Comparator.<Path>reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    /**
     * Three outcomes: no matches clears the directory and returns null; an unchanged fingerprint
     * with existing metadata reuses the directory; otherwise it rewrites everything and returns
     * the root.
     */
    private static Path generatePack(TagInjection rules, ResourceManager rm) throws IOException {
        long t0 = System.nanoTime();
        Map<String, List<String>> itemsByTag = computeItemsByTag(rules);
        String fp = fingerprintWithOverrides(itemsByTag);
        Path root = injectionRoot();
        // The fingerprint is still recorded, so a refresh with the same empty result reports no
        // change.
        if (itemsByTag.isEmpty()) {
            LeiDiag.info("[LEI] 标签注入：映射存在但没有命中任何物品，跳过生成");
            clearInjectionRoot(root);
            CURRENT_PACK.set(null);
            lastFingerprint = fp;
            injectedTagIds = Set.of();
            return null;
        }
        // Reuse needs both the metadata file on disk and a matching persisted fingerprint.
        if (Files.isRegularFile(root.resolve("pack.mcmeta")) && fp.equals(readPersistedFingerprint())) {
            LeiDiag.info("[LEI] 标签注入包复用（内容未变，跳过重写）：{} 个标签 → {}", itemsByTag.size(), root);
            LeiDiag.info("[LEI诊断] 标签注入包：复用 {}ms", sinceMs(t0));
            lastFingerprint = fp;
            injectedTagIds = Set.copyOf(itemsByTag.keySet());
            return root;
        }
        // Rewrites from an empty directory so tag files from earlier rules do not linger.
        clearInjectionRoot(root);
        Files.createDirectories(root);
        JsonObject meta = new JsonObject();
        JsonObject packSection = new JsonObject();
        packSection.addProperty("pack_format", 48);
        packSection.addProperty("description", "LEI tag injection (generated at runtime)");
        meta.add("pack", packSection);
        LeiJsonIo.write(root.resolve("pack.mcmeta"), LeiJsonIo.GSON.toJson(meta));
        int written = 0, members = 0;
        for (Map.Entry<String, List<String>> e : itemsByTag.entrySet()) {
            String target = e.getKey();
            // A target with no namespace defaults to minecraft: "c:ingots/iron" goes to
            // data/c/tags/item/ingots/iron.json and "logs" to data/minecraft/tags/item/logs.json.
            int colon = target.indexOf(':');
            String ns = colon > 0 ? target.substring(0, colon) : "minecraft";
            String tagPath = colon > 0 ? target.substring(colon + 1) : target;
            Path file = root.resolve("data").resolve(ns).resolve("tags").resolve("item").resolve(tagPath + ".json");
            Files.createDirectories(file.getParent());
            JsonObject tagJson = new JsonObject();
            // replace false adds these values to the entries other packs give the same tag.
            tagJson.addProperty("replace", false);
            JsonArray values = new JsonArray();
            e.getValue().forEach(values::add);
            tagJson.add("values", values);
            LeiJsonIo.write(file, LeiJsonIo.GSON.toJson(tagJson));
            written++;
            members += e.getValue().size();
            LazyEnoughItems.LOGGER.debug("[LEI]   注入 {} += {}", target, e.getValue());
        }
        LeiDiag.info("[LEI] 标签注入：生成 {} 个标签 / {} 条成员（逐条明细降为 DEBUG）", written, members);

        // Overrides go into the same root and are regenerated only on this rewrite path; the reuse
        // branch relies on the fingerprint to cover them.
        generateRecipeOverrides(root, recipeOverrides(), rm);

        // Persisted before any reload, so the next pack scan can reuse this directory.
        writePersistedFingerprint(fp);
        lastFingerprint = fp;
        injectedTagIds = Set.copyOf(itemsByTag.keySet());
        LeiDiag.info("[LEI诊断] 标签注入包：重写 {}ms", sinceMs(t0));
        return root;
    }

    /**
     * Full asynchronous resource reload; returns at once, and failures surface only through the
     * future's log.
     */
    public static void applyRecipeOverrides(MinecraftServer server) {
        if (server == null) return;
        try {
            if (!LeiIngredientExpander.enabled()) return;
            LeiIngredientExpander.invalidate();
            LazyEnoughItems.LOGGER.info("[LEI] 触发资源重载，按扩展后的原料列表重建配方索引（异步，不阻塞服务端线程）");
            java.util.concurrent.CompletableFuture<Void> fut = server.reloadResources(
                    server.getPackRepository().getSelectedIds());
            fut.whenComplete((ignored, ex) -> {
                if (ex != null) LazyEnoughItems.LOGGER.warn("[LEI] 配方索引重建失败（已跳过）: {}", ex.toString());
            });
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 配方索引重建失败（已跳过）: {}", t.toString());
        }
    }

    // Writes a copy of each overridden recipe with every ingredient replaced by the given tag.
    private static void generateRecipeOverrides(Path root, Map<String, String> overrides, ResourceManager rm) {
        // An empty override map writes nothing.
        if (overrides.isEmpty()) return;
        for (Map.Entry<String, String> e : overrides.entrySet()) {
            String recipeId = e.getKey(), tag = e.getValue();
            try {
                // The original recipe JSON is read through the given resource manager; an id with
                // no resource is skipped and the loop moves on.
                String original = findRecipeJson(recipeId, rm);
                if (original == null) {
                    LazyEnoughItems.LOGGER.warn("[LEI]   配方覆盖失败：找不到原配方 {}", recipeId);
                    continue;
                }
                JsonObject json = JsonParser.parseString(original).getAsJsonObject();
                // Whatever shape "ingredient" had, it becomes a single tag reference.
                if (json.has("ingredient"))
                    json.add("ingredient", tagRef(tag));
                // Every element of an "ingredients" array becomes the same tag; recipes using
                // neither field are written back unchanged.
                if (json.has("ingredients") && json.get("ingredients").isJsonArray()) {
                    JsonArray arr = json.getAsJsonArray("ingredients");
                    for (int i = 0; i < arr.size(); i++)
                        arr.set(i, tagRef(tag));
                }
                // The override is written under the same id, "ns:path" mapping to
                // data/ns/recipe/path.json.
                int colon = recipeId.indexOf(':');
                String ns = colon > 0 ? recipeId.substring(0, colon) : "minecraft";
                String path = colon > 0 ? recipeId.substring(colon + 1) : recipeId;
                Path file = root.resolve("data").resolve(ns).resolve("recipe")
                        .resolve(path + ".json");
                Files.createDirectories(file.getParent());
                LeiJsonIo.write(file, LeiJsonIo.GSON.toJson(json));
                LeiDiag.info("[LEI]   配方覆盖 {} → #{}", recipeId, tag);
            } catch (Throwable t) {
                LazyEnoughItems.LOGGER.warn("[LEI]   配方覆盖失败 {}: {}", recipeId, t.toString());
            }
        }
    }

    private static JsonObject tagRef(String tag) {
        JsonObject o = new JsonObject();
        // A leading '#' is dropped: "#c:grains" gives {"tag":"c:grains"}.
        o.addProperty("tag", tag.startsWith("#") ? tag.substring(1) : tag);
        return o;
    }

    /**
     * Returns null with no resource manager, no such resource, or any read error. The id maps
     * to a resource path under recipe/ with a .json suffix.
     */
    private static String findRecipeJson(String recipeId, ResourceManager rm) {
        if (rm == null) return null;
        try {
            int colon = recipeId.indexOf(':');
            String ns = colon > 0 ? recipeId.substring(0, colon) : "minecraft";
            String path = colon > 0 ? recipeId.substring(colon + 1) : recipeId;
            // "foo:bar" resolves to foo:recipe/bar.json and "bar" to minecraft:recipe/bar.json.
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(ns, "recipe/" + path + ".json");
            java.util.Optional<net.minecraft.server.packs.resources.Resource> res = rm.getResource(rl);
            if (res.isEmpty()) return null;
            try (InputStream in = res.get().open()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * If the config cannot be read, the TOML file is parsed directly instead.
     */
    private static Map<String, String> recipeOverrides() {
        try {
            return LeiServerConfig.get().recipeOverrides();
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 配方覆盖配置读取失败（回退 TOML 直读）", t);
            return readRecipeOverridesFromToml();
        }
    }

    /**
     * Uses the running server's manager, otherwise the client's; null on a dedicated server with
     * no running server.
     */
    private static ResourceManager resourceManagerForRecipes() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) return server.getResourceManager();
        return clientResourceManager();
    }

    private static ResourceManager clientResourceManager() {
        // The dist check keeps the client-only Minecraft class off the dedicated-server path.
        if (FMLEnvironment.dist != Dist.CLIENT) return null;
        return Minecraft.getInstance().getResourceManager();
    }

    private static boolean isGuestOfRemoteServer() {
        // Always false on a dedicated server.
        if (FMLEnvironment.dist != Dist.CLIENT) return false;
        return clientIsGuestOfRemoteServer();
    }

    // Connected (or connecting) to a server that is not hosted by this client.
    private static boolean clientIsGuestOfRemoteServer() {
        Minecraft mc = Minecraft.getInstance();
        // Hosting an integrated or local server means this client is the host, not a guest.
        if (mc.hasSingleplayerServer() || mc.isLocalServer()) return false;
        if (mc.getConnection() != null) return true;
        // The connect screen counts as a guest state before the connection exists.
        return mc.screen instanceof ConnectScreen;
    }

    /**
     * Reads entries written as "recipe=tag" from a single-line recipeOverrides array in the
     * [tagInjection] section. ["minecraft:bread=#c:grains"] maps minecraft:bread to #c:grains; the
     * split is at the first '=', entries with an empty key or value are dropped, and a later
     * duplicate key overwrites an earlier one.
     */
    private static Map<String, String> readRecipeOverridesFromToml() {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            Path f = FMLPaths.CONFIGDIR.get().resolve("lazy_enough_items-server.toml");
            if (!java.nio.file.Files.isRegularFile(f)) return out;
            boolean inSec = false;
            for (String raw : java.nio.file.Files.readAllLines(f, StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.startsWith("[")) { inSec = line.equals("[tagInjection]"); continue; }
                // Lines outside the section, and lines not starting with the key, are skipped,
                // which also covers blank and comment lines.
                if (!inSec || !line.startsWith("recipeOverrides")) continue;
                int o = line.indexOf('['), c = line.lastIndexOf(']');
                if (o < 0 || c <= o) continue;
                for (String part : line.substring(o + 1, c).split(",")) {
                    String s = part.trim();
                    if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
                    int k = s.indexOf('=');
                    if (k > 0 && k < s.length() - 1) out.put(s.substring(0, k).trim(), s.substring(k + 1).trim());
                }
            }
        } catch (Throwable ignored) { org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString()); }
        return out;
    }

    public static String summary() {
        TagInjection r = effectiveRules();
        StringBuilder b = new StringBuilder(r.summary());
        // "?" is shown when the mod list is unavailable.
        b.append("\n  mods=").append(ModList.get() == null ? "?" : ModList.get().getMods().size());
        return b.toString();
    }

    /**
     * Unlike rulesForPackFinding, this never reads the TOML file: it tries the loaded config, then
     * the dictionary, caching the dictionary's conversion.
     */
    public static TagInjection effectiveRules() {
        try {
            TagInjection baked = configuredRules();
            if (baked.isEnabled() && baked.ruleCount() > 0) return baked;
        } catch (Throwable ignored) { org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString()); }
        try {
            LeiDictionary dict = LeiDictionaryLoader.effective();
            TagInjection r = cachedRules;
            // The cache is keyed by the identity of the dictionary object, so a new dictionary
            // instance forces a rebuild; the check is repeated under the lock so concurrent
            // callers convert only once.
            if (r != null && cachedRulesDict == dict) return r;
            synchronized (LeiTagInjectionPack.class) {
                r = cachedRules;
                if (r != null && cachedRulesDict == dict) return r;
                cachedRules = dict.toTagInjection();
                cachedRulesDict = dict;
                return cachedRules;
            }
        } catch (Throwable t) {
            // Any failure yields empty rules instead of propagating.
            LazyEnoughItems.LOGGER.warn("[LEI降级] 标签注入规则构建失败（按空规则处理）", t);
            return TagInjection.empty();
        }
    }

    /**
     * Cached conversion and the dictionary it came from; both are cleared by clearSessionState.
     */
    private static volatile TagInjection cachedRules = null;
    private static volatile LeiDictionary cachedRulesDict = null;


    /**
     * True only when the rules are enabled and hold at least one rule.
     */
    public static boolean effectiveRulesEnabled() {
        TagInjection r = effectiveRules();
        return r.isEnabled() && r.ruleCount() > 0;
    }
}

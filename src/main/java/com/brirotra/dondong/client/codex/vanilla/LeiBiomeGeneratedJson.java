/*
 * Resolves a biome id to item stacks for the blocks its worldgen may place, by reading the biome's
 * JSON and following the placed- and configured-feature references it names. generated is the
 * entry point: it ties a per-biome result cache to the current client level, and on a miss read
 * walks each generation-step array in the order LeiBiomeEnv gives, skipping heightmap-placed
 * features in cave biomes. Each read gets a fresh Walk carrying its own visited set, while the
 * parsed-file cache FILES is shared across walks and cleared together with the result cache.
 * Inside a walk, placedRef, configuredRef, feature, value, member and reference call one another
 * recursively, and the depth-checking steps stop once depth exceeds 6. Blocks come either from
 * block-state objects and block fields found in configs or from the built-in type-to-blocks table
 * in LeiFeatureBlocks.
 */
package com.brirotra.dondong.client.codex.vanilla;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.brirotra.dondong.common.util.LeiReflect;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * 读 {@code worldgen/biome/<id>.json} 的 features 数组，沿 placed / configured feature 引用递归，
 * 收集该 biome 可能生成的方块对应物品（JSON 读取经 {@link VanillaCodexData#openWorldgenReader}）。
 * 特征种类到方块的映射查 {@link LeiFeatureBlocks}。
 */
public final class LeiBiomeGeneratedJson {
    private static final String KEY_NAME = "Name";           // NBT 方块态键，值为方块 id
    private static final String KEY_PROPERTIES = "Properties";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_FEATURE = "feature";
    private static final String KEY_FEATURES = "features";
    private static final String KEY_PLACEMENT = "placement";
    private static final String KEY_BLOCK = "block";
    private static final String KEY_BARRIER = "barrier";
    private static final String KEY_PREDICATE = "predicate_type";
    private static final String HEIGHTMAP = "minecraft:heightmap";

    private static final String BIOME_DIR = "worldgen/biome/";
    private static final String PLACED_DIR = "worldgen/placed_feature/";
    private static final String CONFIGURED_DIR = "worldgen/configured_feature/";

    /**
     * Finished immutable results per biome id, including the empty lists from failed reads, so a
     * failing biome is not read again until invalidate runs.
     */
    private static final Map<String, List<ItemStack>> CACHE = Collections.synchronizedMap(new HashMap<>());
    /** 已读注册项 JSON 的缓存（含读取失败的 null），免重复 IO/GSON。 */
    private static final Map<String, JsonObject> FILES = Collections.synchronizedMap(new HashMap<>());
    /**
     * The level the caches were filled for, compared by identity in generated; seeing any other
     * level instance clears both caches.
     */
    private static volatile Object cacheOwner;

    private LeiBiomeGeneratedJson() {}

    /** 清空全部缓存；换世界时由 generated 自动调用。 */
    public static void invalidate() {
        // CACHE is also the mutex of its own synchronized map, so holding it keeps CACHE
        // operations from interleaving with the reset of all three fields.
        synchronized (CACHE) {
            CACHE.clear();
            FILES.clear();
            cacheOwner = null;
        }
    }

    /**
     * biome 的可能产物（顺序去重、不可变）。任一环缺失/解析坏 → 空表，不重抛。
     */
    public static List<ItemStack> generated(final String biomeId) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null || biomeId == null || biomeId.isEmpty()) return List.of();
        // On the first call the owner is null, which also goes through invalidate before the owner
        // is recorded.
        if (cacheOwner != mc.level) {
            invalidate();
            cacheOwner = mc.level;
        }
        final List<ItemStack> cached = CACHE.get(biomeId);
        if (cached != null) return cached;
        final List<ItemStack> out = read(mc, biomeId);
        CACHE.put(biomeId, out);
        return out;
    }

    private static List<ItemStack> read(final Minecraft mc, final String biomeId) {
        try {
            // An id that is not a valid resource location parses to null and gives an empty
            // result.
            final ResourceLocation biome = ResourceLocation.tryParse(biomeId);
            if (biome == null) return List.of();
            final Walk walk = new Walk(mc);
            final JsonObject root = walk.json(BIOME_DIR, biome);
            // features is read as an array of per-step arrays of placed-feature ids; a missing or
            // non-array value gives an empty result.
            if (root == null || !(root.get(KEY_FEATURES) instanceof final JsonArray steps)) return List.of();

            final boolean cave = LeiBiomeEnv.caveBiome(biomeId);
            // Duplicate items are dropped while first-seen order is kept, and that order becomes
            // the output order.
            final Set<Item> items = new LinkedHashSet<>();
            // 按 LeiBiomeEnv 给出的生成步顺序逐步读取
            for (final int i : LeiBiomeEnv.stepOrder(steps.size())) {
                if (!(steps.get(i) instanceof final JsonArray lane)) continue;
                for (final JsonElement el : lane) {
                    // Only string entries are treated as placed-feature ids; inline objects in a
                    // step array are skipped.
                    if (!(el instanceof final JsonPrimitive p) || !p.isString()) continue;
                    if (cave && walk.surfaceOnly(p.getAsString())) continue; // 洞穴 biome 跳过地表放置的特征
                    // Depth starts at 0, and visited is shared by all steps, so a feature listed
                    // in several steps is walked once.
                    walk.placedRef(p.getAsString(), items, 0);
                }
            }
            final List<ItemStack> out = new ArrayList<>(items.size());
            for (final Item it : items) out.add(new ItemStack(it));
            return List.copyOf(out);
        } catch (final Throwable t) {
            // Any throwable is logged through degradeOnce and becomes an empty list, which
            // generated then caches like a normal result.
            LeiReflect.degradeOnce("LeiBiomeGeneratedJson.read", t + " @" + biomeId);
            return List.of();
        }
    }

    /** 单次遍历的态：mc 句柄 + 环检测（防引用成环时无限递归）。 */
    private static final class Walk {
        private final Minecraft mc;
        /**
         * Entries are directory plus id, e.g. "worldgen/placed_feature/minecraft:ore_iron", so a
         * placed and a configured feature with the same id are tracked separately.
         */
        private final Set<String> visited = new HashSet<>();

        private Walk(final Minecraft mc) {
            this.mc = mc;
        }

        /** 带缓存的注册项 JSON 读取（null 亦缓存——坏/缺失不重试）。 */
        private JsonObject json(final String dir, final ResourceLocation id) {
            final String key = dir + id;
            // containsKey is needed rather than a null check on get, because a stored null marks a
            // missing or unparsable file.
            if (FILES.containsKey(key)) return FILES.get(key);
            JsonObject out = null;
            try (Reader reader = VanillaCodexData.openWorldgenReader(mc, id.getNamespace(),
                    dir + id.getPath() + ".json")) {
                // A null reader or a root that is not a JSON object both leave out null, which is
                // then cached.
                if (reader != null && JsonParser.parseReader(reader) instanceof final JsonObject o) out = o;
            } catch (final Throwable t) {
                LeiReflect.degradeOnce("LeiBiomeGeneratedJson.json", t + " @" + key);
                out = null;
            }
            FILES.put(key, out);
            return out;
        }

        /** placed feature 的 placement 含 heightmap → 视为地表放置。 */
        private boolean surfaceOnly(final String id) {
            final ResourceLocation rl = ResourceLocation.tryParse(id);
            if (rl == null) return false;
            final JsonObject placed = json(PLACED_DIR, rl);
            // The file is read through json, so a later placedRef for the same id reuses the
            // cached object.
            if (placed == null || !(placed.get(KEY_PLACEMENT) instanceof final JsonArray modifiers)) return false;
            // Returns true at the first modifier whose type is minecraft:heightmap; non-object
            // entries and other types are ignored.
            for (final JsonElement m : modifiers) {
                if (m instanceof final JsonObject mo
                        && mo.get(KEY_TYPE) instanceof final JsonPrimitive t && t.isString()
                        && HEIGHTMAP.equals(t.getAsString())) return true;
            }
            return false;
        }

        /** placed feature → 取其 feature 交给 configuredRef。 */
        private void placedRef(final String id, final Set<Item> out, final int depth) {
            // The depth is passed unchanged to configuredRef; only inline features in value and id
            // lookups in reference add one.
            if (depth > 6) return;
            final ResourceLocation rl = ResourceLocation.tryParse(id);
            // visited.add is false for an id already seen in this walk, which ends reference
            // cycles and repeat visits.
            if (rl == null || !visited.add(PLACED_DIR + rl)) return;
            final JsonObject placed = json(PLACED_DIR, rl);
            if (placed != null) configuredRef(placed.get(KEY_FEATURE), out, depth);
        }

        /** configured feature：内联对象或注册 id。 */
        private void configuredRef(final JsonElement ref, final Set<Item> out, final int depth) {
            if (ref == null || depth > 6) return;
            // Inline objects carry no id and are not recorded in visited; only the depth limit
            // bounds them.
            if (ref instanceof final JsonObject o) {
                feature(o, out, depth);
            } else if (ref instanceof final JsonPrimitive p && p.isString()) {
                final ResourceLocation rl = ResourceLocation.tryParse(p.getAsString());
                if (rl == null || !visited.add(CONFIGURED_DIR + rl)) return;
                final JsonObject cf = json(CONFIGURED_DIR, rl);
                if (cf != null) feature(cf, out, depth);
            }
        }

        /** 先走查 config，再按 type 查内置方块表。 */
        private void feature(final JsonObject cf, final Set<Item> out, final int depth) {
            if (depth > 6) return;
            // config is walked before the type lookup, so blocks named in the config enter the
            // ordered result set first.
            value(cf.get(KEY_CONFIG), out, depth);
            if (cf.get(KEY_TYPE) instanceof final JsonPrimitive t && t.isString()) kinds(t.getAsString(), out);
        }

        /** 特征种类 → 内置方块表中的方块。 */
        private void kinds(final String typeId, final Set<Item> out) {
            for (final Block b : LeiFeatureBlocks.blocksOf(typeId)) LeiBiomeEnv.addGenerated(out, b);
        }

        /** 方块 id → 收集。 */
        private void state(final String blockId, final Set<Item> out) {
            final ResourceLocation rl = ResourceLocation.tryParse(blockId);
            if (rl != null) LeiBiomeEnv.addGenerated(out, BuiltInRegistries.BLOCK.get(rl));
        }

        /** 递归走查 config：方块态、内联 placed/configured feature，其余字符串键交给 member。 */
        private void value(final JsonElement el, final Set<Item> out, final int depth) {
            if (el == null || depth > 6) return;
            if (el instanceof final JsonArray arr) {
                // Array elements keep the same depth; only nesting through inline features raises
                // it.
                for (final JsonElement e : arr) value(e, out, depth);
                return;
            }
            if (!(el instanceof final JsonObject o)) return;
            // {"Name":…,"Properties":{…}} 形的方块态
            if (o.get(KEY_NAME) instanceof final JsonPrimitive p && p.isString()) state(p.getAsString(), out);
            // 内联 placed feature {"feature":…,"placement":[…]}
            if (o.has(KEY_FEATURE) && o.has(KEY_PLACEMENT)) {
                // An object with both feature and placement counts as an inline placed feature;
                // its placement list is not inspected, and returning skips its other keys.
                configuredRef(o.get(KEY_FEATURE), out, depth + 1);
                return;
            }
            // 内联 configured feature {"type":…,"config":…}
            if (o.has(KEY_TYPE) && o.has(KEY_CONFIG)) {
                feature(o, out, depth + 1);
                return;
            }
            for (final Map.Entry<String, JsonElement> ent : o.entrySet()) {
                final String key = ent.getKey();
                // Values under barrier are not walked, so blocks named there are not collected.
                if (KEY_NAME.equals(key) || KEY_PROPERTIES.equals(key) || KEY_BARRIER.equals(key)) continue;
                final JsonElement child = ent.getValue();
                // String children go to member together with their owning object, which member
                // needs to check for predicate_type; other children recurse at the same depth.
                if (child instanceof final JsonPrimitive cp && cp.isString()) member(o, key, cp.getAsString(), out, depth);
                else value(child, out, depth);
            }
        }

        /** 字符串键语义：type=特征种类、block=方块引用、其余=特征引用。 */
        private void member(final JsonObject owner, final String key, final String text, final Set<Item> out,
                            final int depth) {
            // A type string reaches here only on objects without a config key, because objects
            // with both type and config returned earlier as inline features.
            if (KEY_TYPE.equals(key)) {
                kinds(text, out);
            } else if (KEY_BLOCK.equals(key)) {
                if (owner.has(KEY_PREDICATE)) return; // 方块判定条件中的方块，非产物
                state(text, out);
            } else reference(text, out, depth);
        }

        /** id 若有对应 placed feature 则按 placed 走，否则按 configured 走。 */
        private void reference(final String id, final Set<Item> out, final int depth) {
            if (depth > 6) return;
            final ResourceLocation rl = ResourceLocation.tryParse(id);
            if (rl == null) return;
            // Any other string, e.g. "minecraft:ore_iron", is tried as a placed feature file first
            // and otherwise as a configured feature; a string naming neither leaves null entries
            // in FILES.
            if (json(PLACED_DIR, rl) != null) placedRef(id, out, depth + 1);
            else configuredRef(new JsonPrimitive(id), out, depth + 1);
        }
    }
}

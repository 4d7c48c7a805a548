package com.brirotra.dondong.client.codex.vanilla;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirotra.dondong.api.LeiTags;
import com.brirotra.dondong.client.codex.CodexCategory;
import com.brirotra.dondong.client.codex.CodexEntry;
import com.brirotra.dondong.client.lei.LeiBiomeContents;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.lei.LeiEntityExtra;
import com.brirotra.dondong.client.lei.StructureIconMap;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.client.panel.LeiSearchIndex;
import com.brirotra.dondong.client.panel.LeiTagAxes;
import com.brirotra.dondong.common.StructureSpawnMap;
import com.brirotra.dondong.common.util.LeiReflect;
import com.brirotra.dondong.lei.data.ItemRef;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PlayerRideable;
import net.minecraft.world.entity.Saddleable;
import net.minecraft.world.entity.Shearable;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.animal.horse.TraderLlama;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * All state and behaviour are static and shared by every caller; the class is never instantiated.
 */
public final class VanillaCodexData {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Candidate order matters: structureDimension returns the first value whose tag the structure
     * carries, so these lists also set the priority when a structure has several matching tags.
     */
    private static final List<String> DIMENSION_KEYS_FALLBACK = List.of("overworld", "nether", "end");
    /**
     * With this order, a structure tagged both surface and underground reports surface, because
     * surface is checked first.
     */
    private static final List<String> POSITION_KEYS_FALLBACK = List.of("surface", "underground", "underwater", "floating");
    /**
     * The leading slash makes Class.getResourceAsStream resolve the path from the classpath root
     * rather than relative to this class's package.
     */
    private static final String TAG_AXES_RESOURCE = "/assets/lazy_enough_items/lei/tag_axes.json";

    /** 标签轴词表快照：kind/axis -> 词值列表。null 表示尚未从 tag_axes.json 加载。 */
    private static volatile Map<String, List<String>> TAG_AXES = null;

    /**
     * 查某轴的候选词：从数据驱动词表 assets/lazy_enough_items/lei/tag_axes.json 读（axes.kind[]=axis→values），
     * 词缺失/读取失败时回落到调用方 Java 兜底表。key 形如 structure/dimension。
     */
    static List<String> tagAxisValues(String kind, String axis, List<String> fallback) {
        // Keys are "kind/axis", so tagAxisValues("structure", "dimension", fallback) looks up
        // "structure/dimension". An absent key and an empty list both return the caller's
        // fallback.
        List<String> values = tagAxes().get(kind + "/" + axis);
        return values == null || values.isEmpty() ? fallback : values;
    }

    private static Map<String, List<String>> tagAxes() {
        // Double-checked lazy load: the volatile field is read once without locking, and only a
        // null value enters the lock. The result is stored even when it is an empty map (resource
        // missing or unreadable), so the file is read at most once and every later call uses the
        // fallbacks.
        Map<String, List<String>> cached = TAG_AXES;
        if (cached != null) return cached;
        synchronized (VanillaCodexData.class) {
            if (TAG_AXES == null) TAG_AXES = loadTagAxes();
            return TAG_AXES;
        }
    }

    /**
     * Expected shape: {"axes": {"<kind>": [{"axis": "<axis>", "values": [...]}, ...]}}. Non-object
     * rows, rows without an axis or without a values array, and non-primitive values are skipped.
     * If any Throwable escapes, whatever was parsed before it is still returned.
     */
    private static Map<String, List<String>> loadTagAxes() {
        Map<String, List<String>> out = new HashMap<>();
        try (InputStream in = VanillaCodexData.class.getResourceAsStream(TAG_AXES_RESOURCE)) {
            if (in == null) return out;
            JsonElement root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JsonElement axes = root != null && root.isJsonObject() ? root.getAsJsonObject().get("axes") : null;
            if (axes == null || !axes.isJsonObject()) return out;
            for (Map.Entry<String, JsonElement> kind : axes.getAsJsonObject().entrySet()) {
                if (kind.getValue() == null || !kind.getValue().isJsonArray()) continue;
                for (JsonElement row : kind.getValue().getAsJsonArray()) {
                    if (row == null || !row.isJsonObject()) continue;
                    JsonObject o = row.getAsJsonObject();
                    // The pattern match also rejects a missing "values" key, because null is never
                    // an instance of JsonArray.
                    if (o.get("axis") == null || !(o.get("values") instanceof JsonArray arr)) continue;
                    List<String> values = new ArrayList<>(arr.size());
                    for (JsonElement v : arr) if (v != null && v.isJsonPrimitive()) values.add(v.getAsString());
                    // Each stored list is immutable through List.copyOf, and a later row with the
                    // same kind and axis replaces an earlier one. An axis that ends up with no
                    // values is not stored, so callers get their fallback for it.
                    if (!values.isEmpty()) out.put(kind.getKey() + "/" + o.get("axis").getAsString(), List.copyOf(values));
                }
            }
        } catch (Throwable t) {
            LOGGER.warn("[LEI降级] 标签轴词表读取失败（改走 Java 兜底表）: {}", t.toString());
        }
        return out;
    }

    /**
     * Tags are matched as "lei:structure/<value>". For example, a structure whose tags contain
     * "lei:structure/nether" returns "nether". No match, a null id or a failed lookup returns
     * "unknown".
     */
    public static String structureDimension(String structureId) {
        Set<String> tags = structureTags(structureId);
        for (String dim : tagAxisValues("structure", "dimension", DIMENSION_KEYS_FALLBACK)) {
            if (tags.contains("lei:structure/" + dim)) return dim;
        }
        return "unknown";
    }

    /**
     * Works the same way as structureDimension but over the position axis; the first candidate
     * whose tag is present wins.
     */
    public static String structurePosition(String structureId) {
        Set<String> tags = structureTags(structureId);
        for (String pos : tagAxisValues("structure", "position", POSITION_KEYS_FALLBACK)) {
            if (tags.contains("lei:structure/" + pos)) return pos;
        }
        return "unknown";
    }

    /**
     * True only when the first matching position is "underground". A structure also tagged with a
     * position that comes earlier in the candidate list reports false.
     */
    public static boolean structureUnderground(String structureId) {
        return "underground".equals(structurePosition(structureId));
    }

    /**
     * Structures are looked up in LeiTags under an item reference of the form "structure:<id>". A
     * null or empty id, or any Throwable from the lookup, yields an empty immutable set.
     */
    private static Set<String> structureTags(String structureId) {
        if (structureId == null || structureId.isEmpty()) return Set.of();
        try {
            return LeiTags.tagsOf(ItemRef.of("structure:" + structureId));
        } catch (Throwable t) {
            return Set.of();
        }
    }

    /** 结构的全部 lei:* 标签（tag: 开头的 MC 资源标签不含在内）；出错时返回空集。 */
    public static Set<String> structureLeiTags(String structureId) {
        // The LinkedHashSet keeps the order LeiTags returned and drops the "tag:"-prefixed
        // mirrored resource tags along with every other non-"lei:" entry.
        Set<String> out = new LinkedHashSet<>();
        try {
            for (String tag : structureTags(structureId)) {
                if (tag != null && tag.startsWith("lei:")) out.add(tag);
            }
            return out;
        } catch (Throwable t) {
            return Set.of();
        }
    }

    /** 掉落反查索引：物品 key → 掉它的生物 id 列表（lazy 构建，随图鉴 rebuild 失效）。 */
    private static Map<String, List<String>> DROP_INDEX = null;

    /** 哪些生物会掉落该物品（示例性掉落的反向：物品 → 掉它的生物），按出现顺序。 */
    public static List<String> creaturesDropping(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return List.of();
        // Keys are registry item ids such as "minecraft:bone", mapped to the ids of creatures
        // whose drop list contains that item. Each creature appears at most once per item, because
        // lootDrops merges by Item and appendCodeDrops skips items already listed.
        if (DROP_INDEX == null) {
            Map<String, List<String>> built = new HashMap<>();
            for (CreatureInfo ci : CREATURE_INFO.values()) {
                for (DropInfo d : ci.drops()) {
                    if (d.stack() != null && !d.stack().isEmpty()) {
                        String key = BuiltInRegistries.ITEM.getKey(d.stack().getItem()).toString();
                        built.computeIfAbsent(key, k -> new ArrayList<>()).add(ci.id());
                    }
                }
            }
            DROP_INDEX = built;
        }
        String key = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        List<String> list = DROP_INDEX.get(key);
        // Returns a fresh list so callers cannot change the shared index.
        return list == null ? List.of() : new ArrayList<>(list);
    }

    /**
     * 由生物群系显示名反查 id（仅客户端有 level 时有效）。显示名、完整 id、路径任一相等，
     * 或名字以显示名开头即命中；都搜不到回 null。
     */
    public static String biomeIdByDisplayName(String name) {
        // Matches the trimmed name against each biome's display name, full id and path, or accepts
        // a name that starts with the display name. "Plains 12%" therefore resolves through the
        // display name "Plains", the same shape as the spawn labels built by scanBiomeSpawns.
        // Registry iteration order decides the winner when one display name is a prefix of
        // another.
        if (name == null || name.isEmpty()) return null;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc == null || mc.level == null) return null;
        try {
            net.minecraft.core.Registry<net.minecraft.world.level.biome.Biome> reg
                    = mc.level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.BIOME);
            String n = name.trim();
            for (net.minecraft.world.level.biome.Biome b : reg) {
                String id = String.valueOf(reg.getKey(b));
                String dn = biomeDisplayName(id);
                String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
                if (n.equals(dn) || n.equals(id) || n.equals(path)
                        || (dn != null && !dn.isEmpty() && n.startsWith(dn))) {
                    return id;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** 数据修订号：图鉴重建或结构集变化时 +1。 */
    private static volatile long REV = 0L;

    public static long revision() { return REV; }

    /**
     * The entry list is cached together with the language it was built in, so a language switch
     * forces a full rebuild with freshly translated names.
     */
    private static String cachedLang = null;
    private static List<CodexEntry> cached = null;

    public static List<CodexEntry> entries() {
        String lang = LeiLang.langCode();
        if (cached != null && lang.equals(cachedLang)) return cached;
        // These maps are filled with computeIfAbsent(...).add during the scans, so without
        // clearing them first every rebuild would append duplicate spawn and creature data.
        CREATURE_INFO.clear();
        STRUCTURE_SPAWNS.clear();
        BIOME_SPAWNS.clear();
        BIOME_CACHE.clear();
        DROP_INDEX = null;
        REV++;
        List<CodexEntry> out = new ArrayList<>();
        // creatures() must run first in a rebuild because it fills CREATURE_INFO, STRUCTURE_SPAWNS
        // and BIOME_SPAWNS.
        out.addAll(creatures());
        out.addAll(biomes());
        out.addAll(advancements());
        out.addAll(structures());
        out.addAll(GameplayCodexData.entries());
        // The combined list is sorted by category and then by display name, so entries from the
        // five sources are interleaved by category rather than grouped by the order they were
        // built in.
        out.sort(Comparator.comparing(CodexEntry::category).thenComparing(CodexEntry::name));
        // 世界未就绪时不缓存，进世界后再重建
        if (Minecraft.getInstance().level != null) {
            cached = out;
            cachedLang = lang;
        }
        return out;
    }

    private static String catName(CodexCategory cat) {
        // Translated on every call, so the label follows the current language.
        return I18n.get(cat.labelKey());
    }

    public static String biomeDisplayName(String biomeId) {
        if (biomeId == null) return "";
        // The translation key is built as biome.<namespace>.<path>; for example
        // "minecraft:dark_forest" becomes "biome.minecraft.dark_forest". The raw id is handed to
        // LeiSearchIndex as the source for its fallback text.
        String key = "biome." + biomeId.replace(':', '.');
        return LeiSearchIndex.translatedOrPrettify(key, biomeId);
    }

    /**
     * Attribute values are preformatted strings that stay empty when the attribute could not be
     * read. spawns holds up to eight weighted biome or structure references in descending share,
     * followed by every curated reference.
     */
    public record CreatureInfo(String id, String name, String categoryLabel, MobCategory category,
                               String health, String attack, String speed,
                               String knockback, String toughness, String follow,
                               String aspeed, String jump,
                               boolean hostile, boolean tameable, boolean rideable,
                               boolean undead, boolean arthropod, boolean boss,
                               boolean needsSaddle, boolean horseArmor,
                               List<SpawnRef> spawns, List<String> tameItems, String breed,
                               String tips, int xp, String desc, String disposition,
                               List<DropInfo> drops, Set<String> leiTags) {}
    /**
     * label carries the display name plus the share, for example "Plains 12%", and weightOf parses
     * the number back for sorting. Curated labels carry only the name. structure tells whether id
     * is a structure id or a biome id.
     */
    public record SpawnRef(String label, String id, boolean structure) {}
    /**
     * weight is the summed loot-entry weight, not a probability. min and max come from the first
     * set_count function, and drops added in code use weight 1000.
     */
    public record DropInfo(String name, ItemStack stack, int weight, int min, int max, boolean playerOnly, String note) {}
    /** 刷怪条目：群系/结构详情页的生物列表（肖像 + 名字 + 权重占比）。category 供群系页按 MobCategory 分组；curated 为补录条目。 */
    public record SpawnEntry(String entityId, String name, int pct, MobCategory category, boolean curated) {}

    /** 掉落原始数据：同一物品多次出现时权重累加，任一来源仅玩家击杀即记为仅玩家击杀。 */
    private record DropRaw(int weight, int min, int max, boolean playerOnly, String note) {
        DropRaw merge(int w, boolean po) {
            return new DropRaw(weight + w, min, max, playerOnly || po, note);
        }
    }

    /**
     * Keyed by entity registry id. Written only while creatures() runs and cleared at the start of
     * each rebuild in entries().
     */
    private static final Map<String, CreatureInfo> CREATURE_INFO = new HashMap<>();

    public static CreatureInfo creatureInfo(String id) { return CREATURE_INFO.get(id); }

    /* 结构 spawn_overrides 权重及补录条目，按结构 id 归组。 */
    private static final Map<String, List<SpawnEntry>> STRUCTURE_SPAWNS = new HashMap<>();
    /* 群系 worldgen spawners（基础生成），按群系 id 归组。 */
    private static final Map<String, List<SpawnEntry>> BIOME_SPAWNS = new HashMap<>();

    /**
     * Sorted by share, highest first, on a copy. List.sort is stable, so equal shares keep scan
     * order, with override entries ahead of curated ones added later. An unknown id gives an empty
     * immutable list.
     */
    public static List<SpawnEntry> structureSpawns(String structureId) {
        List<SpawnEntry> l = STRUCTURE_SPAWNS.get(structureId);
        if (l == null) return List.of();
        List<SpawnEntry> sorted = new ArrayList<>(l);
        sorted.sort((a, b) -> Integer.compare(b.pct(), a.pct()));
        return sorted;
    }

    /** 群系刷怪按生物分类分组（保 MobCategory.values() 顺序；每类内占比降序）。 */
    public static Map<MobCategory, List<SpawnEntry>> biomeSpawnsByCategory(String biomeId) {
        // Categories come out in MobCategory declaration order, and empty ones are left out. A
        // biome with only monster and creature spawners yields exactly two keys, each list sorted
        // by share, highest first.
        List<SpawnEntry> l = BIOME_SPAWNS.get(biomeId);
        if (l == null) return Map.of();
        Map<MobCategory, List<SpawnEntry>> out = new LinkedHashMap<>();
        for (MobCategory cat : MobCategory.values()) {
            List<SpawnEntry> group = new ArrayList<>();
            for (SpawnEntry s : l) if (s.category() == cat) group.add(s);
            if (!group.isEmpty()) {
                group.sort((a, b) -> Integer.compare(b.pct(), a.pct()));
                out.put(cat, group);
            }
        }
        return out;
    }

    /**
     * Compares against MobCategory.getName(), the lower-case serialized name used as spawner keys
     * in biome JSON. Any unrecognised key is grouped under MISC.
     */
    private static MobCategory categoryByName(String name) {
        for (MobCategory c : MobCategory.values()) if (c.getName().equals(name)) return c;
        return MobCategory.MISC;
    }

    /** 生物种类的刷怪分类；id 解析不到按 MISC。 */
    private static MobCategory entityCategory(String entityId) {
        // A malformed id (tryParse returns null) or any Throwable from the lookup falls back to
        // MISC.
        try {
            ResourceLocation rl = ResourceLocation.tryParse(entityId);
            var type = rl == null ? null : BuiltInRegistries.ENTITY_TYPE.get(rl);
            return type == null ? MobCategory.MISC : type.getCategory();
        } catch (Throwable t) {
            return MobCategory.MISC;
        }
    }

    /* 结构 → 生成群系列表（按结构 json 的 biomes 引用解析）。 */
    private static final Map<String, List<String>> BIOME_CACHE = new HashMap<>();

    public static List<String> structureBiomeIds(String structureId) {
        // Returns the cached list itself, not a copy.
        List<String> cached = BIOME_CACHE.get(structureId);
        if (cached != null) return cached;
        List<String> out = new ArrayList<>();
        if (structureId == null) return out;
        try {
            String[] parts = structureId.split(":", 2);
            if (parts.length != 2) return out;
            Minecraft mc = Minecraft.getInstance();
            // For "minecraft:ancient_city" this reads namespace "minecraft" and path
            // "worldgen/structure/ancient_city.json" through openDataReader. An id without a colon
            // returns an empty list without caching it.
            Reader reader = openDataReader(mc, parts[0], "worldgen/structure/" + parts[1] + ".json");
            if (reader == null) return out;
            JsonElement el = JsonParser.parseReader(reader);
            reader.close();
            if (!(el instanceof JsonObject root)) return out;

            // biomes may be an array of ids and "#namespace:path" tag references, or a single
            // string of either form.
            JsonElement biomes = root.get("biomes");
            if (biomes == null) return out;

            // The set removes biomes reached through several tags and keeps them in first-seen
            // order.
            Set<String> seen = new LinkedHashSet<>();
            if (biomes.isJsonArray()) {
                for (JsonElement b : biomes.getAsJsonArray()) {
                    if (b.isJsonPrimitive()) addBiomeRef(mc, b.getAsString(), seen, 0, structureId);
                }
            } else if (biomes.isJsonPrimitive()) {
                addBiomeRef(mc, biomes.getAsString(), seen, 0, structureId);
            }
            out.addAll(seen);
            BIOME_CACHE.put(structureId, out);
        } catch (Exception e) {
            // 解析失败：记一次降级提示，不静默
            warnBiomeDegraded(structureId, String.valueOf(e));
        }
        return out;
    }

    private static void addBiomeRef(Minecraft mc, String ref, Set<String> out, int depth, String structureId) {
        // Depth counts nested tag files. A chain deeper than five levels, including tags that
        // reference each other, stops adding biomes without warning.
        if (depth > 5) return;
        ref = ref.trim();
        // Plain ids are added as written, without checking that the biome exists in any registry.
        if (!ref.startsWith("#")) {
            out.add(ref);
            return;
        }

        String tag = ref.substring(1);
        String[] parts = tag.split(":", 2);
        if (parts.length != 2) {
            warnBiomeDegraded(structureId, tag);
            return;
        }
        ResourceLocation tagId = ResourceLocation.tryParse(tag);
        // Registry membership is preferred, client level first and then integrated server. The
        // tag's JSON file is read only when neither registry knows the tag.
        if (tagId != null && addBiomeTagMembers(mc, tagId, out)) return;

        // The JSON fallback reads tags/worldgen/biome/<path>.json and recurses on each value,
        // which may itself be another "#tag". Object-form values are skipped because only
        // primitives are followed.
        try (Reader r = openDataReader(mc, parts[0], "tags/worldgen/biome/" + parts[1] + ".json")) {
            if (r == null) {
                warnBiomeDegraded(structureId, tag);
                return;
            }
            JsonElement el = JsonParser.parseReader(r);
            if (el instanceof JsonObject obj) {
                JsonElement vals = obj.get("values");
                if (vals instanceof JsonArray arr) {
                    for (JsonElement v : arr) if (v.isJsonPrimitive()) addBiomeRef(mc, v.getAsString(), out, depth + 1, structureId);
                }
            }
        } catch (Exception e) {
            warnBiomeDegraded(structureId, String.valueOf(e));
        }
    }

    private static boolean addBiomeTagMembers(Minecraft mc, ResourceLocation tagId, Set<String> out) {
        TagKey<Biome> key = TagKey.create(Registries.BIOME, tagId);
        // A null Minecraft or level gives a null client registry access, which fails straight
        // through to the integrated server.
        if (fillBiomeTagMembers(clientRegistryAccess(mc == null ? null : mc.level), key, out)) return true;
        return fillBiomeTagMembers(integratedServerRegistryAccess(), key, out);
    }

    private static boolean fillBiomeTagMembers(RegistryAccess access, TagKey<Biome> key, Set<String> out) {
        if (access == null) return false;
        try {
            Registry<Biome> reg = access.registryOrThrow(Registries.BIOME);
            // An empty Optional means this registry does not know the tag, and returning false
            // lets the caller try the next source. A known but empty tag returns true and adds
            // nothing.
            if (reg == null || reg.getTag(key).isEmpty()) return false;
            // Membership is found by wrapping every biome as a holder and testing it against the
            // tag, so each tag costs one pass over the biome registry.
            for (Biome biome : reg) {
                if (reg.wrapAsHolder(biome).is(key)) {
                    ResourceLocation id = reg.getKey(biome);
                    if (id != null) out.add(id.toString());
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /* 结构群系数据降级提示每结构只记一次。 */
    private static final java.util.Set<String> BIOME_DEGRADED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static void warnBiomeDegraded(String structureId, String detail) {
        if (structureId != null && BIOME_DEGRADED.add(structureId)) {
            LOGGER.warn("[LEI降级] 结构 {} 的生成群系解析降级：{}", structureId, detail);
        }
    }

    /**
     * Reverse index from biome id to structure ids. Reset when structureIds() rebuilds its id set
     * and by clearSession, but not by entries().
     */
    private static Map<String, List<String>> BIOME_STRUCTURES = null;

    /** 该群系可生成的结构 id（遍历所有结构的 json biomes 引用反查，结果缓存）。 */
    public static List<String> structuresInBiome(String biomeId) {
        if (biomeId == null || biomeId.isEmpty()) return List.of();
        if (BIOME_STRUCTURES == null) {
            Map<String, List<String>> built = new HashMap<>();
            for (String sid : structureIds()) {
                // Ids without a namespace are given "minecraft:", so "stronghold" is looked up as
                // "minecraft:stronghold". A structure whose biome list fails to parse contributes
                // no biomes.
                String full = sid.contains(":") ? sid : "minecraft:" + sid;
                try {
                    for (String bid : structureBiomeIds(full)) built.computeIfAbsent(bid, k -> new ArrayList<>()).add(full);
                } catch (Exception ignored) {}
            }
            BIOME_STRUCTURES = built;
        }
        List<String> out = BIOME_STRUCTURES.get(biomeId);
        // Returns an immutable copy so the shared index cannot be changed by callers.
        return out == null ? List.of() : List.copyOf(out);
    }

    /**
     * Merges three sources in order: vanilla short ids with "minecraft:" added, structure JSON
     * listed by the client resource manager, and structure JSON found in jars on the classpath.
     * The set removes duplicates across them.
     */
    private static Set<String> allStructureIds() {
        Set<String> ids = new LinkedHashSet<>();
        // 原版结构 id 打底
        for (String v : vanillaStructureIds()) ids.add("minecraft:" + v);
        // 客户端资源索引中的结构 json
        try {
            ResourceManager rm = Minecraft.getInstance().getResourceManager();
            for (Map.Entry<ResourceLocation, Resource> e : rm.listResources("worldgen/structure", p -> p.getPath().endsWith(".json")).entrySet()) {
                String path = e.getKey().getPath();
                if (!path.startsWith("worldgen/structure/")) continue;
                // Strips the directory prefix and the five characters of ".json", so
                // "worldgen/structure/foo/bar.json" in namespace ns becomes "ns:foo/bar".
                String key = path.substring("worldgen/structure/".length(), path.length() - 5);
                if (!key.isEmpty()) ids.add(e.getKey().getNamespace() + ":" + key);
            }
        } catch (Exception ignored) {}
        // 兜底：classpath 扫描（逐命名空间 data/<ns>/worldgen/structure/）
        for (String dataPath : structureJsonPaths()) {
            // A jar entry "data/<ns>/worldgen/structure/<name>.json" splits into at least five
            // segments with the namespace second. The prefix check rejects paths where the
            // structure folder is not directly under the namespace.
            String[] seg = dataPath.split("/");
            if (seg.length < 5) continue;
            String ns = seg[1];
            String prefix = "data/" + ns + "/worldgen/structure/";
            if (dataPath.startsWith(prefix) && dataPath.endsWith(".json")) {
                ids.add(ns + ":" + dataPath.substring(prefix.length(), dataPath.length() - 5));
            }
        }
        return ids;
    }

    /**
     * The cache belongs to the level object stored next to it and is compared by reference, so a
     * new world's level triggers a rebuild. A null level is a valid key, so ids computed before
     * joining a world are reused until a level exists.
     */
    private static Set<String> STRUCTURE_IDS_CACHE = null;
    private static Object STRUCTURE_IDS_LEVEL = null;

    /**
     * 结构 id 全集（带缓存，按世界 level 实例失效）：客机注册表 + 内置服务端
     * （{@link ServerLifecycleHooks#getCurrentServer()}）注册表，再并入资源索引/classpath 兜底。
     */
    public static Set<String> structureIds() {
        Object level = null;
        try { level = Minecraft.getInstance().level; } catch (Throwable ignored) {}
        if (STRUCTURE_IDS_CACHE != null && STRUCTURE_IDS_LEVEL == level) return STRUCTURE_IDS_CACHE;

        Set<String> merged = new LinkedHashSet<>();
        // 注册表与资源索引取并集，互补对方漏掉的结构
        int clientCount = addRegistryStructureIds(clientRegistryAccess(level), merged);
        int serverCount = addRegistryStructureIds(integratedServerRegistryAccess(), merged);
        int registryCount = merged.size();
        merged.addAll(allStructureIds());
        // fallbackCount is the number of ids that only the resource listing or the classpath scan
        // found, beyond both registries.
        int fallbackCount = merged.size() - registryCount;
        STRUCTURE_IDS_CACHE = Collections.unmodifiableSet(merged);
        STRUCTURE_IDS_LEVEL = level;
        // The reverse biome index was built from the previous id set, so it is dropped and rebuilt
        // lazily on the next structuresInBiome call.
        BIOME_STRUCTURES = null; // 反查依赖 id 集合，随之失效
        LeiDiag.info("[LEI诊断] 结构：注册表 {} 个（客机 {} / 单人服务端 {}）/ 兜底 {} 个 / 合并 {} 个",
                registryCount, clientCount, serverCount, fallbackCount, STRUCTURE_IDS_CACHE.size());
        return STRUCTURE_IDS_CACHE;
    }

    /** 结构生成群系链自检（有多少结构能被解析出群系）。 */
    private static void logStructureDiag() {
        // Parsing every structure's biome list fills BIOME_CACHE and may log a one-time
        // degradation warning per structure. The mod id set is copied under its lock, so the lock
        // is not held during file reads.
        try {
            Set<String> ids = structureIds();
            List<String> modIds;
            synchronized (MOD_STRUCTURE_IDS) {
                modIds = new ArrayList<>(MOD_STRUCTURE_IDS);
            }
            LeiDiag.info("[LEI诊断] 结构生成群系：原版 {}/{} · 模组 {}/{} 个结构解析成功",
                    parsedBiomeCount(ids), ids.size(), parsedBiomeCount(modIds), modIds.size());
        } catch (Throwable t) {
            LeiDiag.info("[LEI诊断] 结构生成群系自检失败：{}", String.valueOf(t));
        }
        // 原版结构锚点中带 tag: 标签的数量统计
        try {
            int tagged = 0;
            // Counts vanilla structures that carry at least one "tag:"-prefixed entry among their
            // LeiTags tags.
            for (String sid : VANILLA_STRUCTURES) {
                int hits = 0;
                for (String tag : LeiTags.tagsOf(ItemRef.of("structure:" + sid))) {
                    if (tag != null && tag.startsWith("tag:")) hits++;
                }
                if (hits > 0) tagged++;
            }
            LeiDiag.info("[LEI诊断] 原版结构标签镜像：{} 个结构锚点带 tag:", tagged);
        } catch (Throwable t) {
            LeiDiag.info("[LEI诊断] 原版结构标签镜像自检失败：{}", String.valueOf(t));
        }
    }

    private static int parsedBiomeCount(Collection<String> ids) {
        int ok = 0;
        for (String sid : ids) {
            try {
                if (!structureBiomeIds(sid).isEmpty()) ok++;
            } catch (Throwable ignored) {}
        }
        return ok;
    }

    /** 客机世界的注册表访问；level 不是 Level 时为 null。 */
    private static RegistryAccess clientRegistryAccess(Object level) {
        try {
            // Anything that is not a Level, including null, gives null, so callers can pass the
            // raw level object kept by the id cache.
            return level instanceof Level lvl ? lvl.registryAccess() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 内置服务端注册表访问；无服务端时为 null。 */
    private static RegistryAccess integratedServerRegistryAccess() {
        try {
            // getCurrentServer is null when no server runs in this process, for example on a
            // client connected to a remote server.
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            return server == null ? null : server.registryAccess();
        } catch (Throwable t) {
            return null;
        }
    }

    /** 结构注册表名字全集并入 out，返回本次新增数；读不到时返回 0。 */
    private static int addRegistryStructureIds(RegistryAccess access, Set<String> out) {
        if (access == null) return 0;
        // Returns only the ids this call added, so an id already present from an earlier source is
        // not counted again.
        int before = out.size();
        try {
            for (ResourceLocation rl : access.registryOrThrow(Registries.STRUCTURE).keySet()) {
                if (rl != null) out.add(rl.toString());
            }
        } catch (Throwable ignored) {}
        return out.size() - before;
    }

    /** 扫 classpath 中 jar 形态的 data/ 根，收集结构 json 路径。 */
    private static List<String> structureJsonPaths() {
        List<String> out = new ArrayList<>();
        try {
            // Only jar: URLs are scanned here; directory roots are skipped. Each jar is opened and
            // enumerated in full on every call, with no caching.
            Enumeration<URL> urls = VanillaCodexData.class.getClassLoader().getResources("data");
            while (urls.hasMoreElements()) {
                URL u = urls.nextElement();
                if (!"jar".equals(u.getProtocol())) continue;
                String us = u.toExternalForm();
                int bang = us.lastIndexOf("!/");
                if (bang < 0) continue;
                // For "jar:file:/x/mod.jar!/data" the substring after "jar:" and before the last
                // "!/" is "file:/x/mod.jar", which becomes the jar file through URI and File.
                String jarUrl = us.substring(4, bang); // strip "jar:"
                try (JarFile jf = new JarFile(new File(URI.create(jarUrl)))) {
                    Enumeration<JarEntry> en = jf.entries();
                    while (en.hasMoreElements()) {
                        String name = en.nextElement().getName();
                        if (name.startsWith("data/") && name.contains("/worldgen/structure/") && name.endsWith(".json")) {
                            out.add(name);
                        }
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return out;
    }


    private static String entityDisplayName(String etype) {
        // The translation key is entity.<namespace>.<path>, and the raw id is handed to
        // LeiSearchIndex as the source for its fallback text.
        String key = "entity." + etype.replace(':', '.');
        return LeiSearchIndex.translatedOrPrettify(key, etype);
    }

    /** 结构语言名：先查 tag.structure.<ns>.<path>，再查图鉴结构键；都没有返回 null。 */
    public static String structureLangName(String sid) {
        // For "minecraft:ancient_city" this tries "tag.structure.minecraft.ancient_city" and then
        // "gui.lazy_enough_items.codex.vanilla.structure_ancient_city". The second key ignores the
        // namespace, so a structure from another namespace with the same path gets that name too.
        // An id with no colon, or one that starts with a colon, returns null.
        int colon = sid.indexOf(':');
        if (colon <= 0) return null;
        String ns = sid.substring(0, colon);
        String path = sid.substring(colon + 1);
        String tagKey = "tag.structure." + ns + "." + path;
        String tv = LeiLang.getOrNull(tagKey);
        if (tv != null) return tv;
        String base = "gui.lazy_enough_items.codex.vanilla.structure_" + path;
        return LeiLang.getOrNull(base);
    }

    /** 结构显示名：语言文件 → prettify。 */
    public static String structureName(String sid) {
        // prettifyToken is used only when neither language key has a value.
        String named = structureLangName(sid);
        if (named != null) return named;
        return LeiLang.prettifyToken(sid, true);
    }


    /** 掉落备注累加：最多 3 段，已满不再追加。 */
    private static String appendNote(String note, String add) {
        // Segments are joined with "·". A note such as "a·b·c" already has three parts, so a
        // fourth addition is dropped. Any "·" inside a translated segment also counts toward the
        // three.
        if (add == null || add.isEmpty()) return note;
        if (note.isEmpty()) return add;
        String[] parts = note.split("·");
        if (parts.length >= 3) return note;
        return note + "·" + add;
    }

    /* ==================== helpers ==================== */

    /** 从 "名字 12%" 形式的标签尾部取占比数；取不到为 0。 */
    private static int weightOf(String label) {
        // "Plains 12%" becomes "Plains 12" and yields 12; "Name×3" yields 3. A curated label such
        // as "Ancient City" tries to parse "City" and returns 0, and a label with no space or ×
        // also returns 0, which is how buildCreatureEntry separates curated spawn points from
        // weighted ones.
        String s = label.trim();
        if (s.endsWith("%")) s = s.substring(0, s.length() - 1);
        int i = Math.max(s.lastIndexOf(' '), s.lastIndexOf('×'));
        if (i < 0) return 0;
        try { return Integer.parseInt(s.substring(i + 1).trim()); } catch (NumberFormatException e) { return 0; }
    }


    /**
     * Set after the first lootDrops failure so only that failure logs a stack trace. It is never
     * reset.
     */
    private static boolean lootFailLogged = false;

    private static List<?> listValue(Object v) {
        // A reflective read that yields no list is treated as empty, so a missing field skips that
        // level of the loot structure instead of throwing.
        return v instanceof List<?> l ? l : List.of();
    }

    /**
     * Creature-page data is built in three stages. First the spawn map is filled from biome
     * spawners, structure spawn overrides and curated structure spawns. Then every registered
     * entity type is turned into an entry, which also fills CREATURE_INFO. Finally the diagnostics
     * run. Without a client level nothing is built.
     */
    private static List<CodexEntry> creatures() {
        List<CodexEntry> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return out;
        Map<String, List<SpawnRef>> spawnMap = new HashMap<>();
        scanBiomeSpawns(mc, spawnMap);
        scanStructureSpawns(mc, spawnMap);
        appendCuratedStructureSpawns(spawnMap);
        int attrTotal = 0;
        List<String> attrEmpty = new ArrayList<>();
        List<String> attrPartial = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            CodexEntry built = buildCreatureEntry(mc, type, spawnMap, attrEmpty, attrPartial);
            if (built != null) {
                out.add(built);
                attrTotal++;
            }
        }
        // Logs totals for missing attributes, with the ids that lack all seven drawn attributes
        // and ids with a count of missing ones.
        LeiDiag.info("[LEI诊断] 生物属性：{} 只，整页无属性 {} 只 / 缺项 {} 只{}{}",
                attrTotal, attrEmpty.size(), attrPartial.size(),
                attrEmpty.isEmpty() ? "" : "｜整页无属性：" + String.join("、", attrEmpty),
                attrPartial.isEmpty() ? "" : "｜缺项（缺几项）：" + String.join("、", attrPartial));
        LeiDiag.info("[LEI codex] creatures built: {} entries, spawnMap={}, infoMap={}", out.size(), spawnMap.size(),
                CREATURE_INFO.size());
        logEntityTagDiag(mc);
        LeiBiomeEnv.logGeneratedProbe();
        logStructureDiag();
        return out;
    }

    private static CodexEntry buildCreatureEntry(Minecraft mc, EntityType<?> type, Map<String, List<SpawnRef>> spawnMap,
                                                 List<String> attrEmpty, List<String> attrPartial) {
        // Types in the MISC spawn category are left out unless listed in CURATED_MISC_ENTITIES.
        if (type.getCategory() == MobCategory.MISC
                && !CURATED_MISC_ENTITIES.contains(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type)))) {
            return null;
        }
        String id = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type));
        String name = I18n.get(type.getDescriptionId());
        // I18n.get returns the key itself when no translation exists, so entity types without a
        // translated name are left out of the codex.
        if (name.equals(type.getDescriptionId())) return null;
        ItemStack icon = spawnEggIcon(type);
        CreatureFacts facts = creatureFacts(mc, type, id);

        // 有占比的生成点按占比降序、最多 8 条；无占比的补录条目接在后面
        List<SpawnRef> spawns = new ArrayList<>();
        List<SpawnRef> curatedSpawns = new ArrayList<>();
        for (SpawnRef s : spawnMap.getOrDefault(id, List.of())) {
            if (weightOf(s.label()) > 0) spawns.add(s);
            else curatedSpawns.add(s);
        }
        spawns.sort((a, b) -> Integer.compare(weightOf(b.label()), weightOf(a.label())));
        // With eleven weighted spawn points, only the eight largest shares are kept; curated
        // points are then appended however many there are.
        if (spawns.size() > 8) spawns = new ArrayList<>(spawns.subList(0, 8));
        spawns.addAll(curatedSpawns);

        String category = categoryLabel(type.getCategory());
        String desc = creatureDesc(id);
        String breed = LeiEntityExtra.breedFood(id);
        String tips = LeiEntityExtra.tip(id);
        Integer curatedXp = LeiEntityExtra.xp(id);
        Entity probe = facts.probe();
        int xp;
        // A curated XP value always wins. Otherwise the class checks run top to bottom, so a boss
        // or iron golem keeps its own value before the hostile check gives 5, and slimes or magma
        // cubes get 2 only when not flagged hostile. Everything left over, including a null probe,
        // gets 1.
        if (curatedXp != null) xp = curatedXp;
        else if (probe instanceof EnderDragon) xp = 120;
        else if (probe instanceof WitherBoss) xp = 50;
        else if (probe instanceof ElderGuardian) xp = 50;
        else if (probe instanceof IronGolem) xp = 15;
        else if (facts.hostile()) xp = 5;
        else if (probe instanceof Bat || probe instanceof SnowGolem) xp = 0;
        else if (probe instanceof Slime || probe instanceof MagmaCube) xp = 2;
        else xp = 1;

        // The disposition comes only from LEI entity tags, not from the API-based hostile flag.
        String disposition = campDisposition(facts.leiTags());
        List<DropInfo> drops = new ArrayList<>(lootDrops(mc, type));
        // Code drops go after the loot-table drops, so the wither gets the nether star only when
        // its loot data does not already list it.
        appendCodeDrops(drops, id);
        CREATURE_INFO.put(id, new CreatureInfo(id, name, category, type.getCategory(),
                facts.health(), facts.attack(), facts.speed(), facts.knockback(), facts.toughness(),
                facts.follow(), facts.aspeed(), facts.jump(),
                facts.hostile(), facts.tameable(), facts.rideable(), facts.undead(), facts.arthropod(), facts.boss(),
                facts.needsSaddle(), facts.horseArmor(), spawns, facts.tameItems(), breed, tips, xp, desc, disposition,
                drops, facts.leiTags()));
        // The hover text stays empty when max health could not be read.
        String hover = facts.health().isEmpty() ? ""
                : I18n.get("gui.lazy_enough_items.codex.vanilla.creature_health", facts.health());
        // Counts empty values among the seven attributes named in ATTR_DRAWN; movement speed is
        // not counted. All seven empty puts the id in the no-attribute list, while two empty
        // records it as "id(-2)".
        int attrMissing = missingAttrCount(facts.health(), facts.attack(), facts.knockback(), facts.toughness(),
                facts.follow(), facts.aspeed(), facts.jump());
        if (attrMissing == ATTR_DRAWN.length) attrEmpty.add(id);
        else if (attrMissing > 0) attrPartial.add(id + "(-" + attrMissing + ")");
        return new CodexEntry(id, name, CodexCategory.CREATURES.key(), icon,
                null, null, true, false, false, catName(CodexCategory.CREATURES), null, null, hover);
    }

    /**
     * Spawn data is read from each biome's JSON rather than from the registry's Biome objects.
     * Display names are collected first so each biome's label is computed once.
     */
    private static void scanBiomeSpawns(Minecraft mc, Map<String, List<SpawnRef>> spawnMap) {
        // 按群系注册表逐个读 biome json 的 spawners。
        try {
            Map<String, String> biomeNames = new HashMap<>();
            net.minecraft.core.Registry<Biome> biomeReg = mc.level.registryAccess().registryOrThrow(Registries.BIOME);
            for (Biome biome : biomeReg) {
                String bid = String.valueOf(biomeReg.getKey(biome));
                biomeNames.put(bid, biomeName(biomeReg, biome));
            }
            int parsed = 0;
            for (Map.Entry<String, String> bn : biomeNames.entrySet()) {
                String[] parts = bn.getKey().split(":", 2);
                if (parts.length != 2) continue;
                JsonElement el;
                try (Reader reader = openDataReader(mc, parts[0], "worldgen/biome/" + parts[1] + ".json")) {
                    if (reader == null) continue;
                    el = JsonParser.parseReader(reader);
                } catch (Exception ignored) { continue; } // 群系 json 读不了仅跳过这一个
                if (!(el instanceof JsonObject root)) continue;
                JsonObject spawners = GsonHelper.getAsJsonObject(root, "spawners", null);
                if (spawners == null) continue;
                parsed++;
                Map<String, List<String[]>> raw = new HashMap<>();
                Map<String, Integer> totals = new HashMap<>();
                // Totals are kept per spawner category, so each share is relative to its own
                // category. Monster weights of 95 and 100 give a total of 195, so the shares
                // become round(48.7) = 49% and round(51.3) = 51%.
                for (Map.Entry<String, JsonElement> catE : spawners.entrySet()) {
                    if (!(catE.getValue() instanceof JsonArray arr)) continue;
                    List<String[]> lst = new ArrayList<>();
                    int tot = 0;
                    for (JsonElement se : arr) {
                        if (!(se instanceof JsonObject entry)) continue;
                        String etype = GsonHelper.getAsString(entry, "type", "");
                        if (etype.isEmpty()) continue;
                        // An entry without a weight counts as 1, and entries without a type are
                        // dropped before the total is summed.
                        int w = GsonHelper.getAsInt(entry, "weight", 1);
                        lst.add(new String[]{etype, String.valueOf(w)});
                        tot += w;
                    }
                    raw.put(catE.getKey(), lst);
                    totals.put(catE.getKey(), tot);
                }
                for (Map.Entry<String, List<String[]>> rE : raw.entrySet()) {
                    // Math.max(1, ...) avoids division by zero when every weight in a category is
                    // 0, and the lower bound of 1 on the share makes such entries show 1% instead
                    // of 0%.
                    int tot = Math.max(1, totals.getOrDefault(rE.getKey(), 1));
                    MobCategory cat = categoryByName(rE.getKey());
                    for (String[] en : rE.getValue()) {
                        int w = Integer.parseInt(en[1]);
                        int pct = Math.max(1, (int) Math.round(w * 100.0 / tot));
                        // Each spawn is written twice: as a reference on the creature's page,
                        // keyed by entity id, and as an entry on the biome page, keyed by biome
                        // id.
                        spawnMap.computeIfAbsent(en[0], k -> new ArrayList<>())
                                .add(new SpawnRef(bn.getValue() + " " + pct + "%", bn.getKey(), false));
                        BIOME_SPAWNS.computeIfAbsent(bn.getKey(), k -> new ArrayList<>())
                                .add(new SpawnEntry(en[0], entityDisplayName(en[0]), pct, cat, false));
                    }
                }
            }
            LeiDiag.info("[LEI codex] biome scan: {} biome json parsed, spawnMap={}", parsed, spawnMap.size());
        } catch (Exception e) { LOGGER.warn("[LEI codex] biome scan failed", e); } // 整段 catch：刷怪表降级而非阻断图鉴构建
    }

    private static void scanStructureSpawns(Minecraft mc, Map<String, List<SpawnRef>> spawnMap) {
        try {
            // Uses the resource and classpath id sources rather than the registry-merged set. A
            // structure with no readable JSON is skipped, because spawn overrides can only be read
            // from the file.
            Set<String> structIds = allStructureIds();
            int structParsed = 0;
            for (String sid : structIds) {
                String[] parts = sid.split(":", 2);
                if (parts.length != 2) continue;
                JsonElement el;
                try (Reader reader = openDataReader(mc, parts[0], "worldgen/structure/" + parts[1] + ".json")) {
                    if (reader == null) continue;
                    el = JsonParser.parseReader(reader);
                } catch (Exception ignored) { continue; }
                if (!(el instanceof JsonObject root)) continue;
                // Each spawn_overrides key is a spawner category whose object holds a "spawns"
                // array. Only that array is read; other fields of the override are ignored.
                JsonObject overrides = GsonHelper.getAsJsonObject(root, "spawn_overrides", null);
                if (overrides == null) continue;
                String sname = structureName(sid);
                boolean used = false;
                Map<String, List<String[]>> raw = new HashMap<>();
                Map<String, Integer> totals = new HashMap<>();
                for (Map.Entry<String, JsonElement> catE : overrides.entrySet()) {
                    if (!(catE.getValue() instanceof JsonObject catObj)) continue;
                    JsonArray spawnsArr = GsonHelper.getAsJsonArray(catObj, "spawns", new JsonArray());
                    List<String[]> lst = new ArrayList<>();
                    int tot = 0;
                    for (JsonElement se : spawnsArr) {
                        if (!(se instanceof JsonObject entry)) continue;
                        String etype = GsonHelper.getAsString(entry, "type", "");
                        if (etype.isEmpty()) continue;
                        int w = GsonHelper.getAsInt(entry, "weight", 1);
                        lst.add(new String[]{etype, String.valueOf(w)});
                        tot += w;
                    }
                    // Categories with no usable spawns are skipped, so a structure whose overrides
                    // are all empty is not counted as having spawns.
                    if (lst.isEmpty()) continue;
                    raw.put(catE.getKey(), lst);
                    totals.put(catE.getKey(), tot);
                }
                for (Map.Entry<String, List<String[]>> rE : raw.entrySet()) {
                    int tot = Math.max(1, totals.getOrDefault(rE.getKey(), 1));
                    MobCategory cat = categoryByName(rE.getKey());
                    for (String[] en : rE.getValue()) {
                        int w = Integer.parseInt(en[1]);
                        int pct = Math.max(1, (int) Math.round(w * 100.0 / tot));
                        spawnMap.computeIfAbsent(en[0], k -> new ArrayList<>())
                                .add(new SpawnRef(sname + " " + pct + "%", sid, true));
                        STRUCTURE_SPAWNS.computeIfAbsent(sid, k -> new ArrayList<>())
                                .add(new SpawnEntry(en[0], entityDisplayName(en[0]), pct, cat, false));
                        used = true;
                    }
                }
                if (used) structParsed++;
            }
            LeiDiag.info("[LEI codex] structure spawn scan: {} structures with spawns, spawnMap={}", structParsed, spawnMap.size());
        } catch (Exception e) { LOGGER.warn("[LEI codex] structure spawn scan failed", e); } // 整段 catch：结构刷怪表降级而非阻断图鉴构建
    }

    /* ==================== 结构生成生物补录（structure_spawns.json） ====================
     * 结构 json spawn_overrides 之外的结构生物，由 StructureSpawnMap 数据驱动补录，
     * 同时挂到生物页的生成点与结构页的生物列表。 */

    private static void appendCuratedStructureSpawns(Map<String, List<SpawnRef>> spawnMap) {
        // Curated references carry only the structure name, so weightOf gives them 0 and they sort
        // after the weighted points. No check is made against entries already added from
        // spawn_overrides, so a creature listed in both sources appears twice.
        int curatedStructs = 0, curatedEntries = 0;
        for (Map.Entry<String, List<String>> entry : StructureSpawnMap.all().entrySet()) {
            String structId = entry.getKey();
            String structName = structureName(structId);
            for (String entityId : entry.getValue()) {
                spawnMap.computeIfAbsent(entityId, k -> new ArrayList<>()).add(new SpawnRef(structName, structId, true));
                STRUCTURE_SPAWNS.computeIfAbsent(structId, k -> new ArrayList<>())
                        .add(new SpawnEntry(entityId, entityDisplayName(entityId), 100, entityCategory(entityId), true));
                curatedEntries++;
            }
            curatedStructs++;
        }
        LeiDiag.info("[LEI诊断] 结构生成生物补录（structure_spawns.json）：{} 个结构 / {} 条", curatedStructs, curatedEntries);
    }

    private static ItemStack spawnEggIcon(EntityType<?> type) {
        ItemStack icon = ItemStack.EMPTY;
        try {
            // When there is no spawn egg for the type, or the lookup throws, a plain egg item is
            // used as the icon.
            SpawnEggItem egg = SpawnEggItem.byId(type);
            if (egg != null) icon = new ItemStack(egg);
        } catch (Exception ignored) {}
        if (icon.isEmpty()) icon = new ItemStack(Items.EGG);
        return icon;
    }

    /**
     * probe is kept so buildCreatureEntry can choose a default XP by entity class without creating
     * the entity a second time.
     */
    private record CreatureFacts(String health, String attack, String speed, String knockback, String toughness,
                                 String follow, String aspeed, String jump,
                                 boolean hostile, boolean tameable, boolean rideable,
                                 boolean undead, boolean arthropod, boolean boss,
                                 boolean needsSaddle, boolean horseArmor,
                                 List<String> tameItems, Set<String> leiTags, Entity probe) {}

    /** 从默认属性供应器读数值 + 行为旗标；创建的探针实体一并返回。 */
    private static CreatureFacts creatureFacts(Minecraft mc, EntityType<?> type, String id) {
        // Attribute strings start empty so an unreadable attribute shows as missing rather than as
        // zero.
        String health = "", attack = "", speed = "", knockback = "", toughness = "", follow = "", aspeed = "", jump = "";
        boolean hostile = false, tameable = false, rideable = false;

        double atk = 0.0;
        Entity probe = null;
        // A failed or null create leaves probe null, every instanceof check false and every flag
        // dependent on LEI tags alone.
        try { probe = type.create(mc.level); } catch (Exception ignored) {}
        Set<String> leiTags = Set.of();
        try { leiTags = LeiTags.tagsOf(type); } catch (Throwable ignored) {}
        // Each flag is the LEI tag OR the API check, so tags can add a behaviour but never remove
        // one the API reports.
        hostile = hasEntityTag(leiTags, "hostile") || probe instanceof Monster;
        tameable = hasEntityTag(leiTags, "tameable") || probe instanceof TamableAnimal;
        rideable = hasEntityTag(leiTags, "rideable")
                || probe instanceof Saddleable || probe instanceof PlayerRideable;
        boolean undead = hasEntityTag(leiTags, "undead") || type.is(EntityTypeTags.UNDEAD);
        boolean arthropod = hasEntityTag(leiTags, "arthropod") || type.is(EntityTypeTags.ARTHROPOD);
        boolean boss = hasEntityTag(leiTags, "boss") || probe instanceof EnderDragon || probe instanceof WitherBoss;
        // Saddle and horse-armour flags come only from the probe's class; tags do not affect them.
        boolean needsSaddle = probe instanceof Saddleable;
        boolean horseArmor = probe instanceof AbstractHorse;

        List<String> tameItems = new ArrayList<>();
        if (tameable) tameItems.addAll(LeiEntityExtra.tameItems(id));

        try {
            // The raw cast is needed because DefaultAttributes works with living entity types;
            // hasSupplier keeps types without a default supplier out.
            @SuppressWarnings({"unchecked", "rawtypes"})
            EntityType<? extends LivingEntity> lt = (EntityType) type;
            if (DefaultAttributes.hasSupplier(lt)) {
                AttributeSupplier sup = DefaultAttributes.getSupplier(lt);
                // Each attribute has its own try, so one failed read leaves only that field empty.
                // Health is rounded to a whole number (20.0 gives "20"); other values use fixed
                // decimals, such as "3.0" for attack and "0.25" for speed. Locale.ROOT keeps '.'
                // as the decimal separator in every language.
                try { health = String.valueOf(Math.round(sup.getBaseValue(Attributes.MAX_HEALTH))); } catch (Exception ignored) {}
                try { atk = sup.getBaseValue(Attributes.ATTACK_DAMAGE); attack = String.format(Locale.ROOT, "%.1f", atk); } catch (Exception ignored) {}
                try { speed = String.format(Locale.ROOT, "%.2f", sup.getBaseValue(Attributes.MOVEMENT_SPEED)); } catch (Exception ignored) {}
                try { knockback = String.format(Locale.ROOT, "%.2f", sup.getBaseValue(Attributes.KNOCKBACK_RESISTANCE)); } catch (Exception ignored) {}
                try { toughness = String.format(Locale.ROOT, "%.1f", sup.getBaseValue(Attributes.ARMOR_TOUGHNESS)); } catch (Exception ignored) {}
                try { follow = String.format(Locale.ROOT, "%.0f", sup.getBaseValue(Attributes.FOLLOW_RANGE)); } catch (Exception ignored) {}
                try { aspeed = String.format(Locale.ROOT, "%.1f", sup.getBaseValue(Attributes.ATTACK_SPEED)); } catch (Exception ignored) {}
                try { jump = String.format(Locale.ROOT, "%.2f", sup.getBaseValue(Attributes.JUMP_STRENGTH)); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}

        return new CreatureFacts(health, attack, speed, knockback, toughness, follow, aspeed, jump,
                hostile, tameable, rideable, undead, arthropod, boss, needsSaddle, horseArmor,
                tameItems, leiTags, probe);
    }

    /** 诊断：生物标签按轴统计，并把行为旗标按 API 判定与 LEI 实体标签对比，写入构建日志。 */
    private static void logEntityTagDiag(Minecraft mc) {
        // Creates another probe for each tagged entity type. Types with no LEI tags are skipped
        // entirely and count neither as tagged nor as mismatches.
        int tagged = 0;
        Map<String, Integer> axisCounts = new HashMap<>();
        Map<String, Integer> axisOrder = new HashMap<>();
        int mismatches = 0;
        List<String> samples = new ArrayList<>();
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            Set<String> leiTags = Set.<String>of();
            try { leiTags = LeiTags.tagsOf(type); } catch (Throwable ignored) {}
            if (leiTags.isEmpty()) continue;
            tagged++;
            Set<String> hitAxes = new LinkedHashSet<>();
            for (String tag : leiTags) {
                String axis = LeiTagAxes.axisOf(tag);
                // Tags without an axis go into the "(no-axis)" bucket. For each bucket the
                // smallest axis order seen is kept so the summary can be sorted.
                String bucket = axis == null ? NO_AXIS_BUCKET : axis;
                hitAxes.add(bucket);
                int order = LeiTagAxes.axisOrder(tag);
                Integer current = axisOrder.get(bucket);
                if (current == null || order < current) axisOrder.put(bucket, order);
            }
            // An entity counts once per bucket even when it has several tags on the same axis.
            for (String bucket : hitAxes) axisCounts.merge(bucket, 1, Integer::sum);

            String id = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type));
            Entity probe = null;
            try { probe = type.create(mc.level); } catch (Exception ignored) {}
            boolean[] apiFlags = creatureApiFlags(probe);
            // Every disagreement between tag and API is counted, but only the first ten are kept
            // as log samples.
            for (int fi = 0; fi < ENTITY_TAG_FLAGS.length; fi++) {
                boolean byTag = hasEntityTag(leiTags, ENTITY_TAG_FLAGS[fi]);
                if (byTag != apiFlags[fi]) {
                    mismatches++;
                    if (samples.size() < 10) {
                        samples.add(id + " " + ENTITY_TAG_FLAGS[fi] + " 标签[" + (byTag ? "有" : "无")
                                + "] API[" + (apiFlags[fi] ? "有" : "无") + "]");
                    }
                }
            }
        }
        StringBuilder buckets = new StringBuilder();
        // Buckets are printed by their smallest axis order, with unknown orders last, as "<axis>
        // <count>" segments joined by " / ".
        axisCounts.entrySet().stream()
                .sorted(Comparator.comparingInt(en -> axisOrder.getOrDefault(en.getKey(), Integer.MAX_VALUE)))
                .forEach(en -> buckets.append(buckets.length() == 0 ? "" : " / ")
                        .append(en.getKey()).append(' ').append(en.getValue()));
        if (buckets.length() == 0) buckets.append(NO_AXIS_BUCKET);
        LeiDiag.info("[LEI诊断] 生物标签：{} 只，{}（补录 {} 条）", tagged, buckets, LeiEntityExtra.size());
        LeiDiag.info("[LEI诊断] 生物标签与 API 不一致 {} 处：{}",
                mismatches, samples.isEmpty() ? "无" : String.join(" / ", samples));
    }

    /**
     * Positions must match the array built by creatureApiFlags, because logEntityTagDiag compares
     * the two by index.
     */
    private static final String[] ENTITY_TAG_FLAGS = {"tameable", "rideable", "leashable", "shearable",
            "milkable", "tradeable", "fire_immune", "water_breathing"};
    private static final String NO_AXIS_BUCKET = "(no-axis)";

    /** 行为旗标的 API 判定，下标与 ENTITY_TAG_FLAGS 对齐。 */
    private static boolean[] creatureApiFlags(Entity probe) {
        boolean horse = probe instanceof AbstractHorse;
        boolean llama = probe instanceof Llama;
        // && binds tighter than ||. So tameable means a TamableAnimal or any horse except a trader
        // llama, and rideable means a vehicle, or a Saddleable that reports itself saddleable, or
        // a horse that is not a llama. A null probe makes every check false.
        return new boolean[]{
                probe instanceof TamableAnimal || horse && !(probe instanceof TraderLlama),
                probe instanceof VehicleEntity || probe instanceof Saddleable s && (s.isSaddleable() || horse && !llama),
                probe instanceof Leashable lh && lh.canBeLeashed(),
                probe instanceof Shearable,
                probe instanceof Cow || probe instanceof Goat,
                probe instanceof AbstractVillager,
                probe != null && probe.fireImmune(),
                probe instanceof LivingEntity lb && lb.canBreatheUnderwater()
        };
    }

    private static boolean hasEntityTag(Set<String> tags, String value) {
        // Entity flags are stored as "lei:entity/<flag>", for example "lei:entity/tameable".
        return tags.contains("lei:entity/" + value);
    }

    /** 阵营：敌对/首领 → hostile，中立 → neutral，被动 → friendly，其余 null。 */
    private static String campDisposition(Set<String> tags) {
        // hostile and boss come first, so a creature tagged both neutral and boss reports
        // "hostile". With none of the four tags the result is null.
        if (tags.contains("lei:entity/hostile") || tags.contains("lei:entity/boss")) return "hostile";
        if (tags.contains("lei:entity/neutral")) return "neutral";
        return tags.contains("lei:entity/passive") ? "friendly" : null;
    }

    /**
     * Only the length is used here, and it must equal the seven values that buildCreatureEntry
     * passes to missingAttrCount.
     */
    private static final String[] ATTR_DRAWN = {"health", "attack", "aspeed", "toughness", "knockback", "follow",
            "jump"};

    private static int missingAttrCount(String... values) {
        int n = 0;
        for (String v : values) if (v == null || v.isEmpty()) n++;
        return n;
    }

    private static String biomeName(Registry<Biome> reg, Biome biome) {
        // Uses the same biome.<namespace>.<path> key and fallback as biomeDisplayName.
        String id = String.valueOf(reg.getKey(biome));
        String key = "biome." + id.replace(':', '.');
        return LeiSearchIndex.translatedOrPrettify(key, id);
    }

    /** MISC 分类中仍收入图鉴的生物。 */
    private static final Set<String> CURATED_MISC_ENTITIES = Set.of("minecraft:villager", "minecraft:iron_golem",
            "minecraft:snow_golem");
    /** 由代码而非战利品表掉落的物品。 */
    private static final Map<String, List<Item>> CODE_DROPS = Map.of("minecraft:wither", List.of(Items.NETHER_STAR));

    private static void appendCodeDrops(List<DropInfo> drops, String entityId) {
        List<Item> extra = CODE_DROPS.get(entityId);
        if (extra == null || extra.isEmpty()) return;
        for (Item item : extra) {
            // Items are compared by identity; the weight of 1000 marks the code drop, which is
            // appended at the end of the list.
            boolean known = drops.stream().anyMatch(d -> d.stack() != null && d.stack().getItem() == item);
            if (!known) {
                drops.add(new DropInfo(new ItemStack(item).getHoverName().getString(), new ItemStack(item),
                        1000, 1, 1, false, ""));
            }
        }
    }

    /**
     * JSON loot data is tried first, and the registry table is read by reflection only when the
     * JSON gave no items. The nine heaviest items are returned, and any failure returns what was
     * collected while logging only the first failure.
     */
    private static List<DropInfo> lootDrops(Minecraft mc, EntityType<?> type) {
        List<DropInfo> out = new ArrayList<>();
        try {
            if (mc.level == null) return out;
            ResourceKey<LootTable> key = type.getDefaultLootTable();
            if (key == null) return out;
            Map<Item, DropRaw> weights = new HashMap<>();
            collectLootJson(mc, key.location(), weights, 0);
            // JSON 读不到时退回注册表中的战利品表，反射读取池内条目
            if (weights.isEmpty()) {
                try {
                    Registry<LootTable> lootReg = mc.level.registryAccess().registryOrThrow(Registries.LOOT_TABLE);
                    LootTable table = lootReg.get(key);
                    if (table != null) {
                        // Fallback entries get count 1..1, no player-only flag and no note,
                        // because functions and conditions are not read on this path. A repeated
                        // item only adds weight.
                        Field poolsF = LeiReflect.findField(LootTable.class, "pools");
                        Field entriesF = LeiReflect.findField(LootPool.class, "entries");
                        Field weightF = LeiReflect.findField(LootPoolSingletonContainer.class, "weight");
                        Field itemF = LeiReflect.findField(LootItem.class, "item");
                        for (Object p : listValue(LeiReflect.fieldValue(poolsF, table))) {
                            for (Object en : listValue(LeiReflect.fieldValue(entriesF, p))) {
                                if (!(en instanceof LootItem li)) continue;
                                Object w = LeiReflect.fieldValue(weightF, li);
                                Object h = LeiReflect.fieldValue(itemF, li);
                                // A LootItem keeps its item as a Holder, so the item is unwrapped
                                // from the holder before weights are merged.
                                if (w instanceof Integer weight && h instanceof Holder<?> holder
                                        && holder.value() instanceof Item item) {
                                    weights.merge(item, new DropRaw(weight, 1, 1, false, ""),
                                            (a, b) -> a.merge(b.weight(), false));
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }
            // Sorted by summed weight, heaviest first. Ties keep HashMap iteration order.
            weights.entrySet().stream()
                    .sorted((a, b) -> Integer.compare(b.getValue().weight(), a.getValue().weight()))
                    .limit(9L)
                    .forEach(en -> out.add(new DropInfo(new ItemStack(en.getKey()).getHoverName().getString(),
                            new ItemStack(en.getKey()), en.getValue().weight(), en.getValue().min(), en.getValue().max(),
                            en.getValue().playerOnly(), en.getValue().note())));
            // A diagnostic sample of the parsed drops is logged only for the zombie.
            if ("minecraft:zombie".equals(String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type)))) {
                LeiDiag.info("[LEI codex] loot sample zombie: {} entries -> {}", weights.size(), out);
            }
        } catch (Exception e) {
            if (!lootFailLogged) {
                lootFailLogged = true;
                LOGGER.warn("[LEI codex] lootDrops failed for {}", type, e);
            }
        }
        return out;
    }

    /** 打开 data 资源：先走客户端资源管理器，再退回 classpath 的 data/<ns>/<path>；都没有为 null。 */
    private static Reader openDataReader(Minecraft mc, String ns, String path) {
        // The caller owns the returned reader and must close it. Any exception, including a
        // missing namespace or path, gives null.
        try {
            Optional<Resource> res = mc.getResourceManager().getResource(ResourceLocation.fromNamespaceAndPath(ns, path));
            if (res.isPresent()) return res.get().openAsReader();
            // The classpath fallback reads data/<ns>/<path>, for example
            // data/minecraft/worldgen/biome/plains.json.
            InputStream in = VanillaCodexData.class.getClassLoader().getResourceAsStream("data/" + ns + "/" + path);
            if (in == null) return null;
            return new InputStreamReader(in, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static Reader openWorldgenReader(Minecraft mc, String ns, String path) {
        // Public entry point to openDataReader for other codex code; the same close rule and null
        // result apply.
        return openDataReader(mc, ns, path);
    }

    /** 列出 data 目录 dir 下所有 json 的 id（去掉目录与扩展名）；资源管理器无结果时扫 classpath。 */
    public static List<ResourceLocation> worldgenDataIds(Minecraft mc, String dir) {
        // For dir "worldgen/structure_set", the resource
        // "minecraft:worldgen/structure_set/villages.json" becomes "minecraft:villages". The
        // classpath is scanned only when the resource manager found nothing, and the result is
        // sorted by id string.
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        try {
            if (mc != null) {
                for (ResourceLocation rl : mc.getResourceManager()
                        .listResources(dir, p -> p.getPath().endsWith(".json")).keySet()) {
                    ResourceLocation id = stripDataDir(rl, dir + "/");
                    if (id != null) ids.add(id);
                }
            }
        } catch (Throwable ignored) {}
        if (ids.isEmpty()) ids.addAll(classpathDataIds(dir + "/"));
        List<ResourceLocation> out = new ArrayList<>(ids);
        out.sort(Comparator.comparing(ResourceLocation::toString));
        return out;
    }

    public static List<ResourceLocation> structureSetIds(Minecraft mc) {
        // Lists structure set ids through worldgenDataIds over worldgen/structure_set.
        return worldgenDataIds(mc, "worldgen/structure_set");
    }

    private static ResourceLocation stripDataDir(ResourceLocation id, String dir) {
        if (id == null) return null;
        String path = id.getPath();
        if (!path.endsWith(".json")) return null;
        path = path.substring(0, path.length() - ".json".length());
        // A path that does not start with dir keeps its folders and loses only ".json".
        if (path.startsWith(dir)) path = path.substring(dir.length());
        return path.isEmpty() ? null : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path);
    }

    private static Set<ResourceLocation> classpathDataIds(String dir) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        try {
            // Handles both directory roots on the classpath and jar roots.
            Enumeration<URL> urls = VanillaCodexData.class.getClassLoader().getResources("data");
            while (urls.hasMoreElements()) collectDataIds(urls.nextElement(), dir, out);
        } catch (Exception ignored) {}
        return out;
    }

    private static void collectDataIds(URL url, String dir, Set<ResourceLocation> out) {
        try {
            // Paths.get succeeds for a plain directory. For a jar: URL it normally throws unless a
            // zip file system is already open, which sends control to the manual jar parsing
            // below.
            Path root = Paths.get(url.toURI());
            if (Files.isDirectory(root)) {
                collectDirDataIds(root, dir, out);
                return;
            }
        } catch (Exception | LinkageError ignored) {}
        if (!"jar".equals(url.getProtocol())) return;
        try {
            String spec = url.toExternalForm();
            int bang = spec.lastIndexOf("!/");
            if (bang < 0) return;
            try (JarFile jf = new JarFile(new File(URI.create(spec.substring(4, bang))))) {
                Enumeration<JarEntry> en = jf.entries();
                while (en.hasMoreElements()) addDataId(en.nextElement().getName(), dir, out);
            }
        } catch (Exception ignored) {}
    }

    private static void collectDirDataIds(Path root, String dir, Set<ResourceLocation> out) {
        try (Stream<Path> walk = Files.walk(root)) {
            for (Path p : walk.toList()) {
                if (Files.isRegularFile(p)) {
                    // Adds "data/" in front of the relative path so directory files have the same
                    // shape as jar entry names, and turns backslashes into '/' for paths from
                    // Windows.
                    addDataId("data/" + root.relativize(p).toString().replace('\\', '/'), dir, out);
                }
            }
        } catch (Exception ignored) {}
    }

    /** data/<ns>/<dir><path>.json → ns:path。 */
    private static void addDataId(String name, String dir, Set<ResourceLocation> out) {
        // For "data/minecraft/worldgen/structure_set/villages.json" with dir
        // "worldgen/structure_set/", marker is 14, the namespace is "minecraft" and the path after
        // the directory is "villages". marker must be past "data/", so an empty namespace is
        // rejected, and the first "/dir" found is used.
        int marker = name.indexOf("/" + dir);
        if (!name.startsWith("data/") || !name.endsWith(".json") || marker <= "data/".length()) return;
        String ns = name.substring("data/".length(), marker);
        String path = name.substring(marker + dir.length() + 1, name.length() - ".json".length());
        ResourceLocation rl = !ns.isEmpty() && !path.isEmpty() ? ResourceLocation.tryParse(ns + ":" + path) : null;
        if (rl != null) out.add(rl);
    }

    private static void collectLootJson(Minecraft mc, ResourceLocation tableId, Map<Item, DropRaw> weights, int depth) {
        // Depth counts nested loot-table references; beyond five they are ignored.
        if (depth > 5) return;
        JsonElement el;
        try (Reader reader = openDataReader(mc, tableId.getNamespace(), "loot_table/" + tableId.getPath() + ".json")) {
            if (reader == null) {
                // Only a missing top-level table in the minecraft namespace is logged; missing
                // tables in other namespaces and nested tables return silently.
                if (depth == 0 && "minecraft".equals(tableId.getNamespace())) {
                    LOGGER.warn("[LEI codex] loot resource missing: {} (table {})", tableId, tableId);
                }
                return;
            }
            el = JsonParser.parseReader(reader);
        } catch (Exception e) {
            LOGGER.warn("[LEI codex] loot json parse failed: {}", tableId, e);
            return;
        }
        if (!(el instanceof JsonObject root)) return;
        // Pool rolls and conditions are ignored, and the weight of an item found in several pools
        // is summed into one DropRaw.
        for (JsonElement pe : GsonHelper.getAsJsonArray(root, "pools", new JsonArray())) {
            if (!(pe instanceof JsonObject pool)) continue;
            for (JsonElement ee : GsonHelper.getAsJsonArray(pool, "entries", new JsonArray())) {
                if (ee instanceof JsonObject entry) collectEntryJson(mc, entry, weights, depth);
            }
        }
    }

    private static void collectEntryJson(Minecraft mc, JsonObject entry, Map<Item, DropRaw> weights, int depth) {
        String etype = GsonHelper.getAsString(entry, "type", "");
        // Item entries merge directly, loot_table entries load another file at depth + 1, and
        // composite entries recurse into their children at the same depth. Tag entries add every
        // tag member with the entry's weight. Other entry types add nothing.
        if ("minecraft:item".equals(etype)) {
            String name = GsonHelper.getAsString(entry, "name", "");
            ResourceLocation itemRl = ResourceLocation.tryParse(name);
            if (itemRl == null) return;
            Item item = BuiltInRegistries.ITEM.get(itemRl);
            // The item registry resolves unknown ids to air, so entries naming missing items are
            // dropped here.
            if (item == Items.AIR) return;
            mergeItemEntry(entry, weights, item);
        } else if ("minecraft:loot_table".equals(etype)) {
            String nested = GsonHelper.getAsString(entry, "value", "");
            ResourceLocation nestedRl = ResourceLocation.tryParse(nested);
            if (nestedRl != null) collectLootJson(mc, nestedRl, weights, depth + 1);
        } else if ("minecraft:alternatives".equals(etype) || "minecraft:group".equals(etype)
                || "minecraft:sequence".equals(etype)) {
            for (JsonElement ce : GsonHelper.getAsJsonArray(entry, "children", new JsonArray())) {
                if (ce instanceof JsonObject co) collectEntryJson(mc, co, weights, depth);
            }
        } else if ("minecraft:tag".equals(etype)) {
            String tagName = GsonHelper.getAsString(entry, "name", "");
            // Only tag names that start with "#" are expanded; others are skipped.
            if (tagName.startsWith("#")) {
                ResourceLocation tr = ResourceLocation.tryParse(tagName.substring(1));
                if (tr != null) {
                    HolderSet.Named<Item> tagSet = BuiltInRegistries.ITEM.getTag(TagKey.create(Registries.ITEM, tr)).orElse(null);
                    if (tagSet != null) {
                        int w = GsonHelper.getAsInt(entry, "weight", 1);
                        for (Holder<Item> h : tagSet) {
                            // Tag members get count 1..1 and no notes, because functions and
                            // conditions of tag entries are not read.
                            weights.merge(h.value(), new DropRaw(w, 1, 1, false, ""),
                                    (a, b) -> a.merge(b.weight(), false));
                        }
                    }
                }
            }
        }
        // 条目内联的 pools（内联战利品表）
        if (depth < 5) {
            for (JsonElement pe : GsonHelper.getAsJsonArray(entry, "pools", new JsonArray())) {
                if (!(pe instanceof JsonObject pool)) continue;
                for (JsonElement ee : GsonHelper.getAsJsonArray(pool, "entries", new JsonArray())) {
                    if (ee instanceof JsonObject eo) collectEntryJson(mc, eo, weights, depth + 1);
                }
            }
        }
    }

    public static String categoryLabel(MobCategory c) {
        return switch (c) {
            case MONSTER -> I18n.get("gui.lazy_enough_items.codex.vanilla.cat_monster");
            case CREATURE -> I18n.get("gui.lazy_enough_items.codex.vanilla.cat_creature");
            case WATER_CREATURE -> I18n.get("gui.lazy_enough_items.codex.vanilla.cat_water_creature");
            case WATER_AMBIENT -> I18n.get("gui.lazy_enough_items.codex.vanilla.cat_water_ambient");
            case UNDERGROUND_WATER_CREATURE -> I18n.get("gui.lazy_enough_items.codex.vanilla.cat_underground_water");
            case AXOLOTLS -> I18n.get("gui.lazy_enough_items.codex.vanilla.cat_axolotl");
            case AMBIENT -> I18n.get("gui.lazy_enough_items.codex.vanilla.cat_ambient");
            case MISC -> I18n.get("gui.lazy_enough_items.codex.vanilla.cat_misc");
            // Any category not listed above shows its enum constant name untranslated.
            default -> c.name();
        };
    }

    /** 物品条目：权重、首个 set_count 的数量区间、条件备注（仅玩家击杀/着火/被某实体击杀/雷击）。 */
    private static void mergeItemEntry(JsonObject entry, Map<Item, DropRaw> weights, Item item) {
        int w = GsonHelper.getAsInt(entry, "weight", 1);
        int mn = 1;
        int mx = 1;
        // Only the first set_count function is used. A {"min":0,"max":2} count gives 0..2, a
        // constant 3 gives 3..3, and an object without min gives 1, with max defaulting to min.
        for (JsonElement fe : GsonHelper.getAsJsonArray(entry, "functions", new JsonArray())) {
            if (!(fe instanceof JsonObject fo)
                    || !"minecraft:set_count".equals(GsonHelper.getAsString(fo, "function", ""))) continue;
            JsonElement cnt = fo.get("count");
            if (cnt instanceof JsonObject co) {
                mn = GsonHelper.getAsInt(co, "min", 1);
                mx = GsonHelper.getAsInt(co, "max", mn);
            } else if (cnt != null && cnt.isJsonPrimitive()) {
                mn = mx = cnt.getAsInt();
            }
            break;
        }
        boolean po = false;
        String note = "";
        // Only top-level conditions of these four types are read; killed_by_player sets the
        // player-only flag and the others add at most three notes.
        for (JsonElement ce : GsonHelper.getAsJsonArray(entry, "conditions", new JsonArray())) {
            if (!(ce instanceof JsonObject co)) continue;
            String cond = GsonHelper.getAsString(co, "condition", "");
            if ("minecraft:killed_by_player".equals(cond)) {
                po = true;
            } else if ("minecraft:on_fire".equals(cond)) {
                note = appendNote(note, I18n.get("gui.lazy_enough_items.codex.vanilla.drop_fire"));
            } else if ("minecraft:killed_by_entity".equals(cond)) {
                JsonObject ent = GsonHelper.getAsJsonObject(co, "entity", null);
                if (ent != null) {
                    String t = GsonHelper.getAsString(ent, "type", "");
                    if (!t.isEmpty()) {
                        note = appendNote(note, I18n.get("gui.lazy_enough_items.codex.vanilla.drop_killed_by",
                                I18n.get("entity." + t)));
                    }
                }
            } else if ("minecraft:weather_check".equals(cond) && GsonHelper.getAsBoolean(co, "lightning", false)) {
                note = appendNote(note, I18n.get("gui.lazy_enough_items.codex.vanilla.drop_lightning"));
            }
        }
        // When the same item already has an entry, only the weight is added and the player-only
        // flag ORed; the first entry's count and note are kept.
        weights.merge(item, new DropRaw(w, mn, mx, po, note), (a, b) -> a.merge(b.weight(), b.playerOnly()));
    }

    private static String creatureDesc(String id) {
        if (id == null || id.isEmpty()) return "";
        try {
            // Uses the first non-blank LEI description registered for "entity:<id>"; otherwise the
            // description stays empty.
            for (String line : LeiTags.descriptionsOf(ItemRef.of("entity:" + id))) {
                if (line != null && !line.isBlank()) return line;
            }
        } catch (Throwable ignored) {}
        return "";
    }

    /** 群系 id → 特征物品列表（按群系路径查 LeiBiomeContents）。 */
    public static List<ItemStack> biomeFeatures(String biomeId) {
        if (biomeId == null) return List.of();
        int ci = biomeId.indexOf(':');
        // The namespace is dropped and the path lowercased, so "minecraft:Plains" and
        // "other:plains" both look up "plains".
        String path = (ci >= 0 ? biomeId.substring(ci + 1) : biomeId).toLowerCase(Locale.ROOT);
        return LeiBiomeContents.features(path);
    }

    private static List<CodexEntry> biomes() {
        List<CodexEntry> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return out;
        try {
            net.minecraft.core.Registry<Biome> biomeReg = mc.level.registryAccess()
                    .registryOrThrow(net.minecraft.core.registries.Registries.BIOME);
            for (Biome biome : biomeReg) {
                String id = String.valueOf(biomeReg.getKey(biome));
                String name = biomeDisplayName(id);
                String desc = null;
                try {
                    // The description shows temperature and downfall with two decimals. If reading
                    // the climate throws, desc stays null and the entry has no description.
                    Biome.ClimateSettings cs = biome.getModifiedClimateSettings();
                    desc = I18n.get("gui.lazy_enough_items.codex.vanilla.biome_climate",
                            String.format(Locale.ROOT, "%.2f", cs.temperature()), String.format(Locale.ROOT, "%.2f", cs.downfall()));
                } catch (Exception ignored) {}
                out.add(new CodexEntry(id, name, CodexCategory.BIOMES.key(), biomeIcon(id),
                        null, null, true, false, false, catName(CodexCategory.BIOMES), null, null, desc));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** 群系图标：取 biomeFeatures 的首个特征，取不到用草方块；结果按 id 缓存。 */
    private static final Map<String, ItemStack> BIOME_ICON_STACKS = new ConcurrentHashMap<>();

    public static ItemStack biomeIcon(String id) {
        if (id == null) return new ItemStack(Blocks.GRASS_BLOCK);
        ItemStack cached = BIOME_ICON_STACKS.get(id);
        if (cached != null) return cached;
        List<ItemStack> feats = biomeFeatures(id);
        // The feature stack is copied so the cached icon is not the same object as the one in
        // LeiBiomeContents' list; the cached stack itself is returned to every caller.
        cached = feats.isEmpty() ? new ItemStack(Blocks.GRASS_BLOCK) : feats.get(0).copy();
        BIOME_ICON_STACKS.put(id, cached);
        return cached;
    }

    private static List<CodexEntry> advancements() {
        List<CodexEntry> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        try {
            // Advancements come from the client connection's advancement tree, so nothing is
            // listed without a connection. Hidden advancements and those without display info are
            // skipped.
            if (mc.getConnection() == null || mc.getConnection().getAdvancements() == null) return out;
            AdvancementTree tree = mc.getConnection().getAdvancements().getTree();
            if (tree == null) return out;
            for (AdvancementNode node : tree.nodes()) {
                if (node.advancement() == null || node.advancement().display().isEmpty()) continue;
                DisplayInfo display = node.advancement().display().get();
                if (display.isHidden()) continue;
                String id = node.holder().id().toString();
                String name = display.getTitle().getString();
                String desc = advancementDesc(id, display.getDescription().getString());
                out.add(new CodexEntry(id, name, CodexCategory.PROGRESS.key(), display.getIcon(),
                        null, null, true, false, false, catName(CodexCategory.PROGRESS), null, null, desc));
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static String advancementDesc(String id, String fallback) {
        if (id == null || id.isEmpty()) return fallback;
        try {
            // A LEI description for "advancement:<id>" takes the place of the advancement's own
            // text, with line breaks turned into spaces.
            for (String line : LeiTags.descriptionsOf(ItemRef.of("advancement:" + id))) {
                if (line != null && !line.isBlank()) return line.replace('\n', ' ').replace('\r', ' ').trim();
            }
        } catch (Throwable ignored) {}
        return fallback;
    }


    /**
     * VANILLA_STRUCTURE_ID_SET must be declared after this field, because static initializers run
     * in declaration order and vanillaShortIds reads VANILLA_STRUCTURES.
     */
    private static final List<String> VANILLA_STRUCTURES = StructureIconMap.vanillaIds();
    private static final Set<String> VANILLA_STRUCTURE_ID_SET = vanillaShortIds();

    private static Set<String> vanillaShortIds() {
        Set<String> out = new LinkedHashSet<>();
        for (String id : VANILLA_STRUCTURES) {
            // Works for ids with or without a namespace; "minecraft:igloo" and "igloo" both give
            // "igloo".
            int c = id.indexOf(':');
            out.add(c < 0 ? id : id.substring(c + 1));
        }
        return Collections.unmodifiableSet(out);
    }

    /** 原版结构短 id（不带命名空间）全集。 */
    public static Set<String> vanillaStructureIds() {
        return VANILLA_STRUCTURE_ID_SET;
    }

    /** 结构 id → 卡片图标：StructureIconMap 命中则用，否则 Items.MAP 占位。 */
    public static ItemStack structureIcon(String id) {
        // A miss in StructureIconMap comes back as an empty stack and is shown as a map item.
        ItemStack hit = StructureIconMap.iconOf(id);
        return hit.isEmpty() ? new ItemStack(Items.MAP) : hit;
    }

    /** 外部注入的模组结构资源 id：并入 structures() 与诊断，但不进 STRUCTURE_IDS_CACHE。 */
    private static final Set<String> MOD_STRUCTURE_IDS = new LinkedHashSet<>();

    /** 追加模组结构资源 id 并失效图鉴缓存（结构 id 缓存与群系反查不受影响，区别于 clearSession）。 */
    public static void addModStructures(java.util.Collection<String> ids) {
        // Only the entry-list cache is dropped, so the next entries() call rebuilds with the added
        // ids; ids already present are ignored by the set.
        if (ids == null) return;
        synchronized (MOD_STRUCTURE_IDS) {
            MOD_STRUCTURE_IDS.addAll(ids);
        }
        cached = null;
        cachedLang = null;
        REV++;
    }

    /** 世界会话结束清空图鉴缓存与增量结构集。 */
    public static void clearSession() {
        // Also drops the structure id cache and the reverse biome index. The spawn maps and
        // creature info are not cleared here, but the next entries() call clears them because the
        // entry cache is now null.
        synchronized (MOD_STRUCTURE_IDS) {
            MOD_STRUCTURE_IDS.clear();
        }
        cached = null;
        cachedLang = null;
        STRUCTURE_IDS_CACHE = null;
        STRUCTURE_IDS_LEVEL = null;
        BIOME_STRUCTURES = null;
        REV++;
    }

    /** 原版结构用 gui 语义键取名；其余结构（注册表/资源/模组）按 structureName 取名，按 id 去重。 */
    private static List<CodexEntry> structures() {
        List<CodexEntry> out = new ArrayList<>();
        // Vanilla structures come first and use the GUI name key, which I18n returns unchanged
        // when no translation exists. Registry, resource and mod ids follow, named by
        // structureName, and duplicates are removed by exact id string.
        String hint = I18n.get("gui.lazy_enough_items.codex.vanilla.structure_hint");
        Set<String> added = new LinkedHashSet<>();
        for (String sid : VANILLA_STRUCTURES) {
            added.add(sid);
            int c = sid.indexOf(':');
            String shortName = c < 0 ? sid : sid.substring(c + 1);
            String name = I18n.get("gui.lazy_enough_items.codex.vanilla.structure_" + shortName);
            out.add(new CodexEntry(sid, name, CodexCategory.STRUCTURES.key(), structureIcon(sid),
                    null, null, true, false, false, catName(CodexCategory.STRUCTURES), null, null, hint));
        }
        Set<String> extra = new LinkedHashSet<>(structureIds());
        synchronized (MOD_STRUCTURE_IDS) {
            extra.addAll(MOD_STRUCTURE_IDS);
        }
        for (String sid : extra) {
            if (!added.add(sid)) continue;
            out.add(new CodexEntry(sid, structureName(sid), CodexCategory.STRUCTURES.key(), structureIcon(sid),
                    null, null, true, false, false, catName(CodexCategory.STRUCTURES), null, null, hint));
        }
        return out;
    }

    /** 解析给定 loot_table，按权重降序取前 limit 个掉落摘要；出错时返回已收集部分。 */
    public static List<DropInfo> lootSummary(Minecraft mc, ResourceLocation tableId, int limit) {
        // Same JSON pipeline as lootDrops but without the reflective registry fallback or the
        // nine-item limit; null arguments or a limit of zero or less give an empty list.
        List<DropInfo> out = new ArrayList<>();
        try {
            if (mc == null || tableId == null || limit <= 0) return out;
            Map<Item, DropRaw> weights = new HashMap<>();
            collectLootJson(mc, tableId, weights, 0);
            weights.entrySet().stream()
                    .sorted((a, b) -> Integer.compare(b.getValue().weight(), a.getValue().weight()))
                    .limit(limit)
                    .forEach(en -> out.add(new DropInfo(new ItemStack(en.getKey()).getHoverName().getString(),
                            new ItemStack(en.getKey()), en.getValue().weight(), en.getValue().min(), en.getValue().max(),
                            en.getValue().playerOnly(), en.getValue().note())));
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Every loot table id found by the classpath scan, filtered by prefix on each call. Filled
     * once and never reset.
     */
    private static Set<ResourceLocation> CLASSPATH_LOOT_TABLE_IDS = null;

    /**
     * 战利品表显示名：先查显式覆写键，再按末段/全路径查结构名，再去掉末段首个下划线前缀查 chests/ 覆写，
     * 都没有才回退 prettify。
     */
    public static String lootTableDisplayName(String tableId) {
        // Tries an explicit language key first, then a structure name for the last path segment
        // and for the whole path, always in the minecraft namespace. Next it removes the last
        // segment's first underscore prefix and tries chests/<rest>:
        // "minecraft:chests/village/village_armorer" tries "chests/armorer". It prettifies the
        // path only if every lookup misses.
        if (tableId == null || tableId.isEmpty()) return "";
        ResourceLocation rl = ResourceLocation.tryParse(tableId);
        String ns = rl == null ? "minecraft" : rl.getNamespace();
        String path = rl == null ? tableId : rl.getPath();

        String explicit = lootTableLangName(ns, path);
        if (explicit != null) return explicit;

        // lastIndexOf returns -1 when there is no '/', so the last segment is then the whole path.
        String last = path.substring(path.lastIndexOf('/') + 1);
        for (String candidate : new String[]{last, path}) {
            String s = structureLangName("minecraft:" + candidate);
            if (s != null) return s;
        }
        int us = last.indexOf('_');
        if (us > 0) {
            String tail = last.substring(us + 1);
            String t = lootTableLangName("minecraft", "chests/" + tail);
            if (t != null) return t;
        }
        return LeiLang.prettifyToken(path);
    }

    /** 显式覆写：语言键 gui.lazy_enough_items.codex.loot_table.<命名空间>.<路径，/ 换成 .>。 */
    private static String lootTableLangName(String ns, String path) {
        // For namespace "minecraft" and path "chests/simple_dungeon" the key is
        // "gui.lazy_enough_items.codex.loot_table.minecraft.chests.simple_dungeon".
        String key = "gui.lazy_enough_items.codex.loot_table." + ns + "." + path.replace('/', '.');
        return LeiLang.getOrNull(key);
    }

    private static String stripTableDir(String path) {
        if (path == null) return "";
        // "loot_table/chests/x.json" becomes "chests/x"; other paths lose only a trailing ".json".
        String p = path.startsWith("loot_table/") ? path.substring("loot_table/".length()) : path;
        return p.endsWith(".json") ? p.substring(0, p.length() - ".json".length()) : p;
    }

    /**
     * 列举匹配前缀的战利品表 id：先读单人服务端资源管理器，无结果再读其可重载注册表，
     * 仍无结果才扫 classpath（扫描结果缓存）。
     */
    public static List<ResourceLocation> lootTableIds(Minecraft mc, String pathPrefix) {
        // Prefixes are matched against the path inside loot_table, so "chests/" matches
        // "minecraft:chests/simple_dungeon". Each later source is read only when the earlier ones
        // found nothing. Without a singleplayer server the lookup goes straight to the cached
        // classpath scan.
        List<ResourceLocation> out = new ArrayList<>();
        if (mc == null || pathPrefix == null || pathPrefix.isEmpty()) return out;
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        try {
            var server = mc.getSingleplayerServer();
            if (server != null) {
                for (ResourceLocation rl : server.getResourceManager()
                        .listResources("loot_table", r -> r != null && stripTableDir(r.getPath()).startsWith(pathPrefix))
                        .keySet()) {
                    ids.add(ResourceLocation.fromNamespaceAndPath(rl.getNamespace(), stripTableDir(rl.getPath())));
                }
            }
        } catch (Exception ignored) {}
        if (ids.isEmpty()) {
            try {
                var server = mc.getSingleplayerServer();
                if (server != null) {
                    // When the server's resource listing is empty, the ids are taken from the loot
                    // table registry in the server's reloadable registries.
                    for (ResourceLocation rl : server.reloadableRegistries().get()
                            .registryOrThrow(net.minecraft.core.registries.Registries.LOOT_TABLE).keySet()) {
                        if (rl != null && rl.getPath().startsWith(pathPrefix)) ids.add(rl);
                    }
                }
            } catch (Exception ignored) {}
        }
        if (ids.isEmpty()) {
            if (CLASSPATH_LOOT_TABLE_IDS == null) {
                Set<ResourceLocation> found = new LinkedHashSet<>();
                scanClasspathDataRoots(found);
                CLASSPATH_LOOT_TABLE_IDS = found;
            }
            for (ResourceLocation rl : CLASSPATH_LOOT_TABLE_IDS) {
                if (rl != null && rl.getPath().startsWith(pathPrefix)) ids.add(rl);
            }
        }
        out.addAll(ids);
        out.sort(Comparator.comparing(ResourceLocation::toString));
        return out;
    }

    /** classpath 兜底：扫所有 data/ 根下的 loot_table json，目录与 jar 两种形态。 */
    private static void scanClasspathDataRoots(Set<ResourceLocation> out) {
        try {
            ClassLoader cl = VanillaCodexData.class.getClassLoader();
            Enumeration<URL> urls = cl.getResources("data");
            while (urls.hasMoreElements()) scanDataRoot(urls.nextElement(), out);
        } catch (Exception ignored) {}
    }

    private static void scanDataRoot(URL url, Set<ResourceLocation> out) {
        // 优先按 Path 解析；URL 转不成 Path 时再手工拆出文件路径
        try {
            // Works directly for directory roots; a jar URL normally throws here and continues
            // with the manual parsing below.
            scanDataDir(Path.of(url.toURI()), out);
            return;
        } catch (Exception | LinkageError ignored) {}

        try {
            String spec = url.toExternalForm();
            int bang = spec.indexOf("!/");
            // For "jar:file:/x/mod.jar!/data", head is "jar:file:/x/mod.jar", the protocol is
            // "jar" and rest becomes "/x/mod.jar" once "file:" is removed.
            String head = bang >= 0 ? spec.substring(0, bang) : spec;
            int colon = head.indexOf(':');
            String proto = colon > 0 ? head.substring(0, colon).toLowerCase(Locale.ROOT) : "file";
            String rest = colon > 0 ? head.substring(colon + 1) : head;
            if ("file".equals(proto)) {
                scanDataDir(Path.of(URI.create(head)), out);
                return;
            }
            if (rest.startsWith("file:")) rest = rest.substring("file:".length());
            String path = rest.replaceAll("%23\\d+$", ""); // 嵌套 jar 分隔符 #<n>
            // '+' is escaped before decoding so URLDecoder keeps it as a literal plus instead of
            // turning it into a space.
            path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
            // A Windows path such as "/C:/mods/a.jar" loses its leading slash so File reads it as
            // a drive path.
            if (path.matches("^/[A-Za-z]:.*")) path = path.substring(1);
            File file = new File(path);
            if (file.isDirectory()) scanDataDir(file.toPath(), out);
            else if (file.isFile()) scanDataJar(file, out);
        } catch (Exception ignored) {}
    }

    private static void scanDataJar(File jar, Set<ResourceLocation> out) {
        try (JarFile jf = new JarFile(jar)) {
            Enumeration<JarEntry> en = jf.entries();
            while (en.hasMoreElements()) {
                String name = en.nextElement().getName();
                if (!name.startsWith("data/")) continue;
                // Entry names are passed relative to "data/", as "<ns>/loot_table/<path>.json".
                ResourceLocation rl = tableIdOfDataRel(name.substring("data/".length()));
                if (rl != null) out.add(rl);
            }
        } catch (Exception ignored) {}
    }

    private static void scanDataDir(Path dataRoot, Set<ResourceLocation> out) {
        try {
            if (!Files.isDirectory(dataRoot)) return;
            try (Stream<Path> walk = Files.walk(dataRoot)) {
                for (Path p : walk.toList()) {
                    if (!Files.isRegularFile(p)) continue;
                    // The relative path has the same "<ns>/loot_table/..." shape as jar entries
                    // after "data/", with separators turned into '/'.
                    String rel = dataRoot.relativize(p).toString().replace('\\', '/');
                    ResourceLocation rl = tableIdOfDataRel(rel);
                    if (rl != null) out.add(rl);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * "minecraft/loot_table/chests/simple_dungeon.json" gives "minecraft:chests/simple_dungeon".
     * The first segment is the namespace, and any folders between it and "/loot_table/" are not
     * part of the id; non-JSON files and paths without a loot_table folder give null.
     */
    private static ResourceLocation tableIdOfDataRel(String rel) {
        if (rel == null) return null;
        if (!rel.endsWith(".json")) return null;
        int marker = rel.indexOf("/loot_table/");
        int nsEnd = rel.indexOf('/');
        if (marker < 0 || nsEnd < 0 || nsEnd > marker) return null;
        return ResourceLocation.tryParse(rel.substring(0, nsEnd) + ":"
                + rel.substring(marker + "/loot_table/".length(), rel.length() - ".json".length()));
    }

    private VanillaCodexData() {}
}

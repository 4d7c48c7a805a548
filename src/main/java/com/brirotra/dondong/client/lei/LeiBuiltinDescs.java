/*
 * Builds default description lists for potions, effects, foods, biomes, structures, entity types
 * and advancements from bundled JSON tables. It merges them over the enchantment defaults and
 * hands the combined map to LeiMetaApi.replaceDefaults. Each table is parsed once by load and
 * parse and cached per resource path. The table method then projects every row to the current
 * language on each call, so a language switch needs no re-parse. Most categories keep only keys
 * present in the matching registry, read from the client level with a server fallback, and log
 * table keys the registry lacks. Foods and advancements mix handwritten rows with generated text,
 * and failures reading resources, registries or the advancement tree are logged and become empty
 * or null results.
 */
package com.brirotra.dondong.client.lei;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.lei.api.LeiMetaApi;
import com.brirotra.dondong.lei.data.ItemRef;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * 模组内置类别描述：药水 / 效果 / 食物 / 群系 / 结构 / 生物 / 进度，每类一张外置表（见各 *_FILE 常量）：
 * <pre>{"key": {"zh_cn": "中文", "en_us": "English"}, ...}</pre>
 * 运行时按当前语种（{@link LeiEnchantMeta#langCode()}）取一列，缺则回退另一列。
 * 大多数类别只收当前注册表里有的键，表里写了却没注册的键只进诊断日志。
 *
 * <p><b>食物是“手写 + 自动补全”的合成表</b>：
 * <ul>
 *   <li>表内手写的食物描述优先</li>
 *   <li>表里没有的可食物品：由其 FOOD 组件的效果，拼接 {@code effect_desc.json} 里的效果描述自动生成</li>
 * </ul>
 *
 * <p>输出并入附魔默认表（见 {@link #replace}），整表交给 {@link LeiMetaApi#replaceDefaults}。
 */
final class LeiBuiltinDescs {

    /**
     * Paths start with a slash, so Class.getResourceAsStream resolves them from the classpath root
     * rather than relative to this class's package.
     */
    static final String POTION_FILE = "/assets/lazy_enough_items/lei/potion_desc.json";
    static final String FOOD_FILE = "/assets/lazy_enough_items/lei/food_desc.json";
    static final String EFFECT_FILE = "/assets/lazy_enough_items/lei/effect_desc.json";
    static final String BIOME_FILE = "/assets/lazy_enough_items/lei/biome_desc.json";
    static final String STRUCTURE_FILE = "/assets/lazy_enough_items/lei/structure_desc.json";
    static final String ENTITY_FILE = "/assets/lazy_enough_items/lei/entity_desc.json";
    static final String ADVANCEMENT_FILE = "/assets/lazy_enough_items/lei/advancement_desc.json";

    /** 语言键前缀。 */
    private static final String KEY = "gui.lazy_enough_items.codex.gameplay.";

    /** 资源整表缓存（懒读）。 */
    private static final Map<String, Map<String, Map<String, String>>> TABLES = new ConcurrentHashMap<>();

    /** 已报告过的加载失败原因（封顶，只报前 16 条）。 */
    private static final Set<String> DEGRADED = new LinkedHashSet<>();

    /**
     * Static-only holder; the private constructor blocks instantiation.
     */
    private LeiBuiltinDescs() {
    }

    /**
     * 覆盖并入：{@code enchantDefaults} 的副本并入各类内置描述（同键后者覆盖），
     * 再整表交给 {@link LeiMetaApi#replaceDefaults}。
     */
    static void replace(Map<ItemRef, List<String>> enchantDefaults) {
        // The copy leaves the caller's map untouched. Each later putAll replaces equal keys, so
        // any built-in category entry wins over an enchantment default, and among categories the
        // one merged last wins.
        Map<ItemRef, List<String>> all = new LinkedHashMap<>(enchantDefaults);
        all.putAll(potionDefaults());
        all.putAll(effectDefaults());
        all.putAll(foodDefaults());
        all.putAll(biomeDefaults());
        all.putAll(structureDefaults());
        all.putAll(entityDefaults());
        all.putAll(advancementDefaults());
        LeiMetaApi.replaceDefaults(all);
    }

    /**
     * 生物域：键 = 实体类型 id，只收实体类型注册表里有的条目。
     */
    static Map<ItemRef, List<String>> entityDefaults() {
        Map<ItemRef, List<String>> out = new LinkedHashMap<>();
        // rows is the language-projected table, so a row whose zh_cn and en_us columns are both
        // blank or absent is already missing here.
        Map<String, String> rows = table(ENTITY_FILE);
        Set<String> known = new LinkedHashSet<>();
        // The entity registry comes from BuiltInRegistries, so unlike biomes and structures there
        // is no null-registry branch.
        for (net.minecraft.resources.ResourceLocation id : BuiltInRegistries.ENTITY_TYPE.keySet()) {
            known.add(id.toString());
        }
        List<String> extra = new ArrayList<>();
        // The check runs over the raw load result rather than rows, so an unregistered key is
        // reported even when its text columns are all blank.
        for (String key : load(ENTITY_FILE).keySet()) {
            if (!known.contains(key)) {
                extra.add(key);
            }
        }
        for (Map.Entry<String, String> e : rows.entrySet()) {
            String text = e.getValue();
            if (known.contains(e.getKey()) && text != null && !text.isBlank()) {
                // Only registered keys with non-blank text are emitted, trimmed, under an
                // entity-prefixed ItemRef.
                out.put(ItemRef.of("entity:" + e.getKey()), List.of(text.trim()));
            }
        }
        // The suffix is the empty string when every table key is registered, so the log line then
        // ends after the count.
        LeiDiag.info("[LEI诊断] 内置生物描述：覆盖 {}/{} 只生物{}",
                out.size(), known.size(),
                extra.isEmpty() ? ""
                        : String.format("｜表里有而注册表没有 %d 个：%s",
                                extra.size(), String.join("、", extra)));
        return out;
    }

    /**
     * 进度域：有游戏内进度树时，表内手写优先，否则用游戏内原版描述；
     * 没有进度树时按表全收。
     */
    static Map<ItemRef, List<String>> advancementDefaults() {
        Map<ItemRef, List<String>> out = new LinkedHashMap<>();
        Map<String, String> rows = table(ADVANCEMENT_FILE);
        // A null here covers no connection, no tree, a tree with no displayable advancements, and
        // any exception while reading it.
        Map<String, String> game = advancementDescriptions();
        if (game == null) {
            // 无进度树：按表全收。
            for (Map.Entry<String, String> e : rows.entrySet()) {
                String text = e.getValue();
                if (text != null && !text.isBlank()) {
                    // Advancement text goes through oneLine, so line breaks in the table become
                    // spaces; the other categories only trim.
                    out.put(ItemRef.of("advancement:" + e.getKey()), List.of(oneLine(text)));
                }
            }
            LeiDiag.info("[LEI诊断] 内置进度描述：表内 {} 条（客机无进度树，游戏内原版描述这一级未铺）", out.size());
            return out;
        }
        // 表里有而进度树没有的键，只用于诊断。
        List<String> extra = new ArrayList<>();
        // Diagnostics again use the raw table, so keys with blank text that the tree lacks are
        // still listed.
        for (String key : load(ADVANCEMENT_FILE).keySet()) {
            if (!game.containsKey(key)) {
                extra.add(key);
            }
        }
        int hand = 0;
        int auto = 0;
        // The loop runs over the tree, not the table. If the tree holds a and b and the table
        // holds a and c, then a takes table text (hand 1), b takes game text (auto 1), and c only
        // appears in the extra list.
        for (Map.Entry<String, String> e : game.entrySet()) {
            // 表内手写优先，否则用游戏内原版描述
            String text = rows.get(e.getKey());
            if (text != null && !text.isBlank()) {
                hand++;
            } else {
                text = e.getValue(); // 游戏内原版描述
                // auto is counted before the blank check, so an advancement whose in-game
                // description is also blank still adds to auto but writes no entry.
                auto++;
            }
            if (text != null && !text.isBlank()) {
                out.put(ItemRef.of("advancement:" + e.getKey()), List.of(oneLine(text)));
            }
        }
        LeiDiag.info("[LEI诊断] 内置进度描述：表外 {} 条改用游戏内原版描述（表内覆盖 {} 条 / 进度树 {} 条）{}",
                auto, hand, game.size(),
                extra.isEmpty() ? ""
                        : String.format("｜表里有而进度树没有 %d 个：%s",
                                extra.size(), String.join("、", extra)));
        return out;
    }

    /** 从客户端进度树读取带展示信息的进度描述（id → 描述）；取不到或为空时返回 null。 */
    private static Map<String, String> advancementDescriptions() {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Each step of the connection chain is checked, so a menu screen with no server
            // connection takes the table-only path in the caller.
            if (mc == null || mc.getConnection() == null || mc.getConnection().getAdvancements() == null) {
                return null;
            }
            AdvancementTree tree = mc.getConnection().getAdvancements().getTree();
            if (tree == null) {
                return null;
            }
            Map<String, String> out = new LinkedHashMap<>();
            for (AdvancementNode node : tree.nodes()) {
                // Nodes lacking a holder, id or advancement are skipped. Advancements without
                // display info have no description and are also left out.
                if (node != null && node.holder() != null && node.holder().id() != null && node.advancement() != null) {
                    Optional<DisplayInfo> display = node.advancement().display();
                    if (display.isPresent()) {
                        out.put(node.holder().id().toString(), display.get().getDescription().getString());
                    }
                }
            }
            // An empty result is turned into null so the caller falls back to taking every table
            // row.
            return out.isEmpty() ? null : out;
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 进度游戏内描述读取失败（整级返回 null）: {}", t.toString());
            return null;
        }
    }

    /** 把描述收成单行。 */
    private static String oneLine(String text) {
        // Each CR and LF becomes one space and only the ends are trimmed, so "A\r\nB\n" becomes "A
        // B" with two inner spaces kept.
        return text == null ? "" : text.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /** 自动食物描述：拼接食物各效果在效果表里的描述。 */
    private static String autoFoodDesc(FoodProperties food) {
        // Effect text comes from the same language-projected effect table that effectDefaults
        // uses.
        Map<String, String> effects = table(EFFECT_FILE);
        List<String> clauses = new ArrayList<>();
        for (FoodProperties.PossibleEffect possible : food.effects()) {
            MobEffectInstance inst = possible.effect();
            if (inst == null) {
                continue;
            }
            // The effect id is taken from the holder's registry key. A holder without a key gives
            // null, and that effect adds no clause.
            String id = inst.getEffect().unwrapKey()
                    .map(k -> k.location().toString()).orElse(null);
            String text = id == null ? null : effects.get(id);
            if (text != null && !text.isBlank()) {
                clauses.add(text.trim());
            }
        }
        // With two effects that both have table text, the result is "descA · descB", using the
        // localized separator with " · " passed as the fallback. With no matching effects the
        // result is "" and foodDefaults drops the item.
        return String.join(LeiLang.getOr(KEY + "food_desc_auto_fx_join", " · "), clauses);
    }

    /** 该表在当前语种下取到文本的条目数。 */
    static int size(String resource) {
        // Counts rows that yield text in either language column, not the raw rows parsed from the
        // file.
        return table(resource).size();
    }

    /** 按当前语种取每行的一列，缺则回退另一列。 */
    private static Map<String, String> table(String resource) {
        Map<String, Map<String, String>> raw = load(resource);
        Map<String, String> out = new LinkedHashMap<>();
        // The language is read on every call while the parsed rows stay cached, so a language
        // change takes effect on the next build.
        boolean zh = LeiEnchantMeta.isChinese(LeiEnchantMeta.langCode());
        for (Map.Entry<String, Map<String, String>> e : raw.entrySet()) {
            // The preferred column is zh_cn for Chinese and en_us otherwise. For example
            // {"en_us":"Hot"} under Chinese falls back and yields "Hot".
            String value = pick(e.getValue(), zh ? "zh_cn" : "en_us");
            if (value == null) {
                value = pick(e.getValue(), zh ? "en_us" : "zh_cn"); // 缺省回退另一列
            }
            if (value != null) {
                out.put(e.getKey(), value);
            }
        }
        return out;
    }

    private static String pick(Map<String, String> row, String key) {
        String value = row == null ? null : row.get(key);
        // A blank value counts as missing, so an empty zh_cn cell still triggers the en_us
        // fallback.
        return value == null || value.isBlank() ? null : value;
    }

    /** 读取资源表（带缓存）。 */
    private static Map<String, Map<String, String>> load(String resource) {
        // Whatever parse returns is cached, including an empty or partial map from a missing or
        // broken resource, so that resource is not read again.
        Map<String, Map<String, String>> cached = TABLES.get(resource);
        if (cached != null) {
            return cached;
        }
        Map<String, Map<String, String>> parsed = parse(resource);
        TABLES.put(resource, parsed);
        return parsed;
    }

    /** 解析资源表：顶层对象的每个对象值成为一行，行内只收原始值。 */
    private static Map<String, Map<String, String>> parse(String resource) {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        try {
            // try-with-resources closes the stream on every return path, including the early
            // returns inside it.
            try (InputStream in = LeiBuiltinDescs.class.getResourceAsStream(resource)) {
                if (in == null) {
                    LazyEnoughItems.LOGGER.warn("[LEI] 内置描述资源缺失: {}", resource);
                    return out;
                }
                // The whole resource is read into memory and decoded as UTF-8 before parsing.
                JsonElement root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (root == null || !root.isJsonObject()) {
                    LazyEnoughItems.LOGGER.warn("[LEI降级] 内置描述顶层不是对象（已跳过）: {}", resource);
                    return out;
                }
                // Top-level values that are not objects are skipped. Inside a row only primitives
                // are kept, so numbers and booleans become their string form, while nulls, arrays
                // and nested objects are dropped.
                for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                    JsonElement value = e.getValue();
                    if (value != null && value.isJsonObject()) {
                        Map<String, String> row = new LinkedHashMap<>();
                        for (Map.Entry<String, JsonElement> f : value.getAsJsonObject().entrySet()) {
                            JsonElement text = f.getValue();
                            if (text != null && text.isJsonPrimitive()) {
                                row.put(f.getKey(), text.getAsString());
                            }
                        }
                        out.put(e.getKey(), row);
                    }
                }
                LazyEnoughItems.LOGGER.info("[LEI] 内置描述已载入 {} 条：{}", out.size(), resource);
            }
            return out;
        } catch (Throwable t) {
            // The dedup key joins the resource path, the exception class and its message, so the
            // same failure on the same file is logged once.
            String key = resource + " | " + t.getClass().getName() + ":" + t.getMessage();
            synchronized (DEGRADED) {
                // The size test comes first, so once 16 distinct failures are stored, new ones are
                // neither recorded nor logged. The lock guards the non-thread-safe LinkedHashSet.
                if (DEGRADED.size() < 16 && DEGRADED.add(key)) {
                    LazyEnoughItems.LOGGER.warn("[LEI降级] 内置描述加载失败（已跳过）: {}", key);
                }
            }
        }
        // After a caught failure the rows parsed before it are returned, and load caches them.
        return out;
    }

    /** 效果描述：键 = {@code effect:} 加效果 id，只收效果注册表里有的效果。 */
    static Map<ItemRef, List<String>> effectDefaults() {
        Map<ItemRef, List<String>> out = new LinkedHashMap<>();
        Map<String, String> rows = table(EFFECT_FILE);
        Registry<MobEffect> registry = effectRegistry();
        // A missing effect registry returns an empty map without the coverage log.
        if (registry == null) {
            return out;
        }
        List<String> missing = new ArrayList<>(); // 既无表内描述也无模组自给说明的效果
        int total = 0;
        // Every registered effect is considered, not only those in the table, so effects from
        // other mods can still get text from their own language key.
        for (MobEffect effect : registry) {
            ResourceLocation id = registry.getKey(effect);
            if (id == null) {
                continue;
            }
            total++;
            String text = effectDesc(effect, id, rows);
            if (text != null && !text.isBlank()) {
                // Effects use the two-argument ItemRef constructor with an empty second part, as
                // potions and foods do.
                out.put(new ItemRef("effect:" + id, ""), List.of(text.trim()));
            } else {
                // Missing entries read as id plus display name in parentheses, e.g.
                // "ns:path(Name)", so the log shows which effects still need text.
                missing.add(id + "(" + effect.getDisplayName().getString() + ")");
            }
        }
        LeiDiag.info("[LEI诊断] 内置效果描述：覆盖 {}/{} 个效果{}",
                out.size(), total,
                missing.isEmpty() ? ""
                        : String.format("｜模组未提供说明 %d 个（列全，供以后补）%s",
                                missing.size(), String.join("、", missing)));
        return out;
    }

    /** 效果说明取词：表内描述优先，其次模组自给说明（本地化键 {@code effect.<ns>.<path>.description}）。 */
    private static String effectDesc(MobEffect effect, ResourceLocation id, Map<String, String> rows) {
        // The table wins over the language key. Only when the table text is absent or blank is the
        // language key tried.
        String builtin = rows.get(id.toString());
        if (builtin != null && !builtin.isBlank()) {
            return builtin.trim();
        }
        // For id ns:path the key is "effect.ns.path.description"; a null or blank lookup gives
        // null.
        String own = LeiLang.getOrNull("effect." + id.getNamespace() + "." + id.getPath() + ".description");
        return own != null && !own.isBlank() ? own.trim() : null;
    }

    /**
     * 效果注册表：优先客户端世界的注册表，取不到时回退服务端。
     */
    private static Registry<MobEffect> effectRegistry() {
        try {
            // The client level is null outside a world, which goes straight to the server
            // fallback.
            net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
            if (level != null) {
                Registry<MobEffect> local = level.registryAccess()
                        .registryOrThrow(net.minecraft.core.registries.Registries.MOB_EFFECT);
                // registryOrThrow throws when the registry is absent. The catch logs it and moves
                // on to the server attempt, so the null test is a guard only.
                if (local != null) {
                    return local;
                }
            }
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 效果注册表（客机）读取失败，回退服务端: {}", t.toString());
        }
        try {
            // A null server registry access ends with null, and the caller then returns an empty
            // effect map.
            net.minecraft.core.RegistryAccess access = LeiNativeMetaSource.serverRegistryAccess();
            return access == null ? null : access.registryOrThrow(net.minecraft.core.registries.Registries.MOB_EFFECT);
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 效果注册表（服务端）读取失败: {}", t.toString());
            return null;
        }
    }

    /**
     * 群系描述：键 = {@code biome:} 加群系 id，只收群系注册表里有的条目；
     * 表里有而注册表没有的键只进诊断日志。
     */
    static Map<ItemRef, List<String>> biomeDefaults() {
        Map<ItemRef, List<String>> out = new LinkedHashMap<>();
        Map<String, String> rows = table(BIOME_FILE);
        // A null biome registry yields no biome entries at all, unlike structures, which fall back
        // to the whole table.
        Registry<Biome> registry = biomeRegistry();
        if (registry == null) {
            return out;
        }
        Set<String> known = new LinkedHashSet<>();
        for (ResourceLocation id : registry.keySet()) {
            known.add(id.toString());
        }
        List<String> extra = new ArrayList<>(); // 表里有而注册表没有
        // Same diagnostic rule as entities: raw table keys the registry lacks are listed, whatever
        // their text.
        for (String key : load(BIOME_FILE).keySet()) {
            if (!known.contains(key)) {
                extra.add(key);
            }
        }
        for (Map.Entry<String, String> e : rows.entrySet()) {
            String text = e.getValue();
            if (known.contains(e.getKey()) && text != null && !text.isBlank()) {
                out.put(ItemRef.of("biome:" + e.getKey()), List.of(text.trim()));
            }
        }
        LeiDiag.info("[LEI诊断] 内置群系描述：覆盖 {}/{} 个群系{}",
                out.size(), known.size(),
                extra.isEmpty() ? ""
                        : String.format("｜表里有而注册表没有 %d 个：%s",
                                extra.size(), String.join("、", extra)));
        return out;
    }

    /**
     * 结构描述：键 = {@code structure:} 加结构 id；有结构注册表时只收注册表里有的条目，
     * 没有时按表全收。
     */
    static Map<ItemRef, List<String>> structureDefaults() {
        Map<ItemRef, List<String>> out = new LinkedHashMap<>();
        Map<String, String> rows = table(STRUCTURE_FILE);
        Registry<Structure> registry = structureRegistry();
        // Without a structure registry nothing can be checked, so every non-blank row is accepted
        // under its table key as given.
        if (registry == null) {
            // 无结构注册表：按表全收。
            for (Map.Entry<String, String> e : rows.entrySet()) {
                String text = e.getValue();
                if (text != null && !text.isBlank()) {
                    out.put(ItemRef.of("structure:" + e.getKey()), List.of(text.trim()));
                }
            }
            LeiDiag.info("[LEI诊断] 内置结构描述：覆盖 {} 条（客机无结构注册表，按表全收）", out.size());
            return out;
        }
        Set<String> known = new LinkedHashSet<>();
        for (ResourceLocation id : registry.keySet()) {
            known.add(id.toString());
        }
        List<String> extra = new ArrayList<>(); // 表里有而注册表没有
        // When a registry exists, the same registered-only filter and extra-key log as for biomes
        // and entities apply.
        for (String key : load(STRUCTURE_FILE).keySet()) {
            if (!known.contains(key)) {
                extra.add(key);
            }
        }
        for (Map.Entry<String, String> e : rows.entrySet()) {
            String text = e.getValue();
            if (known.contains(e.getKey()) && text != null && !text.isBlank()) {
                out.put(ItemRef.of("structure:" + e.getKey()), List.of(text.trim()));
            }
        }
        LeiDiag.info("[LEI诊断] 内置结构描述：覆盖 {}/{} 个结构{}",
                out.size(), known.size(),
                extra.isEmpty() ? ""
                        : String.format("｜表里有而注册表没有 %d 个：%s",
                                extra.size(), String.join("、", extra)));
        return out;
    }

    /**
     * 结构注册表：优先客户端世界的注册表，取不到时回退服务端。
     */
    private static Registry<Structure> structureRegistry() {
        try {
            // Same client-then-server lookup as effectRegistry, with the same handling of
            // exceptions and nulls.
            net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
            if (level != null) {
                Registry<Structure> local = level.registryAccess()
                        .registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE);
                if (local != null) {
                    return local;
                }
            }
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 结构注册表（客机）读取失败，回退服务端: {}", t.toString());
        }
        try {
            net.minecraft.core.RegistryAccess access = LeiNativeMetaSource.serverRegistryAccess();
            return access == null ? null : access.registryOrThrow(net.minecraft.core.registries.Registries.STRUCTURE);
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 结构注册表（服务端）读取失败: {}", t.toString());
            return null;
        }
    }

    /** 群系注册表：优先客户端世界的注册表，取不到时回退服务端。 */
    private static Registry<Biome> biomeRegistry() {
        // Same client-then-server lookup as effectRegistry, with the same handling of exceptions
        // and nulls.
        try {
            net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
            if (level != null) {
                Registry<Biome> local = level.registryAccess()
                        .registryOrThrow(net.minecraft.core.registries.Registries.BIOME);
                if (local != null) {
                    return local;
                }
            }
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 群系注册表（客机）读取失败，回退服务端: {}", t.toString());
        }
        try {
            net.minecraft.core.RegistryAccess access = LeiNativeMetaSource.serverRegistryAccess();
            return access == null ? null : access.registryOrThrow(net.minecraft.core.registries.Registries.BIOME);
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 群系注册表（服务端）读取失败: {}", t.toString());
            return null;
        }
    }

    /**
     * 药水描述：键 = {@code potion:} 加药水 id，只收药水注册表里有的条目。
     */
    static Map<ItemRef, List<String>> potionDefaults() {
        Map<ItemRef, List<String>> out = new LinkedHashMap<>();
        Map<String, String> rows = table(POTION_FILE);
        // A null potion registry returns an empty map, and this category writes no diagnostic line
        // in any case.
        Registry<Potion> registry = LeiPotionMeta.registry();
        if (registry == null) {
            return out;
        }
        // The loop runs over registry keys, so table rows for unregistered potions are dropped
        // without being listed.
        for (ResourceLocation id : registry.keySet()) {
            String text = rows.get(id.toString());
            if (text != null && !text.isBlank()) {
                out.put(new ItemRef("potion:" + id, ""), List.of(text.trim()));
            }
        }
        return out;
    }

    /**
     * 食物描述：键 = {@code item:} 加物品 id；表内手写优先，其余由 FOOD 组件的效果自动生成。
     */
    static Map<ItemRef, List<String>> foodDefaults() {
        Map<ItemRef, List<String>> out = new LinkedHashMap<>();
        Map<String, String> rows = table(FOOD_FILE);
        int hand = 0; // 手写描述
        int auto = 0; // 自动补全
        // 食物 = 带 FOOD 组件的物品
        for (Item item : BuiltInRegistries.ITEM) {
            // Air is skipped before building a stack from it.
            if (item == net.minecraft.world.item.Items.AIR) {
                continue;
            }
            // A fresh stack carries the item's default components. An item with no FOOD component
            // is not treated as food.
            ItemStack stack = new ItemStack(item);
            FoodProperties food = stack.get(DataComponents.FOOD);
            if (food == null) {
                continue;
            }
            net.minecraft.resources.ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            // String.valueOf turns a null id into the text "null" instead of throwing, and that
            // key simply finds no row.
            String text = rows.get(String.valueOf(id)); // 手写优先
            if (text != null && !text.isBlank()) {
                hand++;
            } else { // 自动补全
                // Items with no handwritten text get the joined effect descriptions. Food with no
                // effects, or with effects that have no table text, yields "".
                text = autoFoodDesc(food);
                auto++;
            }
            // Blank generated text writes no entry but has already been counted in auto, so the
            // total can exceed out.size().
            if (text != null && !text.isBlank()) {
                out.put(new ItemRef("item:" + id, ""), List.of(text.trim()));
            }
        }
        // hand + auto is the number of food items found, while the last figure is how many
        // actually got a description.
        LeiDiag.info("[LEI诊断] 内置食物描述：{} 样食物 ⇒ 手写 {} / 自动 {} / 合计 {}",hand + auto, hand, auto, out.size());
        return out;
    }
}

/*
 * Resolves description text for the enchantments on an item stack and fills each enchantment's
 * level into its text. Lookups read the merged view from LeiMetaEngine.store() under an ItemRef
 * anchor of the form "enchantment:<id>". refresh() feeds that view two layers built from the
 * client level's enchantment registry: language-key text through LeiMetaApi.replaceLangKeys and
 * bundled JSON fallback text through LeiBuiltinDescs.replace. refresh() does nothing while there
 * is no client level, so lookups only see these layers after it has run with a world loaded. The
 * bundled table is parsed once and cached, and failures go through degrade(), which logs at most
 * 16 distinct warnings and returns null or empty values instead of throwing.
 */
package com.brirotra.dondong.client.lei;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.api.LeiTags;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.lei.api.LeiMetaApi;
import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.data.MetaEntry;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * 附魔描述层：
 *
 * <ol>
 *   <li>枚举附魔：物品 {@code DataComponents.STORED_ENCHANTMENTS}（附魔书）/
 *       {@code DataComponents.ENCHANTMENTS}（工具/盔甲）→ {附魔 id → 等级}。</li>
 *   <li>描述查找合并视图（{@link LeiMetaEngine#store()}），锚为 {@code enchantment:<id>}。</li>
 *   <li>文案渲染：描述里首个 {@code %s/%d} 填入等级 {@code fillLevel}。未命中、解析抛错、注册表不可读
 *       → {@link #descsOf} 返回 {@code List.of()}。</li>
 * </ol>
 *
 * <p>降级只进日志、不抛出，同类降级信息最多记录 16 条。
 */
public final class LeiEnchantMeta {

    /** 内置兜底描述（enchant id → {zh_cn, en_us}）。 */
    private static final String BUILTIN = "/assets/lazy_enough_items/lei/enchant_desc.json";
    /**
     * Lookup, tag queries and refresh all build anchors from this prefix, so they must agree; for
     * example minecraft:sharpness becomes "enchantment:minecraft:sharpness".
     */
    private static final String ANCHOR_PREFIX = "enchantment:";
    private static final String LANG_ZH = "zh_cn";
    private static final String LANG_EN = "en_us";

    /**
     * Holds the distinct "where | exception" keys already logged; it is guarded by synchronizing
     * on itself and is never cleared.
     */
    private static final Set<String> DEGRADED = new LinkedHashSet<>();

    /** 内置兜底全表，惰性首读、跨刷新复用。 */
    private static volatile Map<String, Map<String, String>> builtin;

    private LeiEnchantMeta() {
    }

    /**
     * Returns the first non-blank line of the merged entry, trimmed; a null id, a missing entry or
     * any exception from the store gives null.
     */
    public static String descOfResolved(ResourceLocation enchantId) {
        if (enchantId == null) {
            return null;
        }
        try {
            MetaEntry entry = LeiMetaEngine.store().get(anchorOf(enchantId));
            return firstDesc(entry);
        } catch (Throwable t) {
            degrade("合并视图查询失败", t);
            return null;
        }
    }

    public static String descOf(ResourceLocation enchantId) {
        return descOfResolved(enchantId);
    }

    /**
     * Only holders that carry a registry key can be resolved; a holder without a key yields null.
     */
    public static String descOf(Holder<Enchantment> holder) {
        if (holder == null) {
            return null;
        }
        try {
            return holder.unwrapKey()
                    .map(ResourceKey::location)
                    .map(LeiEnchantMeta::descOfResolved)
                    .orElse(null);
        } catch (Throwable t) {
            degrade("Holder 取值失败", t);
            return null;
        }
    }

    /**
     * Enchantments are visited in sorted id order, and each non-blank description has its level
     * filled in.
     */
    public static List<String> descsOf(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return List.of();
        }
        try {
            Map<ResourceLocation, Integer> levels = levelsOf(stack);
            if (levels.isEmpty()) {
                return List.of();
            }
            List<String> rows = new ArrayList<>(levels.size());
            String previous = null;
            for (Map.Entry<ResourceLocation, Integer> e : levels.entrySet()) {
                String desc = descOfResolved(e.getKey());
                if (desc == null || desc.isBlank()) {
                    continue;
                }
                String filled = fillLevel(desc, e.getValue());
                // Only the row just added is compared, so only adjacent identical rows collapse;
                // for example two enchantments sharing "Adds %s damage" both at level 2 give one
                // row, while at levels 2 and 3 they give two.
                if (filled.equals(previous)) {
                    continue;
                }
                previous = filled;
                rows.add(filled);
            }
            return rows;
        } catch (Throwable t) {
            degrade("附魔描述枚举失败", t);
            return List.of();
        }
    }

    /**
     * Collects the union of LeiTags for every enchantment anchor on the stack, in id order,
     * dropping null tags and tags that LeiNativeMetaSource reports as mirrored.
     */
    public static Set<String> carriedTags(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return Set.of();
        }
        try {
            Set<ResourceLocation> ids = levelsOf(stack).keySet();
            if (ids.isEmpty()) {
                return Set.of();
            }
            Set<String> out = new LinkedHashSet<>();
            for (ResourceLocation id : ids) {
                for (String tag : LeiTags.tagsOf(anchorOf(id))) {
                    if (tag != null && !LeiNativeMetaSource.isMirroredTag(tag)) {
                        out.add(tag);
                    }
                }
            }
            return out;
        } catch (Throwable t) {
            degrade("附魔标签枚举失败", t);
            return Set.of();
        }
    }

    public static boolean hasEnchantDescription(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        // This cheap component check skips building descriptions for stacks with neither stored
        // nor applied enchantments.
        if (!stack.has(DataComponents.STORED_ENCHANTMENTS) && !stack.has(DataComponents.ENCHANTMENTS)) {
            return false;
        }
        return !descsOf(stack).isEmpty();
    }

    /** 枚举合并到 {id → 最大等级}，按 id 排序。 */
    private static Map<ResourceLocation, Integer> levelsOf(ItemStack stack) {
        // Stored enchantments are gathered before applied ones, and the same holder keeps its
        // higher level.
        Map<Holder<Enchantment>, Integer> raw = new LinkedHashMap<>();
        collectLevels(stack.get(DataComponents.STORED_ENCHANTMENTS), raw);
        collectLevels(stack.get(DataComponents.ENCHANTMENTS), raw);
        // The TreeMap keeps ids in ResourceLocation order, merging by id again joins distinct
        // holders with the same key, and holders without a key are dropped; for example a stack
        // with stored sharpness 3 and applied sharpness 5 gives {minecraft:sharpness=5}.
        Map<ResourceLocation, Integer> out = new TreeMap<>();
        for (Map.Entry<Holder<Enchantment>, Integer> e : raw.entrySet()) {
            ResourceLocation id = e.getKey().unwrapKey().map(ResourceKey::location).orElse(null);
            if (id != null) {
                out.merge(id, e.getValue(), Math::max);
            }
        }
        return out;
    }

    private static void collectLevels(ItemEnchantments enchants, Map<Holder<Enchantment>, Integer> out) {
        // A null here means the stack lacks that component.
        if (enchants == null) {
            return;
        }
        for (Holder<Enchantment> holder : enchants.keySet()) {
            out.merge(holder, enchants.getLevel(holder), Math::max);
        }
    }

    /** 把描述里首个 {@code %s/%d} 替换为等级；无占位符原样返回。 */
    private static String fillLevel(String desc, int level) {
        if (desc == null || desc.isEmpty()) {
            return desc;
        }
        int s = desc.indexOf("%s");
        int d = desc.indexOf("%d");
        // Picks the earlier of the two placeholder indexes, or -1 when neither is present.
        int at = s < 0 ? d : (d < 0 ? s : Math.min(s, d));
        if (at < 0) {
            return desc;
        }
        // Only the first placeholder is replaced, with the level in decimal; "Deals %s extra, %d
        // max" at level 3 becomes "Deals 3 extra, %d max".
        return desc.substring(0, at) + level + desc.substring(at + 2);
    }

    /**
     * 重建附魔描述两层：
     * <ol>
     *   <li>语言键 {@code enchantment.<ns>.<path>.desc} → {@link LeiMetaApi#replaceLangKeys}。</li>
     *   <li>内置兜底 {@code enchant_desc.json} 按客户端语言取文案 → {@link LeiBuiltinDescs#replace}。</li>
     * </ol>
     * 附魔注册表不可读时不做任何事。
     */
    public static void refresh() {
        Registry<Enchantment> registry = enchantRegistry();
        // Without a registry, the layers from the previous refresh are left in place.
        if (registry == null) {
            return;
        }
        String lang = langCode();
        // The fallback is keyed by the full id string such as "minecraft:sharpness".
        Map<String, String> fallback = builtinOf(lang);
        Map<ItemRef, List<String>> langKeys = new LinkedHashMap<>();
        Map<ItemRef, List<String>> defaults = new LinkedHashMap<>();
        // Only registered enchantments get entries, so bundled rows for ids absent from the
        // registry are ignored.
        for (ResourceLocation id : registry.keySet()) {
            String text = langKeyValue(id);
            if (text != null) {
                langKeys.put(anchorOf(id), List.of(text));
            }
            String builtinText = fallback.get(id.toString());
            if (builtinText != null) {
                defaults.put(anchorOf(id), List.of(builtinText));
            }
        }
        // Each layer is replaced as a whole after the loop, so ids missing from this pass drop out
        // of it.
        LeiMetaApi.replaceLangKeys(langKeys);
        LeiBuiltinDescs.replace(defaults);
        LazyEnoughItems.LOGGER.info("[LEI] 附魔描述层（{}）：语言键 {} 条 / 内置 {} 条",
                lang, langKeys.size(), defaults.size());
    }

    private static ItemRef anchorOf(ResourceLocation enchantId) {
        return new ItemRef(ANCHOR_PREFIX + enchantId, "");
    }

    private static String firstDesc(MetaEntry entry) {
        if (entry == null) {
            return null;
        }
        for (String line : entry.desc()) {
            if (line != null && !line.isBlank()) {
                return line.trim();
            }
        }
        return null;
    }

    private static Registry<Enchantment> enchantRegistry() {
        try {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) {
                return null;
            }
            // registryOrThrow throws when the registry is absent; the catch turns that into null.
            return level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        } catch (Throwable t) {
            degrade("附魔注册表读取失败", t);
            return null;
        }
    }

    /**
     * A null, blank or failing language code falls back to en_us.
     */
    static String langCode() {
        try {
            String code = LeiLang.langCode();
            return (code == null || code.isBlank()) ? LANG_EN : code;
        } catch (Throwable t) {
            degrade("语言代码读取失败", t);
            return LANG_EN;
        }
    }

    private static String langKeyValue(ResourceLocation id) {
        // For example minecraft:sharpness gives "enchantment.minecraft.sharpness.desc".
        String key = "enchantment." + id.getNamespace() + "." + id.getPath() + ".desc";
        try {
            Language language = Language.getInstance();
            if (language == null || !language.has(key)) {
                return null;
            }
            String value = language.getOrDefault(key);
            // A value equal to the key itself is treated as untranslated.
            return (value == null || value.isBlank() || value.equals(key)) ? null : value;
        } catch (Throwable t) {
            degrade("语言键读取失败 " + key, t);
            return null;
        }
    }

    /** 内置兜底：按客户端语言取 zh_cn/en_us，该语言缺省回退另一档。 */
    private static Map<String, String> builtinOf(String lang) {
        Map<String, Map<String, String>> all = builtinMap();
        Map<String, String> out = new LinkedHashMap<>();
        // Any code starting with "zh", such as zh_cn or zh_tw, uses the zh_cn column, and every
        // other code uses en_us; a blank or missing cell falls back to the other column, and ids
        // with neither are omitted.
        String want = isChinese(lang) ? LANG_ZH : LANG_EN;
        String other = want.equals(LANG_ZH) ? LANG_EN : LANG_ZH;
        for (Map.Entry<String, Map<String, String>> e : all.entrySet()) {
            String value = text(e.getValue(), want);
            if (value == null) {
                value = text(e.getValue(), other);
            }
            if (value != null) {
                out.put(e.getKey(), value);
            }
        }
        return out;
    }

    static boolean isChinese(String lang) {
        return lang != null && lang.toLowerCase(Locale.ROOT).startsWith("zh");
    }

    private static String text(Map<String, String> row, String key) {
        String value = row.get(key);
        return (value == null || value.isBlank()) ? null : value;
    }

    private static Map<String, Map<String, String>> builtinMap() {
        // Double-checked lazy load on the volatile field; an empty result is non-null, so a failed
        // load is not retried.
        Map<String, Map<String, String>> cached = builtin;
        if (cached != null) {
            return cached;
        }
        synchronized (LeiEnchantMeta.class) {
            if (builtin == null) {
                builtin = loadBuiltin();
            }
            return builtin;
        }
    }

    private static Map<String, Map<String, String>> loadBuiltin() {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        // Read against the classpath root; rows added before any exception are still returned.
        try (InputStream in = LeiEnchantMeta.class.getResourceAsStream(BUILTIN)) {
            if (in == null) {
                LazyEnoughItems.LOGGER.warn("[LEI] 内置附魔描述资源缺失: {}", BUILTIN);
                return out;
            }
            JsonElement root = JsonParser.parseString(
                    new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (root == null || !root.isJsonObject()) {
                LazyEnoughItems.LOGGER.warn("[LEI降级] 内置附魔描述顶层不是对象（已跳过）: {}", BUILTIN);
                return out;
            }
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject().entrySet()) {
                JsonElement value = e.getValue();
                if (value == null || !value.isJsonObject()) {
                    continue;
                }
                Map<String, String> row = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> f : value.getAsJsonObject().entrySet()) {
                    JsonElement t = f.getValue();
                    // Non-primitive cells are skipped, and numbers or booleans are kept as their
                    // string form.
                    if (t != null && t.isJsonPrimitive()) {
                        row.put(f.getKey(), t.getAsString());
                    }
                }
                out.put(e.getKey(), row);
            }
            LazyEnoughItems.LOGGER.info("[LEI] 内置附魔描述已载入 {} 条", out.size());
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI降级] 内置附魔描述加载失败（已跳过）: {}", t.toString());
        }
        return out;
    }

    private static void degrade(String where, Throwable cause) {
        // The key includes the exception message, so the same failure with different messages
        // counts as separate entries.
        String key = where + " | " + cause.getClass().getName() + ":" + cause.getMessage();
        synchronized (DEGRADED) {
            // Once 16 keys are recorded, new distinct failures are silently dropped; repeats of a
            // recorded key are never logged twice.
            if (DEGRADED.size() >= 16 || !DEGRADED.add(key)) {
                return;
            }
        }
        LazyEnoughItems.LOGGER.warn("[LEI降级] 附魔描述{}，已跳过：{}", where, key);
    }
}

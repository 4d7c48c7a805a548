/*
 * Builds the workshop's metadata diagnostic pages: a registry-tag browser, a dictionary list that
 * ends in a "new dictionary" entry, sound modules added by LeiDebugClientModules, and a mod list
 * with dependency details. register hands each module a supplier method, so items are built only
 * when asked for. Each supplier keeps a static signature string next to a cached list and returns
 * the cache while the signature is unchanged. These statics are plain shared fields and nothing
 * here synchronizes them. Tag browsing has three levels: tagItems lists the tag kinds found by
 * allKinds, each kind page opens tagListOf, and each tag there opens tagChildren.
 */
package com.brirotra.dondong.client.workshop;

import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.lei.LeiDictMembers;
import com.brirotra.dondong.client.lei.LeiDictionaryLoader;
import com.brirotra.dondong.client.lei.LeiTagInjectionPack;
import com.brirotra.dondong.client.panel.LeiItemSource;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.lei.inject.LeiDictionary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

/** 诊断页：标签/词典/音效/模组清单。 */
public final class LeiDebugMetaModules {

    private LeiDebugMetaModules() {}

    /**
     * Appends to the caller's list in a fixed order: tags, dictionary, whatever registerSounds
     * adds, then the mod list. The list order is therefore the order of the modules.
     */
    public static void register(List<LeiWorkshopModules.Module> all) {
        // 标签（tag）浏览——按标签类型分页
        all.add(LeiDebugUtil.module("workshop.debug.tags", LeiWorkshopModules.Category.METADATA, null,
                "gui.lazy_enough_items.workshop.debug.tags", "gui.lazy_enough_items.workshop.debug.tags.desc",
                new ItemStack(Items.NAME_TAG), LeiDebugMetaModules::tagItems));
        // 词典：每个词典一行，末尾是新建
        all.add(LeiDebugUtil.module("workshop.dictionary", LeiWorkshopModules.Category.METADATA, null,
                "gui.lazy_enough_items.workshop.dictionary", "gui.lazy_enough_items.workshop.dictionary.desc",
                new ItemStack(Items.BOOK), LeiDebugMetaModules::dictionaryItems));
        // Sound modules are placed between the dictionary and the mod list only because of where
        // this call sits.
        LeiDebugClientModules.registerSounds(all);
        all.add(LeiDebugUtil.module("workshop.debug.mod_list", LeiWorkshopModules.Category.METADATA, null,
                "gui.lazy_enough_items.workshop.debug.mod_list", "gui.lazy_enough_items.workshop.debug.mod_list.desc",
                new ItemStack(Items.WRITTEN_BOOK), LeiDebugMetaModules::modListItems));
    }

    // ---------- 词典 ----------

    private static String dictSig = "";
    /**
     * dictSig starts as "" and every real signature contains "|", so the first call always builds
     * the list.
     */
    private static List<LeiWorkshopModules.Item> dictCache = List.of();

    /** 词典清单：按语言和刷新时间戳缓存。 */
    private static List<LeiWorkshopModules.Item> dictionaryItems() {
        // 刷新时间戳按 20 取整，避免每次都重建
        String sig = LeiLang.langCode() + "|" + LeiDebugUtil.refreshStamp() / 20;
        // The refresh stamp is divided as an int. For example, stamps 47 and 59 both give 2, so
        // "en_us|2" reuses the cache, while stamp 60 gives 3 and forces a rebuild.
        if (sig.equals(dictSig)) return dictCache;
        // The signature is stored before building. Because every Throwable below is caught and
        // dictCache is always assigned afterwards, a failed build is still cached and served until
        // the language or stamp bucket changes.
        dictSig = sig;
        List<LeiWorkshopModules.Item> out = new ArrayList<>();
        try {
            // Each effective dictionary entry becomes an action. The lambda captures its own
            // entry, so a click opens exactly that dictionary.
            for (LeiDictionary.Entry e : LeiDictionaryLoader.effective().entries()) {
                // The member count is read once at build time, and the hint shows that number
                // until the next rebuild.
                int count = LeiDictMembers.members(e.lei()).size();
                out.add(LeiDebugUtil.action("dict:" + e.lei(),
                        Component.literal(e.displayName(LeiLang.langCode())),
                        Component.translatable("gui.lazy_enough_items.codex.dict_hint", count),
                        LeiDictMembers.iconOf(e.lei()),
                        () -> LeiDictView.open(e.lei())));
            }
        } catch (Throwable ignored) {
            // 词典清单建失败只降级到「仅剩新建」
            org.slf4j.LoggerFactory.getLogger("LEI")
                    .warn("[LEI降级] 词典清单构建失败（元数据入口只剩新建词典）: {}", ignored.toString());
        }
        // Added outside the try, so the "new" entry is present even when listing the dictionaries
        // failed. It is built directly with OP permission instead of going through
        // LeiDebugUtil.action.
        out.add(new LeiWorkshopModules.Item("dict:new",
                Component.translatable("gui.lazy_enough_items.codex.dict_new"),
                Component.translatable("gui.lazy_enough_items.codex.dict_new_hint"),
                new ItemStack(Items.WRITABLE_BOOK),
                LeiWorkshopModules.Permission.OP,
                LeiDictView::openNew));
        dictCache = out;
        // Subtracting one leaves out the trailing "new" entry, so the log counts real dictionaries
        // only.
        LeiDiag.info("[LEI诊断] 词典：{} 个（入口在工坊元数据，末尾含新建）", out.size() - 1);
        return out;
    }

    // ---------- 标签（tag）浏览 ----------

    /** 注册表值的显示：图标 + 名称。 */
    private record Entry(ItemStack icon, Component name) {}

    /**
     * describe takes Object so that kinds with different value types fit in one List<TagKind>.
     * createKind supplies a lambda that casts back to the registry's own type.
     */
    private record TagKind(String id, Registry<?> registry, ItemStack icon,
                           Function<Object, Entry> describe) {
        /** 标签类型的标题：按 id 的多种形态查本地化键，取首个命中，否则用 id 原文。 */
        Component label() {
            // Example: id "minecraft:worldgen/biome" checks keys ending in
            // "minecraft:worldgen/biome", then "worldgen/biome", then "biome", and returns the
            // first one that exists.
            for (String form : idForms(id)) {
                String key = "gui.lazy_enough_items.workshop.debug.tags.kind." + form;
                if (I18n.exists(key)) return Component.translatable(key);
            }
            return Component.literal(id);
        }

        /** tag 译名键里的类别：id 最后一段优先，再用整段 id（':' 和 '/' 转成 '.'）。 */
        List<String> langKinds() {
            String plain = id.replace(':', '.').replace('/', '.');
            // Uses the first '/', unlike idForms. For "minecraft:worldgen/biome" the result is
            // ["biome", "minecraft.worldgen.biome"]. For "minecraft:item" there is no slash, the
            // colon strips the namespace, and the result is ["item", "minecraft.item"].
            int slash = id.indexOf('/');
            String last = slash < 0 ? id : id.substring(slash + 1);
            int colon = last.indexOf(':');
            if (colon >= 0) last = last.substring(colon + 1);
            return last.equals(plain) ? List.of(plain) : List.of(last, plain);
        }

        /** 方块类落空时再试物品类。 */
        List<String> fallbackLangKinds() {
            // For "minecraft:block" or "block" this yields ["item"], so a block tag with no
            // block-specific name can borrow the matching tag.item.* key.
            return (id.endsWith(":block") || id.equals("block")) ? List.of("item") : List.of();
        }
    }

    /**
     * Top-level tag page cache. The current tagSig is also the prefix of every key in the three
     * per-kind maps below.
     */
    private static String tagSig = "";
    private static List<LeiWorkshopModules.Item> tagCache = List.of();
    /** 每个标签类型的标签列表缓存。 */
    private static final java.util.Map<String, List<LeiWorkshopModules.Item>> tagListCache = new java.util.HashMap<>();
    /** 标签成员缓存。 */
    private static final java.util.Map<String, List<LeiWorkshopModules.Item>> tagChildCache = new java.util.HashMap<>();
    /** 按标签类型缓存非空原版标签数。 */
    private static final java.util.Map<String, Integer> tagCountCache = new java.util.HashMap<>();

    /** 自动发现结果缓存：世界/语言没变就不再重扫。 */
    private static String kindsSig = "";
    /**
     * Discovery result reused while kindsSig matches. Its signature differs from tagSig because it
     * ignores the mod filter.
     */
    private static List<TagKind> kindsCache = List.of();

    /** 自动发现所有带标签的注册表：内置注册表加当前世界的注册表，按优先级排序。 */
    private static List<TagKind> allKinds() {
        Minecraft mc = Minecraft.getInstance();
        // Changes when the language, the level's dimension or the RegistryAccess object changes.
        // Without a level, "-" stands in for the world part.
        String sig = LeiLang.langCode() + "|"
                + (mc.level == null ? "-" : mc.level.dimension().location()
                        + "@" + System.identityHashCode(mc.level.registryAccess()));
        if (sig.equals(kindsSig)) return kindsCache;

        // LinkedHashMap keeps insertion order, and putIfAbsent means a built-in registry wins when
        // a world registry has the same id. World registries only add ids that are not present
        // yet.
        java.util.Map<String, Registry<?>> found = new java.util.LinkedHashMap<>();
        collectStaticRegistries(found);
        if (mc.level != null) {
            mc.level.registryAccess().registries()
                    .forEach(e -> found.putIfAbsent(e.key().location().toString(), e.value()));
        }
        List<TagKind> out = new ArrayList<>();
        for (var e : found.entrySet()) {
            // Registries with no tag names at all never become kinds.
            if (!hasAnyTag(e.getValue())) continue;
            out.add(createKind(e.getKey(), e.getValue()));
        }
        // Primary order comes from kindPriority and ties are broken by id alphabetically. Kinds
        // whose id matches no entry all share priority 100 and fall back to id order.
        out.sort(Comparator.comparingInt((TagKind k) -> kindPriority(k.id()))
                .thenComparing(TagKind::id));
        kindsSig = sig;
        kindsCache = out;
        LeiDiag.info("[LEI诊断] 标签：自动发现 {} 个「有标签的注册表」：{}",
                out.size(), out.stream().map(TagKind::id).toList());
        return out;
    }

    /** 收集 BuiltInRegistries.REGISTRY 里的所有注册表。 */
    private static void collectStaticRegistries(java.util.Map<String, Registry<?>> out) {
        // The raw type lets getKey accept the Object that iteration yields.
        Registry root = BuiltInRegistries.REGISTRY;
        for (Object o : root) {
            if (o instanceof Registry<?> r) {
                ResourceLocation id = root.getKey(o);
                // Entries with no key are skipped. putIfAbsent keeps the first registry seen for
                // an id.
                if (id != null) out.putIfAbsent(id.toString(), r);
            }
        }
    }

    /** 这个注册表有没有哪怕一个标签。 */
    private static boolean hasAnyTag(Registry<?> registry) {
        // findAny stops at the first tag name, so no full list is collected.
        return rawTagNames(registry).findAny().isPresent();
    }

    /** 注册表里的全部标签名。 */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Stream<TagKey<?>> rawTagNames(Registry<?> registry) {
        // The raw cast lets getTagNames be called on a wildcard registry. The stream's element
        // type is unchecked.
        return ((Registry) registry).getTagNames();
    }

    /**
     * Returns the index of an exact string match in the order array, otherwise 100. A lower value
     * sorts earlier.
     */
    private static int kindPriority(String id) {
        String[] order = {"item", "block", "fluid", "entity_type", "biome", "enchantment",
                "mob_effect", "damage_type", "game_event", "banner_pattern", "point_of_interest_type",
                "recipe_serializer", "data_component_type"};
        for (int i = 0; i < order.length; i++) if (order[i].equals(id)) return i;
        return 100;
    }

    /**
     * 一个 id 字符串的多种形态：原样（minecraft:worldgen/biome）、去掉命名空间（worldgen/biome）、
     * 再只取最后一段路径（biome）。
     */
    private static List<String> idForms(String id) {
        // Examples: "minecraft:worldgen/biome" gives [id, "worldgen/biome", "biome"];
        // "minecraft:item" gives [id, "item"]; "biome" gives only ["biome"]. A form equal to the
        // previous one is not added again.
        String path = id;
        int colon = path.indexOf(':');
        if (colon >= 0) path = path.substring(colon + 1);
        int slash = path.lastIndexOf('/');
        String last = slash < 0 ? path : path.substring(slash + 1);
        List<String> out = new ArrayList<>(3);
        out.add(id);
        if (!path.equals(id)) out.add(path);
        if (!last.equals(path)) out.add(last);
        return out;
    }

    @SuppressWarnings("unchecked")
    private static <T> TagKind createKind(String id, Registry<T> registry) {
        // The cast to T is unchecked. describe is only applied to values read from this kind's own
        // registry through tagValues.
        return new TagKind(id, registry, iconFor(id, registry), v -> describeValue(registry, (T) v));
    }

    /** 图标：先查固定图标表，再取注册表首个值的图标，最后用名牌。 */
    private static <T> ItemStack iconFor(String id, Registry<T> registry) {
        // Tries each id form against the fixed table. For "minecraft:block", the second form
        // "block" finds the grass block. The map's stack is copied so the stored entry is never
        // handed out.
        for (String form : idForms(id)) {
            ItemStack fixed = KIND_ICONS.get(form);
            if (fixed != null) return fixed.copy();
        }
        // Only the registry's first value is examined. If its icon is empty, the name tag is used.
        Iterator<T> it = registry.iterator();
        if (it.hasNext()) {
            Entry e = describeValue(registry, it.next());
            if (!e.icon().isEmpty()) return e.icon();
        }
        return new ItemStack(Items.NAME_TAG);
    }

    /** 按 idForms 的形态查固定图标。 */
    private static final java.util.Map<String, ItemStack> KIND_ICONS = java.util.Map.ofEntries(
            java.util.Map.entry("item", new ItemStack(Items.NAME_TAG)),
            java.util.Map.entry("block", new ItemStack(Items.GRASS_BLOCK)),
            java.util.Map.entry("fluid", new ItemStack(Items.WATER_BUCKET)),
            java.util.Map.entry("entity_type", new ItemStack(Items.COW_SPAWN_EGG)),
            java.util.Map.entry("biome", new ItemStack(Items.OAK_SAPLING)),
            java.util.Map.entry("enchantment", new ItemStack(Items.ENCHANTED_BOOK)),
            java.util.Map.entry("mob_effect", new ItemStack(Items.POTION)),
            java.util.Map.entry("damage_type", new ItemStack(Items.IRON_SWORD)),
            java.util.Map.entry("game_event", new ItemStack(Items.SCULK_SENSOR)),
            java.util.Map.entry("banner_pattern", new ItemStack(Items.WHITE_BANNER)),
            java.util.Map.entry("point_of_interest_type", new ItemStack(Items.BELL)),
            java.util.Map.entry("recipe_serializer", new ItemStack(Items.CRAFTING_TABLE)),
            java.util.Map.entry("data_component_type", new ItemStack(Items.COMPARATOR)),
            java.util.Map.entry("particle_type", new ItemStack(Items.FIREWORK_STAR)),
            java.util.Map.entry("sound_event", new ItemStack(Items.NOTE_BLOCK)),
            java.util.Map.entry("painting_variant", new ItemStack(Items.PAINTING)),
            java.util.Map.entry("instrument", new ItemStack(Items.GOAT_HORN)),
            java.util.Map.entry("jukebox_song", new ItemStack(Items.JUKEBOX)),
            java.util.Map.entry("trim_pattern", new ItemStack(Items.SMITHING_TABLE)),
            java.util.Map.entry("trim_material", new ItemStack(Items.NETHERITE_INGOT)),
            java.util.Map.entry("worldgen/structure", new ItemStack(Items.STRUCTURE_BLOCK)),
            java.util.Map.entry("worldgen/configured_feature", new ItemStack(Items.STRUCTURE_VOID)),
            java.util.Map.entry("worldgen/template_pool", new ItemStack(Items.JIGSAW)));

    /**
     * 常见注册表类型取真实图标和名称，其余按译名键或美化后的路径命名。
     */
    private static <T> Entry describeValue(Registry<T> registry, T value) {
        // The checks run in order: item, block, fluid, entity type, enchantment, mob effect.
        // Anything else uses the generic path below.
        if (value instanceof Item i) {
            ItemStack stack = new ItemStack(i);
            return new Entry(stack, stack.getHoverName());
        }
        if (value instanceof Block b) {
            ItemStack stack = b.asItem().getDefaultInstance();
            // A block whose item form is empty, such as one with no item, is shown with a
            // structure void icon.
            return new Entry(stack.isEmpty() ? new ItemStack(Items.STRUCTURE_VOID) : stack, b.getName());
        }
        if (value instanceof net.minecraft.world.level.material.Fluid f) {
            ItemStack stack = f.getBucket().getDefaultInstance();
            return new Entry(stack.isEmpty() ? new ItemStack(Items.STRUCTURE_VOID) : stack,
                    f.getFluidType().getDescription());
        }
        if (value instanceof EntityType<?> et) {
            // Entity types without a spawn egg get the name-tag icon.
            SpawnEggItem egg = SpawnEggItem.byId(et);
            return new Entry(egg == null ? new ItemStack(Items.NAME_TAG) : egg.getDefaultInstance(),
                    et.getDescription());
        }
        if (value instanceof net.minecraft.world.item.enchantment.Enchantment e) {
            return new Entry(new ItemStack(Items.ENCHANTED_BOOK), e.description());
        }
        if (value instanceof net.minecraft.world.effect.MobEffect me) {
            return new Entry(new ItemStack(Items.POTION), me.getDisplayName());
        }
        // 通用回退：按注册表 id 取名和图标
        ResourceLocation id = registry.getKey(value);
        // A null key means the registry does not know this value. The last resort is then the
        // value's toString.
        if (id != null) {
            String generic = genericNameKey(registry, id);
            if (generic != null) {
                return new Entry(genericIcon(registry), Component.translatable(generic));
            }
            // If no translation key exists, the path is prettified by LeiLang for display.
            return new Entry(genericIcon(registry), Component.literal(LeiLang.prettifyToken(id.getPath())));
        }
        return new Entry(new ItemStack(Items.NAME_TAG), Component.literal(String.valueOf(value)));
    }

    /** 按 registry key 给该族的图示物。 */
    private static ItemStack genericIcon(Registry<?> registry) {
        // Uses the same fixed-table lookup as iconFor, keyed by the registry's own id, but never
        // looks at registry values.
        for (String form : idForms(registry.key().location().toString())) {
            ItemStack fixed = KIND_ICONS.get(form);
            if (fixed != null) return fixed.copy();
        }
        return new ItemStack(Items.NAME_TAG);
    }

    /** 译名键候选：{@code <注册表最后一段>.<ns>.<path>}，另加村民职业和画作的键；返回首个存在的。 */
    private static String genericNameKey(Registry<?> registry, ResourceLocation id) {
        // Example: registry "minecraft:worldgen/biome" with value "minecraft:plains" gives seg
        // "biome" and the candidate "biome.minecraft.plains". A POI "minecraft:armorer" adds
        // "entity.minecraft.villager.armorer", and a painting "minecraft:kebab" adds
        // "painting.minecraft.kebab.title".
        ResourceLocation regKey = registry.key().location();
        String path = regKey.getPath();
        int slash = path.lastIndexOf('/');
        String seg = slash < 0 ? path : path.substring(slash + 1);
        List<String> candidates = new ArrayList<>(3);
        candidates.add(seg + "." + id.getNamespace() + "." + id.getPath());
        if ("point_of_interest_type".equals(seg)) {
            candidates.add("entity.minecraft.villager." + id.getPath());  // 村民职业名
        }
        if ("painting_variant".equals(seg)) {
            candidates.add("painting." + id.getNamespace() + "." + id.getPath() + ".title");
        }
        for (String key : candidates) {
            if (I18n.exists(key)) return key;
        }
        return null;
    }

    /**
     * One page per discovered tag kind that has at least one non-empty vanilla tag. Each page's
     * content is built lazily by tagListOf.
     */
    private static List<LeiWorkshopModules.Item> tagItems() {
        // The signature covers the mod filter, language and world registries. When any changes, all
        // three per-kind caches are emptied, because their keys embed the old signature.
        Minecraft mc = Minecraft.getInstance();
        String sig = LeiDebugUtil.modFilter() + "|" + LeiLang.langCode() + "|"
                + (mc.level == null ? "-" : System.identityHashCode(mc.level.registryAccess()));
        // On a hit, the cached page list is returned and discovery is skipped.
        if (sig.equals(tagSig)) return tagCache;
        tagSig = sig;
        tagListCache.clear();
        tagChildCache.clear();
        tagCountCache.clear();
        List<LeiWorkshopModules.Item> out = new ArrayList<>();
        for (TagKind kind : allKinds()) {
            // Calling tagCount here also fills tagCountCache under the freshly set signature.
            // Kinds with a count of 0 get no page.
            int count = tagCount(kind);
            if (count == 0) continue;
            out.add(LeiDebugUtil.page("dbg.tags:" + kind.id(),
                    kind.label(),
                    Component.translatable("gui.lazy_enough_items.workshop.debug.tags.kind_desc", count),
                    kind.icon(),
                    () -> tagListOf(kind)));
        }
        tagCache = out;
        return out;
    }

    /** 该标签类型下非空原版标签数（带缓存）。 */
    private static int tagCount(TagKind kind) {
        // The key looks like "<filter>|<lang>|<world>|minecraft:item", so counts from a previous
        // filter, language or world are never reused.
        String cacheKey = tagSig + "|" + kind.id();
        // null means not computed yet. A count of 0 is cached as well, so empty kinds are not
        // rescanned.
        Integer cached = tagCountCache.get(cacheKey);
        if (cached != null) return cached;
        int n = 0;
        // Applies the same two filters as tagListOf, vanilla namespace and size above 0. The shown
        // count therefore matches the list length unless the 4000 cap in tagListOf cuts it.
        for (TagKey<?> tag : rawTagNames(kind.registry()).toList()) {
            if (isVanillaTag(tag) && tagSize(kind.registry(), tag) > 0) n++;
        }
        tagCountCache.put(cacheKey, n);
        return n;
    }

    /** 只留 {@code minecraft:} 命名空间、且不是 {@link LeiTagInjectionPack} 注入的标签。 */
    private static boolean isVanillaTag(TagKey<?> tag) {
        // A tag such as "c:ingots" fails on its namespace. A minecraft tag whose id is in
        // injectedTagIds is dropped too.
        if (!"minecraft".equals(tag.location().getNamespace())) return false;
        return !LeiTagInjectionPack.injectedTagIds().contains(tag.location().toString());
    }

    /** 标签大小：只取 HolderSet.Named 的 size，不解析成员；取不到时为 0。 */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int tagSize(Registry<?> registry, TagKey<?> tag) {
        // A missing tag gives null, and instanceof on null is false, so the size falls to 0.
        Object set = ((Registry) registry).getTag(tag).orElse(null);
        return set instanceof HolderSet.Named<?> named ? named.size() : 0;
    }

    /** 标签成员的值列表；取不到标签时为空。 */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Object> tagValues(Registry<?> registry, TagKey<?> tag) {
        List<Object> out = new ArrayList<>();
        Object set = ((Registry) registry).getTag(tag).orElse(null);
        if (set instanceof HolderSet.Named<?> named) {
            // Holder values are read in the holder set's own order.
            for (Holder<?> h : named) out.add(h.value());
        }
        return out;
    }

    /** 一类标签里的非空原版标签：名称 = 译名，描述 = 大小 + id，图标 = 首个有图标的成员。 */
    private static List<LeiWorkshopModules.Item> tagListOf(TagKind kind) {
        // tagSig is read when the page is opened, not when it was created, so the key always uses
        // the current signature, and tagItems clears stale keys.
        String cacheKey = tagSig + "|" + kind.id();
        List<LeiWorkshopModules.Item> cached = tagListCache.get(cacheKey);
        if (cached != null) return cached;

        // 按命名空间、路径排序
        List<TagKey<?>> tags = new ArrayList<>(rawTagNames(kind.registry()).toList());
        // Stream.toList is unmodifiable, hence the ArrayList copy before sorting by namespace and
        // then path.
        tags.sort(Comparator.comparing((TagKey<?> t) -> t.location().getNamespace())
                .thenComparing(t -> t.location().getPath()));
        List<LeiWorkshopModules.Item> out = new ArrayList<>();
        // These three counters only feed the log line below.
        int empty = 0;
        int named = 0;       // 有译名的标签数
        int skippedMod = 0;  // 非原版或注入的标签数
        for (TagKey<?> tag : tags) {
            ResourceLocation loc = tag.location();
            if (!isVanillaTag(tag)) {
                skippedMod++;
                continue;
            }
            int size = tagSize(kind.registry(), tag);
            if (size == 0) {
                empty++;
                continue;
            }
            // tagDisplayName looks the same key up again. The result here only counts how many
            // tags are named.
            String langKey = tagLangKey(kind, loc);
            if (langKey != null) named++;
            out.add(LeiDebugUtil.page("dbg.tag:" + kind.id() + ":" + loc,
                    tagDisplayName(kind, loc),
                    Component.translatable("gui.lazy_enough_items.workshop.debug.tags.summary_id",
                            size, "#" + loc),
                    firstIcon(kind, tag),
                    () -> tagChildren(kind, tag)));
            // The check runs after adding, so at most 4000 pages are listed. The logged counters
            // then cover only tags visited before the break.
            if (out.size() >= 4000) break;   // 最多列 4000 个
        }
        tagListCache.put(cacheKey, out);
        // tags.size() counts every tag of the kind, including the modded and injected ones skipped
        // above.
        LeiDiag.info("[LEI诊断] 标签：{} 原版标签共 {} 个，列出 {} 个"
                        + "（其中官方/自带译名 {} 个，跳过空标签 {} 个，跳过模组自建标签 {} 个）",
                kind.id(), tags.size(), out.size(), named, empty, skippedMod);
        return out;
    }

    /** 标签显示名：有译名键用译名，否则用美化后的路径。 */
    private static Component tagDisplayName(TagKind kind, ResourceLocation loc) {
        String langKey = tagLangKey(kind, loc);
        return langKey != null ? Component.translatable(langKey)
                : Component.literal(LeiLang.prettifyToken(loc.getPath()));
    }

    /** 查标签译名键：{@code tag.<类别>.<ns>.<path>}，先本类别再兜底类别，最后试 {@code tag.<ns>.<path>}。 */
    private static String tagLangKey(TagKind kind, ResourceLocation loc) {
        // Example: kind "minecraft:block" with tag "minecraft:mineable/pickaxe" tries
        // "tag.block.minecraft.mineable.pickaxe", then
        // "tag.minecraft.block.minecraft.mineable.pickaxe", then the fallback
        // "tag.item.minecraft.mineable.pickaxe", and finally "tag.minecraft.mineable.pickaxe".
        String dotted = loc.getPath().replace('/', '.');
        for (String k : kind.langKinds()) {
            String key = "tag." + k + "." + loc.getNamespace() + "." + dotted;
            String hit = LeiLang.keyOrNull(key);
            if (hit != null) return hit;
        }
        for (String k : kind.fallbackLangKinds()) {
            String key = "tag." + k + "." + loc.getNamespace() + "." + dotted;
            String hit = LeiLang.keyOrNull(key);
            if (hit != null) return hit;
        }
        return LeiLang.keyOrNull("tag." + loc.getNamespace() + "." + dotted);
    }

    /** 标签里首个有图标的成员的图标，否则用类型图标。 */
    private static ItemStack firstIcon(TagKind kind, TagKey<?> tag) {
        // tagValues resolves every member before the loop starts. describe is then called member
        // by member until one gives a non-empty icon.
        for (Object value : tagValues(kind.registry(), tag)) {
            Entry e = kind.describe().apply(value);
            if (!e.icon().isEmpty()) return e.icon();
        }
        return kind.icon();
    }

    /** 标签成员列表，最多 2000 个。 */
    private static List<LeiWorkshopModules.Item> tagChildren(TagKind kind, TagKey<?> tag) {
        // The tag location in the key gives each tag its own cached member list. tagItems clears
        // these lists along with the others.
        String cacheKey = tagSig + "|" + kind.id() + "|" + tag.location();
        List<LeiWorkshopModules.Item> cached = tagChildCache.get(cacheKey);
        if (cached != null) return cached;
        List<LeiWorkshopModules.Item> out = new ArrayList<>();
        for (Object value : tagValues(kind.registry(), tag)) {
            ResourceLocation id = rawKeyOf(kind.registry(), value);
            // Members the registry has no key for are skipped and do not count toward the cap.
            if (id == null) continue;
            Entry e = kind.describe().apply(value);
            out.add(LeiDebugUtil.view("dbg.tagitem:" + kind.id() + ":" + id,
                    e.name(),
                    Component.translatable("gui.lazy_enough_items.workshop.debug.tags.item_desc",
                            Component.literal(id.toString())),
                    e.icon()));
            // As in tagListOf, the check follows the add, so the list holds at most 2000 entries.
            if (out.size() >= 2000) break;
        }
        tagChildCache.put(cacheKey, out);
        return out;
    }

    private static ResourceLocation rawKeyOf(Registry<?> registry, Object value) {
        // 原始类型绕过泛型捕获
        return ((Registry) registry).getKey(value);
    }

    // ---------- 模组清单（含依赖明细） ----------

    private static String modListSig = "";
    private static List<LeiWorkshopModules.Item> modListCache = List.of();

    /**
     * One inspect entry per loaded mod that passes the filter. It carries a summary line and a
     * multi-line dependency report. The list is rebuilt only when the mod filter's string form
     * changes.
     */
    private static List<LeiWorkshopModules.Item> modListItems() {
        String sig = LeiDebugUtil.modFilter().toString();
        // Unlike the dictionary builder, modListSig is set only after the loop. An exception
        // escaping the loop leaves the old signature, so the next call builds again.
        if (sig.equals(modListSig)) return modListCache;
        List<LeiWorkshopModules.Item> out = new ArrayList<>();
        int totalRequiredMissing = 0;
        int totalOptionalAbsent = 0;
        for (IModInfo mi : ModList.get().getMods()) {
            if (!LeiDebugUtil.modPasses(mi.getModId())) continue;
            // A null version is shown as "?".
            String version = mi.getVersion() == null ? "?" : mi.getVersion().toString();
            String displayName = LeiItemSource.modDisplayName(mi.getModId());
            List<? extends IModInfo.ModVersion> deps = mi.getDependencies();
            int required = 0;
            int optional = 0;
            int absent = 0;
            // 必需依赖且在本侧缺失的数量
            int requiredMissing = 0;

            StringBuilder details = new StringBuilder();
            details.append(displayName)
                    .append("  ").append(mi.getModId()).append("  v").append(version);
            details.append("\n  ").append(I18n.get(
                    "gui.lazy_enough_items.workshop.debug.mod_list.dep_header", deps.size()));
            for (IModInfo.ModVersion dep : deps) {
                // A dependency with no declared type is treated as required.
                IModInfo.DependencyType type = dep.getType() == null
                        ? IModInfo.DependencyType.REQUIRED : dep.getType();
                boolean loaded = ModList.get().isLoaded(dep.getModId());
                // 依赖不限侧或属于本侧时，未加载才算缺失
                boolean onThisSide = dep.getSide() == null || dep.getSide().isCorrectSide();
                String mark;
                StringBuilder note = new StringBuilder();
                // Example: a required dependency that is not loaded and has a null side gets ✗ and
                // raises absent and requiredMissing. If it belongs to the other side, it gets ○
                // plus a side note and is not counted absent. An unloaded optional dependency gets
                // ○ and raises absent only. A loaded incompatible or discouraged mod gets ⚠.
                switch (type) {
                    case REQUIRED -> {
                        required++;
                        if (loaded) {
                            mark = "✓";
                        } else if (onThisSide) {
                            mark = "✗";
                            absent++;
                            requiredMissing++;
                            note.append(" — ").append(note("required_absent"));
                        } else {
                            mark = "○";
                            note.append(" — ").append(note("other_side", sideName(dep)));
                        }
                    }
                    case OPTIONAL -> {
                        optional++;
                        if (loaded) {
                            mark = "✓";
                        } else {
                            mark = "○";
                            absent++;
                            note.append(" — ").append(note("optional_absent"));
                        }
                    }
                    case INCOMPATIBLE -> {
                        mark = loaded ? "⚠" : "✓";
                        if (loaded) note.append(" — ").append(note("incompatible"));
                    }
                    case DISCOURAGED -> {
                        mark = loaded ? "⚠" : "✓";
                        if (loaded) note.append(" — ").append(note("discouraged"));
                    }
                    // Covers any dependency type not handled above: ✓ if loaded, ○ otherwise.
                    default -> mark = loaded ? "✓" : "○";
                }
                // Ordering is noted only when it is set and is not NONE. The declared reason is
                // appended after it.
                if (dep.getOrdering() != null
                        && dep.getOrdering() != IModInfo.Ordering.NONE) {
                    note.append(" · ").append(note("ordering", dep.getOrdering().name()));
                }
                dep.getReason().ifPresent(r -> note.append(" · ").append(r));
                // Each dependency line reads: mark, localized type, mod id, version range ("*"
                // when null), then the notes.
                details.append("\n  ").append(mark).append(' ')
                        .append(typeName(type)).append(' ')
                        .append(dep.getModId()).append(' ')
                        .append(dep.getVersionRange() == null ? "*" : dep.getVersionRange())
                        .append(note);
            }
            // 有必需依赖缺失时，把缺失数放在摘要前
            String summary = I18n.get("gui.lazy_enough_items.workshop.debug.mod_list.summary",
                    version, deps.size(), required, optional, absent);
            // The missing-count prefix goes in front of the summary only when at least one
            // required dependency is missing on this side.
            out.add(LeiDebugUtil.inspect("dbg.mod:" + mi.getModId(),
                    Component.literal(displayName),
                    Component.literal(requiredMissing > 0
                            ? I18n.get("gui.lazy_enough_items.workshop.debug.mod_list.missing", requiredMissing) + " " + summary
                            : summary),
                    LeiDebugUtil.iconOfMod(mi.getModId()),
                    details.toString()));
            totalRequiredMissing += requiredMissing;
            // absent counts required-missing and optional-absent together, so the difference is
            // the optional part. For example, absent 3 with requiredMissing 1 adds 2.
            totalOptionalAbsent += Math.max(0, absent - requiredMissing);
        }
        modListSig = sig;
        modListCache = out;
        LeiDiag.info("[LEI诊断] 模组清单：{} 项；必需依赖缺失 {}（异常才非 0），可选未装 {}（软联动，正常）",
                out.size(), totalRequiredMissing, totalOptionalAbsent);
        return out;
    }

    private static String typeName(IModInfo.DependencyType type) {
        // The switch expression maps each dependency type to its key suffix under mod_list.type.
        return I18n.get("gui.lazy_enough_items.workshop.debug.mod_list.type." + switch (type) {
            case REQUIRED -> "required";
            case OPTIONAL -> "optional";
            case INCOMPATIBLE -> "incompatible";
            case DISCOURAGED -> "discouraged";
        });
    }

    /**
     * Format arguments are passed straight to I18n.get for the note.<key> translation.
     */
    private static String note(String key, Object... args) {
        return I18n.get("gui.lazy_enough_items.workshop.debug.mod_list.note." + key, args);
    }

    private static String sideName(IModInfo.ModVersion dep) {
        // Only SERVER is labelled as server. Every other side value, including null, is labelled
        // client.
        return dep.getSide() == IModInfo.DependencySide.SERVER
                ? I18n.get("gui.lazy_enough_items.workshop.entry.server")
                : I18n.get("gui.lazy_enough_items.workshop.entry.client");
    }
}

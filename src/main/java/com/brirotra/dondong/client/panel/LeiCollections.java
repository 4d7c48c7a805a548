/*
 * Builds, deduplicates and caches the item lists behind named item collections such as potions,
 * enchanted books, fuels and tag groups. A key is looked up first in the fixed COLLECTIONS list
 * and then among providers registered through LeiApi. buildCollection dispatches on the key to a
 * filler that scans the item registry, the loaded level's registries, the search index, the
 * vanilla compost and fuel tables, or item tags. collectionItems then removes duplicates and
 * caches non-empty lists. Some lists hold stacks tied to the current world's registries, so the
 * cache has to be cleared through invalidateWorldCaches when the world changes.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.lei.LeiDiag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** 集合(COLLECTION)物品注册表：药水/附魔书/刷怪蛋/唱片/食物等。多变体集合按注册表、registry path 或 tag 成员派生。 */
final class LeiCollections {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("LEI");

    private LeiCollections() {
    }

    /** 集合定义：键、显示名翻译键、图标。 */
    static final List<LeiSearchIndex.CollectionDef> COLLECTIONS = List.of(
            new LeiSearchIndex.CollectionDef("buckets", "gui.lazy_enough_items.lei.collection.buckets", new ItemStack(Items.WATER_BUCKET)),
            new LeiSearchIndex.CollectionDef("enchanted_books", "gui.lazy_enough_items.lei.collection.enchanted_books", new ItemStack(Items.ENCHANTED_BOOK)),
            new LeiSearchIndex.CollectionDef("potions", "gui.lazy_enough_items.lei.collection.potions", new ItemStack(Items.POTION)),
            new LeiSearchIndex.CollectionDef("tipped_arrows", "gui.lazy_enough_items.lei.collection.tipped_arrows", new ItemStack(Items.TIPPED_ARROW)),
            new LeiSearchIndex.CollectionDef("spawn_eggs", "gui.lazy_enough_items.lei.collection.spawn_eggs", new ItemStack(Items.ZOMBIE_SPAWN_EGG)),
            new LeiSearchIndex.CollectionDef("foods", "gui.lazy_enough_items.lei.collection.foods", new ItemStack(Items.GOLDEN_APPLE)),
            new LeiSearchIndex.CollectionDef("compostable", "gui.lazy_enough_items.lei.collection.compostable", new ItemStack(Items.BONE_MEAL)),
            new LeiSearchIndex.CollectionDef("fuel", "gui.lazy_enough_items.lei.collection.fuel", new ItemStack(Items.COAL)),
            new LeiSearchIndex.CollectionDef("music_discs", "gui.lazy_enough_items.lei.collection.music_discs", new ItemStack(Items.MUSIC_DISC_CAT)),
            new LeiSearchIndex.CollectionDef("goat_horns", "gui.lazy_enough_items.lei.collection.goat_horns", new ItemStack(Items.GOAT_HORN)),
            new LeiSearchIndex.CollectionDef("sherds", "gui.lazy_enough_items.lei.collection.sherds", new ItemStack(Items.DECORATED_POT)),
            new LeiSearchIndex.CollectionDef("banner_patterns", "gui.lazy_enough_items.lei.collection.banner_patterns", new ItemStack(Items.FLOWER_BANNER_PATTERN)), new LeiSearchIndex.CollectionDef("trim_templates", "gui.lazy_enough_items.lei.collection.trim_templates", new ItemStack(Items.SENTRY_ARMOR_TRIM_SMITHING_TEMPLATE)), new LeiSearchIndex.CollectionDef("trim_materials", "gui.lazy_enough_items.lei.collection.trim_materials", new ItemStack(Items.DIAMOND)), new LeiSearchIndex.CollectionDef("skulls", "gui.lazy_enough_items.lei.collection.skulls", new ItemStack(Items.SKELETON_SKULL)));

    /**
     * Holds only non-empty, deduplicated lists, keyed by collection key, until
     * invalidateWorldCaches clears them.
     */
    private static final Map<String, List<ItemStack>> COLLECTION_CACHE = new java.util.HashMap<>();

    /** 换世界时收集表可能包含带 registry 引用的 stack（附魔书/药水），必须清空。 */
    static void invalidateWorldCaches() {
        COLLECTION_CACHE.clear();
    }

    /**
     * Built-in definitions are searched first, so a provider whose id equals a built-in key is
     * never returned here, and an unknown key gives null. Provider definitions carry no
     * translation key and use the provider's own icon and display name.
     */
    static LeiSearchIndex.CollectionDef collectionDef(String key) {
        for (LeiSearchIndex.CollectionDef c : COLLECTIONS) {
            if (c.key().equals(key)) {
                return c;
            }
        }
        // A collection registered through LeiApi: its id is the key.
        for (com.brirotra.dondong.api.search.ICollectionProvider p : com.brirotra.dondong.api.LeiApi.collections()) {
            if (p.id().equals(key)) {
                return new LeiSearchIndex.CollectionDef(p.id(), null, p.icon(), p.displayName());
            }
        }
        return null;
    }

    /** 集合内物品；非空结果按 key 缓存。 */
    static List<ItemStack> collectionItems(String key) {
        // Callers receive the cached list object itself, so repeated calls share one instance and
        // it should not be altered.
        List<ItemStack> cached = COLLECTION_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        List<ItemStack> built = buildCollection(key);
        // An empty result is not cached. A collection that needs a loaded level, such as enchanted
        // books, potions or goat horns, is therefore rebuilt on each call until a level exists.
        if (!built.isEmpty()) {
            // 按组件签名去重，丢弃空 stack
            List<ItemStack> uniq = new ArrayList<>(built.size());
            java.util.Set<String> seen = new java.util.HashSet<>();
            for (ItemStack s : built) {
                // Null and empty stacks are dropped, and only the first stack with a given
                // component signature is kept, so two identical potion stacks collapse into one.
                if (s != null && !s.isEmpty() && seen.add(LeiSearchIndex.componentSig(s))) {
                    uniq.add(s);
                }
            }
            built = uniq;
            COLLECTION_CACHE.put(key, built);
        }
        return built;
    }

    private static List<ItemStack> buildCollection(String key) {
        List<ItemStack> out = new ArrayList<>();
        try {
            // Each case appends to out; if a case throws, the catch below keeps what was already
            // added, and that partial list is returned and cached when non-empty.
            switch (key) {
                case "buckets" ->
                    out.addAll(registryPathSuffix("_bucket"));
                case "spawn_eggs" ->
                    out.addAll(registryPathSuffix("_spawn_egg"));
                case "banner_patterns" ->
                    out.addAll(registryPathSuffix("_banner_pattern"));
                case "enchanted_books" ->
                    fillEnchantedBooks(out);
                case "potions", "tipped_arrows" ->
                    fillPotions(out, key);
                case "foods" ->
                    fillFoods(out);
                case "goat_horns" ->
                    fillGoatHorns(out);
                case "compostable" ->
                    fillCompostable(out);
                case "fuel" ->
                    fillFuel(out);
                case "music_discs" -> {
                    // Music discs are any items whose default stack carries the jukebox-playable
                    // component, so no name rule is involved.
                    for (Item item : BuiltInRegistries.ITEM)
                        if (item.getDefaultInstance().has(DataComponents.JUKEBOX_PLAYABLE)) out.add(new ItemStack(item));
                }
                case "sherds" ->
                    out.addAll(tagAllItems("minecraft:decorated_pot_sherds"));
                case "trim_templates" ->
                    out.addAll(tagAllItems("minecraft:trim_templates"));
                case "trim_materials" ->
                    out.addAll(tagAllItems("minecraft:trim_materials"));
                case "skulls" ->
                    out.addAll(tagAllItems("minecraft:skulls"));
                // A collection registered through LeiApi lists its provider's items; an unknown key
                // produces an empty list, so it is never cached.
                default -> {
                    for (com.brirotra.dondong.api.search.ICollectionProvider p : com.brirotra.dondong.api.LeiApi.collections())
                        if (p.id().equals(key)) out.addAll(p.items());
                }
            }
        } catch (Exception ignored) {
            // 降级：构建失败时返回已收集到的部分，不崩搜索
            LOGGER.warn("[LEI降级] 集合物品构建失败，按已收集到的部分返回", ignored);
        }
        // The logged count is taken before deduplication.
        LeiDiag.info("[LEI物品表] {}: {} 个变体", key, out.size());
        return out;
    }

    /** 注册表 path 后缀匹配（path 可精确推导的集合）。 */
    private static List<ItemStack> registryPathSuffix(String suffix) {
        // Matches the id path in every namespace; "_bucket" picks water_bucket and lava_bucket but
        // not the plain bucket, whose path "bucket" lacks the underscore.
        List<ItemStack> out = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (BuiltInRegistries.ITEM.getKey(item).getPath().endsWith(suffix)) {
                out.add(new ItemStack(item));
            }
        }
        return out;
    }

    private static void fillEnchantedBooks(List<ItemStack> out) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Enchantments come from the level's registries, so nothing is added while no level is
        // loaded.
        if (mc.level == null) {
            return;
        }
        for (net.minecraft.core.Holder.Reference<net.minecraft.world.item.enchantment.Enchantment> h : mc.level
                .registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT).listElements()
                .toList()) {
            // One book is made per level from 1 to the maximum, so an enchantment with maximum
            // level 3 gives three books.
            for (int lv = 1; lv <= h.value().getMaxLevel(); lv++) {
                out.add(net.minecraft.world.item.EnchantedBookItem.createForEnchantment(
                        new net.minecraft.world.item.enchantment.EnchantmentInstance(h, lv)));
            }
        }
    }

    private static void fillPotions(List<ItemStack> out, String key) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // "potions" yields three stacks per potion (drinkable, splash and lingering), while
        // "tipped_arrows" yields one arrow per potion.
        Item base = key.equals("potions") ? Items.POTION : Items.TIPPED_ARROW;
        for (net.minecraft.core.Holder.Reference<net.minecraft.world.item.alchemy.Potion> h : mc.level.registryAccess()
                .lookupOrThrow(Registries.POTION).listElements().toList()) {
            out.add(net.minecraft.world.item.alchemy.PotionContents.createItemStack(base, h));
            if (key.equals("potions")) {
                out.add(net.minecraft.world.item.alchemy.PotionContents.createItemStack(Items.SPLASH_POTION, h));
                out.add(net.minecraft.world.item.alchemy.PotionContents.createItemStack(Items.LINGERING_POTION, h));
            }
        }
    }

    private static void fillFoods(List<ItemStack> out) {
        // 食物 = 搜索索引中有营养值的条目，按物品 id 去重
        if (LeiSearchIndex.searchIndex == null) {
            LeiSearchIndex.buildSearchIndex();
        }
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (LeiSearchSession.SearchEntry e : LeiSearchIndex.searchIndex) {
            // A non-negative nutrition value marks food; only the first index entry per item id is
            // kept, so component variants of one food item appear once.
            if (LeiAttrNumeric.foodNutrition(e.stack()) >= 0
                    && seen.add(BuiltInRegistries.ITEM.getKey(e.stack().getItem()).toString())) {
                out.add(e.stack());
            }
        }
    }

    private static void fillGoatHorns(List<ItemStack> out) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // One horn is made per instrument in the level's registry, each carrying that instrument
        // in its component.
        for (net.minecraft.core.Holder.Reference<net.minecraft.world.item.Instrument> h : mc.level.registryAccess()
                .lookupOrThrow(Registries.INSTRUMENT).listElements().toList()) {
            ItemStack horn = new ItemStack(Items.GOAT_HORN);
            horn.set(DataComponents.INSTRUMENT, h);
            out.add(horn);
        }
    }

    private static void fillCompostable(List<ItemStack> out) {
        for (Item item : BuiltInRegistries.ITEM) {
            // Membership in the composter's chance table decides compostability, and stacks follow
            // item registry order.
            if (net.minecraft.world.level.block.ComposterBlock.COMPOSTABLES.containsKey(item)) {
                out.add(new ItemStack(item));
            }
        }
    }

    private static void fillFuel(List<ItemStack> out) {
        for (Item item : BuiltInRegistries.ITEM) {
            // Only whether the item is a key of the fuel map counts; the mapped value is ignored.
            if (net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity.getFuel().containsKey(item)) {
                out.add(new ItemStack(item));
            }
        }
    }

    /** 按物品默认实例所属的 tag 收集物品。 */
    private static List<ItemStack> tagAllItems(String tagKey) {
        List<ItemStack> out = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            BuiltInRegistries.ITEM.getKey(item);
            // Compares each tag's full location string, so tagKey must include the namespace, as
            // in "minecraft:skulls"; tags are read from the item's default stack.
            if (item.getDefaultInstance().getTags().anyMatch(t -> t.location().toString().equals(tagKey))) {
                out.add(new ItemStack(item));
            }
        }
        return out;
    }
}

/*
 * Decides which items count as entity-related for the creature dimension and builds the item lists
 * that dimension shows. An item qualifies if it is a spawn egg, one of a fixed set of items that
 * place an entity, or the placeable item of a block bound to a block entity type. The block entity
 * set is built lazily by walking the block entity type registry. It stays in a static map until
 * invalidateWorldCaches clears it. The list builders merge these sources through addEntityItem,
 * which drops empty stacks and repeated item ids, so the first occurrence of an item wins.
 */
package com.brirotra.dondong.client.panel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生物（实体相关物品）的维度查询。
 *
 * 一件物品算作实体相关，要么本身就是刷怪蛋，要么放下后生成实体
 * （画、展示框 / 发光展示框、盔甲架、各类船 / 矿车 / 末影水晶等），
 * 要么是会变成方块实体的方块。方块实体类型与可放置物品的映射靠运行期
 * 反查，缓存于 {@link #blockEntityItemMod}。
 */
final class LeiEntityDimQuery {

    /**
     * Used only to report block entity types whose valid blocks could not be read.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("LEI");

    private LeiEntityDimQuery() {}

    /** 放下后生成实体的物品。 */
    private static final Set<String> PLACE_ENTITY_ITEMS = placeEntityItems();

    /**
     * Stores full registry id strings such as "namespace:path", the same form isEntityRelated and
     * entityAllItems compare against. The set is built once when the class initialises. Being a
     * HashSet, its iteration order is not the array order, so these items appear in the lists in
     * an unspecified order.
     */
    private static Set<String> placeEntityItems() {
        Set<String> s = new HashSet<>();
        Item[] list = {
                Items.ARMOR_STAND,
                Items.PAINTING,
                Items.ITEM_FRAME,
                Items.GLOW_ITEM_FRAME,
                Items.END_CRYSTAL,
                // 可放置的实体 ———— 放下后生成对应实体。
                Items.OAK_BOAT, Items.SPRUCE_BOAT, Items.BIRCH_BOAT, Items.JUNGLE_BOAT,
                Items.ACACIA_BOAT, Items.DARK_OAK_BOAT, Items.MANGROVE_BOAT, Items.CHERRY_BOAT,
                Items.BAMBOO_RAFT,
                Items.MINECART, Items.CHEST_MINECART, Items.FURNACE_MINECART,
                Items.TNT_MINECART, Items.HOPPER_MINECART,
        };
        for (Item i : list) {
            s.add(BuiltInRegistries.ITEM.getKey(i).toString());
        }
        return s;
    }

    /** 方块实体 → 物品缓存：物品 id → mod id。 */
    private static Map<String, String> blockEntityItemMod = null;

    /**
     * 运行期反查「会变成方块实体的可放置物品」，缓存。
     *
     * 每种方块实体类型的 {@code validBlocks} 列出它绑定的方块；方块经 {@code BY_BLOCK}
     * 反查为它可放置的物品，归属取物品 id 的 namespace。读取失败的类型记日志后跳过。
     */
    private static Map<String, String> blockEntityItems() {
        // Null means not built yet or invalidated. Otherwise the same map instance is returned, so
        // the registry walk runs once per invalidation.
        if (blockEntityItemMod != null) return blockEntityItemMod;
        blockEntityItemMod = new LinkedHashMap<>();
        for (BlockEntityType<?> type : BuiltInRegistries.BLOCK_ENTITY_TYPE) {
            try {
                Set<Block> blocks = type.getValidBlocks();
                if (blocks == null) continue;
                for (Block block : blocks) {
                    Item item = Item.BY_BLOCK.get(block);
                    // Blocks with no item form are skipped, whether the lookup gives null or AIR.
                    if (item != null && item != Items.AIR) {
                        String id = BuiltInRegistries.ITEM.getKey(item).toString();
                        // The value is the namespace of the key itself, so "minecraft:chest" maps
                        // to "minecraft". putIfAbsent and the LinkedHashMap keep each id once, in
                        // the order the registry walk first reaches it.
                        blockEntityItemMod.putIfAbsent(id, ResourceLocation.parse(id).getNamespace());
                    }
                }
            } catch (Exception ignored) {
                // Only the rest of the failing type is skipped; items it added before the
                // exception stay in the map.
                LOGGER.warn("[LEI降级] 方块实体类型 {} 的物品映射跳过（validBlocks 读取失败）", type, ignored);
            }
        }
        return blockEntityItemMod;
    }

    /** 清空方块实体物品缓存，下次查询时重新反查。 */
    static void invalidateWorldCaches() {
        blockEntityItemMod = null;
    }

    /** 「生物」维度的 mod 列表（方块实体映射涉及的 mod，值已去重、按首次出现排序）。 */
    static List<String> blockEntityMods() {
        List<String> mods = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Keys "minecraft:chest", "minecraft:furnace", "foo:box" give ["minecraft", "foo"]. This
        // may trigger the lazy build.
        for (String id : blockEntityItems().keySet()) {
            String m = ResourceLocation.parse(id).getNamespace();
            if (seen.add(m)) mods.add(m);
        }
        return mods;
    }

    /**
     * 是否为实体相关物品：刷怪蛋、放下后生成实体的物品（船 / 矿车等），
     * 或会变成方块实体的可放置方块。
     */
    static boolean isEntityRelated(ItemStack s) {
        // Null and empty stacks never count.
        if (s == null || s.isEmpty()) return false;
        Item it = s.getItem();
        if (it instanceof SpawnEggItem) return true;   // 刷怪蛋 ———— 生成任意 mod 的实体
        String id = BuiltInRegistries.ITEM.getKey(it).toString();
        // The second test may build the block entity cache on first use.
        return PLACE_ENTITY_ITEMS.contains(id) || blockEntityItems().containsKey(id);
    }

    /**
     * 「生物」硬类的全量物品源：全游戏刷怪蛋 + 可放置实体（船 / 矿车等）
     * + 方块实体物品，按 id 去重。
     */
    static List<ItemStack> entityAllItems() {
        // Output order: spawn eggs in item registry order, then placed-entity items, then block
        // entity items. The shared seen set drops an item that appears in more than one source.
        List<ItemStack> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof SpawnEggItem) {
                addEntityItem(out, seen, new ItemStack(item));
            }
        }
        // Ids that itemById cannot resolve to a non-empty stack are skipped by addEntityItem.
        for (String id : PLACE_ENTITY_ITEMS) addEntityItem(out, seen, LeiSearchIndex.itemById(id));
        for (String id : blockEntityItems().keySet()) addEntityItem(out, seen, LeiSearchIndex.itemById(id));
        return out;
    }

    /**
     * 「生物」的刷怪物品源：全部刷怪蛋 + 可放置实体，不含方块实体物品
     * （后者见 {@link #entityAllItems()}）。
     */
    static List<ItemStack> entitySpawnItems() {
        List<ItemStack> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof SpawnEggItem) addEntityItem(out, seen, new ItemStack(item));
        }
        for (String id : PLACE_ENTITY_ITEMS) addEntityItem(out, seen, LeiSearchIndex.itemById(id));
        return out;
    }

    /** 某 mod 下的方块实体物品子集，供「生物」按 mod 分页。 */
    static List<ItemStack> entityBlockEntityItems(String modId) {
        List<ItemStack> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Map.Entry<String, String> e : blockEntityItems().entrySet()) {
            // Exact namespace match, so an unknown modId yields an empty list.
            if (e.getValue().equals(modId)) {
                addEntityItem(out, seen, LeiSearchIndex.itemById(e.getKey()));
            }
        }
        return out;
    }

    /**
     * The key is the item id, not the stack, so two stacks of the same item count as duplicates
     * and only the first is kept.
     */
    static void addEntityItem(List<ItemStack> out, Set<String> seen, ItemStack s) {
        if (s == null || s.isEmpty()) return;
        String id = BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
        if (seen.add(id)) out.add(s);
    }
}

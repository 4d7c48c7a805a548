// Stand-in for Minecraft's CreativeModeTabs: the vanilla tabs under their vanilla ids. Their display items
// come from the registered items by a plain rule (spawn eggs, food and potions, weapons and armour, other
// damageable items, operator blocks, other block items, the rest as ingredients), in registry order.
package net.minecraft.world.item;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    private CreativeModeTabs() {}

    public static final ResourceKey<CreativeModeTab> BUILDING_BLOCKS = key("building_blocks");
    public static final ResourceKey<CreativeModeTab> COLORED_BLOCKS = key("colored_blocks");
    public static final ResourceKey<CreativeModeTab> NATURAL_BLOCKS = key("natural_blocks");
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = key("functional_blocks");
    public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = key("redstone_blocks");
    public static final ResourceKey<CreativeModeTab> HOTBAR = key("hotbar");
    public static final ResourceKey<CreativeModeTab> SEARCH = key("search");
    public static final ResourceKey<CreativeModeTab> TOOLS_AND_UTILITIES = key("tools_and_utilities");
    public static final ResourceKey<CreativeModeTab> COMBAT = key("combat");
    public static final ResourceKey<CreativeModeTab> FOOD_AND_DRINKS = key("food_and_drinks");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = key("ingredients");
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = key("spawn_eggs");
    public static final ResourceKey<CreativeModeTab> OP_BLOCKS = key("op_blocks");
    public static final ResourceKey<CreativeModeTab> INVENTORY = key("inventory");

    private static final Set<String> OP_ITEMS = Set.of("command_block", "chain_command_block", "repeating_command_block",
            "command_block_minecart", "jigsaw", "structure_block", "structure_void", "barrier", "light", "debug_stick");
    private static final Set<String> WEAPONS = Set.of("bow", "crossbow", "trident", "mace", "shield", "arrow", "tipped_arrow", "spectral_arrow");

    static {
        Items.AIR.asItem(); // the items are registered before any tab lists them
        register(BUILDING_BLOCKS, CreativeModeTab.Type.CATEGORY, () -> Items.COBBLESTONE, CreativeModeTabs::isBuildingBlock);
        // Colored, natural, functional and redstone tabs list nothing here, while in the game each
        // lists its own blocks by hand.
        register(COLORED_BLOCKS, CreativeModeTab.Type.CATEGORY, () -> Items.WHITE_WOOL, i -> false);
        register(NATURAL_BLOCKS, CreativeModeTab.Type.CATEGORY, () -> Items.GRASS_BLOCK, i -> false);
        register(FUNCTIONAL_BLOCKS, CreativeModeTab.Type.CATEGORY, () -> Items.OAK_SIGN, i -> false);
        register(REDSTONE_BLOCKS, CreativeModeTab.Type.CATEGORY, () -> Items.REDSTONE, i -> false);
        register(HOTBAR, CreativeModeTab.Type.HOTBAR, () -> Items.BOOKSHELF, i -> false);
        // Lists every non-operator item straight from the registry; the game's search tab is
        // filled from the other tabs' search contents instead.
        register(SEARCH, CreativeModeTab.Type.SEARCH, () -> Items.COMPASS, i -> !isOp(i));
        register(TOOLS_AND_UTILITIES, CreativeModeTab.Type.CATEGORY, () -> Items.DIAMOND_PICKAXE, CreativeModeTabs::isTool);
        register(COMBAT, CreativeModeTab.Type.CATEGORY, () -> Items.NETHERITE_SWORD, CreativeModeTabs::isCombat);
        register(FOOD_AND_DRINKS, CreativeModeTab.Type.CATEGORY, () -> Items.GOLDEN_APPLE, CreativeModeTabs::isFood);
        register(INGREDIENTS, CreativeModeTab.Type.CATEGORY, () -> Items.IRON_INGOT, CreativeModeTabs::isIngredient);
        register(SPAWN_EGGS, CreativeModeTab.Type.CATEGORY, () -> Items.COW_SPAWN_EGG, i -> i instanceof SpawnEggItem);
        register(OP_BLOCKS, CreativeModeTab.Type.CATEGORY, () -> Items.COMMAND_BLOCK, CreativeModeTabs::isOp);
        register(INVENTORY, CreativeModeTab.Type.INVENTORY, () -> Items.CHEST, i -> false);
    }

    private static ResourceKey<CreativeModeTab> key(String path) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(path));
    }

    private static void register(ResourceKey<CreativeModeTab> key, CreativeModeTab.Type type, Supplier<Item> icon, Predicate<Item> filter) {
        boolean op = key == OP_BLOCKS;
        CreativeModeTab tab = CreativeModeTab.builder()
                .title(Component.translatable("itemGroup." + key.location().getPath()))
                .icon(() -> new ItemStack(icon.get()))
                .displayItems((params, out) -> {
                    if (op && !params.hasPermissions()) return;
                    for (Item i : BuiltInRegistries.ITEM) {
                        // Adds one plain stack per item; the game also adds variants, such as one
                        // stack for each potion type.
                        if (i != Items.AIR && filter.test(i)) out.accept(new ItemStack(i));
                    }
                })
                .type(type)
                .build();
        ((MappedRegistry<CreativeModeTab>) BuiltInRegistries.CREATIVE_MODE_TAB).register(key, tab);
    }

    private static String path(Item i) { return BuiltInRegistries.ITEM.getKey(i).getPath(); }
    private static boolean isOp(Item i) { return OP_ITEMS.contains(path(i)); }
    private static boolean isFood(Item i) {
        return i.components().has(DataComponents.FOOD) || i == Items.POTION || i == Items.SPLASH_POTION || i == Items.LINGERING_POTION
                || i == Items.MILK_BUCKET;
    }
    private static boolean isCombat(Item i) {
        return !isFood(i) && (i instanceof ArmorItem || path(i).endsWith("_sword") || WEAPONS.contains(path(i)));
    }
    private static boolean isTool(Item i) { return !isCombat(i) && !isFood(i) && i.components().has(DataComponents.MAX_DAMAGE); }
    private static boolean isBuildingBlock(Item i) { return i instanceof BlockItem && !isOp(i); }
    private static boolean isIngredient(Item i) {
        return !(i instanceof SpawnEggItem) && !isFood(i) && !isCombat(i) && !isTool(i) && !(i instanceof BlockItem) && !isOp(i);
    }

    /** Every tab, in registration order (vanilla tabs first, then the ones mods add). */
    public static List<CreativeModeTab> allTabs() { return BuiltInRegistries.CREATIVE_MODE_TAB.stream().toList(); }
}

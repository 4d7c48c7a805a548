// Stand-in for Minecraft's Items: the vanilla items the code names, registered under their vanilla ids.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private Items() {}

    /**
     * Boats and rafts are plain items in this stub, so using one places no boat, unlike
     * Minecraft's boat items. The repeated stacksTo(1) only sets the same size twice.
     */
    public static final Item ACACIA_BOAT = register("acacia_boat", new Item(new Item.Properties().stacksTo(1).stacksTo(1)));
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(new Item.Properties().food(new FoodProperties(4, 2.4f, false, 1.6f))));
    public static final Item ARMOR_STAND = register("armor_stand", new Item(new Item.Properties().stacksTo(16)));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item BAMBOO_RAFT = register("bamboo_raft", new Item(new Item.Properties().stacksTo(1).stacksTo(1)));
    public static final Item BARREL = register("barrel", new BlockItem(Blocks.BARREL, new Item.Properties()));
    public static final Item BARRIER = register("barrier", new BlockItem(Blocks.BARRIER, new Item.Properties()));
    public static final Item BEDROCK = register("bedrock", new BlockItem(Blocks.BEDROCK, new Item.Properties()));
    public static final Item BELL = register("bell", new BlockItem(Blocks.BELL, new Item.Properties()));
    public static final Item BIRCH_BOAT = register("birch_boat", new Item(new Item.Properties().stacksTo(1).stacksTo(1)));
    public static final Item BLACK_DYE = register("black_dye", new Item(new Item.Properties()));
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new Item(new Item.Properties()));
    public static final Item BOOK = register("book", new Item(new Item.Properties()));
    public static final Item BOOKSHELF = register("bookshelf", new BlockItem(Blocks.BOOKSHELF, new Item.Properties()));
    public static final Item BOW = register("bow", new Item(new Item.Properties().durability(384)));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(new FoodProperties(5, 6.0f, false, 1.6f))));
    public static final Item BREWING_STAND = register("brewing_stand", new BlockItem(Blocks.BREWING_STAND, new Item.Properties()));
    public static final Item BRICK = register("brick", new Item(new Item.Properties()));
    public static final Item BRUSH = register("brush", new Item(new Item.Properties().durability(64)));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    /**
     * The bundle is a plain item here with no bundle contents component, unlike Minecraft's
     * bundle, which starts with empty contents and holds items.
     */
    public static final Item BUNDLE = register("bundle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item CAT_SPAWN_EGG = register("cat_spawn_egg", new SpawnEggItem(EntityType.CAT, new Item.Properties()));
    public static final Item CHAIN = register("chain", new BlockItem(Blocks.CHAIN, new Item.Properties()));
    public static final Item CHERRY_BOAT = register("cherry_boat", new Item(new Item.Properties().stacksTo(1).stacksTo(1)));
    public static final Item CHEST = register("chest", new BlockItem(Blocks.CHEST, new Item.Properties()));
    public static final Item CHEST_MINECART = register("chest_minecart", new Item(new Item.Properties().stacksTo(1)));
    public static final Item CLOCK = register("clock", new Item(new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new BlockItem(Blocks.COBBLESTONE, new Item.Properties()));
    public static final Item COBWEB = register("cobweb", new BlockItem(Blocks.COBWEB, new Item.Properties()));
    public static final Item COMMAND_BLOCK = register("command_block", new BlockItem(Blocks.COMMAND_BLOCK, new Item.Properties()));
    public static final Item COMPARATOR = register("comparator", new BlockItem(Blocks.COMPARATOR, new Item.Properties()));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item COMPOSTER = register("composter", new BlockItem(Blocks.COMPOSTER, new Item.Properties()));
    public static final Item CONDUIT = register("conduit", new BlockItem(Blocks.CONDUIT, new Item.Properties()));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties().food(new FoodProperties(8, 12.8f, false, 1.6f))));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item COW_SPAWN_EGG = register("cow_spawn_egg", new SpawnEggItem(EntityType.COW, new Item.Properties()));
    public static final Item CRAFTING_TABLE = register("crafting_table", new BlockItem(Blocks.CRAFTING_TABLE, new Item.Properties()));
    public static final Item CROSSBOW = register("crossbow", new Item(new Item.Properties().durability(465)));
    public static final Item DARK_OAK_BOAT = register("dark_oak_boat", new Item(new Item.Properties().stacksTo(1).stacksTo(1)));
    public static final Item DECORATED_POT = register("decorated_pot", new BlockItem(Blocks.DECORATED_POT, new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    /**
     * Diggers built by tool carry no attribute modifiers in this stub, so they add no attack
     * damage or speed, unlike Minecraft's axes, hoes, pickaxes and shovels.
     */
    public static final Item DIAMOND_AXE = register("diamond_axe", new Item(tool(Tiers.DIAMOND, BlockTags.MINEABLE_WITH_AXE)));
    public static final Item DIAMOND_HOE = register("diamond_hoe", new Item(tool(Tiers.DIAMOND, BlockTags.MINEABLE_WITH_HOE)));
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", new Item(tool(Tiers.DIAMOND, BlockTags.MINEABLE_WITH_PICKAXE)));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", new Item(tool(Tiers.DIAMOND, BlockTags.MINEABLE_WITH_SHOVEL)));
    public static final Item DRAGON_BREATH = register("dragon_breath", new Item(new Item.Properties()));
    public static final Item DRAGON_EGG = register("dragon_egg", new BlockItem(Blocks.DRAGON_EGG, new Item.Properties()));
    public static final Item EGG = register("egg", new Item(new Item.Properties().stacksTo(16)));
    public static final Item ELYTRA = register("elytra", new Item(new Item.Properties().durability(432)));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    /**
     * Minecraft's enchanted book also sets the enchantment glint override component; this stub
     * does not.
     */
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new EnchantedBookItem(new Item.Properties().stacksTo(1)
            .component(net.minecraft.core.component.DataComponents.RARITY, Rarity.UNCOMMON)
            .component(net.minecraft.core.component.DataComponents.STORED_ENCHANTMENTS, net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY)));
    /**
     * Minecraft gives this apple epic rarity, a glint override and effects on eating. This stub
     * sets no rarity, so it counts as common, and its food has no effects.
     */
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", new Item(new Item.Properties().food(new FoodProperties(4, 9.6f, true, 1.6f))));
    public static final Item ENCHANTING_TABLE = register("enchanting_table", new BlockItem(Blocks.ENCHANTING_TABLE, new Item.Properties()));
    public static final Item ENDER_CHEST = register("ender_chest", new BlockItem(Blocks.ENDER_CHEST, new Item.Properties()));
    public static final Item ENDER_DRAGON_SPAWN_EGG = register("ender_dragon_spawn_egg", new SpawnEggItem(EntityType.ENDER_DRAGON, new Item.Properties()));
    public static final Item END_CRYSTAL = register("end_crystal", new Item(new Item.Properties()));
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item(new Item.Properties()));
    public static final Item FEATHER = register("feather", new Item(new Item.Properties()));
    public static final Item FERMENTED_SPIDER_EYE = register("fermented_spider_eye", new Item(new Item.Properties()));
    public static final Item FIREWORK_STAR = register("firework_star", new Item(new Item.Properties()));
    public static final Item FISHING_ROD = register("fishing_rod", new Item(new Item.Properties().durability(64)));
    public static final Item FLOWER_BANNER_PATTERN = register("flower_banner_pattern", new Item(new Item.Properties()));
    public static final Item FURNACE = register("furnace", new BlockItem(Blocks.FURNACE, new Item.Properties()));
    public static final Item FURNACE_MINECART = register("furnace_minecart", new Item(new Item.Properties().stacksTo(1)));
    public static final Item GHAST_SPAWN_EGG = register("ghast_spawn_egg", new SpawnEggItem(EntityType.GHAST, new Item.Properties()));
    public static final Item GHAST_TEAR = register("ghast_tear", new Item(new Item.Properties()));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item GLISTERING_MELON_SLICE = register("glistering_melon_slice", new Item(new Item.Properties()));
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item GLOW_INK_SAC = register("glow_ink_sac", new Item(new Item.Properties()));
    public static final Item GLOW_ITEM_FRAME = register("glow_item_frame", new Item(new Item.Properties()));
    public static final Item GOAT_HORN = register("goat_horn", new InstrumentItem(new Item.Properties().stacksTo(1)));
    /**
     * Minecraft gives the golden apple rare rarity and effects on eating; here it has only its
     * food values.
     */
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item(new Item.Properties().food(new FoodProperties(4, 9.6f, true, 1.6f))));
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item(new Item.Properties().food(new FoodProperties(6, 14.4f, false, 1.6f))));
    public static final Item GOLDEN_PICKAXE = register("golden_pickaxe", new Item(tool(Tiers.GOLD, BlockTags.MINEABLE_WITH_PICKAXE)));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GRASS_BLOCK = register("grass_block", new BlockItem(Blocks.GRASS_BLOCK, new Item.Properties()));
    public static final Item GUNPOWDER = register("gunpowder", new Item(new Item.Properties()));
    public static final Item HEART_OF_THE_SEA = register("heart_of_the_sea", new Item(new Item.Properties()));
    public static final Item HONEYCOMB = register("honeycomb", new Item(new Item.Properties()));
    public static final Item HOPPER = register("hopper", new BlockItem(Blocks.HOPPER, new Item.Properties()));
    public static final Item HOPPER_MINECART = register("hopper_minecart", new Item(new Item.Properties().stacksTo(1)));
    public static final Item INFESTED_STONE = register("infested_stone", new BlockItem(Blocks.INFESTED_STONE, new Item.Properties()));
    public static final Item INK_SAC = register("ink_sac", new Item(new Item.Properties()));
    public static final Item IRON_AXE = register("iron_axe", new Item(tool(Tiers.IRON, BlockTags.MINEABLE_WITH_AXE)));
    public static final Item IRON_BOOTS = register("iron_boots", new ArmorItem(2, new Item.Properties().durability(195)));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new ArmorItem(6, new Item.Properties().durability(240)));
    public static final Item IRON_HELMET = register("iron_helmet", new ArmorItem(2, new Item.Properties().durability(165)));
    public static final Item IRON_HOE = register("iron_hoe", new Item(tool(Tiers.IRON, BlockTags.MINEABLE_WITH_HOE)));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new ArmorItem(5, new Item.Properties().durability(225)));
    public static final Item IRON_ORE = register("iron_ore", new BlockItem(Blocks.IRON_ORE, new Item.Properties()));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(tool(Tiers.IRON, BlockTags.MINEABLE_WITH_PICKAXE)));
    public static final Item IRON_SHOVEL = register("iron_shovel", new Item(tool(Tiers.IRON, BlockTags.MINEABLE_WITH_SHOVEL)));
    /**
     * Swords here carry the game's sword tool rules but no attribute modifiers, so they add no
     * attack damage, unlike Minecraft's swords.
     */
    public static final Item IRON_SWORD = register("iron_sword", new Item(sword(Tiers.IRON)));
    public static final Item ITEM_FRAME = register("item_frame", new Item(new Item.Properties()));
    public static final Item JIGSAW = register("jigsaw", new BlockItem(Blocks.JIGSAW, new Item.Properties()));
    public static final Item JUKEBOX = register("jukebox", new BlockItem(Blocks.JUKEBOX, new Item.Properties()));
    public static final Item JUNGLE_BOAT = register("jungle_boat", new Item(new Item.Properties().stacksTo(1).stacksTo(1)));
    public static final Item KNOWLEDGE_BOOK = register("knowledge_book", new Item(new Item.Properties().stacksTo(1)));
    /**
     * Buckets of lava, water and milk are plain items in this stub, so they place no fluid and
     * leave no empty bucket after crafting. In Minecraft they do both.
     */
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item LEAD = register("lead", new Item(new Item.Properties()));
    public static final Item LEATHER_BOOTS = register("leather_boots", new ArmorItem(1, new Item.Properties().durability(65)));
    public static final Item LEVER = register("lever", new BlockItem(Blocks.LEVER, new Item.Properties()));
    public static final Item LIGHT_BLUE_DYE = register("light_blue_dye", new Item(new Item.Properties()));
    /**
     * Lingering and splash potions share PotionItem in this stub, while Minecraft gives each its
     * own item class.
     */
    public static final Item LINGERING_POTION = register("lingering_potion", new PotionItem(new Item.Properties().stacksTo(1).component(net.minecraft.core.component.DataComponents.POTION_CONTENTS, net.minecraft.world.item.alchemy.PotionContents.EMPTY)));
    public static final Item LODESTONE = register("lodestone", new BlockItem(Blocks.LODESTONE, new Item.Properties()));
    public static final Item MACE = register("mace", new Item(new Item.Properties().durability(500)));
    public static final Item MAGMA_CREAM = register("magma_cream", new Item(new Item.Properties()));
    public static final Item MANGROVE_BOAT = register("mangrove_boat", new Item(new Item.Properties().stacksTo(1).stacksTo(1)));
    public static final Item MAP = register("map", new Item(new Item.Properties()));
    public static final Item MILK_BUCKET = register("milk_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MINECART = register("minecart", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUSHROOM_STEW = register("mushroom_stew", new Item(new Item.Properties().stacksTo(1).food(new FoodProperties(6, 7.2f, false, 1.6f))));
    public static final Item MUSIC_DISC_CAT = register("music_disc_cat", new Item(new Item.Properties().stacksTo(1)
            .component(net.minecraft.core.component.DataComponents.RARITY, Rarity.RARE)
            .component(net.minecraft.core.component.DataComponents.JUKEBOX_PLAYABLE, new JukeboxPlayable(new EitherHolder<>(
                    net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.JUKEBOX_SONG, net.minecraft.resources.ResourceLocation.withDefaultNamespace("cat"))), true))));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    public static final Item NAUTILUS_SHELL = register("nautilus_shell", new Item(new Item.Properties()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()));
    public static final Item NETHERITE_PICKAXE = register("netherite_pickaxe", new Item(tool(Tiers.NETHERITE, BlockTags.MINEABLE_WITH_PICKAXE)));
    public static final Item NETHERITE_SWORD = register("netherite_sword", new Item(sword(Tiers.NETHERITE)));
    public static final Item NETHER_STAR = register("nether_star", new Item(new Item.Properties()));
    public static final Item NOTE_BLOCK = register("note_block", new BlockItem(Blocks.NOTE_BLOCK, new Item.Properties()));
    public static final Item OAK_BOAT = register("oak_boat", new Item(new Item.Properties().stacksTo(1).stacksTo(1)));
    public static final Item OAK_DOOR = register("oak_door", new BlockItem(Blocks.OAK_DOOR, new Item.Properties()));
    public static final Item OAK_LOG = register("oak_log", new BlockItem(Blocks.OAK_LOG, new Item.Properties()));
    public static final Item OAK_PLANKS = register("oak_planks", new BlockItem(Blocks.OAK_PLANKS, new Item.Properties()));
    public static final Item OAK_SAPLING = register("oak_sapling", new BlockItem(Blocks.OAK_SAPLING, new Item.Properties()));
    /**
     * The sign is not a BlockItem here, so register leaves it out of Item.BY_BLOCK. Minecraft's
     * sign item is a block item that places the sign block.
     */
    public static final Item OAK_SIGN = register("oak_sign", new Item(new Item.Properties().stacksTo(16)));
    public static final Item OCELOT_SPAWN_EGG = register("ocelot_spawn_egg", new SpawnEggItem(EntityType.OCELOT, new Item.Properties()));
    public static final Item OMINOUS_BOTTLE = register("ominous_bottle", new Item(new Item.Properties()));
    public static final Item PAINTING = register("painting", new Item(new Item.Properties()));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item PHANTOM_MEMBRANE = register("phantom_membrane", new Item(new Item.Properties()));
    public static final Item PIG_SPAWN_EGG = register("pig_spawn_egg", new SpawnEggItem(EntityType.PIG, new Item.Properties()));
    public static final Item PLAYER_HEAD = register("player_head", new BlockItem(Blocks.PLAYER_HEAD, new Item.Properties()));
    /**
     * Food in this stub has no effects, so the poisonous potato never poisons, unlike Minecraft.
     * The same holds for pufferfish, rotten flesh and spider eye.
     */
    public static final Item POISONOUS_POTATO = register("poisonous_potato", new Item(new Item.Properties().food(new FoodProperties(2, 1.2f, false, 1.6f))));
    public static final Item POTION = register("potion", new PotionItem(new Item.Properties().stacksTo(1).component(net.minecraft.core.component.DataComponents.POTION_CONTENTS, net.minecraft.world.item.alchemy.PotionContents.EMPTY)));
    public static final Item PRISMARINE_SHARD = register("prismarine_shard", new Item(new Item.Properties()));
    public static final Item PUFFERFISH = register("pufferfish", new Item(new Item.Properties().food(new FoodProperties(1, 0.2f, false, 1.6f))));
    public static final Item RABBIT_FOOT = register("rabbit_foot", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(new Item.Properties().food(new FoodProperties(4, 0.8f, false, 1.6f))));
    public static final Item SADDLE = register("saddle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SCULK_SENSOR = register("sculk_sensor", new BlockItem(Blocks.SCULK_SENSOR, new Item.Properties()));
    public static final Item SENTRY_ARMOR_TRIM_SMITHING_TEMPLATE = register("sentry_armor_trim_smithing_template", new Item(new Item.Properties()));
    public static final Item SHIELD = register("shield", new Item(new Item.Properties().durability(336)));
    public static final Item SHULKER_SHELL = register("shulker_shell", new Item(new Item.Properties()));
    public static final Item SKELETON_SKULL = register("skeleton_skull", new BlockItem(Blocks.SKELETON_SKULL, new Item.Properties()));
    public static final Item SLIME_BALL = register("slime_ball", new Item(new Item.Properties()));
    public static final Item SLIME_BLOCK = register("slime_block", new BlockItem(Blocks.SLIME_BLOCK, new Item.Properties()));
    public static final Item SMITHING_TABLE = register("smithing_table", new BlockItem(Blocks.SMITHING_TABLE, new Item.Properties()));
    /**
     * The sniffer egg is a plain item in this stub, not a block item as in Minecraft, so it places
     * no block and is absent from Item.BY_BLOCK.
     */
    public static final Item SNIFFER_EGG = register("sniffer_egg", new Item(new Item.Properties()));
    public static final Item SPIDER_EYE = register("spider_eye", new Item(new Item.Properties().food(new FoodProperties(2, 3.2f, false, 1.6f))));
    public static final Item SPLASH_POTION = register("splash_potion", new PotionItem(new Item.Properties().stacksTo(1).component(net.minecraft.core.component.DataComponents.POTION_CONTENTS, net.minecraft.world.item.alchemy.PotionContents.EMPTY)));
    public static final Item SPRUCE_BOAT = register("spruce_boat", new Item(new Item.Properties().stacksTo(1).stacksTo(1)));
    public static final Item SPRUCE_DOOR = register("spruce_door", new BlockItem(Blocks.SPRUCE_DOOR, new Item.Properties()));
    public static final Item SPYGLASS = register("spyglass", new Item(new Item.Properties().stacksTo(1)));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item STONE = register("stone", new BlockItem(Blocks.STONE, new Item.Properties()));
    public static final Item STONE_AXE = register("stone_axe", new Item(tool(Tiers.STONE, BlockTags.MINEABLE_WITH_AXE)));
    public static final Item STONE_BRICK_STAIRS = register("stone_brick_stairs", new BlockItem(Blocks.STONE_BRICK_STAIRS, new Item.Properties()));
    public static final Item STONE_HOE = register("stone_hoe", new Item(tool(Tiers.STONE, BlockTags.MINEABLE_WITH_HOE)));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new Item(tool(Tiers.STONE, BlockTags.MINEABLE_WITH_PICKAXE)));
    public static final Item STONE_SHOVEL = register("stone_shovel", new Item(tool(Tiers.STONE, BlockTags.MINEABLE_WITH_SHOVEL)));
    public static final Item STRUCTURE_BLOCK = register("structure_block", new BlockItem(Blocks.STRUCTURE_BLOCK, new Item.Properties()));
    public static final Item STRUCTURE_VOID = register("structure_void", new BlockItem(Blocks.STRUCTURE_VOID, new Item.Properties()));
    public static final Item SUGAR = register("sugar", new Item(new Item.Properties()));
    public static final Item TARGET = register("target", new BlockItem(Blocks.TARGET, new Item.Properties()));
    /**
     * Minecraft's tipped arrow has its own arrow item class; here it shares PotionItem with the
     * potions.
     */
    public static final Item TIPPED_ARROW = register("tipped_arrow", new PotionItem(new Item.Properties().component(net.minecraft.core.component.DataComponents.POTION_CONTENTS, net.minecraft.world.item.alchemy.PotionContents.EMPTY)));
    public static final Item TNT_MINECART = register("tnt_minecart", new Item(new Item.Properties().stacksTo(1)));
    public static final Item TRIAL_KEY = register("trial_key", new Item(new Item.Properties()));
    public static final Item TRIDENT = register("trident", new Item(new Item.Properties().durability(250)));
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item WHITE_BANNER = register("white_banner", new BlockItem(Blocks.WHITE_BANNER, new Item.Properties().stacksTo(16)));
    public static final Item WHITE_DYE = register("white_dye", new Item(new Item.Properties()));
    public static final Item WHITE_WOOL = register("white_wool", new BlockItem(Blocks.WHITE_WOOL, new Item.Properties()));
    public static final Item WIND_CHARGE = register("wind_charge", new Item(new Item.Properties().stacksTo(16)));
    public static final Item WITHER_ROSE = register("wither_rose", new BlockItem(Blocks.WITHER_ROSE, new Item.Properties()));
    public static final Item WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new BlockItem(Blocks.WITHER_SKELETON_SKULL, new Item.Properties()));
    public static final Item WITHER_SPAWN_EGG = register("wither_spawn_egg", new SpawnEggItem(EntityType.WITHER, new Item.Properties()));
    public static final Item WOODEN_AXE = register("wooden_axe", new Item(tool(Tiers.WOOD, BlockTags.MINEABLE_WITH_AXE)));
    public static final Item WOODEN_HOE = register("wooden_hoe", new Item(tool(Tiers.WOOD, BlockTags.MINEABLE_WITH_HOE)));
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new Item(tool(Tiers.WOOD, BlockTags.MINEABLE_WITH_PICKAXE)));
    public static final Item WOODEN_SHOVEL = register("wooden_shovel", new Item(tool(Tiers.WOOD, BlockTags.MINEABLE_WITH_SHOVEL)));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(new Item.Properties().stacksTo(1)));
    public static final Item WRITTEN_BOOK = register("written_book", new Item(new Item.Properties().stacksTo(16)));
    public static final Item ZOMBIE_SPAWN_EGG = register("zombie_spawn_egg", new SpawnEggItem(EntityType.ZOMBIE, new Item.Properties()));

    /** A digger's properties: its tier's uses and the tool component for the blocks its kind mines. */
    private static Item.Properties tool(Tiers tier, net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> blocks) {
        return new Item.Properties().durability(tier.getUses()).component(net.minecraft.core.component.DataComponents.TOOL, tier.createToolProperties(blocks));
    }

    /** A sword's properties: its tier's uses and the game's sword tool (cobweb fast, the blocks of minecraft:sword_efficient a little faster). */
    private static Item.Properties sword(Tiers tier) {
        return new Item.Properties().durability(tier.getUses()).component(net.minecraft.core.component.DataComponents.TOOL, new net.minecraft.world.item.component.Tool(List.of(
                net.minecraft.world.item.component.Tool.Rule.minesAndDrops(List.of(Blocks.COBWEB), 15.0f),
                net.minecraft.world.item.component.Tool.Rule.overrideSpeed(BlockTags.SWORD_EFFICIENT, 1.5f)), 1.0f, 2));
    }

    private static <T extends Item> T register(String id, T item) {
        if (item instanceof BlockItem b) Item.BY_BLOCK.put(b.getBlock(), item);
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }
}

// Stand-in for Minecraft's Blocks: the vanilla blocks the code names, registered under their vanilla ids with their vanilla strength.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Only a destroy time and the tool rule are set per block; explosion resistance, sound, map colour
 * and the other properties Minecraft gives these blocks are not kept.
 */
public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Block(new Block.Properties().air()));
    public static final Block BARREL = register("barrel", new BarrelBlock(new Block.Properties().strength(2.5f)));
    public static final Block BARRIER = register("barrier", new Block(new Block.Properties().strength(-1.0f)));
    public static final Block BEDROCK = register("bedrock", new Block(new Block.Properties().strength(-1.0f)));
    public static final Block BEE_NEST = register("bee_nest", new Block(new Block.Properties().strength(0.3f)));
    public static final Block BELL = register("bell", new Block(new Block.Properties().requiresCorrectToolForDrops().strength(5.0f)));
    /**
     * A plain FurnaceBlock here, where Minecraft uses BlastFurnaceBlock with its own block entity.
     */
    public static final Block BLAST_FURNACE = register("blast_furnace", new FurnaceBlock(new Block.Properties().requiresCorrectToolForDrops().strength(3.5f)));
    public static final Block BOOKSHELF = register("bookshelf", new Block(new Block.Properties().strength(1.5f)));
    public static final Block BREWING_STAND = register("brewing_stand", new BrewingStandBlock(new Block.Properties().requiresCorrectToolForDrops().strength(0.5f)));
    /**
     * A plain block with no block entity, unlike Minecraft's campfire, which keeps one for its
     * cooking slots.
     */
    public static final Block CAMPFIRE = register("campfire", new Block(new Block.Properties().strength(2.0f)));
    public static final Block CAVE_AIR = register("cave_air", new Block(new Block.Properties().air()));
    public static final Block CHAIN = register("chain", new Block(new Block.Properties().requiresCorrectToolForDrops().strength(5.0f)));
    public static final Block CHAIN_COMMAND_BLOCK = register("chain_command_block", new Block(new Block.Properties().strength(-1.0f)));
    public static final Block CHEST = register("chest", new ChestBlock(new Block.Properties().strength(2.5f)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(new Block.Properties().requiresCorrectToolForDrops().strength(2.0f)));
    public static final Block COBWEB = register("cobweb", new Block(new Block.Properties().requiresCorrectToolForDrops().strength(4.0f)));
    public static final Block COCOA = register("cocoa", new Block(new Block.Properties().strength(0.2f)));
    public static final Block COMMAND_BLOCK = register("command_block", new Block(new Block.Properties().strength(-1.0f)));
    public static final Block COMPARATOR = register("comparator", new Block(new Block.Properties().instabreak()));
    public static final Block COMPOSTER = register("composter", new Block(new Block.Properties().strength(0.6f)));
    public static final Block CONDUIT = register("conduit", new Block(new Block.Properties().strength(3.0f)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(new Block.Properties().strength(2.5f)));
    public static final Block DECORATED_POT = register("decorated_pot", new Block(new Block.Properties().instabreak()));
    public static final Block DRAGON_EGG = register("dragon_egg", new Block(new Block.Properties().strength(3.0f)));
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new EnchantingTableBlock(new Block.Properties().requiresCorrectToolForDrops().strength(5.0f)));
    /**
     * A plain block that opens no menu here, unlike Minecraft's ender chest.
     */
    public static final Block ENDER_CHEST = register("ender_chest", new Block(new Block.Properties().requiresCorrectToolForDrops().strength(22.5f)));
    public static final Block END_STONE = register("end_stone", new Block(new Block.Properties().requiresCorrectToolForDrops().strength(3.0f)));
    public static final Block FURNACE = register("furnace", new FurnaceBlock(new Block.Properties().requiresCorrectToolForDrops().strength(3.5f)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(new Block.Properties().strength(0.6f)));
    /**
     * A plain block here with no block entity or inventory, unlike Minecraft's HopperBlock.
     */
    public static final Block HOPPER = register("hopper", new Block(new Block.Properties().requiresCorrectToolForDrops().strength(3.0f)));
    public static final Block INFESTED_STONE = register("infested_stone", new Block(new Block.Properties().strength(0.75f)));
    public static final Block IRON_ORE = register("iron_ore", new Block(new Block.Properties().requiresCorrectToolForDrops().strength(3.0f)));
    public static final Block JIGSAW = register("jigsaw", new Block(new Block.Properties().strength(-1.0f)));
    public static final Block JUKEBOX = register("jukebox", new Block(new Block.Properties().strength(2.0f)));
    /**
     * air() marks lava as air here, so isAirBlock is true for it, unlike Minecraft, where liquids
     * are not air; strength then sets its destroy time to 100.
     */
    public static final Block LAVA = register("lava", new LiquidBlock(new Block.Properties().air().strength(100.0f)));
    public static final Block LEVER = register("lever", new Block(new Block.Properties().strength(0.5f)));
    public static final Block LIGHT = register("light", new Block(new Block.Properties().strength(-1.0f)));
    public static final Block LIGHT_BLUE_WOOL = register("light_blue_wool", new Block(new Block.Properties().strength(0.8f)));
    public static final Block LODESTONE = register("lodestone", new Block(new Block.Properties().requiresCorrectToolForDrops().strength(3.5f)));
    public static final Block NETHERRACK = register("netherrack", new Block(new Block.Properties().requiresCorrectToolForDrops().strength(0.4f)));
    public static final Block NOTE_BLOCK = register("note_block", new Block(new Block.Properties().strength(0.8f)));
    public static final Block OAK_DOOR = register("oak_door", new Block(new Block.Properties().strength(3.0f)));
    public static final Block OAK_LOG = register("oak_log", new Block(new Block.Properties().strength(2.0f)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(new Block.Properties().strength(2.0f)));
    public static final Block OAK_SAPLING = register("oak_sapling", new Block(new Block.Properties().instabreak()));
    public static final Block PLAYER_HEAD = register("player_head", new Block(new Block.Properties().strength(1.0f)));
    public static final Block REPEATING_COMMAND_BLOCK = register("repeating_command_block", new Block(new Block.Properties().strength(-1.0f)));
    public static final Block SCULK_SENSOR = register("sculk_sensor", new Block(new Block.Properties().strength(1.5f)));
    public static final Block SKELETON_SKULL = register("skeleton_skull", new Block(new Block.Properties().strength(1.0f)));
    public static final Block SLIME_BLOCK = register("slime_block", new Block(new Block.Properties().instabreak()));
    public static final Block SMITHING_TABLE = register("smithing_table", new SmithingTableBlock(new Block.Properties().strength(2.5f)));
    /**
     * A plain FurnaceBlock here, where Minecraft uses SmokerBlock.
     */
    public static final Block SMOKER = register("smoker", new FurnaceBlock(new Block.Properties().requiresCorrectToolForDrops().strength(3.5f)));
    public static final Block SPRUCE_DOOR = register("spruce_door", new Block(new Block.Properties().strength(3.0f)));
    public static final Block STONE = register("stone", new Block(new Block.Properties().requiresCorrectToolForDrops().strength(1.5f)));
    public static final Block STONECUTTER = register("stonecutter", new StonecutterBlock(new Block.Properties().requiresCorrectToolForDrops().strength(3.5f)));
    public static final Block STONE_BRICK_STAIRS = register("stone_brick_stairs", new Block(new Block.Properties().requiresCorrectToolForDrops().strength(1.5f)));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new Block(new Block.Properties().strength(-1.0f)));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(new Block.Properties()));
    public static final Block TARGET = register("target", new Block(new Block.Properties().strength(0.5f)));
    public static final Block VINE = register("vine", new Block(new Block.Properties().strength(0.2f)));
    public static final Block VOID_AIR = register("void_air", new Block(new Block.Properties().air()));
    /**
     * As with lava, water counts as air here.
     */
    public static final Block WATER = register("water", new LiquidBlock(new Block.Properties().air().strength(100.0f)));
    public static final Block WHITE_BANNER = register("white_banner", new Block(new Block.Properties().strength(1.0f)));
    public static final Block WHITE_WOOL = register("white_wool", new Block(new Block.Properties().strength(0.8f)));
    public static final Block WITHER_ROSE = register("wither_rose", new Block(new Block.Properties().instabreak()));
    public static final Block WITHER_SKELETON_SKULL = register("wither_skeleton_skull", new Block(new Block.Properties().strength(1.0f)));

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }
}

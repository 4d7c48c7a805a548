// Stand-in for Minecraft's AbstractFurnaceBlockEntity: input 0, fuel 1, result 2; burns fuel and cooks the
// input by the recipes of its type, one step a tick.
package net.minecraft.world.level.block.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESULT = 2;
    public static final int BURN_TIME_STANDARD = 200;

    private static Map<Item, Integer> fuelCache;

    private final RecipeType<? extends AbstractCookingRecipe> recipeType;
    int litTime;
    int litDuration;
    int cookingProgress;
    int cookingTotalTime;

    protected AbstractFurnaceBlockEntity(BlockPos pos, BlockState state, RecipeType<? extends AbstractCookingRecipe> recipeType) {
        super(pos, state, 3);
        this.recipeType = recipeType;
    }

    /** Burn times (ticks) of the registered items that are fuel. */
    public static Map<Item, Integer> getFuel() {
        // Only the items listed here burn, so any other item, such as birch planks, gives a burn
        // time of 0 in this stub, unlike Minecraft's much longer fuel list.
        if (fuelCache == null) {
            Map<Item, Integer> m = new LinkedHashMap<>();
            m.put(Items.LAVA_BUCKET, 20000);
            m.put(Items.COAL, 1600);
            for (Item boat : new Item[] {Items.OAK_BOAT, Items.SPRUCE_BOAT, Items.BIRCH_BOAT, Items.JUNGLE_BOAT, Items.ACACIA_BOAT,
                    Items.DARK_OAK_BOAT, Items.MANGROVE_BOAT, Items.CHERRY_BOAT, Items.BAMBOO_RAFT}) m.put(boat, 1200);
            for (Item wood : new Item[] {Items.OAK_LOG, Items.OAK_PLANKS, Items.BOOKSHELF, Items.CHEST, Items.CRAFTING_TABLE, Items.BARREL,
                    Items.COMPOSTER, Items.NOTE_BLOCK, Items.JUKEBOX, Items.BOW, Items.CROSSBOW, Items.FISHING_ROD, Items.WHITE_BANNER}) m.put(wood, 300);
            for (Item small : new Item[] {Items.WOODEN_AXE, Items.WOODEN_HOE, Items.WOODEN_PICKAXE, Items.WOODEN_SHOVEL,
                    Items.OAK_DOOR, Items.SPRUCE_DOOR, Items.OAK_SIGN}) m.put(small, 200);
            m.put(Items.STICK, 100);
            m.put(Items.OAK_SAPLING, 100);
            m.put(Items.WHITE_WOOL, 100);
            fuelCache = Collections.unmodifiableMap(m);
        }
        return fuelCache;
    }

    protected int getBurnDuration(ItemStack fuel) { return fuel.isEmpty() ? 0 : getFuel().getOrDefault(fuel.getItem(), 0); }

    private boolean isLit() { return litTime > 0; }

    private Optional<RecipeHolder<AbstractCookingRecipe>> recipeFor(Level level, ItemStack input) {
        if (level == null || input.isEmpty()) return Optional.empty();
        return level.getRecipeManager().getRecipeFor(castType(recipeType), new SingleRecipeInput(input), level);
    }

    @SuppressWarnings("unchecked")
    private static RecipeType<AbstractCookingRecipe> castType(RecipeType<? extends AbstractCookingRecipe> t) { return (RecipeType<AbstractCookingRecipe>) t; }

    private int totalCookTime(Level level) {
        return recipeFor(level, getItem(SLOT_INPUT)).map(h -> h.value().getCookingTime()).orElse(BURN_TIME_STANDARD);
    }

    @Override public void setItem(int slot, ItemStack stack) {
        ItemStack old = getItem(slot);
        boolean same = !stack.isEmpty() && ItemStack.isSameItemSameComponents(old, stack);
        super.setItem(slot, stack);
        if (slot == SLOT_INPUT && !same) {
            cookingTotalTime = totalCookTime(level);
            cookingProgress = 0;
        }
    }

    private boolean canBurn(Level level, AbstractCookingRecipe recipe) {
        if (getItem(SLOT_INPUT).isEmpty() || recipe == null) return false;
        ItemStack result = recipe.assemble(new SingleRecipeInput(getItem(SLOT_INPUT)), level.registryAccess());
        if (result.isEmpty()) return false;
        ItemStack out = getItem(SLOT_RESULT);
        if (out.isEmpty()) return true;
        if (!ItemStack.isSameItemSameComponents(out, result)) return false;
        return out.getCount() + result.getCount() <= Math.min(getMaxStackSize(), out.getMaxStackSize());
    }

    /**
     * Unlike Minecraft, cooking never turns an empty bucket in the fuel slot into a water bucket
     * after a wet sponge dries, and no recipe use is recorded for experience.
     */
    private void burn(Level level, AbstractCookingRecipe recipe) {
        ItemStack input = getItem(SLOT_INPUT);
        ItemStack result = recipe.assemble(new SingleRecipeInput(input), level.registryAccess());
        ItemStack out = getItem(SLOT_RESULT);
        if (out.isEmpty()) items.set(SLOT_RESULT, result.copy());
        else out.grow(result.getCount());
        input.shrink(1);
    }

    /** One tick: the fire burns down, new fuel is lit when there is something to cook, the input cooks. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity be) {
        boolean changed = false;
        if (be.isLit()) be.litTime--;
        ItemStack fuel = be.getItem(SLOT_FUEL);
        ItemStack input = be.getItem(SLOT_INPUT);
        if (be.isLit() || !fuel.isEmpty() && !input.isEmpty()) {
            AbstractCookingRecipe recipe = be.recipeFor(level, input).map(RecipeHolder::value).orElse(null);
            if (!be.isLit() && be.canBurn(level, recipe)) {
                be.litTime = be.getBurnDuration(fuel);
                be.litDuration = be.litTime;
                if (be.isLit()) {
                    changed = true;
                    Item fuelItem = fuel.getItem();
                    fuel.shrink(1);
                    // Only a lava bucket leaves a remainder here, while Minecraft puts back the
                    // crafting remainder of any used-up fuel.
                    if (fuel.isEmpty() && fuelItem == Items.LAVA_BUCKET) be.items.set(SLOT_FUEL, new ItemStack(Items.BUCKET));
                }
            }
            if (be.isLit() && be.canBurn(level, recipe)) {
                be.cookingProgress++;
                if (be.cookingProgress >= be.cookingTotalTime) {
                    be.cookingProgress = 0;
                    be.cookingTotalTime = be.totalCookTime(level);
                    be.burn(level, recipe);
                    changed = true;
                }
            } else {
                be.cookingProgress = 0;
            }
        } else if (be.cookingProgress > 0) {
            be.cookingProgress = Math.max(0, Math.min(be.cookingProgress - 2, be.cookingTotalTime));
        }
        // The block's lit state is never updated in this stub, unlike Minecraft, where lighting or
        // going out changes the furnace block itself.
        if (changed) be.setChanged();
    }
}

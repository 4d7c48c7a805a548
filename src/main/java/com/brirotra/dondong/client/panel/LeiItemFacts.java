package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.client.lei.LeiMetaEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Icon-carrying tooltip lines for an item: hardness, fuel time,
 * nutrition/saturation, compost chance, armor and attack damage.
 *
 * <p>Hardness / Fuel / Compost / Armor / Damage are always added; the food
 * line only shows when the LEI tooltip is enabled, Shift is not held, and
 * either more-desc is on or Ctrl is held.
 *
 * <p>Defensive: any failure while reading the facts is logged once and the
 * lines collected so far are returned.
 */
public final class LeiItemFacts {

    // Translation key prefix.
    private static final String KEY = "gui.lazy_enough_items.";

    // Icon carriers.
    private static final ItemStack COAL = new ItemStack(Items.COAL);
    private static final ItemStack GRASS = new ItemStack(Items.GRASS_BLOCK);
    private static final ItemStack BEDROCK = new ItemStack(Items.BEDROCK);

    // Vanilla HUD sprites for the hearts / food / armor rows.
    private static final ResourceLocation FOOD_FULL =
            ResourceLocation.withDefaultNamespace("hud/food_full");
    private static final ResourceLocation FOOD_HALF =
            ResourceLocation.withDefaultNamespace("hud/food_half");
    private static final ResourceLocation HEART_FULL =
            ResourceLocation.withDefaultNamespace("hud/heart/full");
    private static final ResourceLocation HEART_HALF =
            ResourceLocation.withDefaultNamespace("hud/heart/half");
    private static final ResourceLocation ARMOR_FULL =
            ResourceLocation.withDefaultNamespace("hud/armor_full");
    private static final ResourceLocation ARMOR_HALF =
            ResourceLocation.withDefaultNamespace("hud/armor_half");

    private static final ItemStack BONE_MEAL = new ItemStack(Items.BONE_MEAL);

    // Tint that sets the saturation row apart from the hunger row next to it.
    private static final int SATURATION_TINT = 0xFFDAA520;

    // Player base attack damage; the weapon's ATTACK_DAMAGE bonus is added on top.
    private static final double BASE_ATTACK_DAMAGE = 1.0;

    private static final int MAX_ICONS = 10;
    // Icon rows are clamped to this many half icons.
    private static final int MAX_HALVES = 20;

    // Burn ticks per smelted item.
    private static final int TICKS_PER_SMELT = 200;

    // Tool icons shown for the required tool class and tier of a block.
    private static final ItemStack PICK_WOOD = new ItemStack(Items.WOODEN_PICKAXE);
    private static final ItemStack PICK_STONE = new ItemStack(Items.STONE_PICKAXE);
    private static final ItemStack PICK_IRON = new ItemStack(Items.IRON_PICKAXE);
    private static final ItemStack PICK_DIAMOND = new ItemStack(Items.DIAMOND_PICKAXE);
    private static final ItemStack SHOVEL_WOOD = new ItemStack(Items.WOODEN_SHOVEL);
    private static final ItemStack SHOVEL_STONE = new ItemStack(Items.STONE_SHOVEL);
    private static final ItemStack SHOVEL_IRON = new ItemStack(Items.IRON_SHOVEL);
    private static final ItemStack SHOVEL_DIAMOND = new ItemStack(Items.DIAMOND_SHOVEL);
    private static final ItemStack AXE_WOOD = new ItemStack(Items.WOODEN_AXE);
    private static final ItemStack AXE_STONE = new ItemStack(Items.STONE_AXE);
    private static final ItemStack AXE_IRON = new ItemStack(Items.IRON_AXE);
    private static final ItemStack AXE_DIAMOND = new ItemStack(Items.DIAMOND_AXE);
    private static final ItemStack HOE_WOOD = new ItemStack(Items.WOODEN_HOE);
    private static final ItemStack HOE_STONE = new ItemStack(Items.STONE_HOE);
    private static final ItemStack HOE_IRON = new ItemStack(Items.IRON_HOE);
    private static final ItemStack HOE_DIAMOND = new ItemStack(Items.DIAMOND_HOE);

    // [class][tier] = {pickaxe, shovel, axe, hoe} x {wood, stone, iron, diamond}
    private static final ItemStack[][] TOOL_ICONS = {
            {PICK_WOOD, PICK_STONE, PICK_IRON, PICK_DIAMOND},
            {SHOVEL_WOOD, SHOVEL_STONE, SHOVEL_IRON, SHOVEL_DIAMOND},
            {AXE_WOOD, AXE_STONE, AXE_IRON, AXE_DIAMOND},
            {HOE_WOOD, HOE_STONE, HOE_IRON, HOE_DIAMOND},
    };
    private static final int TOOL_PICKAXE = 0;
    private static final int TOOL_SHOVEL = 1;
    private static final int TOOL_AXE = 2;
    private static final int TOOL_HOE = 3;
    private static final int NO_TOOL = -1;
    private static final int TIER_WOOD = 0;
    private static final int TIER_STONE = 1;
    private static final int TIER_IRON = 2;
    private static final int TIER_DIAMOND = 3;

    // Marks a hardness that couldn't be read.
    private static final float NO_HARDNESS = Float.NaN;

    private static boolean factsDegraded;
    private static boolean hardnessDegraded;

    private LeiItemFacts() {
    }

    /** Ordered tooltip annotation lines; empty on a bad stack or a failed read. */
    public static List<LeiTipLine> lines(ItemStack stack) {
        List<LeiTipLine> out = new ArrayList<LeiTipLine>(6);
        if (stack == null || stack.isEmpty()) {
            return out;
        }
        // Lines come out in the order of these calls. If a later reader throws, the lines already
        // added are still returned.
        try {
            addBlock(out, stack);
            addFuel(out, stack);
            // The food row is gated separately, see foodLineVisible().
            if (foodLineVisible()) {
                addFood(out, stack);
            }
            addCompost(out, stack);
            addArmor(out, stack);
            addDamage(out, stack);
        } catch (Throwable t) {
            // The static flag is never reset, so only the first failure of the session is logged;
            // later ones are dropped silently.
            if (!factsDegraded) {
                factsDegraded = true;
                LazyEnoughItems.LOGGER.warn("[LEI降级] 物品事实行读取失败（本次不补图标行）", t);
            }
        }
        return out;
    }

    private static void addBlock(List<LeiTipLine> out, ItemStack stack) {
        if (!(stack.getItem() instanceof BlockItem)) {
            return;
        }
        // Only the default state is read, so hardness or tags that vary by block state are not
        // reflected.
        BlockState state = ((BlockItem) stack.getItem()).getBlock().defaultBlockState();
        float hardness = hardnessOf(state);
        Component text = hardnessText(hardness);
        // An unbreakable block gets the bedrock icon and returns before the tool lookup, so tags
        // are never read for it.
        if (hardness < 0) {
            out.add(LeiTipLine.of(text, LeiTipLine.Icon.item(BEDROCK)));
            return;
        }
        int tool = toolOf(state);
        if (tool == NO_TOOL) {
            out.add(LeiTipLine.of(text, LeiTipLine.Icon.item(GRASS)));
            return;
        }
        // Both indices stay in range: toolOf is past NO_TOOL here and gives 0..3, and tierOf
        // always gives 0..3.
        out.add(LeiTipLine.of(text, LeiTipLine.Icon.item(TOOL_ICONS[tool][tierOf(state)])));
    }

    /** Hardness text; null when the hardness couldn't be read. */
    private static Component hardnessText(float hardness) {
        // A failed read still produces a line, but its text is null.
        if (Float.isNaN(hardness)) {
            return null;
        }
        if (hardness < 0) {
            return iconText(KEY + "tip.hardness_unbreakable");
        }
        return iconText(KEY + "tip.hardness", num(hardness));
    }

    /** Hardness read: negative = unbreakable; NaN = read failed. */
    private static float hardnessOf(BlockState state) {
        try {
            // A null level and position are passed. A block whose destroy speed depends on them
            // can throw here, and that surfaces as NaN rather than aborting the other lines.
            return state.getDestroySpeed(null, null);
        } catch (Throwable t) {
            if (!hardnessDegraded) {
                hardnessDegraded = true;
                LazyEnoughItems.LOGGER.warn("[LEI降级] 方块硬度读取失败（不补硬度文字）", t);
            }
            return NO_HARDNESS;
        }
    }

    /** Mining tool class from the mineable tags, NO_TOOL when none applies. */
    private static int toolOf(BlockState state) {
        // The first matching tag wins, so a block tagged for several tools shows the pickaxe, then
        // the shovel, then the axe.
        if (state.is(BlockTags.MINEABLE_WITH_PICKAXE)) {
            return TOOL_PICKAXE;
        }
        if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) {
            return TOOL_SHOVEL;
        }
        if (state.is(BlockTags.MINEABLE_WITH_AXE)) {
            return TOOL_AXE;
        }
        if (state.is(BlockTags.MINEABLE_WITH_HOE)) {
            return TOOL_HOE;
        }
        return NO_TOOL;
    }

    /** Required tool tier as an index into the per-class stacks. */
    private static int tierOf(BlockState state) {
        // The highest tier is checked first, so a block in several needs-tags shows the strongest
        // tool. A block in none of them shows wood.
        if (state.is(BlockTags.NEEDS_DIAMOND_TOOL)) {
            return TIER_DIAMOND;
        }
        if (state.is(BlockTags.NEEDS_IRON_TOOL)) {
            return TIER_IRON;
        }
        if (state.is(BlockTags.NEEDS_STONE_TOOL)) {
            return TIER_STONE;
        }
        return TIER_WOOD;
    }

    private static void addFuel(List<LeiTipLine> out, ItemStack stack) {
        // Fuel is shown as items smelted: 1600 ticks / 200 = "8", and 300 ticks gives "1.5". Items
        // missing from the map or with zero ticks get no row.
        Integer ticks = AbstractFurnaceBlockEntity.getFuel().get(stack.getItem());
        if (ticks != null && ticks > 0) {
            out.add(LeiTipLine.of(
                    iconText(KEY + "tip.fuel", num(ticks / (double) TICKS_PER_SMELT)),
                    LeiTipLine.Icon.item(COAL)));
        }
    }

    private static void addFood(List<LeiTipLine> out, ItemStack stack) {
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food == null || food.nutrition() <= 0) {
            return;
        }
        // Nutrition counts half icons: 5 gives 2 full icons and 1 half.
        addIconLine(out, food.nutrition(), KEY + "tip.food_hunger",
                num(food.nutrition()), FOOD_FULL, FOOD_HALF, -1);
        // Saturation uses the same food sprites, tinted, with its own value.
        double saturation = food.saturation();
        if (saturation > 0) {
            // The icon count is rounded but the text keeps one decimal: saturation 7.2 gives 7
            // halves (3 full and 1 half) with the text "7.2".
            addIconLine(out, (int) Math.round(saturation), KEY + "tip.food_saturation",
                    num(saturation), FOOD_FULL, FOOD_HALF, SATURATION_TINT);
        }
    }

    /** Composter chance row; items not in the vanilla compostables get no row. */
    private static void addCompost(List<LeiTipLine> out, ItemStack stack) {
        if (!ComposterBlock.COMPOSTABLES.containsKey(stack.getItem())) {
            return;
        }
        float chance = ComposterBlock.COMPOSTABLES.getFloat(stack.getItem());
        if (chance <= 0) {
            return;
        }
        // A chance of 0.65 prints "65%".
        String pct = Math.round(chance * 100.0F) + "%";
        out.add(LeiTipLine.of(
                iconText(KEY + "tip.compost", pct), LeiTipLine.Icon.item(BONE_MEAL)));
    }

    private static void addArmor(List<LeiTipLine> out, ItemStack stack) {
        // Read the ARMOR modifiers first; fall back to ArmorItem.getDefense
        // only when they sum to zero.
        double armor = attributeSum(stack, Attributes.ARMOR);
        // The fallback applies only on an exact zero. A negative modifier sum skips it and then
        // hides the row.
        if (armor == 0 && stack.getItem() instanceof ArmorItem) {
            armor = ((ArmorItem) stack.getItem()).getDefense();
        }
        if (armor <= 0) {
            return;
        }
        addIconLine(out, (int) Math.round(armor), KEY + "tip.armor",
                num(armor), ARMOR_FULL, ARMOR_HALF, -1);
    }

    /**
     * Damage row: player base attack damage plus the weapon's summed ADD_VALUE
     * modifiers. Only emitted when the weapon adds a bonus.
     */
    private static void addDamage(List<LeiTipLine> out, ItemStack stack) {
        double bonus = attributeSum(stack, Attributes.ATTACK_DAMAGE);
        if (bonus <= 0) {
            return;
        }
        // A +6 modifier gives 7 damage, drawn as 3 full hearts and 1 half.
        double damage = BASE_ATTACK_DAMAGE + bonus;
        addIconLine(out, (int) Math.round(damage), KEY + "tip.damage",
                num(damage), HEART_FULL, HEART_HALF, -1);
    }

    /**
     * Half-point icon row: the row shows floor(h/2) full icons plus a half icon
     * if h is odd. The count is clamped to 0..20.
     */
    private static void addIconLine(List<LeiTipLine> out, int halfUnits, String key,
            String value, ResourceLocation full, ResourceLocation half, int tint) {
        // Out-of-range counts are clamped: 25 becomes 20 (10 full icons), and a negative count
        // gives an empty icon list but still a text line.
        int n = Math.max(0, Math.min(MAX_HALVES, halfUnits));
        List<LeiTipLine.Icon> icons = new ArrayList<LeiTipLine.Icon>(2);
        if (n / 2 > 0) {
            icons.add(LeiTipLine.Icon.sprite(full, n / 2, tint));
        }
        if (n % 2 != 0) {
            icons.add(LeiTipLine.Icon.sprite(half, 1, tint));
        }
        out.add(new LeiTipLine(iconText(key, value), icons));
    }

    /** Sum of ADD_VALUE modifier amounts for {@code attr} on the stack. */
    private static double attributeSum(ItemStack stack, Holder<Attribute> attr) {
        double sum = 0;
        ItemAttributeModifiers mods = stack.getOrDefault(
                DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        // Modifiers with other operations are ignored, so multiplied bonuses don't show.
        for (ItemAttributeModifiers.Entry e : mods.modifiers()) {
            if (e.attribute().equals(attr)
                    && e.modifier().operation() == AttributeModifier.Operation.ADD_VALUE) {
                sum += e.modifier().amount();
            }
        }
        return sum;
    }

    /** Translated line text in a fixed color. */
    private static Component iconText(String key) {
        return Component.translatable(key).withColor(-12680532);
    }

    private static Component iconText(String key, String value) {
        return Component.translatable(key, value).withColor(-12680532);
    }

    /**
     * Food-info gate: requires the LEI tooltip to be enabled and Shift not held;
     * then more-desc or Ctrl enables the row.
     */
    private static boolean foodLineVisible() {
        if (!LeiMetaEngine.tooltipEnabled() || Screen.hasShiftDown()) {
            return false;
        }
        return LeiMetaEngine.moreDesc() || Screen.hasControlDown();
    }

    /** Integral values unsuffixed ("10"); fractional to 1 place ("9.5"). */
    private static String num(double value) {
        // The 0.001 tolerance keeps float noise such as 7.0000001 printing as "7" instead of
        // "7.0".
        if (Math.abs(value - Math.rint(value)) < 0.001) {
            return String.valueOf(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

}

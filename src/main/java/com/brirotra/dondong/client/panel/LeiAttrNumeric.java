/*
 * Reads numeric item properties from data components, turning read failures into neutral results
 * instead of exceptions. attributeValue sums the modifier amounts for one attribute and falls back
 * to an ArmorItem's defense for armor, while foodNutrition reports -1 for anything that is not
 * food.
 */
package com.brirotra.dondong.client.panel;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 属性数值原语 —— 盔甲/攻击/食物回复经此读 DataComponents，读取异常在此降级。
 */
final class LeiAttrNumeric {
    private static final Logger LOGGER = LoggerFactory.getLogger("LEI");
    private LeiAttrNumeric() {}

    private static Double numericTerm(String t, String prefix) {
        if (!t.startsWith(prefix)) return null;
        try { return Double.parseDouble(t.substring(prefix.length()).trim()); }
        catch (NumberFormatException e) { return null; }
    }

    /** 物品属性修改器中该属性的数值和；读取失败按 0，和为 0 的盔甲取 ArmorItem 防御值。 */
    static double attributeValue(ItemStack s, Holder<Attribute> attr) {
        double v = 0;
        try {
            // getOrDefault with EMPTY means a stack without the modifiers component loops over
            // nothing and keeps v at 0.
            ItemAttributeModifiers mods = s.getOrDefault(
                    DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
            for (ItemAttributeModifiers.Entry e : mods.modifiers())
                if (e.attribute().equals(attr)) v += e.modifier().amount();
        } catch (Exception e) {
            LOGGER.warn("[LEI降级] 物品属性修改器读取失败（该物品按无属性处理）", e);
        }
        // The fallback runs only when the sum is exactly 0, which includes a failed read; e.g. an
        // ArmorItem with defense 3 and no armor modifiers returns 3, while one whose modifiers sum
        // to 5 returns 5.
        if (v == 0 && attr == Attributes.ARMOR
                && s.getItem() instanceof ArmorItem ai)
            v = ai.getDefense();
        return v;
    }
    private static boolean armorAtLeast(ItemStack s, double n) {
        return attributeValue(s, Attributes.ARMOR) >= n;
    }
    private static boolean attackAtLeast(ItemStack s, double n) {
        return attributeValue(s, Attributes.ATTACK_DAMAGE) >= n;
    }
    /** 食物回复数；非食物或读取失败返 -1。 */
    static int foodNutrition(ItemStack s) {
        try {
            // get returns null when the stack has no FOOD component, which maps to -1 just like a
            // thrown exception.
            FoodProperties food = s.get(DataComponents.FOOD);
            return food == null ? -1 : food.nutrition();
        } catch (Exception e) {
            return -1;
        }
    }

}

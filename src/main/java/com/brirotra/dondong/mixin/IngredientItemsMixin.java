/*
 * Passes the array returned by Ingredient.getItems through an expander and returns the expanded
 * array. If expansion throws, the unmodified array is returned instead.
 */
package com.brirotra.dondong.mixin;

import com.brirotra.dondong.client.lei.LeiIngredientExpander;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.callback.CancellationException;

/**
 * 接管 {@code getItems()} 的产出,交给 {@link LeiIngredientExpander} 展开。
 * <p>
 * 用 {@link ModifyReturnValue}(mixinextras)只改返回值。展开中抛出的 Throwable 被吞掉并回退原数组;
 * {@link CancellationException} 例外,为保 cancel 语义重抛。
 */
@Mixin(value = Ingredient.class, remap = false)
public class IngredientItemsMixin {

    /**
     * With require = 0, loading continues even if the target method is not found, and getItems
     * then stays unmodified.
     */
    @ModifyReturnValue(method = "getItems", at = @At("RETURN"), require = 0)
    private ItemStack[] lei$expandItems(ItemStack[] original) {
        try {
            return LeiIngredientExpander.expand((Ingredient) (Object) this, original);
        } catch (CancellationException ce) {
            // This catch sits ahead of the Throwable catch, so Mixin's cancellation signal is
            // rethrown instead of being swallowed.
            throw ce;
        } catch (Throwable ignored) {
            return original;
        }
    }
}

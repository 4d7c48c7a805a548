/*
 * Hooks the return of both getRecipeFor overloads. When the original lookup came back empty, it
 * asks a fallback lookup and substitutes a present fallback result. A present original result is
 * never replaced. The three-argument path uses the typed find and can log diagnostics, while the
 * four-argument path uses findRaw with wildcard types. Any exception other than
 * CancellationException is logged as a warning, and the original result stands.
 */
package com.brirotra.dondong.mixin;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.client.lei.LeiRecipeFallback;

import java.util.Optional;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.callback.CancellationException;

/**
 * 兜底式标签感知配方查询：在 3 参/4 参两个 getRecipeFor 重载的 RETURN 处，
 * 原查询未命中时交给 {@link LeiRecipeFallback} 补出配方。
 * 兜底失败只记日志，不影响原查询结果。
 */
@Mixin(value = RecipeManager.class, remap = false)
public class RecipeManagerFallbackMixin {

    // 3 参重载：原查询已命中则直接放行，未命中才兜底。
    @Inject(method = "getRecipeFor(Lnet/minecraft/world/item/crafting/RecipeType;Lnet/minecraft/world/item/crafting/RecipeInput;Lnet/minecraft/world/level/Level;)Ljava/util/Optional;", at = @At("RETURN"), cancellable = true, require = 0)
    private <I extends RecipeInput, T extends Recipe<I>> void lei$tagAwareFallback(RecipeType<T> type, I input, Level level,
            CallbackInfoReturnable<Optional<RecipeHolder<T>>> cir) {
        // The whole body is guarded, so a fallback failure leaves the original lookup result in
        // place.
        try {
            Optional<RecipeHolder<T>> result = cir.getReturnValue();
            // A real match returns untouched, so the fallback runs only on misses and can never
            // override a found recipe.
            if (result.isPresent()) {
                return;
            }
            Optional<RecipeHolder<T>> fallback = LeiRecipeFallback.find(type, input, level, (RecipeManager) (Object) this);
            // A null fallback and an empty one both leave the original empty Optional in place.
            if (fallback != null && fallback.isPresent()) {
                // Logging depends on diag(), which keeps ordinary lookups from writing to the log.
                if (LeiRecipeFallback.diag()) {
                    LazyEnoughItems.LOGGER.info("[LEI] 3参兜底返回 {} → 熔炉", fallback.get().id());
                }
                cir.setReturnValue(fallback);
            }
        } catch (CancellationException ce) {
            // Rethrown ahead of the Throwable handler so Mixin's cancellation signal is not
            // swallowed.
            throw ce;
        } catch (Throwable ignored) {
            // Only the exception's toString is logged, so no stack trace is recorded.
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
    }

    // 4 参重载（带上次配方）：同上，未命中才兜底。
    @Inject(method = "getRecipeFor(Lnet/minecraft/world/item/crafting/RecipeType;Lnet/minecraft/world/item/crafting/RecipeInput;Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/crafting/RecipeHolder;)Ljava/util/Optional;", at = @At("RETURN"), cancellable = true, require = 0)
    private void lei$tagAwareFallbackHolder(RecipeType<?> type, RecipeInput input, Level level, RecipeHolder<?> lastRecipe,
            CallbackInfoReturnable<Optional<RecipeHolder<?>>> cir) {
        // The lastRecipe argument is not consulted. Only whether the original lookup found
        // something decides if the fallback runs.
        try {
            Optional<RecipeHolder<?>> result = cir.getReturnValue();
            if (result.isPresent()) {
                return;
            }
            // findRaw takes the wildcard-typed arguments of this overload, since no type variables
            // are declared here to bind them.
            Optional<RecipeHolder<?>> fallback = LeiRecipeFallback.findRaw(type, input, level, (RecipeManager) (Object) this);
            if (fallback != null && fallback.isPresent()) {
                cir.setReturnValue(fallback);
            }
        } catch (CancellationException ce) {
            // Same ordering as in the three-argument hook: cancellation is rethrown before the
            // general catch.
            throw ce;
        } catch (Throwable ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
    }
}

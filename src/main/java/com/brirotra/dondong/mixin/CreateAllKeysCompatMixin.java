/*
 * Injects at the head of Create's static AllKeys.isKeyDown(int). When called from a thread other
 * than the client thread, it logs the key and cancels the call with false; on the client thread,
 * the original method runs unchanged.
 */
package com.brirotra.dondong.mixin;

import com.brirotra.dondong.LazyEnoughItems;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.simibubi.create.AllKeys")
public abstract class CreateAllKeysCompatMixin {

    private CreateAllKeysCompatMixin() {}

    @Inject(method = "isKeyDown(I)Z", at = @At("HEAD"), cancellable = true)
    private static void lei$guardOffThreadKeyDown(int key, CallbackInfoReturnable<Boolean> cir) {
        Minecraft mc = Minecraft.getInstance();
        // If no Minecraft instance exists yet, the guard is skipped and the original method runs.
        if (mc != null && !mc.isSameThread()) {
            LazyEnoughItems.LOGGER.info("[LEI] Create AllKeys off-thread guard hit (key={})", key);
            // Off the client thread, report the key as not pressed.
            cir.setReturnValue(false);
        }
    }
}

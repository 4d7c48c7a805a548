/*
 * Injects at the head of the target's isKeyDown(int) and, when the call runs off the client's main
 * thread, cancels it with false; on the main thread the original method runs unchanged. require
 * and expect of 0 let the mixin apply to nothing if the target or signature is absent. A volatile
 * flag keeps the info log to the first hit.
 */
package com.brirotra.dondong.compat.mixin;

import com.brirotra.dondong.LazyEnoughItems;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Create 的 AllKeys.isKeyDown(int) 在非主线程调用时直接返回 false，不执行原方法。
 * require/expect = 0：Create 缺失或签名变化时静默跳过。
 */
@Mixin(targets = "com.simibubi.create.AllKeys")
public abstract class CreateAllKeysCompatMixin {
    private CreateAllKeysCompatMixin() {}

    private static volatile boolean lei$loggedOffThread;

    /** 非主线程直接 false（首次命中记录一次日志）。 */
    @Inject(method = "isKeyDown(I)Z", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    private static void lei$guardOffThreadKeyDown(int key, CallbackInfoReturnable<Boolean> cir) {
        Minecraft mc = Minecraft.getInstance();
        // If no Minecraft instance exists yet, the original method runs.
        if (mc != null && !mc.isSameThread()) {
            if (!lei$loggedOffThread) {
                // The flag is checked and then set, so two threads hitting this at once may both
                // log.
                lei$loggedOffThread = true;
                LazyEnoughItems.LOGGER.info("[LEI] Create AllKeys off-thread guard hit (key={})", key);
            }
            cir.setReturnValue(false);
        }
    }
}

/*
 * Mixin accessor that lets a LivingEntity cast to this interface expose its jumping flag. It is
 * read-only because no setter is declared.
 */
package com.brirotra.dondong.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * 暴露 LivingEntity 的 jumping 字段,供跨类读取跳跃标志。
 */
@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {

    @Accessor("jumping")
    boolean lei$isJumping();
}

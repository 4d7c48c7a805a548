/*
 * Mixin accessor that lets a cast KeyMapping read and write its clickCount field directly.
 */
package com.brirotra.dondong.mixin;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(KeyMapping.class)
public interface KeyMappingAccessor {

    // 读写 KeyMapping.clickCount
    @Accessor("clickCount")
    int leiClickCount();

    /**
     * Same field as the getter above. Mixin tells them apart by the void return and the single
     * parameter.
     */
    @Accessor("clickCount")
    void leiSetClickCount(int value);
}

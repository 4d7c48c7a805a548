/*
 * Hooks the return of LivingEntity's passenger riding position and, only when the entity is a
 * Ghast, shifts the computed point horizontally by a fixed distance along the Ghast's yaw. The
 * height of the point is kept as computed.
 */
package com.brirotra.dondong.mixin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 让骑手出现在恶魂前方,而不是脑袋上方。
 * <p>
 * 取 {@code getPassengerRidingPosition}(RETURN)算出的那一点,沿恶魂水平朝向(yRot)平移
 * {@link #GHAST_FORWARD}。其余实体该返回值不被修改。
 */
@Mixin(LivingEntity.class)
public abstract class GhastRiderPosMixin {

    /**
     * Forward distance in world units (blocks) applied to every Ghast rider. Changing it moves all
     * Ghast riders equally.
     */
    private static final double GHAST_FORWARD = 1.8;

    @Inject(method = "getPassengerRidingPosition", at = @At("RETURN"), cancellable = true)
    private void lei$ghastForwardRiderPos(CallbackInfoReturnable<Vec3> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!(self instanceof Ghast)) return;

        Vec3 pos = cir.getReturnValue();
        // 恶魂朝向取 getYRot
        float yaw = self.getYRot();
        // 正面水平方向:x = -sin, z = cos
        float rad = (float) Math.toRadians(yaw);
        // Worked example: yaw 0 gives rad 0, fx 0 and fz 1, so the rider moves +1.8 on z. Yaw 90
        // gives fx -1 and fz about 0, so the rider moves -1.8 on x.
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        // Only x and z are offset, so the rider's height comes entirely from the original
        // calculation.
        cir.setReturnValue(new Vec3(pos.x + fx * GHAST_FORWARD, pos.y, pos.z + fz * GHAST_FORWARD));
    }
}

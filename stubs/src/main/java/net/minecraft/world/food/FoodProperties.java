// Stand-in for Minecraft's FoodProperties: what eating an item gives.
package net.minecraft.world.food;

import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds, List<PossibleEffect> effects) {
    public FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds) {
        this(nutrition, saturation, canAlwaysEat, eatSeconds, List.of());
    }

    /** An effect eating may give, with its chance (0..1). */
    public record PossibleEffect(MobEffectInstance effect, float probability) {}
}

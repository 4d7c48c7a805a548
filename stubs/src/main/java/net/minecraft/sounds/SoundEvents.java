// Stand-in for Minecraft's SoundEvents: the sounds the code names.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent ITEM_BREAK = of("entity.item.break");
    public static final SoundEvent ITEM_PICKUP = of("entity.item.pickup");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = of("entity.experience_orb.pickup");

    private static SoundEvent of(String path) { return new SoundEvent(ResourceLocation.withDefaultNamespace(path)); }
}

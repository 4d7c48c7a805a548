// Stand-in for Minecraft's SoundEvents: the sounds the code names, registered under their vanilla ids.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent ITEM_BREAK = of("entity.item.break");
    public static final SoundEvent ITEM_PICKUP = of("entity.item.pickup");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = of("entity.experience_orb.pickup");
    public static final net.minecraft.core.Holder.Reference<SoundEvent> UI_BUTTON_CLICK = reference("ui.button.click");

    private static net.minecraft.core.Holder.Reference<SoundEvent> reference(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        return ((net.minecraft.core.MappedRegistry<SoundEvent>) net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT)
                .register(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.SOUND_EVENT, id), new SoundEvent(id));
    }

    private static SoundEvent of(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT, id, new SoundEvent(id));
    }
}

// Stand-in for Minecraft's DataComponentType: a typed item component id with its JSON codec.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentType<T> {
    private final ResourceLocation id;
    private final Codec<T> codec;

    DataComponentType(ResourceLocation id, Codec<T> codec) {
        this.id = id;
        this.codec = codec;
    }

    /**
     * Minecraft's DataComponentType is an interface with no id() method; the id lives in the
     * component registry.
     */
    public ResourceLocation id() { return id; }
    public Codec<T> codec() { return codec; }
    @Override public String toString() { return id.toString(); }
}

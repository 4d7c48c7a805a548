// Stand-in for Minecraft's MobEffectInstance: an effect with its duration (ticks) and amplifier.
package net.minecraft.world.effect;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class MobEffectInstance {
    /** JSON: {"id": effect id, "duration": ticks, "amplifier": n}. */
    public static final Codec<MobEffectInstance> CODEC = Codec.of(i -> {
        JsonObject o = new JsonObject();
        o.addProperty("id", i.effect.getRegisteredName());
        o.addProperty("duration", i.duration);
        o.addProperty("amplifier", i.amplifier);
        return o;
    }, j -> {
        JsonObject o = j.getAsJsonObject();
        Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(o.get("id").getAsString()))
                .orElseThrow(() -> new IllegalArgumentException("unknown effect " + o.get("id")));
        return new MobEffectInstance(effect, o.has("duration") ? o.get("duration").getAsInt() : 0,
                o.has("amplifier") ? o.get("amplifier").getAsInt() : 0);
    });

    private final Holder<MobEffect> effect;
    private final int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }

    @Override public boolean equals(Object o) {
        return o instanceof MobEffectInstance m && m.effect.equals(effect) && m.duration == duration && m.amplifier == amplifier;
    }
    @Override public int hashCode() { return (effect.hashCode() * 31 + duration) * 31 + amplifier; }
    /**
     * Always writes the multiplier, where Minecraft's MobEffectInstance leaves out the x part when
     * the amplifier is zero.
     */
    @Override public String toString() { return effect.getRegisteredName() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}

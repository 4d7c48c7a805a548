// Stand-in for Minecraft's SuspiciousStewEffects: the effects a suspicious stew gives, each with its duration.
package net.minecraft.world.item.component;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;

public record SuspiciousStewEffects(List<Entry> effects) {
    /** JSON: [{"id": effect id, "duration": ticks}]. */
    public static final Codec<SuspiciousStewEffects> CODEC = Codec.of(s -> {
        JsonArray a = new JsonArray();
        for (Entry e : s.effects) {
            JsonObject o = new JsonObject();
            o.addProperty("id", e.effect.getRegisteredName());
            o.addProperty("duration", e.duration);
            a.add(o);
        }
        return a;
    }, j -> {
        List<Entry> out = new ArrayList<>();
        for (JsonElement el : j.getAsJsonArray()) {
            JsonObject o = el.getAsJsonObject();
            Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(o.get("id").getAsString()))
                    .orElseThrow(() -> new IllegalArgumentException("unknown effect " + o.get("id")));
            out.add(new Entry(effect, o.has("duration") ? o.get("duration").getAsInt() : 160));
        }
        return new SuspiciousStewEffects(List.copyOf(out));
    });

    public record Entry(Holder<MobEffect> effect, int duration) {
    }
}

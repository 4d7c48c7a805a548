// Stand-in for Minecraft's DamageType: a data-driven kind of damage (message id, exhaustion) from
// data/<ns>/damage_type/*.json; no scaling or effects.
package net.minecraft.world.damagesource;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public record DamageType(String msgId, float exhaustion) {
    public static DamageType fromJson(JsonElement json) {
        JsonObject o = json.getAsJsonObject();
        // Exhaustion defaults to 0 here; Minecraft requires it.
        return new DamageType(o.get("message_id").getAsString(), o.has("exhaustion") ? o.get("exhaustion").getAsFloat() : 0f);
    }
}

// Stand-in for Minecraft's JukeboxSong: a data-driven song (sound, description, length, comparator signal).
package net.minecraft.world.item;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerAdvancementManager;

public record JukeboxSong(ResourceLocation soundEvent, Component description, float lengthInSeconds, int comparatorOutput) {
    /** Reads data/<ns>/jukebox_song/*.json ("sound_event" as an id or {"sound_id"}). */
    public static JukeboxSong fromJson(JsonElement json) {
        JsonObject o = json.getAsJsonObject();
        JsonElement s = o.get("sound_event");
        String sound = s.isJsonPrimitive() ? s.getAsString() : s.getAsJsonObject().get("sound_id").getAsString();
        return new JukeboxSong(ResourceLocation.parse(sound), ServerAdvancementManager.text(o.get("description")),
                o.get("length_in_seconds").getAsFloat(), o.get("comparator_output").getAsInt());
    }
}

// Stand-in for Minecraft's JukeboxPlayable: the item component naming the song a disc plays.
package net.minecraft.world.item;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record JukeboxPlayable(EitherHolder<JukeboxSong> song, boolean showInTooltip) {
    /** JSON: {"song": id, "show_in_tooltip": bool}. */
    public static final Codec<JukeboxPlayable> CODEC = Codec.of(p -> {
        JsonObject o = new JsonObject();
        o.addProperty("song", p.song.key().location().toString());
        o.addProperty("show_in_tooltip", p.showInTooltip);
        return o;
    }, j -> {
        JsonObject o = j.getAsJsonObject();
        // Only a string id is read for the song here, while Minecraft's codec also accepts an
        // inline song object.
        return new JukeboxPlayable(new EitherHolder<>(ResourceKey.create(Registries.JUKEBOX_SONG, ResourceLocation.parse(o.get("song").getAsString()))),
                !o.has("show_in_tooltip") || o.get("show_in_tooltip").getAsBoolean());
    });
}

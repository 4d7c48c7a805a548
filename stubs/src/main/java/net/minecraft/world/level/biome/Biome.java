// Stand-in for Minecraft's Biome: a data-driven biome entry with its raw JSON; climate, colours, creature
// spawn chance and precipitation are read from it. Placed features are not loaded (no world generation).
package net.minecraft.world.level.biome;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;

public class Biome {
    private final JsonObject json;

    public Biome() { this(new JsonObject()); }
    public Biome(JsonObject json) { this.json = json; }

    private float f(String key, float def) { return json.has(key) ? json.get(key).getAsFloat() : def; }

    /** temperature, downfall, has_precipitation and temperature_modifier as the file gives them. */
    public ClimateSettings getModifiedClimateSettings() {
        // Missing temperature or downfall default to 0.5 here; Minecraft requires both.
        return new ClimateSettings(!json.has("has_precipitation") || json.get("has_precipitation").getAsBoolean(),
                f("temperature", 0.5f),
                json.has("temperature_modifier") && json.get("temperature_modifier").getAsString().equals("frozen")
                        ? TemperatureModifier.FROZEN : TemperatureModifier.NONE,
                f("downfall", 0.5f));
    }

    /** No precipitation, snow below temperature 0.15, rain otherwise (no height adjustment here). */
    public Precipitation getPrecipitationAt(BlockPos pos) {
        ClimateSettings c = getModifiedClimateSettings();
        if (!c.hasPrecipitation()) return Precipitation.NONE;
        return c.temperature() < 0.15f ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public BiomeSpecialEffects getModifiedSpecialEffects() {
        JsonObject e = json.has("effects") ? json.getAsJsonObject("effects") : new JsonObject();
        return new BiomeSpecialEffects(color(e, "fog_color"), color(e, "water_color"), color(e, "water_fog_color"), color(e, "sky_color"));
    }

    /**
     * Absent colours give 0 here; Minecraft's codec requires all four.
     */
    private static int color(JsonObject o, String key) { return o.has(key) ? o.get(key).getAsInt() : 0; }

    public MobSpawnSettings getMobSettings() {
        return new MobSpawnSettings(json.has("creature_spawn_probability") ? json.get("creature_spawn_probability").getAsFloat() : 0.1f);
    }

    /** One (empty) feature list per generation step the file names. */
    public BiomeGenerationSettings getGenerationSettings() {
        List<HolderSet<net.minecraft.world.level.levelgen.placement.PlacedFeature>> steps = new ArrayList<>();
        if (json.has("features")) for (JsonElement ignored : json.getAsJsonArray("features")) steps.add(HolderSet.direct(List.of()));
        return new BiomeGenerationSettings(List.copyOf(steps));
    }

    public record ClimateSettings(boolean hasPrecipitation, float temperature, TemperatureModifier temperatureModifier, float downfall) {}

    public enum TemperatureModifier { NONE, FROZEN }

    public enum Precipitation { NONE, RAIN, SNOW }
}

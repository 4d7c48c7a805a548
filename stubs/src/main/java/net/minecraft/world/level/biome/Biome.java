// Stand-in for Minecraft's Biome: a data-driven biome entry with its raw JSON.
package net.minecraft.world.level.biome;

import com.google.gson.JsonObject;

public class Biome {
    private final JsonObject json;

    public Biome() { this(new JsonObject()); }
    public Biome(JsonObject json) { this.json = json; }

    public JsonObject json() { return json; }
}

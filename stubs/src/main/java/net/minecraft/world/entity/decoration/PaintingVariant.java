// Stand-in for Minecraft's PaintingVariant: a data-driven painting (size in blocks, texture id).
package net.minecraft.world.entity.decoration;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;

public record PaintingVariant(int width, int height, ResourceLocation assetId) {
    public static PaintingVariant fromJson(JsonElement json) {
        JsonObject o = json.getAsJsonObject();
        return new PaintingVariant(o.get("width").getAsInt(), o.get("height").getAsInt(), ResourceLocation.parse(o.get("asset_id").getAsString()));
    }
}

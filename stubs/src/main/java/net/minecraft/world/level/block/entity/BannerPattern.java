// Stand-in for Minecraft's BannerPattern: a data-driven banner pattern (texture id, name key).
package net.minecraft.world.level.block.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;

public record BannerPattern(ResourceLocation assetId, String translationKey) {
    public static BannerPattern fromJson(JsonElement json) {
        JsonObject o = json.getAsJsonObject();
        return new BannerPattern(ResourceLocation.parse(o.get("asset_id").getAsString()), o.get("translation_key").getAsString());
    }
}

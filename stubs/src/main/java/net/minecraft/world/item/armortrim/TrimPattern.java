// Stand-in for Minecraft's TrimPattern: a data-driven armour trim pattern with its smithing template item.
package net.minecraft.world.item.armortrim;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.world.item.Item;

public record TrimPattern(ResourceLocation assetId, Holder<Item> templateItem, Component description, boolean decal) {
    public static TrimPattern fromJson(JsonElement json) {
        JsonObject o = json.getAsJsonObject();
        return new TrimPattern(ResourceLocation.parse(o.get("asset_id").getAsString()),
                BuiltInRegistries.ITEM.wrapAsHolder(BuiltInRegistries.ITEM.get(ResourceLocation.parse(o.get("template_item").getAsString()))),
                ServerAdvancementManager.text(o.get("description")), o.has("decal") && o.get("decal").getAsBoolean());
    }
}

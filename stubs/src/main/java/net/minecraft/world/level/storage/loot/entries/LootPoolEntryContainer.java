// Stand-in for Minecraft's LootPoolEntryContainer: a loot pool entry (item, tag, nested table or alternatives).
package net.minecraft.world.level.storage.loot.entries;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public abstract class LootPoolEntryContainer {
    /** The entry for a JSON object, by its "type"; null for types that hold no items (empty, dynamic). */
    public static LootPoolEntryContainer fromJson(JsonObject o) {
        String type = ResourceLocation.parse(o.get("type").getAsString()).toString();
        switch (type) {
            case "minecraft:item": {
                Holder<Item> h = BuiltInRegistries.ITEM.getHolder(ResourceLocation.parse(o.get("name").getAsString())).orElse(null);
                return h == null ? null : new LootItem(h, o.has("weight") ? o.get("weight").getAsInt() : LootPoolSingletonContainer.DEFAULT_WEIGHT,
                        o.has("quality") ? o.get("quality").getAsInt() : LootPoolSingletonContainer.DEFAULT_QUALITY);
            }
            case "minecraft:tag":
                return new TagEntry(TagKey.create(Registries.ITEM, ResourceLocation.parse(o.get("name").getAsString())));
            case "minecraft:loot_table":
                // An inline table gives null here, so the entry is dropped; Minecraft also accepts
                // an inline table as the value.
                return o.get("value").isJsonPrimitive()
                        ? new NestedLootTable(ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(o.get("value").getAsString())))
                        : null;
            case "minecraft:alternatives":
            case "minecraft:group":
            case "minecraft:sequence": {
                List<LootPoolEntryContainer> children = new ArrayList<>();
                for (JsonElement c : o.getAsJsonArray("children")) {
                    LootPoolEntryContainer e = fromJson(c.getAsJsonObject());
                    if (e != null) children.add(e);
                }
                // All three composite types become one CompositeEntryBase, whose constructor drops
                // the children, unlike Minecraft's composite entries, which keep them.
                return new CompositeEntryBase(children);
            }
            default:
                return null;
        }
    }
}

// Stand-in for Minecraft's Enchantment: a data-driven enchantment (description, supported items, weight,
// max level, costs) read from data/<ns>/enchantment/*.json; no effects.
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * Only a description and a definition are kept; unlike Minecraft's record there is no exclusive
 * set and no effects, so those JSON fields go unread.
 */
public record Enchantment(Component description, EnchantmentDefinition definition) {
    public int getMaxLevel() { return definition.maxLevel(); }
    public int getWeight() { return definition.weight(); }
    public int getMinCost(int level) { return definition.minCost().calculate(level); }
    public int getMaxCost(int level) { return definition.maxCost().calculate(level); }
    public HolderSet<Item> getSupportedItems() { return definition.supportedItems(); }

    public boolean isSupportedItem(net.minecraft.world.item.ItemStack stack) {
        return getSupportedItems().stream().anyMatch(h -> h.value() == stack.getItem());
    }

    public record Cost(int base, int perLevelAboveFirst) {
        public int calculate(int level) { return base + perLevelAboveFirst * (level - 1); }
    }

    public record EnchantmentDefinition(HolderSet<Item> supportedItems, int weight, int maxLevel, Cost minCost, Cost maxCost, int anvilCost) {}

    /** Reads the vanilla JSON form; a "#tag" item list is looked up each time it is read (tags load after registries). */
    public static Enchantment fromJson(JsonElement json) {
        JsonObject o = json.getAsJsonObject();
        // Missing weight, max_level, costs and anvil_cost fall back to 1, 1, zero and 0 here, with
        // no range checks, where Minecraft's codec requires these fields and checks them.
        return new Enchantment(ServerAdvancementManager.text(o.get("description")), new EnchantmentDefinition(
                items(o.get("supported_items")),
                o.has("weight") ? o.get("weight").getAsInt() : 1,
                o.has("max_level") ? o.get("max_level").getAsInt() : 1,
                cost(o.get("min_cost")), cost(o.get("max_cost")),
                o.has("anvil_cost") ? o.get("anvil_cost").getAsInt() : 0));
    }

    private static Cost cost(JsonElement e) {
        if (e == null) return new Cost(0, 0);
        JsonObject c = e.getAsJsonObject();
        return new Cost(c.has("base") ? c.get("base").getAsInt() : 0,
                c.has("per_level_above_first") ? c.get("per_level_above_first").getAsInt() : 0);
    }

    private static HolderSet<Item> items(JsonElement e) {
        if (e == null) return HolderSet.direct(List.of());
        if (e.isJsonPrimitive() && e.getAsString().startsWith("#")) {
            TagKey<Item> tag = TagKey.create(Registries.ITEM, ResourceLocation.parse(e.getAsString().substring(1)));
            return new HolderSet<>() {
                @Override public List<Holder<Item>> contents() {
                    return BuiltInRegistries.ITEM.getTag(tag).map(HolderSet.Named::contents).orElse(List.of());
                }
            };
        }
        List<Holder<Item>> out = new ArrayList<>();
        for (JsonElement i : e.isJsonArray() ? e.getAsJsonArray() : List.of(e)) {
            BuiltInRegistries.ITEM.getHolder(ResourceLocation.parse(i.getAsString())).ifPresent(out::add);
        }
        return HolderSet.direct(out);
    }
}

// Stand-in for Minecraft's ItemEnchantments: the enchantments on an item (or stored in a book) with their levels.
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * No tooltip flag is kept, unlike Minecraft's class, which also records whether the enchantments
 * show in the tooltip.
 */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    /** JSON: {"levels": {enchantment id: level}}; ids resolve against the running server's enchantment registry. */
    public static final Codec<ItemEnchantments> CODEC = Codec.of(e -> {
        JsonObject levels = new JsonObject();
        e.levels.forEach((h, lv) -> levels.addProperty(h.getRegisteredName(), lv));
        JsonObject o = new JsonObject();
        o.add("levels", levels);
        return o;
    }, j -> {
        JsonObject o = j.getAsJsonObject();
        JsonObject levels = o.has("levels") ? o.getAsJsonObject("levels") : o;
        // With no running server the result is empty and unknown ids are skipped, where
        // Minecraft's codec resolves ids through its registry context and fails on an unknown one.
        MinecraftServer server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        Map<Holder<Enchantment>, Integer> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> en : levels.entrySet()) {
            if (server == null) break;
            server.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                    .getHolder(ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(en.getKey())))
                    .ifPresent(h -> m.put(h, en.getValue().getAsInt()));
        }
        return new ItemEnchantments(m);
    });

    private final Map<Holder<Enchantment>, Integer> levels;

    ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = Collections.unmodifiableMap(new LinkedHashMap<>(levels));
    }

    public int getLevel(Holder<Enchantment> enchantment) { return levels.getOrDefault(enchantment, 0); }
    public Set<Holder<Enchantment>> keySet() { return levels.keySet(); }
    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() { return levels.entrySet(); }
    public boolean isEmpty() { return levels.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof ItemEnchantments e && e.levels.equals(levels); }
    @Override public int hashCode() { return levels.hashCode(); }
    @Override public String toString() { return "ItemEnchantments{" + levels + "}"; }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> levels;

        public Mutable(ItemEnchantments from) { this.levels = new LinkedHashMap<>(from.levels); }

        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) levels.remove(enchantment);
            else levels.put(enchantment, Math.min(level, 255));
        }

        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) levels.merge(enchantment, Math.min(level, 255), Math::max);
        }

        public ItemEnchantments toImmutable() { return new ItemEnchantments(levels); }
    }
}

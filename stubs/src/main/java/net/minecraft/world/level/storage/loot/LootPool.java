// Stand-in for Minecraft's LootPool: the entries of one pool.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;

public class LootPool {
    private final List<LootPoolEntryContainer> entries;

    public LootPool(List<LootPoolEntryContainer> entries) { this.entries = entries; }

    /**
     * Only the entries are read here; the rolls, conditions and functions that Minecraft's pools
     * keep are ignored.
     */
    static LootPool fromJson(JsonObject o) {
        List<LootPoolEntryContainer> entries = new ArrayList<>();
        if (o.has("entries")) {
            for (JsonElement e : o.getAsJsonArray("entries")) {
                LootPoolEntryContainer c = LootPoolEntryContainer.fromJson(e.getAsJsonObject());
                if (c != null) entries.add(c);
            }
        }
        return new LootPool(entries);
    }
}

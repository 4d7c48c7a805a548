// Stand-in for Minecraft's LootTable: its pools of entries as read from JSON (no rolling).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

public class LootTable {
    private final List<LootPool> pools;

    public LootTable(List<LootPool> pools) { this.pools = pools; }

    public static LootTable fromJson(JsonElement json) {
        List<LootPool> pools = new ArrayList<>();
        JsonObject o = json.getAsJsonObject();
        if (o.has("pools")) for (JsonElement p : o.getAsJsonArray("pools")) pools.add(LootPool.fromJson(p.getAsJsonObject()));
        return new LootTable(pools);
    }
}

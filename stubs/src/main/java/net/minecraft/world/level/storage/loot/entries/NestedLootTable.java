// Stand-in for Minecraft's NestedLootTable: an entry that rolls another table.
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public class NestedLootTable extends LootPoolSingletonContainer {
    private final ResourceKey<LootTable> name;

    public NestedLootTable(ResourceKey<LootTable> name) {
        // Weight and quality are fixed at their defaults here; Minecraft reads them from the JSON.
        super(DEFAULT_WEIGHT, DEFAULT_QUALITY);
        this.name = name;
    }
}

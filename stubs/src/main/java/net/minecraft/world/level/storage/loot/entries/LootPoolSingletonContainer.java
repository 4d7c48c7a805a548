// Stand-in for net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer.
package net.minecraft.world.level.storage.loot.entries;

public class LootPoolSingletonContainer {
}

// Stand-in for Minecraft's LootPoolSingletonContainer: a loot entry that yields one thing, with its weight and quality.
package net.minecraft.world.level.storage.loot.entries;

public abstract class LootPoolSingletonContainer extends LootPoolEntryContainer {
    public static final int DEFAULT_WEIGHT = 1;
    public static final int DEFAULT_QUALITY = 0;

    protected final int weight;

    /**
     * Quality is not kept in this stub; Minecraft stores it.
     */
    protected LootPoolSingletonContainer(int weight, int quality) {
        this.weight = weight;
    }
}

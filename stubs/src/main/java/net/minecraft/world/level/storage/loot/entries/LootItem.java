// Stand-in for Minecraft's LootItem: one item entry.
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;

public class LootItem extends LootPoolSingletonContainer {
    private final Holder<Item> item;

    /**
     * The quality is accepted but not kept, while Minecraft keeps it.
     */
    public LootItem(Holder<Item> item, int weight, int quality) {
        super(weight, quality);
        this.item = item;
    }
}

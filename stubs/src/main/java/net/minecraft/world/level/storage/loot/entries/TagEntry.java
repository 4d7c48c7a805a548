// Stand-in for Minecraft's TagEntry: an item-tag entry.
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public class TagEntry extends LootPoolSingletonContainer {
    private final TagKey<Item> tag;

    /**
     * Weight and quality are fixed defaults, unlike Minecraft's.
     */
    public TagEntry(TagKey<Item> tag) {
        super(DEFAULT_WEIGHT, DEFAULT_QUALITY);
        this.tag = tag;
    }
}

// Stand-in for Minecraft's CompositeEntryBase: an entry made of child entries.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;

public class CompositeEntryBase extends LootPoolEntryContainer {
    protected final List<LootPoolEntryContainer> children;

    public CompositeEntryBase(List<LootPoolEntryContainer> children) { this.children = children; }
}

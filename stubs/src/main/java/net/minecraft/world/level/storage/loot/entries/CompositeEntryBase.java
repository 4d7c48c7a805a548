// Stand-in for Minecraft's CompositeEntryBase: an entry made of child entries.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;

public class CompositeEntryBase extends LootPoolEntryContainer {
    /**
     * The children are dropped in this stub; Minecraft's composite entry keeps them.
     */
    public CompositeEntryBase(List<LootPoolEntryContainer> children) { }
}

// Stand-in for Minecraft's Tiers: the vanilla tool tiers (uses, mining speed, blocks they cannot drop).
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.block.Block;

public enum Tiers {
    WOOD("incorrect_for_wooden_tool", 59, 2.0f),
    STONE("incorrect_for_stone_tool", 131, 4.0f),
    IRON("incorrect_for_iron_tool", 250, 6.0f),
    DIAMOND("incorrect_for_diamond_tool", 1561, 8.0f),
    GOLD("incorrect_for_gold_tool", 32, 12.0f),
    NETHERITE("incorrect_for_netherite_tool", 2031, 9.0f);

    private final TagKey<Block> incorrect;
    private final int uses;
    private final float speed;

    Tiers(String incorrect, int uses, float speed) {
        this.incorrect = BlockTags.create(net.minecraft.resources.ResourceLocation.withDefaultNamespace(incorrect));
        this.uses = uses;
        this.speed = speed;
    }

    public int getUses() { return uses; }

    /** The tool component of a tool of this tier that mines the blocks of the tag (both tags come from the data). */
    public Tool createToolProperties(TagKey<Block> blocks) {
        return new Tool(List.of(Tool.Rule.deniesDrops(incorrect), Tool.Rule.minesAndDrops(blocks, speed)), 1.0f, 1);
    }
}

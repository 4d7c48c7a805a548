// Stand-in for Minecraft's AbstractFurnaceBlock.
package net.minecraft.world.level.block;

/**
 * Extends Block directly here, with no facing or lit state.
 */
public abstract class AbstractFurnaceBlock extends Block {
    public AbstractFurnaceBlock(Block.Properties properties) {
        super(properties);
    }
}

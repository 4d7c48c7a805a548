// Stand-in for Minecraft's AbstractChestBlock.
package net.minecraft.world.level.block;

/**
 * Not generic and takes no block entity type, unlike Minecraft's.
 */
public abstract class AbstractChestBlock extends Block {
    public AbstractChestBlock(Block.Properties properties) {
        super(properties);
    }
}

// Stand-in for Minecraft's LiquidBlock.
package net.minecraft.world.level.block;

public class LiquidBlock extends Block {
    public LiquidBlock(Block.Properties properties) {
        super(properties);
    }
}

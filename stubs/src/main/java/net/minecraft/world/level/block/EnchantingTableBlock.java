// Stand-in for Minecraft's EnchantingTableBlock.
package net.minecraft.world.level.block;

public class EnchantingTableBlock extends Block {
    public EnchantingTableBlock(Block.Properties properties) {
        super(properties);
    }
}

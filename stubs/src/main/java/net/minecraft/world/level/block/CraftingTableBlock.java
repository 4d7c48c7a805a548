// Stand-in for Minecraft's CraftingTableBlock.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class CraftingTableBlock extends Block {
    public CraftingTableBlock(Block.Properties properties) {
        super(properties);
    }

    @Override public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        // The menu gets no level access, unlike Minecraft, where it is tied to this table's
        // position.
        return new SimpleMenuProvider((id, inv, player) -> new CraftingMenu(id, inv), Component.translatable("container.crafting"));
    }
}

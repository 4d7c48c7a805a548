// Stand-in for Minecraft's Block: a registered block type with one default state; no shapes or physics.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = UPDATE_NEIGHBORS | UPDATE_CLIENTS;

    private final Properties properties;
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        this.defaultState = new BlockState(this);
    }

    public final BlockState defaultBlockState() { return defaultState; }
    public boolean isAirBlock() { return properties.air; }
    public float defaultDestroyTime() { return properties.destroyTime; }
    public boolean requiresCorrectToolForDrops() { return properties.requiresCorrectToolForDrops; }

    @Override public Item asItem() {
        for (Item i : BuiltInRegistries.ITEM) {
            if (i instanceof net.minecraft.world.item.BlockItem bi && bi.getBlock() == this) return i;
        }
        return Items.AIR;
    }

    public Holder<Block> builtInRegistryHolder() { return BuiltInRegistries.BLOCK.wrapAsHolder(this); }
    public String getDescriptionId() { return BuiltInRegistries.BLOCK.getKey(this).toLanguageKey("block"); }
    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    /** The menu this block opens when used; plain blocks open none. */
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MenuProvider p ? p : null;
    }

    /** Using the block with an empty hand opens its menu, if it has one. */
    public net.minecraft.world.InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        MenuProvider p = getMenuProvider(state, level, pos);
        if (p == null || !(player instanceof net.minecraft.server.level.ServerPlayer sp)) return net.minecraft.world.InteractionResult.PASS;
        sp.openMenu(p);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    /** The block entity this block keeps at its position, or null. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }

    public static class Properties {
        boolean air;
        float destroyTime = 1.5f;
        boolean requiresCorrectToolForDrops;

        public Properties air() {
            air = true;
            destroyTime = 0f;
            return this;
        }

        public Properties strength(float time) {
            destroyTime = time;
            return this;
        }
    }
}

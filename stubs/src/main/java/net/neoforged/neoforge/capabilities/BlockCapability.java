// Stand-in for NeoForge's BlockCapability: a capability looked up at a block position.
package net.neoforged.neoforge.capabilities;

import java.util.function.Function;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class BlockCapability<T, C> {
    private final Function<BlockEntity, T> provider;

    BlockCapability(Function<BlockEntity, T> provider) { this.provider = provider; }

    /**
     * Looked up by block entity with no side here; NeoForge looks up by level, position and side.
     */
    public T getCapability(BlockEntity be) { return be == null ? null : provider.apply(be); }
}

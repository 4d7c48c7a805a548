// Stand-in for Minecraft's FluidState: a fluid and whether it is a source.
package net.minecraft.world.level.material;

public final class FluidState {
    private final Fluid type;
    private final boolean source;

    FluidState(Fluid type, boolean source) {
        this.type = type;
        this.source = source;
    }

    public Fluid getType() { return type; }
    public boolean isSource() { return source && !isEmpty(); }
    public boolean isEmpty() { return type == Fluids.EMPTY; }

    /** The block this fluid state stands for (water, lava, or air for none). */
    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() {
        if (type == Fluids.WATER) return net.minecraft.world.level.block.Blocks.WATER.defaultBlockState();
        if (type == Fluids.LAVA) return net.minecraft.world.level.block.Blocks.LAVA.defaultBlockState();
        return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }
}

// Stand-in for Minecraft's HugeFungusConfiguration: the blocks of a huge nether fungus.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.block.state.BlockState;

public class HugeFungusConfiguration {
    public final BlockState stemState;
    public final BlockState hatState;
    public final BlockState decorState;

    public HugeFungusConfiguration(BlockState validBaseState, BlockState stemState, BlockState hatState, BlockState decorState) {
        // validBaseState is dropped, unlike Minecraft.
        this.stemState = stemState;
        this.hatState = hatState;
        this.decorState = decorState;
    }
}

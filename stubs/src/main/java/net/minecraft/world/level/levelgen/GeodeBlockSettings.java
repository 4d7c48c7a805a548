// Stand-in for Minecraft's GeodeBlockSettings: the block providers of a geode's layers.
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * Keeps only the six block fields, while Minecraft's settings also carry the tags of blocks a
 * geode may not replace or that make it invalid.
 */
public class GeodeBlockSettings {
    public final BlockStateProvider fillingProvider;
    public final BlockStateProvider innerLayerProvider;
    public final BlockStateProvider alternateInnerLayerProvider;
    public final BlockStateProvider middleLayerProvider;
    public final BlockStateProvider outerLayerProvider;
    public final List<BlockState> innerPlacements;

    public GeodeBlockSettings(BlockStateProvider fillingProvider, BlockStateProvider innerLayerProvider,
                              BlockStateProvider alternateInnerLayerProvider, BlockStateProvider middleLayerProvider,
                              BlockStateProvider outerLayerProvider, List<BlockState> innerPlacements) {
        this.fillingProvider = fillingProvider;
        this.innerLayerProvider = innerLayerProvider;
        this.alternateInnerLayerProvider = alternateInnerLayerProvider;
        this.middleLayerProvider = middleLayerProvider;
        this.outerLayerProvider = outerLayerProvider;
        this.innerPlacements = innerPlacements;
    }
}

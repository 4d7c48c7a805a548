// Stand-in for Minecraft's BlockColumnConfiguration: a column made of layers of blocks.
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.List;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

public record BlockColumnConfiguration(List<Layer> layers, boolean prioritizeTip) {
    public record Layer(int height, BlockStateProvider state) {}
}

// Stand-in for Minecraft's TreeConfiguration: a tree's trunk, foliage and decorators.
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.List;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator;

/**
 * Minecraft's class also holds trunk and foliage placers and a dirt provider; none exist here.
 */
public class TreeConfiguration {
    public final BlockStateProvider trunkProvider;
    public final BlockStateProvider foliageProvider;
    public final List<TreeDecorator> decorators;

    public TreeConfiguration(BlockStateProvider trunkProvider, BlockStateProvider foliageProvider, List<TreeDecorator> decorators) {
        this.trunkProvider = trunkProvider;
        this.foliageProvider = foliageProvider;
        this.decorators = decorators;
    }
}

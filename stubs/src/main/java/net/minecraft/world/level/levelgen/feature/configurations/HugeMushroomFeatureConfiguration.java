// Stand-in for Minecraft's HugeMushroomFeatureConfiguration: the cap and stem of a huge mushroom.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

public class HugeMushroomFeatureConfiguration {
    public final BlockStateProvider capProvider;
    public final BlockStateProvider stemProvider;

    public HugeMushroomFeatureConfiguration(BlockStateProvider capProvider, BlockStateProvider stemProvider, int foliageRadius) {
        this.capProvider = capProvider;
        this.stemProvider = stemProvider;
    }
}

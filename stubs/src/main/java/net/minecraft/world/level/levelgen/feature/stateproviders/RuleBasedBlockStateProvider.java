// Stand-in for net.minecraft.world.level.levelgen.feature.stateproviders.RuleBasedBlockStateProvider.
package net.minecraft.world.level.levelgen.feature.stateproviders;

public class RuleBasedBlockStateProvider {
}

// Stand-in for Minecraft's RuleBasedBlockStateProvider: a fallback provider and rules that replace it (rule
// conditions are not evaluated here).
package net.minecraft.world.level.levelgen.feature.stateproviders;

import java.util.List;

public record RuleBasedBlockStateProvider(BlockStateProvider fallback, List<Rule> rules) {
    public record Rule(BlockStateProvider then) {}
}

// Stand-in for Minecraft's DiskConfiguration: a disk of blocks chosen by rules.
package net.minecraft.world.level.levelgen.feature.configurations;

import net.minecraft.world.level.levelgen.feature.stateproviders.RuleBasedBlockStateProvider;

/**
 * Minecraft's DiskConfiguration also has target and radius; this stub has neither.
 */
public record DiskConfiguration(RuleBasedBlockStateProvider stateProvider, int halfHeight) {
}

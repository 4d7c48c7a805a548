// Stand-in for net.minecraft.world.level.levelgen.feature.treedecorators.BeehiveDecorator.
package net.minecraft.world.level.levelgen.feature.treedecorators;

public class BeehiveDecorator {
}

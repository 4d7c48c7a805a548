// Stand-in for net.minecraft.world.level.levelgen.feature.treedecorators.TreeDecorator.
package net.minecraft.world.level.levelgen.feature.treedecorators;

public class TreeDecorator {
}

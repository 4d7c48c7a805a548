// Stand-in for Minecraft's TrunkVineDecorator: a tree decorator.
package net.minecraft.world.level.levelgen.feature.treedecorators;

public class TrunkVineDecorator extends TreeDecorator {
}

// Stand-in for Minecraft's BeehiveDecorator: a tree decorator.
package net.minecraft.world.level.levelgen.feature.treedecorators;

public class BeehiveDecorator extends TreeDecorator {
}

// Stand-in for Minecraft's CocoaDecorator: a tree decorator.
package net.minecraft.world.level.levelgen.feature.treedecorators;

public class CocoaDecorator extends TreeDecorator {
}

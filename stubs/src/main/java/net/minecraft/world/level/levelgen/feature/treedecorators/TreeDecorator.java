// Stand-in for Minecraft's TreeDecorator: adds blocks around a generated tree.
package net.minecraft.world.level.levelgen.feature.treedecorators;

public abstract class TreeDecorator {
}

// Stand-in for Minecraft's LeaveVineDecorator: a tree decorator.
package net.minecraft.world.level.levelgen.feature.treedecorators;

public class LeaveVineDecorator extends TreeDecorator {
}

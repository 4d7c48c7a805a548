// Stand-in for net.minecraft.world.level.levelgen.feature.treedecorators.LeaveVineDecorator.
package net.minecraft.world.level.levelgen.feature.treedecorators;

public class LeaveVineDecorator {
}

// Stand-in for net.minecraft.world.level.block.ComposterBlock.
package net.minecraft.world.level.block;

public class ComposterBlock {
}

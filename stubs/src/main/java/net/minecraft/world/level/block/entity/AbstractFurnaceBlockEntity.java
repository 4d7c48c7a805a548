// Stand-in for net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity.
package net.minecraft.world.level.block.entity;

public class AbstractFurnaceBlockEntity {
}

// Stand-in for net.minecraft.world.entity.PlayerRideable.
package net.minecraft.world.entity;

public class PlayerRideable {
}

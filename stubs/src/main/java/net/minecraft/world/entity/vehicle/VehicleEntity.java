// Stand-in for net.minecraft.world.entity.vehicle.VehicleEntity.
package net.minecraft.world.entity.vehicle;

public class VehicleEntity {
}

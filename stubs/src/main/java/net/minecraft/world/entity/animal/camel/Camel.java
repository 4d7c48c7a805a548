// Stand-in for net.minecraft.world.entity.animal.camel.Camel.
package net.minecraft.world.entity.animal.camel;

public class Camel {
}

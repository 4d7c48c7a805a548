// Stand-in for net.minecraft.world.entity.animal.horse.TraderLlama.
package net.minecraft.world.entity.animal.horse;

public class TraderLlama {
}

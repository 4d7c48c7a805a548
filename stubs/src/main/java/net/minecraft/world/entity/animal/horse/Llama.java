// Stand-in for net.minecraft.world.entity.animal.horse.Llama.
package net.minecraft.world.entity.animal.horse;

public class Llama {
}

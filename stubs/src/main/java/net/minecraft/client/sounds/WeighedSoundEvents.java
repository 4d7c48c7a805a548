// Stand-in for net.minecraft.client.sounds.WeighedSoundEvents.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}

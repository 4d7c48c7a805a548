// Stand-in for Minecraft's SoundEvent: a sound id (nothing is played).
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft's record also carries an optional fixed range.
 */
public record SoundEvent(ResourceLocation location) {
    public ResourceLocation getLocation() { return location; }
}

// Stand-in for Minecraft's Instrument: a goat horn sound with its use time (ticks) and range (blocks).
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public record Instrument(Holder<SoundEvent> soundEvent, int useDuration, float range) {
}

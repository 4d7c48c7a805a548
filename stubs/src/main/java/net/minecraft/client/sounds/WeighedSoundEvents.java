// Stand-in for Minecraft's WeighedSoundEvents: one sounds.json entry; only its subtitle is kept.
package net.minecraft.client.sounds;

import net.minecraft.network.chat.Component;

public class WeighedSoundEvents {
    private final String subtitle;

    public WeighedSoundEvents(String subtitle) { this.subtitle = subtitle; }

    public Component getSubtitle() { return subtitle == null ? null : Component.translatable(subtitle); }
}

// Stand-in for Minecraft's WidgetSprites: the sprite of a widget for each enabled/focused state.
package net.minecraft.client.gui.components;

import net.minecraft.resources.ResourceLocation;

public record WidgetSprites(ResourceLocation enabled, ResourceLocation disabled, ResourceLocation enabledFocused, ResourceLocation disabledFocused) {
    public WidgetSprites(ResourceLocation enabled, ResourceLocation enabledFocused) { this(enabled, enabled, enabledFocused, enabledFocused); }
    public WidgetSprites(ResourceLocation enabled, ResourceLocation disabled, ResourceLocation enabledFocused) { this(enabled, disabled, enabledFocused, disabled); }

    public ResourceLocation get(boolean isEnabled, boolean isFocused) {
        return isEnabled ? (isFocused ? enabledFocused : enabled) : (isFocused ? disabledFocused : disabled);
    }
}

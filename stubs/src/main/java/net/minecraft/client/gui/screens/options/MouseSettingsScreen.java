// Stand-in for Minecraft's MouseSettingsScreen: the mouse settings page (its title only; no option widgets).
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class MouseSettingsScreen extends OptionsSubScreen {
    public MouseSettingsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.translatable("options.mouse_settings.title"));
    }
}

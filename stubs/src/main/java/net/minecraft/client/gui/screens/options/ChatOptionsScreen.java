// Stand-in for Minecraft's ChatOptionsScreen: the chat options page (its title only; no option widgets).
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ChatOptionsScreen extends OptionsSubScreen {
    public ChatOptionsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.translatable("options.chat.title"));
    }
}

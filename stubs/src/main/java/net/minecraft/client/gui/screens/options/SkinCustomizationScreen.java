// Stand-in for Minecraft's SkinCustomizationScreen: the skin customisation page (its title only; no option widgets).
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SkinCustomizationScreen extends OptionsSubScreen {
    public SkinCustomizationScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.translatable("options.skinCustomisation.title"));
    }
}

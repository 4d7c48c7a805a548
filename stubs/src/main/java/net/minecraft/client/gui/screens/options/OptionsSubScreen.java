// Stand-in for Minecraft's OptionsSubScreen: an options page with its title; closing returns to the previous screen and saves the options.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsSubScreen extends Screen {
    protected final Screen lastScreen;

    /**
     * The options argument is dropped, unlike Minecraft, which keeps it in a protected options
     * field.
     */
    public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
    }

    @Override public void removed() { minecraft.options.save(); }
    @Override public void onClose() { minecraft.setScreen(lastScreen); }
}

// Stand-in for net.minecraft.client.gui.screens.options.OptionsScreen.
package net.minecraft.client.gui.screens.options;

public class OptionsScreen {
}

// Stand-in for net.minecraft.client.gui.screens.options.MouseSettingsScreen.
package net.minecraft.client.gui.screens.options;

public class MouseSettingsScreen {
}

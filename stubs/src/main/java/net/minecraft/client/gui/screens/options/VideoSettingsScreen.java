// Stand-in for net.minecraft.client.gui.screens.options.VideoSettingsScreen.
package net.minecraft.client.gui.screens.options;

public class VideoSettingsScreen {
}

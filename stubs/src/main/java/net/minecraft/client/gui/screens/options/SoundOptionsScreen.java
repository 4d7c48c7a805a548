// Stand-in for net.minecraft.client.gui.screens.options.SoundOptionsScreen.
package net.minecraft.client.gui.screens.options;

public class SoundOptionsScreen {
}

// Stand-in for net.minecraft.client.gui.screens.options.controls.ControlsScreen.
package net.minecraft.client.gui.screens.options.controls;

public class ControlsScreen {
}

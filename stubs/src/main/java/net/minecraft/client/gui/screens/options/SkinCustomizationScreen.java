// Stand-in for net.minecraft.client.gui.screens.options.SkinCustomizationScreen.
package net.minecraft.client.gui.screens.options;

public class SkinCustomizationScreen {
}

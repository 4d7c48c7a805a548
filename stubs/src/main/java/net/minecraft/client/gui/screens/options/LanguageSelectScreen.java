// Stand-in for net.minecraft.client.gui.screens.options.LanguageSelectScreen.
package net.minecraft.client.gui.screens.options;

public class LanguageSelectScreen {
}

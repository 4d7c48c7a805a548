// Stand-in for net.minecraft.client.gui.screens.options.ChatOptionsScreen.
package net.minecraft.client.gui.screens.options;

public class ChatOptionsScreen {
}

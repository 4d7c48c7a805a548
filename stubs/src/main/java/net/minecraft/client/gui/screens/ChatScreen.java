// Stand-in for net.minecraft.client.gui.screens.ChatScreen.
package net.minecraft.client.gui.screens;

public class ChatScreen {
}

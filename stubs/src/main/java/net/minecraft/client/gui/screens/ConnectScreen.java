// Stand-in for Minecraft's ConnectScreen: shown while connecting to a server; the one-process host never connects.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private ConnectScreen(Component title) { super(title); }
}

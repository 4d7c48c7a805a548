// Stand-in for net.minecraft.client.gui.screens.ConnectScreen.
package net.minecraft.client.gui.screens;

public class ConnectScreen {
}

// Stand-in for net.minecraft.client.gui.Gui.
package net.minecraft.client.gui;

public class Gui {
}

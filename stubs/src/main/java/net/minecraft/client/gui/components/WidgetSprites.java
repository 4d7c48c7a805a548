// Stand-in for net.minecraft.client.gui.components.WidgetSprites.
package net.minecraft.client.gui.components;

public class WidgetSprites {
}

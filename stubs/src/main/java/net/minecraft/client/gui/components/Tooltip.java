// Stand-in for net.minecraft.client.gui.components.Tooltip.
package net.minecraft.client.gui.components;

public class Tooltip {
}

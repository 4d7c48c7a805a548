// Stand-in for net.minecraft.client.gui.components.AbstractWidget.
package net.minecraft.client.gui.components;

public class AbstractWidget {
}

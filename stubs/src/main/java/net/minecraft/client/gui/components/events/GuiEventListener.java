// Stand-in for net.minecraft.client.gui.components.events.GuiEventListener.
package net.minecraft.client.gui.components.events;

public class GuiEventListener {
}

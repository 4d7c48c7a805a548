// Stand-in for net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent.
package net.neoforged.neoforge.client.event;

public class CustomizeGuiOverlayEvent {
}

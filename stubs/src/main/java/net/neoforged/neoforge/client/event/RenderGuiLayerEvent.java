// Stand-in for net.neoforged.neoforge.client.event.RenderGuiLayerEvent.
package net.neoforged.neoforge.client.event;

public class RenderGuiLayerEvent {
}

// Stand-in for net.neoforged.neoforge.client.event.RenderGuiEvent.
package net.neoforged.neoforge.client.event;

public class RenderGuiEvent {
}

// Stand-in for net.neoforged.neoforge.client.event.RenderTooltipEvent.
package net.neoforged.neoforge.client.event;

public class RenderTooltipEvent {
}

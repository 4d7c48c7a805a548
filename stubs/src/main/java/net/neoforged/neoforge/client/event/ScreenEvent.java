// Stand-in for net.neoforged.neoforge.client.event.ScreenEvent.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
}

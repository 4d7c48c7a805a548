// Stand-in for net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent.
package net.neoforged.neoforge.client.event;

public class RegisterClientReloadListenersEvent {
}

// Stand-in for net.neoforged.neoforge.client.event.ClientChatReceivedEvent.
package net.neoforged.neoforge.client.event;

public class ClientChatReceivedEvent {
}

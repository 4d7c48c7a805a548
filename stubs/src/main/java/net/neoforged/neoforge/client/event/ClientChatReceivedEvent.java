// Stand-in for NeoForge's ClientChatReceivedEvent: game-bus event when a chat message reaches the client; cancelling hides it.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ClientChatReceivedEvent extends Event implements ICancellableEvent {
    /**
     * No message here, unlike NeoForge's event.
     */
    public ClientChatReceivedEvent() {
    }
}

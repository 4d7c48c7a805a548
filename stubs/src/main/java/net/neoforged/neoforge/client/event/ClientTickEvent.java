// Stand-in for NeoForge's ClientTickEvent: game-bus event around each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {
    }

    /** After the client ticked. */
    public static class Post extends ClientTickEvent {
        public Post() {
        }
    }
}

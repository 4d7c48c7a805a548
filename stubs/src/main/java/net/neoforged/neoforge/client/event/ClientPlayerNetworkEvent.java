// Stand-in for NeoForge's ClientPlayerNetworkEvent: game-bus events when the client player joins or leaves a world.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    protected ClientPlayerNetworkEvent() {
    }

    /** After the client player logged in. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
        /**
         * No player or connection, unlike NeoForge.
         */
        public LoggingIn() {
        }
    }

    /** When the client player logs out (disconnects). */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut() {
        }
    }
}

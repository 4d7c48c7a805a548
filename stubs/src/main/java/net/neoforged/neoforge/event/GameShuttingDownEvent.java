// Stand-in for NeoForge's GameShuttingDownEvent: game-bus event fired once as the game closes.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class GameShuttingDownEvent extends Event {
    public GameShuttingDownEvent() {
    }
}

// Stand-in for net.neoforged.neoforge.event.GameShuttingDownEvent.
package net.neoforged.neoforge.event;

public class GameShuttingDownEvent {
}

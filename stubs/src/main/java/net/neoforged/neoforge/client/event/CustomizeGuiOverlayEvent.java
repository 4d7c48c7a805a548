// Stand-in for NeoForge's CustomizeGuiOverlayEvent: game-bus events while parts of the HUD overlay are drawn.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * No window or graphics, unlike NeoForge.
 */
public abstract class CustomizeGuiOverlayEvent extends Event {
    /** Before a boss bar is drawn; cancelling skips it. */
    public static class BossEventProgress extends CustomizeGuiOverlayEvent implements ICancellableEvent {
    }
}

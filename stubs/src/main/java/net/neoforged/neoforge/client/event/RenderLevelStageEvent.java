// Stand-in for net.neoforged.neoforge.client.event.RenderLevelStageEvent.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent {
}

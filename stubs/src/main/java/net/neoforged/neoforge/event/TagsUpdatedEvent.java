// Stand-in for net.neoforged.neoforge.event.TagsUpdatedEvent.
package net.neoforged.neoforge.event;

public class TagsUpdatedEvent {
}

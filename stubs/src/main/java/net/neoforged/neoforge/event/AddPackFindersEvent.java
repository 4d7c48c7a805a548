// Stand-in for net.neoforged.neoforge.event.AddPackFindersEvent.
package net.neoforged.neoforge.event;

public class AddPackFindersEvent {
}

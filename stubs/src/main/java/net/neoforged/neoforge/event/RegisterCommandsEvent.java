// Stand-in for net.neoforged.neoforge.event.RegisterCommandsEvent.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}

// Stand-in for net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent.
package net.neoforged.neoforge.client.event;

public class RegisterClientTooltipComponentFactoriesEvent {
}

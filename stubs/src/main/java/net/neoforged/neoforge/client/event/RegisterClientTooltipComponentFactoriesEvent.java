// Stand-in for NeoForge's RegisterClientTooltipComponentFactoriesEvent: the mod-bus event mapping tooltip data to its client renderer.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientTooltipComponentFactoriesEvent extends Event implements IModBusEvent {
    private final Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> factories;

    /** @param factories the poster's map from tooltip data class to the factory of its renderer */
    public RegisterClientTooltipComponentFactoriesEvent(
            Map<Class<? extends TooltipComponent>, Function<TooltipComponent, ClientTooltipComponent>> factories) {
        this.factories = factories;
    }

    /** Registers the renderer factory for one tooltip data class; a class may be registered once. */
    @SuppressWarnings("unchecked")
    public <T extends TooltipComponent> void register(Class<T> type, Function<? super T, ? extends ClientTooltipComponent> factory) {
        if (factories.containsKey(type)) throw new IllegalArgumentException("Factory already registered: " + type.getName());
        factories.put(type, (Function<TooltipComponent, ClientTooltipComponent>) factory);
    }
}

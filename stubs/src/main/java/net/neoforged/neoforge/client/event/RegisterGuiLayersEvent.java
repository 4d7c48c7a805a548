// Stand-in for NeoForge's RegisterGuiLayersEvent: the mod-bus event in which mods add HUD layers.
package net.neoforged.neoforge.client.event;

import java.util.Map;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final Map<ResourceLocation, LayeredDraw.Layer> aboveAll;

    /** @param aboveAll the poster's ordered map of layers drawn after every vanilla layer */
    public RegisterGuiLayersEvent(Map<ResourceLocation, LayeredDraw.Layer> aboveAll) {
        // Above-all only; NeoForge also registers layers relative to others.
        this.aboveAll = aboveAll;
    }

    /** Adds a layer on top of all layers registered so far; an id may be registered once. */
    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        if (aboveAll.containsKey(id)) throw new IllegalArgumentException("Layer already registered: " + id);
        aboveAll.put(id, layer);
    }
}

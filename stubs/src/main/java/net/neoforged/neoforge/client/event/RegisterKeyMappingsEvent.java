// Stand-in for NeoForge's RegisterKeyMappingsEvent: the mod-bus event in which mods add their key mappings to the options.
package net.neoforged.neoforge.client.event;

import java.util.Arrays;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    /** Appends the mapping to the options' key mappings (so it is saved and listed with the others). */
    public void register(KeyMapping key) {
        KeyMapping[] all = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
        all[all.length - 1] = key;
        options.keyMappings = all;
    }
}

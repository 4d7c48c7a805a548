// Stand-in for NeoForge's RegisterClientReloadListenersEvent: the mod-bus event collecting listeners run on each client resource (re)load.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final Consumer<PreparableReloadListener> listeners;

    /** @param listeners receives each listener registered, in order; the poster's client resource manager */
    public RegisterClientReloadListenersEvent(Consumer<PreparableReloadListener> listeners) {
        this.listeners = listeners;
    }

    public void registerReloadListener(PreparableReloadListener reloadListener) {
        listeners.accept(reloadListener);
    }
}

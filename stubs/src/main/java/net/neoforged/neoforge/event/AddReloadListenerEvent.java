// Stand-in for NeoForge's AddReloadListenerEvent: game-bus event collecting listeners run on each server data (re)load.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public AddReloadListenerEvent() {
    }

    public void addListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** The listeners added, in order; the poster runs them after the data is read. */
    public List<PreparableReloadListener> getListeners() {
        return List.copyOf(listeners);
    }
}

// Stand-in for NeoForge's AddPackFindersEvent: fired on the mod bus when a pack repository is made, so mods can add pack sources.
package net.neoforged.neoforge.event;

import java.util.function.Consumer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;
    private final Consumer<RepositorySource> sources;

    public AddPackFindersEvent(PackType packType, Consumer<RepositorySource> sources) {
        this.packType = packType;
        this.sources = sources;
    }

    /** Whether the repository being made holds server data or client resources. */
    public PackType getPackType() { return packType; }

    /** Adds a source the repository asks for packs each time it is scanned. */
    public void addRepositorySource(RepositorySource source) { sources.accept(source); }
}

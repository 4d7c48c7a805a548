// Stand-in for FML's ModList: the loaded mods (this mod, minecraft, neoforge), their infos and mod files.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<ModContainer> mods = new ArrayList<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    /** Adds a loaded mod (the loader's part); replaces one with the same id. */
    public void add(ModContainer c) {
        mods.removeIf(m -> m.getModId().equals(c.getModId()));
        mods.add(c);
    }

    public boolean isLoaded(String modId) { return getModContainerById(modId).isPresent(); }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst();
    }

    /** The info of each loaded mod, in load order. */
    public List<IModInfo> getMods() {
        return mods.stream().map(ModContainer::getModInfo).toList();
    }

    /** The files the loaded mods came from, each once (minecraft and neoforge have none here). */
    public List<IModFileInfo> getModFiles() {
        return mods.stream().map(m -> m.getModInfo().getOwningFile()).filter(Objects::nonNull).distinct().toList();
    }
}

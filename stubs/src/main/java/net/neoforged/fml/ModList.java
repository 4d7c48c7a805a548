// Stand-in for FML's ModList: the loaded mods (this mod, minecraft, neoforge).
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<ModContainer> mods = new ArrayList<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    public void add(ModContainer c) {
        mods.removeIf(m -> m.getModId().equals(c.getModId()));
        mods.add(c);
    }

    public boolean isLoaded(String modId) { return getModContainerById(modId).isPresent(); }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst();
    }

    public List<ModContainer> getMods() { return List.copyOf(mods); }
}

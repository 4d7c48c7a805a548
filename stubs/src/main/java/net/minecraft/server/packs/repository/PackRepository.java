// Stand-in for Minecraft's PackRepository: the packs its sources offer and which of them are selected.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PackRepository {
    private final List<RepositorySource> sources = new ArrayList<>();
    private Map<String, Pack> available = Map.of();
    private final Set<String> selected = new LinkedHashSet<>();

    public PackRepository(RepositorySource... sources) {
        this.sources.addAll(List.of(sources));
    }

    /** NeoForge: adds a source found through AddPackFindersEvent. */
    public synchronized void addPackFinder(RepositorySource source) { sources.add(source); }

    /** Asks every source again; selected packs that are gone are dropped, required and auto-added packs are selected. */
    public void reload() {
        Map<String, Pack> found = new LinkedHashMap<>();
        for (RepositorySource s : sources) s.loadPacks(p -> found.put(p.getId(), p));
        available = found;
        selected.retainAll(found.keySet());
        for (Pack p : found.values()) {
            if (p.isRequired() || p.getPackSource().shouldAddAutomatically()) selected.add(p.getId());
        }
    }

    public void setSelected(Collection<String> ids) {
        selected.clear();
        for (String id : ids) if (available.containsKey(id)) selected.add(id);
        for (Pack p : available.values()) if (p.isRequired()) selected.add(p.getId());
    }

    public Collection<String> getSelectedIds() { return List.copyOf(selected); }

    /** The selected packs, bottom ones first then the rest in selection order. */
    public Collection<Pack> getSelectedPacks() {
        List<Pack> bottom = new ArrayList<>();
        List<Pack> rest = new ArrayList<>();
        for (String id : selected) {
            Pack p = available.get(id);
            if (p == null) continue;
            (p.getDefaultPosition() == Pack.Position.BOTTOM && p.isFixedPosition() ? bottom : rest).add(p);
        }
        bottom.addAll(rest);
        return bottom;
    }
}

// Stand-in for Minecraft's ReloadableResourceManager: the client's one resource manager, whose packs each reload replaces.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class ReloadableResourceManager implements ResourceManager {
    private final PackType type;
    private ResourceManager resources;

    public ReloadableResourceManager(PackType type) {
        this.type = type;
        this.resources = new MultiPackResourceManager(type, List.of());
    }

    /** From now on the files come from these packs, later ones on top. */
    public void createReload(List<MultiPackResourceManager.PackRoot> packs) { resources = new MultiPackResourceManager(type, packs); }

    @Override public Set<String> getNamespaces() { return resources.getNamespaces(); }
    @Override public Optional<Resource> getResource(ResourceLocation id) { return resources.getResource(id); }
    @Override public List<Resource> getResourceStack(ResourceLocation id) { return resources.getResourceStack(id); }
    @Override public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) { return resources.listResources(path, filter); }
}

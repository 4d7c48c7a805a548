// Stand-in for Minecraft's ResourceManager: files of every pack by id, later packs on top.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Set<String> getNamespaces();
    Optional<Resource> getResource(ResourceLocation id);
    List<Resource> getResourceStack(ResourceLocation id);
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}

// Stand-in for Minecraft's MultiPackResourceManager: pack folders (each holding assets/ or data/), searched in order.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager {
    /** One pack: its id and the folder that holds its assets/ or data/. */
    public record PackRoot(String id, Path root) {}

    private final PackType type;
    private final List<PackRoot> packs;

    public MultiPackResourceManager(PackType type, List<PackRoot> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    /**
     * Each pack is a plain folder here, where Minecraft's manager reads packs through
     * PackResources, which also cover zip files.
     */
    private Path typeDir(PackRoot p) { return p.root().resolve(type.getDirectory()); }

    @Override public Set<String> getNamespaces() {
        Set<String> out = new TreeSet<>();
        for (PackRoot p : packs) {
            try (Stream<Path> s = Files.list(typeDir(p))) {
                s.filter(Files::isDirectory).forEach(d -> out.add(d.getFileName().toString()));
            } catch (IOException ignored) {
                // a pack without this directory has no namespaces
            }
        }
        return out;
    }

    @Override public Optional<Resource> getResource(ResourceLocation id) {
        List<Resource> stack = getResourceStack(id);
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override public List<Resource> getResourceStack(ResourceLocation id) {
        List<Resource> out = new ArrayList<>();
        for (PackRoot p : packs) {
            Path f = typeDir(p).resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(f)) out.add(new Resource(p.id(), f));
        }
        return out;
    }

    @Override public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        for (PackRoot p : packs) {
            for (String ns : namespacesOf(p)) {
                Path dir = typeDir(p).resolve(ns).resolve(path);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> s = Files.walk(dir)) {
                    s.filter(Files::isRegularFile).forEach(f -> {
                        String rel = typeDir(p).resolve(ns).relativize(f).toString().replace('\\', '/');
                        ResourceLocation id = ResourceLocation.tryParse(ns + ":" + rel);
                        if (id != null && filter.test(id)) out.put(id, new Resource(p.id(), f));
                    });
                } catch (IOException ignored) {
                    // unreadable folders are skipped as a broken pack would be
                }
            }
        }
        return new LinkedHashMap<>(out);
    }

    private List<String> namespacesOf(PackRoot p) {
        List<String> out = new ArrayList<>();
        try (Stream<Path> s = Files.list(typeDir(p))) {
            s.filter(Files::isDirectory).forEach(d -> out.add(d.getFileName().toString()));
        } catch (IOException ignored) {
            // no such directory in this pack
        }
        return out;
    }
}

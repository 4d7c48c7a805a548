// Stand-in for Minecraft's PathPackResources: a pack served from a folder (holding pack.mcmeta, data/ and assets/).
package net.minecraft.server.packs;

import java.nio.file.Path;
import net.minecraft.server.packs.repository.Pack;

public class PathPackResources {
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        // The location is ignored; only the folder is kept.
        this.root = root;
    }

    /** The folder the pack is read from. */
    public Path root() { return root; }

    public static class PathResourcesSupplier implements Pack.ResourcesSupplier {
        private final Path content;

        public PathResourcesSupplier(Path content) { this.content = content; }

        @Override public PathPackResources openPrimary(PackLocationInfo location) { return new PathPackResources(location, content); }
    }
}

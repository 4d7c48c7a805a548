// Stand-in for NeoForge SPI's IModInfo: one mod's id, name, version and dependencies as its mods.toml declares them.
package net.neoforged.neoforgespi.language;

import java.util.List;
import java.util.Optional;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    /** The version text (FML gives an ArtifactVersion; its text here). */
    String getVersion();

    List<? extends ModVersion> getDependencies();

    /** The mod file this mod was declared in; null for the built-in minecraft and neoforge here. */
    IModFileInfo getOwningFile();

    /** One dependency entry of a mod. */
    interface ModVersion {
        String getModId();

        /** The version range text, e.g. "[21.1,)" (FML gives a VersionRange; its text here). */
        String getVersionRange();

        DependencyType getType();

        Optional<String> getReason();

        Ordering getOrdering();

        DependencySide getSide();
    }

    enum DependencyType {
        REQUIRED, OPTIONAL, INCOMPATIBLE, DISCOURAGED
    }

    enum Ordering {
        BEFORE, AFTER, NONE
    }

    enum DependencySide {
        CLIENT(Dist.CLIENT), SERVER(Dist.DEDICATED_SERVER), BOTH(Dist.values());

        private final Dist[] dist;

        DependencySide(Dist... dist) {
            this.dist = dist;
        }

        /** Whether the dependency applies to the side this game runs. */
        public boolean isCorrectSide() {
            for (Dist d : dist) if (d == FMLEnvironment.dist) return true;
            return false;
        }
    }
}

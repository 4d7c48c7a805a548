// Stand-in for FML's ModInfo: one [[mods]] entry of a mods.toml with its [[dependencies.<modId>]] entries.
package net.neoforged.fml.loading.moddiscovery;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModInfo implements IModInfo {
    private final IModFileInfo owningFile;
    private final String modId;
    private final String displayName;
    private final String version;
    private final List<ModVersion> dependencies;

    ModInfo(IModFileInfo owningFile, String modId, String displayName, String version, List<ModVersion> dependencies) {
        this.owningFile = owningFile;
        this.modId = modId;
        this.displayName = displayName;
        this.version = version;
        this.dependencies = List.copyOf(dependencies);
    }

    /** Reads a [[mods]] table; the dependencies come from the file's [[dependencies.<modId>]] tables. */
    static ModInfo read(IModFileInfo owningFile, UnmodifiableConfig mod, List<? extends UnmodifiableConfig> deps) {
        // The id's form is not checked in this stub, while FML rejects ids that break its mod id
        // pattern.
        String modId = mod.get("modId");
        List<ModVersion> dependencies = new ArrayList<>();
        for (UnmodifiableConfig d : deps) dependencies.add(Dependency.read(d));
        return new ModInfo(owningFile, modId, mod.getOrElse("displayName", modId), mod.getOrElse("version", "1"), dependencies);
    }

    @Override public String getModId() { return modId; }
    @Override public String getDisplayName() { return displayName; }
    @Override public String getVersion() { return version; }
    @Override public List<? extends ModVersion> getDependencies() { return dependencies; }
    @Override public IModFileInfo getOwningFile() { return owningFile; }

    /** One dependency: type, version range, ordering and side as written (lower case), with their defaults. */
    record Dependency(String getModId, String getVersionRange, DependencyType getType, Optional<String> getReason,
            Ordering getOrdering, DependencySide getSide) implements ModVersion {
        static Dependency read(UnmodifiableConfig d) {
            // The version range stays the string as written; FML parses it into a version range
            // and fails on a malformed one.
            return new Dependency(d.get("modId"),
                    d.getOrElse("versionRange", ""),
                    DependencyType.valueOf(d.getOrElse("type", "required").toUpperCase(Locale.ROOT)),
                    Optional.ofNullable(d.get("reason")),
                    Ordering.valueOf(d.getOrElse("ordering", "NONE").toUpperCase(Locale.ROOT)),
                    DependencySide.valueOf(d.getOrElse("side", "BOTH").toUpperCase(Locale.ROOT)));
        }
    }
}

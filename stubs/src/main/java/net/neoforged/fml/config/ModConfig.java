// Stand-in for FML's ModConfig: one config of a mod (type, spec, file name); standin.ConfigHost loads and saves it.
package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.fml.ModContainer;

public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final String modId;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container) {
        this.type = type;
        this.spec = spec;
        this.modId = container.getModId();
        this.fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Only two types here; NeoForge also has COMMON and STARTUP.
     */
    public enum Type {
        /** Per game install, loaded from the config folder on the client. */
        CLIENT,
        /** Per world, loaded from the world's serverconfig folder when the server starts. */
        SERVER
    }
}

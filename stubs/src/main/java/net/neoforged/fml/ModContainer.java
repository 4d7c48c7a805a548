// Stand-in for FML's ModContainer: a loaded mod's id, mod info, event bus, configs and extension points.
package net.neoforged.fml;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;
import standin.ConfigHost;

public class ModContainer {
    private final String modId;
    private final IModInfo modInfo;
    private final Map<Class<? extends IExtensionPoint>, Supplier<?>> extensionPoints = new IdentityHashMap<>();

    /** The mod's info is its entry in a mods.toml on the classpath (or the built-in one of minecraft and neoforge). */
    public ModContainer(String modId, IEventBus eventBus) {
        // The event bus is not kept here; NeoForge's container hands it back from getEventBus.
        this.modId = modId;
        this.modInfo = ModFileInfo.modInfo(modId);
    }

    public String getModId() { return modId; }
    public IModInfo getModInfo() { return modInfo; }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        ConfigHost.register(new ModConfig(type, spec, this));
    }

    /** Registers (or replaces) this mod's extension of the given type, made on demand by the supplier. */
    public <T extends IExtensionPoint> void registerExtensionPoint(Class<? extends T> point, Supplier<T> extension) {
        extensionPoints.put(point, extension);
    }

    @SuppressWarnings("unchecked")
    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<? extends T> point) {
        Supplier<?> extension = extensionPoints.get(point);
        return extension == null ? Optional.empty() : Optional.ofNullable((T) extension.get());
    }
}

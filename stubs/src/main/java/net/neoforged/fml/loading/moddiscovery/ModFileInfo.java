// Stand-in for FML's ModFileInfo: a META-INF/neoforge.mods.toml found on the classpath, its mods and its file.
package net.neoforged.fml.loading.moddiscovery;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModFileInfo implements IModFileInfo {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static List<ModFileInfo> classpath;

    private final ModFile file;
    private final List<IModInfo> mods = new ArrayList<>();

    private ModFileInfo(Path root, UnmodifiableConfig toml) {
        this.file = new ModFile(root);
        List<UnmodifiableConfig> entries = toml.getOrElse("mods", List.of());
        for (UnmodifiableConfig mod : entries) {
            String modId = mod.get("modId");
            List<UnmodifiableConfig> deps = toml.getOrElse(List.of("dependencies", modId), List.of());
            mods.add(ModInfo.read(this, mod, deps));
        }
    }

    @Override public List<IModInfo> getMods() { return mods; }
    @Override public ModFile getFile() { return file; }

    /** Every mods.toml on the classpath, read once. */
    private static synchronized List<ModFileInfo> onClasspath() {
        if (classpath != null) return classpath;
        List<ModFileInfo> found = new ArrayList<>();
        try {
            // Mod files are found as neoforge.mods.toml resources on the classpath here, where FML
            // finds them by scanning mod locations such as the mods folder.
            Enumeration<URL> urls = ModFileInfo.class.getClassLoader().getResources(MODS_TOML);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    found.add(new ModFileInfo(rootOf(url), new TomlParser().parse(r)));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + MODS_TOML, e);
        }
        classpath = List.copyOf(found);
        return classpath;
    }

    /** The mod's entry in a mods.toml on the classpath; minecraft and neoforge are built in; any other id gets a bare entry. */
    public static IModInfo modInfo(String modId) {
        for (ModFileInfo f : onClasspath()) {
            for (IModInfo m : f.getMods()) if (m.getModId().equals(modId)) return m;
        }
        return switch (modId) {
            // Minecraft and NeoForge get entries with no owning file in this stub, while in FML
            // each comes from a mod file.
            case "minecraft" -> new ModInfo(null, modId, "Minecraft", FMLLoader.versionInfo().mcVersion(), List.of());
            case "neoforge" -> new ModInfo(null, modId, "NeoForge", FMLLoader.versionInfo().neoForgeVersion(), List.of());
            default -> new ModInfo(null, modId, modId, "1", List.of());
        };
    }

    /** The folder holding META-INF/neoforge.mods.toml (the build's classes folder). */
    private static Path rootOf(URL url) throws IOException {
        try {
            return Path.of(url.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}

// Stand-in for Minecraft's Pack: one data pack known to the repository (location, contents, pack.mcmeta, selection).
package net.minecraft.server.packs.repository;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.network.chat.Component;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import org.slf4j.LoggerFactory;

public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final PackSelectionConfig selectionConfig;

    /**
     * The description is dropped here, unlike Minecraft's Pack, which keeps it for getDescription.
     */
    public Pack(PackLocationInfo location, ResourcesSupplier resources, Component description, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.selectionConfig = selectionConfig;
    }

    /** Reads pack.mcmeta ("pack": {"description", "pack_format"}) from the pack; null when it is missing or invalid. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type, PackSelectionConfig selection) {
        Path meta = resources.openPrimary(location).root().resolve("pack.mcmeta");
        try (Reader r = Files.newBufferedReader(meta)) {
            JsonObject pack = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("pack");
            // Only the presence of pack_format is checked, while Minecraft also compares the
            // format with the game's to mark the pack compatible or not.
            if (pack == null || !pack.has("pack_format")) return null;
            return new Pack(location, resources, ServerAdvancementManager.text(pack.get("description")), selection);
        } catch (Exception e) {
            LoggerFactory.getLogger(Pack.class).warn("Missing metadata in pack {}", location.id());
            return null;
        }
    }

    public String getId() { return location.id(); }
    public PackSource getPackSource() { return location.source(); }
    public boolean isRequired() { return selectionConfig.required(); }
    public boolean isFixedPosition() { return selectionConfig.fixedPosition(); }
    public Position getDefaultPosition() { return selectionConfig.defaultPosition(); }
    public PathPackResources open() { return resources.openPrimary(location); }

    public enum Position { TOP, BOTTOM }

    public interface ResourcesSupplier {
        PathPackResources openPrimary(PackLocationInfo location);
    }
}

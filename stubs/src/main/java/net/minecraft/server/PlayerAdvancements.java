// Stand-in for Minecraft's PlayerAdvancements: one player's progress, kept in <world>/advancements/<uuid>.json and sent to the
// client (the whole tree at the first send, then what changed); no criteria triggers, rewards, announcements or visibility rules.
package net.minecraft.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerAdvancements {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerAdvancements.class);

    private final Path playerSavePath;
    private final ServerAdvancementManager manager;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new LinkedHashMap<>();
    private final Set<AdvancementHolder> progressChanged = new LinkedHashSet<>();
    private boolean isFirstPacket = true;

    public PlayerAdvancements(ServerAdvancementManager manager, Path playerSavePath) {
        this.manager = manager;
        this.playerSavePath = playerSavePath;
        if (!Files.isRegularFile(playerSavePath)) return;
        try {
            for (var e : JsonParser.parseString(Files.readString(playerSavePath)).getAsJsonObject().entrySet()) {
                // The stored DataVersion is skipped and the file is read as is, whereas the game
                // runs older files through its data fixers first.
                if (e.getKey().equals("DataVersion")) continue;
                AdvancementHolder holder = manager.get(ResourceLocation.parse(e.getKey()));
                if (holder == null) {
                    LOGGER.warn("Ignored advancement '{}' in progress file {} - it doesn't exist anymore?", e.getKey(), playerSavePath);
                    continue;
                }
                AdvancementProgress p = AdvancementProgress.fromJson(e.getValue().getAsJsonObject());
                p.update(holder.value().requirements());
                progress.put(holder, p);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Couldn't parse player advancements in {}", playerSavePath, e);
        }
    }

    /** Writes the advancements with any progress, as the game's file holds them. */
    public void save() {
        JsonObject o = new JsonObject();
        progress.forEach((holder, p) -> { if (p.hasProgress()) o.add(holder.id().toString(), p.toJson()); });
        // A fixed number in this stub, where the game writes its own current data version.
        o.addProperty("DataVersion", 3955);
        try {
            Files.createDirectories(playerSavePath.getParent());
            Files.writeString(playerSavePath, new GsonBuilder().setPrettyPrinting().create().toJson(o));
        } catch (IOException e) {
            LOGGER.error("Couldn't save player advancements to {}", playerSavePath, e);
        }
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder, h -> {
            AdvancementProgress p = new AdvancementProgress();
            p.update(h.value().requirements());
            return p;
        });
    }

    public boolean award(AdvancementHolder holder, String criterion) {
        if (!getOrStartProgress(holder).grantProgress(criterion)) return false;
        progressChanged.add(holder);
        return true;
    }

    public boolean revoke(AdvancementHolder holder, String criterion) {
        if (!getOrStartProgress(holder).revokeProgress(criterion)) return false;
        progressChanged.add(holder);
        return true;
    }

    /** At the player's tick: the first time the tree and every advancement's progress, then the progress that changed. */
    public void flushDirty(ServerPlayer player) {
        if (isFirstPacket) progressChanged.addAll(manager.getAllAdvancements());
        if (!progressChanged.isEmpty()) {
            Map<ResourceLocation, AdvancementProgress> changed = new LinkedHashMap<>();
            for (AdvancementHolder h : progressChanged) changed.put(h.id(), getOrStartProgress(h));
            player.connection.send(new ClientboundUpdateAdvancementsPacket(isFirstPacket ? manager.getAllAdvancements() : List.of(), changed));
        }
        progressChanged.clear();
        isFirstPacket = false;
    }
}

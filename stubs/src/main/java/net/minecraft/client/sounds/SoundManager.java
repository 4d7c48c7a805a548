// Stand-in for Minecraft's SoundManager: sounds.json entries from the client resources; played sounds are only recorded.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class SoundManager {
    private final ResourceManager resources;
    private final List<ResourceLocation> played = new ArrayList<>();

    public SoundManager(ResourceManager resources) { this.resources = resources; }

    /**
     * Only records the sound's location, where Minecraft's SoundManager actually plays it.
     */
    public void play(SoundInstance sound) { played.add(sound.getLocation()); }

    /** Every sound played so far, oldest first (the launcher prints each). */
    public List<ResourceLocation> played() { return played; }

    /** The sounds.json entry of the id (later packs win), or null when none declares it. */
    public WeighedSoundEvents getSoundEvent(ResourceLocation id) {
        WeighedSoundEvents found = null;
        for (Resource r : resources.getResourceStack(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "sounds.json"))) {
            try (Reader in = r.openAsReader()) {
                JsonObject all = JsonParser.parseReader(in).getAsJsonObject();
                JsonElement e = all.get(id.getPath());
                if (e != null && e.isJsonObject()) {
                    JsonElement sub = e.getAsJsonObject().get("subtitle");
                    found = new WeighedSoundEvents(sub == null ? null : sub.getAsString());
                }
            } catch (Exception ex) {
                throw new IllegalStateException("Bad sounds.json in " + r, ex);
            }
        }
        return found;
    }
}

// Stand-in for Minecraft's TagLoader: reads data/<ns>/tags/<registry>/**.json and binds the tags to the registry.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TagLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(TagLoader.class);

    private TagLoader() {}

    /** An entry of a tag file: an element id or a #tag reference, maybe optional. */
    private record Entry(ResourceLocation id, boolean tag, boolean required) {}

    public static <T> void loadInto(ResourceManager rm, MappedRegistry<T> registry) {
        String dir = Registries.tagsDirPath(registry.key());
        Map<ResourceLocation, List<Entry>> files = new LinkedHashMap<>();
        for (ResourceLocation file : rm.listResources(dir, id -> id.getPath().endsWith(".json")).keySet()) {
            String p = file.getPath();
            ResourceLocation tagId = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), p.substring(dir.length() + 1, p.length() - 5));
            List<Entry> entries = new ArrayList<>();
            for (Resource res : rm.getResourceStack(file)) {
                try (Reader r = res.openAsReader()) {
                    JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                    if (o.has("replace") && o.get("replace").getAsBoolean()) entries.clear();
                    for (JsonElement v : o.getAsJsonArray("values")) {
                        String s;
                        boolean required = true;
                        if (v.isJsonObject()) {
                            s = v.getAsJsonObject().get("id").getAsString();
                            required = !v.getAsJsonObject().has("required") || v.getAsJsonObject().get("required").getAsBoolean();
                        } else {
                            s = v.getAsString();
                        }
                        boolean isTag = s.startsWith("#");
                        entries.add(new Entry(ResourceLocation.parse(isTag ? s.substring(1) : s), isTag, required));
                    }
                } catch (Exception e) {
                    LOGGER.error("Couldn't read tag list {} from {} in data pack {}", tagId, file, res.sourcePackId(), e);
                }
            }
            files.put(tagId, entries);
        }
        Map<TagKey<T>, List<Holder<T>>> built = new LinkedHashMap<>();
        for (ResourceLocation tagId : files.keySet()) {
            Set<Holder<T>> out = new LinkedHashSet<>();
            if (resolve(tagId, files, registry, out, new HashSet<>())) {
                built.put(TagKey.create(registry.key(), tagId), new ArrayList<>(out));
            } else {
                LOGGER.error("Couldn't load tag {} of {}: missing references", tagId, registry.key().location());
            }
        }
        registry.bindTags(built);
    }

    private static <T> boolean resolve(ResourceLocation tagId, Map<ResourceLocation, List<Entry>> files, MappedRegistry<T> registry,
                                       Set<Holder<T>> out, Set<ResourceLocation> visiting) {
        if (!visiting.add(tagId)) return false;
        List<Entry> entries = files.get(tagId);
        if (entries == null) return false;
        for (Entry e : entries) {
            if (e.tag()) {
                if (!resolve(e.id(), files, registry, out, visiting) && e.required()) return false;
            } else {
                var h = registry.getHolder(e.id());
                if (h.isPresent()) out.add(h.get());
                else if (e.required()) return false;
            }
        }
        visiting.remove(tagId);
        return true;
    }
}

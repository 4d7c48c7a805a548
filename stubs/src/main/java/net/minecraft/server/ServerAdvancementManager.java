// Stand-in for Minecraft's ServerAdvancementManager: advancements read from data/<ns>/advancement/**.json
// (parent, display, criteria names, requirements), by id; no triggers or rewards.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerAdvancementManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerAdvancementManager.class);

    private Map<ResourceLocation, AdvancementHolder> advancements = Map.of();

    /** Replaces the advancements with the given parsed files (id -> JSON); a file that fails to parse is logged and skipped. */
    public void apply(Map<ResourceLocation, JsonElement> files) {
        Map<ResourceLocation, AdvancementHolder> out = new LinkedHashMap<>();
        files.forEach((id, json) -> {
            try {
                // Each parsed advancement is kept even when its parent id is missing; the game
                // drops such orphans from its advancement tree with a warning.
                out.put(id, new AdvancementHolder(id, fromJson(json.getAsJsonObject())));
            } catch (Exception e) {
                LOGGER.error("Parsing error loading custom advancement {}: {}", id, e.getMessage());
            }
        });
        advancements = Collections.unmodifiableMap(out);
    }

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
    public java.util.Collection<AdvancementHolder> getAllAdvancements() { return advancements.values(); }

    static Advancement fromJson(JsonObject o) {
        Optional<ResourceLocation> parent = o.has("parent") ? Optional.of(ResourceLocation.parse(o.get("parent").getAsString())) : Optional.empty();
        Optional<DisplayInfo> display = o.has("display") ? Optional.of(display(o.getAsJsonObject("display"))) : Optional.empty();
        List<String> criteria = new ArrayList<>(o.has("criteria") ? o.getAsJsonObject("criteria").keySet() : List.of());
        AdvancementRequirements req;
        if (o.has("requirements")) {
            List<List<String>> groups = new ArrayList<>();
            for (JsonElement g : o.getAsJsonArray("requirements")) {
                List<String> names = new ArrayList<>();
                for (JsonElement n : g.getAsJsonArray()) names.add(n.getAsString());
                groups.add(List.copyOf(names));
            }
            req = new AdvancementRequirements(List.copyOf(groups));
        } else {
            // Requirement names are not checked against the criteria here, while the game rejects
            // an advancement whose requirements and criteria don't match.
            req = AdvancementRequirements.allOf(criteria);
        }
        return new Advancement(parent, display, req);
    }

    private static DisplayInfo display(JsonObject d) {
        ItemStack icon = ItemStack.EMPTY;
        if (d.has("icon")) {
            JsonObject i = d.getAsJsonObject("icon");
            // This stub also accepts an older "item" key when "id" is absent; the game's item
            // stack format requires "id".
            String id = i.has("id") ? i.get("id").getAsString() : i.get("item").getAsString();
            icon = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), i.has("count") ? i.get("count").getAsInt() : 1);
        }
        Optional<ResourceLocation> background = d.has("background") ? Optional.of(ResourceLocation.parse(d.get("background").getAsString())) : Optional.empty();
        // A missing title or description becomes an empty component here, while the game fails to
        // parse a display without them.
        return new DisplayInfo(icon, text(d.get("title")), text(d.get("description")), background,
                d.has("frame") ? AdvancementType.byName(d.get("frame").getAsString()) : AdvancementType.TASK,
                !d.has("show_toast") || d.get("show_toast").getAsBoolean(),
                !d.has("announce_to_chat") || d.get("announce_to_chat").getAsBoolean(),
                d.has("hidden") && d.get("hidden").getAsBoolean());
    }

    /** (Host helper) A text component in JSON form: a string, an object with "text" or "translate" (+ "fallback", "extra"), or an array. */
    public static Component text(JsonElement j) {
        if (j == null || j.isJsonNull()) return Component.empty();
        if (j.isJsonPrimitive()) return Component.literal(j.getAsString());
        if (j.isJsonArray()) {
            JsonArray a = j.getAsJsonArray();
            if (a.isEmpty()) return Component.empty();
            MutableComponent first = text(a.get(0)).copy();
            for (int k = 1; k < a.size(); k++) first.append(text(a.get(k)));
            return first;
        }
        JsonObject o = j.getAsJsonObject();
        MutableComponent c;
        if (o.has("translate")) {
            String key = o.get("translate").getAsString();
            Object[] args = new Object[0];
            if (o.has("with")) {
                JsonArray w = o.getAsJsonArray("with");
                args = new Object[w.size()];
                for (int k = 0; k < w.size(); k++) args[k] = text(w.get(k));
            }
            c = o.has("fallback") ? Component.translatableWithFallback(key, o.get("fallback").getAsString(), args) : Component.translatable(key, args);
        } else {
            c = Component.literal(o.has("text") ? o.get("text").getAsString() : "");
        }
        if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) c.append(text(e));
        return c;
    }
}

// Stand-in for Minecraft's AdvancementProgress: which criteria of one advancement are done, and when (the date as the save file writes it).
package net.minecraft.advancements;

import com.google.gson.JsonObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AdvancementProgress {
    private AdvancementRequirements requirements = AdvancementRequirements.EMPTY;
    private final Map<String, String> obtained = new LinkedHashMap<>();

    /** Takes the advancement's requirements; done criteria it no longer names are dropped. */
    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        obtained.keySet().retainAll(requirements.names());
    }

    public boolean isDone() { return requirements.test(obtained::containsKey); }
    public boolean hasProgress() { return !obtained.isEmpty(); }

    /** Marks the criterion done now; false if the advancement has no such criterion or it is done already. */
    public boolean grantProgress(String criterion) {
        if (!requirements.names().contains(criterion) || obtained.containsKey(criterion)) return false;
        // The date is kept as this formatted string; Minecraft keeps an Instant and formats it
        // only when saving.
        obtained.put(criterion, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(new Date()));
        return true;
    }

    public boolean revokeProgress(String criterion) { return obtained.remove(criterion) != null; }

    public Iterable<String> getRemainingCriteria() {
        List<String> out = new ArrayList<>(requirements.names());
        out.removeAll(obtained.keySet());
        return out;
    }

    public Iterable<String> getCompletedCriteria() { return Set.copyOf(obtained.keySet()); }

    /** (Host helper) As the save file and the network carry it: {"criteria": {name: date}, "done": bool}. */
    public JsonObject toJson() {
        JsonObject criteria = new JsonObject();
        obtained.forEach(criteria::addProperty);
        JsonObject o = new JsonObject();
        o.add("criteria", criteria);
        o.addProperty("done", isDone());
        return o;
    }

    /** (Host helper) The done criteria read back from that form; update() then gives the requirements. */
    public static AdvancementProgress fromJson(JsonObject o) {
        AdvancementProgress p = new AdvancementProgress();
        if (o.has("criteria")) o.getAsJsonObject("criteria").entrySet().forEach(e -> p.obtained.put(e.getKey(), e.getValue().getAsString()));
        return p;
    }
}

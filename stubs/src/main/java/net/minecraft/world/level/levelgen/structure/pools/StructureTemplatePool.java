// Stand-in for Minecraft's StructureTemplatePool: weighted template elements read from JSON.
package net.minecraft.world.level.levelgen.structure.pools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class StructureTemplatePool {
    private final List<StructurePoolElement> templates;

    public StructureTemplatePool(List<StructurePoolElement> templates) { this.templates = templates; }

    public static StructureTemplatePool fromJson(JsonElement json) {
        List<StructurePoolElement> out = new ArrayList<>();
        JsonObject o = json.getAsJsonObject();
        if (o.has("elements")) {
            for (JsonElement e : o.getAsJsonArray("elements")) {
                JsonObject eo = e.getAsJsonObject();
                // A missing weight counts as 1, and zero or negative adds nothing, where
                // Minecraft's codec requires a weight in a fixed range.
                int weight = eo.has("weight") ? eo.get("weight").getAsInt() : 1;
                // Only single, legacy single and list elements are read; feature and empty
                // elements, which Minecraft supports, come back null and are dropped.
                StructurePoolElement el = element(eo.getAsJsonObject("element"));
                if (el != null) for (int i = 0; i < weight; i++) out.add(el);
            }
        }
        return new StructureTemplatePool(out);
    }

    private static StructurePoolElement element(JsonObject o) {
        String type = ResourceLocation.parse(o.get("element_type").getAsString()).getPath();
        if (type.equals("single_pool_element") || type.equals("legacy_single_pool_element")) {
            return new SinglePoolElement(ResourceLocation.parse(o.get("location").getAsString()));
        }
        if (type.equals("list_pool_element")) {
            List<StructurePoolElement> els = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("elements")) {
                StructurePoolElement el = element(e.getAsJsonObject());
                if (el != null) els.add(el);
            }
            return new ListPoolElement(els);
        }
        return null;
    }

    public List<StructurePoolElement> getShuffledTemplates(RandomSource random) {
        List<StructurePoolElement> l = new ArrayList<>(templates);
        for (int i = l.size() - 1; i > 0; i--) Collections.swap(l, i, random.nextInt(i + 1));
        return l;
    }

    /** No fallback pool is kept here; the empty pool stands for it. */
    public Holder<StructureTemplatePool> getFallback() { return Holder.direct(new StructureTemplatePool(List.of())); }
}

// Stand-in for Minecraft's ItemAttributeModifiers: the attribute modifiers an item applies when held or worn.
package net.minecraft.world.item.component;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record ItemAttributeModifiers(List<Entry> modifiers, boolean showInTooltip) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of(), true);

    /** JSON: {"modifiers": [{"type", "id", "amount", "operation", "slot"}], "show_in_tooltip"}. */
    public static final Codec<ItemAttributeModifiers> CODEC = Codec.of(m -> {
        JsonArray a = new JsonArray();
        for (Entry e : m.modifiers) {
            JsonObject o = new JsonObject();
            o.addProperty("type", e.attribute.getRegisteredName());
            o.addProperty("id", e.modifier.id().toString());
            o.addProperty("amount", e.modifier.amount());
            o.addProperty("operation", e.modifier.operation().getSerializedName());
            o.addProperty("slot", e.slot);
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("modifiers", a);
        o.addProperty("show_in_tooltip", m.showInTooltip);
        return o;
    }, j -> {
        // Only a JSON object is read here, so a bare list of modifiers throws; the game's codec
        // also accepts a bare list and shows it in the tooltip.
        JsonObject o = j.getAsJsonObject();
        List<Entry> out = new ArrayList<>();
        for (JsonElement el : o.getAsJsonArray("modifiers")) {
            JsonObject e = el.getAsJsonObject();
            Holder<Attribute> attr = BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse(e.get("type").getAsString()))
                    .orElseThrow(() -> new IllegalArgumentException("unknown attribute " + e.get("type")));
            // The slot is kept as any string, unchecked, unlike the game, which reads it as an
            // EquipmentSlotGroup and rejects names it does not know.
            out.add(new Entry(attr, new AttributeModifier(ResourceLocation.parse(e.get("id").getAsString()), e.get("amount").getAsDouble(),
                    AttributeModifier.Operation.byName(e.get("operation").getAsString())), e.has("slot") ? e.get("slot").getAsString() : "any"));
        }
        return new ItemAttributeModifiers(List.copyOf(out), !o.has("show_in_tooltip") || o.get("show_in_tooltip").getAsBoolean());
    });

    /** One modifier and the equipment slot group it applies in (by name: any, mainhand, head ...). */
    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, String slot) {}
}

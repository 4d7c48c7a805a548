// Stand-in for Minecraft's PotionContents: the potion of a potion item plus custom colour and effects.
package net.minecraft.world.item.alchemy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of());

    /** JSON: {"potion": id, "custom_color": rgb, "custom_effects": [effect...]}. */
    public static final Codec<PotionContents> CODEC = Codec.of(c -> {
        JsonObject o = new JsonObject();
        c.potion.ifPresent(p -> o.addProperty("potion", p.getRegisteredName()));
        c.customColor.ifPresent(rgb -> o.addProperty("custom_color", rgb));
        if (!c.customEffects.isEmpty()) {
            JsonArray a = new JsonArray();
            for (MobEffectInstance i : c.customEffects) a.add(MobEffectInstance.CODEC.toJson(i));
            o.add("custom_effects", a);
        }
        return o;
    }, j -> {
        JsonObject o = j.getAsJsonObject();
        // An unknown potion id gives an empty potion in this stub, whereas Minecraft's codec fails
        // to decode it.
        Optional<Holder<Potion>> potion = o.has("potion")
                ? BuiltInRegistries.POTION.getHolder(ResourceLocation.parse(o.get("potion").getAsString())).map(h -> (Holder<Potion>) h)
                : Optional.empty();
        Optional<Integer> color = o.has("custom_color") ? Optional.of(o.get("custom_color").getAsInt()) : Optional.empty();
        List<MobEffectInstance> effects = new ArrayList<>();
        if (o.has("custom_effects")) for (JsonElement e : o.getAsJsonArray("custom_effects")) effects.add(MobEffectInstance.CODEC.fromJson(e));
        return new PotionContents(potion, color, List.copyOf(effects));
    });

    public PotionContents(Holder<Potion> potion) { this(Optional.of(potion), Optional.empty(), List.of()); }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    public boolean is(Holder<Potion> other) { return potion.isPresent() && potion.get().equals(other); }

    /** The potion's effects followed by the custom ones. */
    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> out = new ArrayList<>();
        potion.ifPresent(p -> out.addAll(p.value().getEffects()));
        out.addAll(customEffects);
        return out;
    }

    public PotionContents withPotion(Holder<Potion> p) { return new PotionContents(Optional.of(p), customColor, customEffects); }
}

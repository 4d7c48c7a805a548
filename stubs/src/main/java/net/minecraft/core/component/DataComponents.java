// Stand-in for Minecraft's DataComponents: the item components the code reads and writes.
package net.minecraft.core.component;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Instrument;
import net.minecraft.world.item.JukeboxPlayable;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.SuspiciousStewEffects;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Keeps its component types in a private map keyed by id, where Minecraft files each one in the
 * data component type registry; each codec here turns a value into a Gson JSON element and back.
 */
public final class DataComponents {
    private DataComponents() {}

    private static final Map<ResourceLocation, DataComponentType<?>> BY_ID = new LinkedHashMap<>();

    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.INT);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", Codec.INT);
    public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.INT);
    /**
     * Only the plain string of the name is written, and it is read back as a literal, so its
     * colour, style and translation keys are lost, unlike Minecraft, whose custom_name codec keeps
     * the full text component.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            Codec.of(c -> new com.google.gson.JsonPrimitive(c.getString()), j -> Component.literal(j.getAsString())));
    public static final DataComponentType<FoodProperties> FOOD = register("food", Codec.of(f -> {
        JsonObject o = new JsonObject();
        o.addProperty("nutrition", f.nutrition());
        o.addProperty("saturation", f.saturation());
        o.addProperty("can_always_eat", f.canAlwaysEat());
        o.addProperty("eat_seconds", f.eatSeconds());
        if (!f.effects().isEmpty()) {
            com.google.gson.JsonArray a = new com.google.gson.JsonArray();
            for (FoodProperties.PossibleEffect e : f.effects()) {
                JsonObject pe = new JsonObject();
                pe.add("effect", MobEffectInstance.CODEC.toJson(e.effect()));
                pe.addProperty("probability", e.probability());
                a.add(pe);
            }
            o.add("effects", a);
        }
        return o;
    }, j -> {
        JsonObject o = j.getAsJsonObject();
        java.util.List<FoodProperties.PossibleEffect> effects = new java.util.ArrayList<>();
        if (o.has("effects")) {
            for (com.google.gson.JsonElement e : o.getAsJsonArray("effects")) {
                JsonObject pe = e.getAsJsonObject();
                effects.add(new FoodProperties.PossibleEffect(MobEffectInstance.CODEC.fromJson(pe.get("effect")),
                        pe.has("probability") ? pe.get("probability").getAsFloat() : 1.0f));
            }
        }
        return new FoodProperties(o.get("nutrition").getAsInt(), o.get("saturation").getAsFloat(),
                o.has("can_always_eat") && o.get("can_always_eat").getAsBoolean(),
                o.has("eat_seconds") ? o.get("eat_seconds").getAsFloat() : 1.6f, java.util.List.copyOf(effects));
    }));

    public static final DataComponentType<Rarity> RARITY = register("rarity",
            Codec.of(r -> new com.google.gson.JsonPrimitive(r.getSerializedName()), j -> Rarity.byName(j.getAsString())));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers", ItemAttributeModifiers.CODEC);
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", PotionContents.CODEC);
    public static final DataComponentType<SuspiciousStewEffects> SUSPICIOUS_STEW_EFFECTS = register("suspicious_stew_effects", SuspiciousStewEffects.CODEC);
    public static final DataComponentType<Holder<Instrument>> INSTRUMENT = register("instrument", Codec.of(
            h -> new com.google.gson.JsonPrimitive(h.getRegisteredName()),
            j -> BuiltInRegistries.INSTRUMENT.getHolder(ResourceLocation.parse(j.getAsString()))
                    .orElseThrow(() -> new IllegalArgumentException("unknown instrument " + j))));
    public static final DataComponentType<net.minecraft.world.item.component.Tool> TOOL = register("tool", net.minecraft.world.item.component.Tool.CODEC);
    public static final DataComponentType<JukeboxPlayable> JUKEBOX_PLAYABLE = register("jukebox_playable", JukeboxPlayable.CODEC);

    private static <T> DataComponentType<T> register(String path, Codec<T> codec) {
        return register(ResourceLocation.withDefaultNamespace(path), codec);
    }

    /** Another mod's component type (what its DeferredRegister of data components does). */
    public static <T> DataComponentType<T> register(ResourceLocation id, Codec<T> codec) {
        DataComponentType<T> t = new DataComponentType<>(id, codec);
        // A second type with an id already present silently replaces the first in the lookup,
        // whereas Minecraft's registry rejects a duplicate key.
        BY_ID.put(t.id(), t);
        return t;
    }

    static DataComponentType<?> byId(ResourceLocation id) { return BY_ID.get(id); }
}

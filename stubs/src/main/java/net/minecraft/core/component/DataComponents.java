// Stand-in for Minecraft's DataComponents: the item components the code reads and writes.
package net.minecraft.core.component;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;

public final class DataComponents {
    private DataComponents() {}

    private static final Map<ResourceLocation, DataComponentType<?>> BY_ID = new LinkedHashMap<>();

    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", Codec.INT);
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", Codec.INT);
    public static final DataComponentType<Integer> DAMAGE = register("damage", Codec.INT);
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            Codec.of(c -> new com.google.gson.JsonPrimitive(c.getString()), j -> Component.literal(j.getAsString())));
    public static final DataComponentType<FoodProperties> FOOD = register("food", Codec.of(f -> {
        JsonObject o = new JsonObject();
        o.addProperty("nutrition", f.nutrition());
        o.addProperty("saturation", f.saturation());
        o.addProperty("can_always_eat", f.canAlwaysEat());
        o.addProperty("eat_seconds", f.eatSeconds());
        return o;
    }, j -> {
        JsonObject o = j.getAsJsonObject();
        return new FoodProperties(o.get("nutrition").getAsInt(), o.get("saturation").getAsFloat(),
                o.has("can_always_eat") && o.get("can_always_eat").getAsBoolean(),
                o.has("eat_seconds") ? o.get("eat_seconds").getAsFloat() : 1.6f);
    }));

    private static <T> DataComponentType<T> register(String path, Codec<T> codec) {
        DataComponentType<T> t = new DataComponentType<>(ResourceLocation.withDefaultNamespace(path), codec);
        BY_ID.put(t.id(), t);
        return t;
    }

    static DataComponentType<?> byId(ResourceLocation id) { return BY_ID.get(id); }
}

// Stand-in for Minecraft's RecipeManager: recipes read from data/<ns>/recipe/**.json (the vanilla types the code uses, and other mods' types through their registered serializers).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(RecipeManager.class);

    private Map<ResourceLocation, RecipeHolder<?>> byId = new LinkedHashMap<>();

    /** Parses each recipe file; files of other types are skipped as the game skips unknown serializers, and a file that fails to parse is logged and skipped. */
    public void apply(Map<ResourceLocation, JsonElement> files) {
        Map<ResourceLocation, RecipeHolder<?>> m = new LinkedHashMap<>();
        files.forEach((id, json) -> {
            try {
                Recipe<?> r = parse(json.getAsJsonObject());
                if (r != null) m.put(id, new RecipeHolder<>(id, r));
            } catch (RuntimeException e) {
                LOGGER.error("Parsing error loading recipe {}: {}", id, e.toString());
            }
        });
        byId = m;
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> m = new LinkedHashMap<>();
        for (RecipeHolder<?> h : recipes) m.put(h.id(), h);
        byId = m;
    }

    public Collection<RecipeHolder<?>> getRecipes() { return byId.values(); }
    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> h : byId.values()) if (h.value().getType() == type) out.add((RecipeHolder<T>) h);
        return out;
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        for (RecipeHolder<T> h : this.<I, T>getAllRecipesFor(type)) if (h.value().matches(input, level)) return Optional.of(h);
        return Optional.empty();
    }

    private static Recipe<?> parse(JsonObject o) {
        String type = o.get("type").getAsString();
        String group = o.has("group") ? o.get("group").getAsString() : "";
        switch (ResourceLocation.parse(type).toString()) {
            case "minecraft:crafting_shaped": {
                JsonArray rows = o.getAsJsonArray("pattern");
                JsonObject key = o.getAsJsonObject("key");
                // Width comes from the first row alone, and empty border rows and columns stay in
                // the grid. The game shrinks the pattern to its filled area and rejects rows of
                // unequal width. Since CraftingInput is trimmed, a pattern kept with an empty
                // border here never matches.
                int h = rows.size(), w = rows.get(0).getAsString().length();
                NonNullList<Ingredient> ings = NonNullList.withSize(w * h, Ingredient.EMPTY);
                for (int y = 0; y < h; y++) {
                    String row = rows.get(y).getAsString();
                    for (int x = 0; x < w; x++) {
                        char c = row.charAt(x);
                        if (c == ' ') continue;
                        if (!key.has(String.valueOf(c))) throw new IllegalArgumentException("Pattern references symbol '" + c + "' but it's not defined in the key");
                        ings.set(x + y * w, ingredient(key.get(String.valueOf(c))));
                    }
                }
                return new ShapedRecipe(group, new ShapedRecipePattern(w, h, ings), result(o.get("result")));
            }
            case "minecraft:crafting_shapeless": {
                NonNullList<Ingredient> ings = NonNullList.create();
                // Any count of ingredients is accepted, including none, unlike the game, which
                // rejects a shapeless recipe with no ingredients or more than nine.
                for (JsonElement e : o.getAsJsonArray("ingredients")) ings.add(ingredient(e));
                return new ShapelessRecipe(group, result(o.get("result")), ings);
            }
            case "minecraft:smelting": return cooking(SmeltingRecipe::new, group, o, 200);
            case "minecraft:blasting": return cooking(BlastingRecipe::new, group, o, 100);
            case "minecraft:smoking": return cooking(SmokingRecipe::new, group, o, 100);
            case "minecraft:campfire_cooking": return cooking(CampfireCookingRecipe::new, group, o, 100);
            case "minecraft:stonecutting": return new StonecutterRecipe(group, ingredient(o.get("ingredient")), result(o.get("result")));
            case "minecraft:smithing_transform":
                return new SmithingTransformRecipe(ingredient(o.get("template")), ingredient(o.get("base")),
                        ingredient(o.get("addition")), result(o.get("result")));
            default: {
                // Other mods' types: their registered serializer reads the recipe; unknown types are skipped.
                RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(ResourceLocation.parse(type));
                return serializer == null ? null : serializer.fromJson(o);
            }
        }
    }

    /** The constructor of one cooking recipe kind: group, ingredient, result, experience, cooking time. */
    private interface CookingFactory {
        AbstractCookingRecipe create(String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime);
    }

    private static Recipe<?> cooking(CookingFactory type, String group, JsonObject o, int defTime) {
        return type.create(group, ingredient(o.get("ingredient")), result(o.get("result")),
                o.has("experience") ? o.get("experience").getAsFloat() : 0f,
                o.has("cookingtime") ? o.get("cookingtime").getAsInt() : defTime);
    }

    /** {"item": id}, {"tag": id} or an array of those. */
    public static Ingredient ingredient(JsonElement e) {
        List<Ingredient.Value> values = new ArrayList<>();
        for (JsonElement v : e.isJsonArray() ? e.getAsJsonArray() : List.of(e)) {
            JsonObject vo = v.getAsJsonObject();
            if (vo.has("tag")) values.add(new Ingredient.Value(null, TagKey.create(Registries.ITEM, ResourceLocation.parse(vo.get("tag").getAsString()))));
            else values.add(new Ingredient.Value(new ItemStack(item(vo.get("item").getAsString())), null));
        }
        // An empty array gives Ingredient.EMPTY here, while the game's recipe ingredient codec
        // rejects an empty item list.
        return Ingredient.fromValues(values);
    }

    public static ItemStack result(JsonElement e) {
        if (e.isJsonPrimitive()) return new ItemStack(item(e.getAsString()));
        JsonObject r = e.getAsJsonObject();
        // A "components" field is ignored, so the result carries only its item and count, unlike
        // the game, whose result codec also reads the components.
        String id = r.has("id") ? r.get("id").getAsString() : r.get("item").getAsString();
        return new ItemStack(item(id), r.has("count") ? r.get("count").getAsInt() : 1);
    }

    /** A registered item by id; an unknown id fails the recipe, as the game's codec does. */
    private static net.minecraft.world.item.Item item(String id) {
        ResourceLocation rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(rl)) throw new IllegalArgumentException("Unknown item: " + id);
        return BuiltInRegistries.ITEM.get(rl);
    }
}

// Stand-in for Minecraft's RecipeSerializer: reads one recipe of its type from the recipe file's JSON (no codecs, no network form).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;

public interface RecipeSerializer<T extends Recipe<?>> {
    T fromJson(JsonObject json);
}

// Stand-in for Patchouli's BookCategory: a category's id and name.
package vazkii.patchouli.client.book;

import com.google.gson.JsonObject;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class BookCategory {
    private final ResourceLocation id;
    private final Component name;

    public BookCategory(ResourceLocation id, JsonObject json) {
        this.id = id;
        this.name = Component.translatable(json.get("name").getAsString());
    }

    public ResourceLocation getId() { return id; }
    public Component getName() { return name; }
}

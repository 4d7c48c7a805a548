// Stand-in for Patchouli's BookCategory: a category's name.
package vazkii.patchouli.client.book;

import com.google.gson.JsonObject;
import net.minecraft.network.chat.Component;

public class BookCategory {
    private final Component name;

    public BookCategory(JsonObject json) {
        this.name = Component.translatable(json.get("name").getAsString());
    }

    public Component getName() { return name; }
}

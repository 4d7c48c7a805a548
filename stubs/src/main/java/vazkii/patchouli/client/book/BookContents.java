// Stand-in for Patchouli's BookContents: a book's categories and entries by id.
package vazkii.patchouli.client.book;

import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class BookContents {
    public final Map<ResourceLocation, BookCategory> categories;
    public final Map<ResourceLocation, BookEntry> entries;

    public BookContents(Map<ResourceLocation, BookCategory> categories, Map<ResourceLocation, BookEntry> entries) {
        this.categories = categories;
        this.entries = entries;
    }
}

// Stand-in for Patchouli's Book: id, name, book item and its contents (categories and entries) for the current language.
package vazkii.patchouli.common.book;

import com.google.gson.JsonObject;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import vazkii.patchouli.client.book.BookCategory;
import vazkii.patchouli.client.book.BookContents;
import vazkii.patchouli.client.book.BookEntry;

public class Book {
    public final ResourceLocation id;
    public final String name;
    private final String customBookItem;
    private BookContents contents = new BookContents(Map.of());

    public Book(ResourceLocation id, JsonObject json) {
        this.id = id;
        this.name = json.get("name").getAsString();
        this.customBookItem = json.has("custom_book_item") ? json.get("custom_book_item").getAsString() : null;
    }

    /** The custom book item, else an empty stack (Patchouli's own guide book item is not stood in for). */
    public ItemStack getBookItem() {
        return customBookItem == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(customBookItem)));
    }

    public BookContents getContents() { return contents; }

    /** Reads categories/ and entries/ of patchouli_books/<name>/<lang>/, English first and the language on top. */
    void reloadContents(ResourceManager resources, String lang) {
        Map<ResourceLocation, BookCategory> categories = new TreeMap<>();
        Map<ResourceLocation, BookEntry> entries = new TreeMap<>();
        for (String l : "en_us".equals(lang) ? new String[] {"en_us"} : new String[] {"en_us", lang}) {
            String base = "patchouli_books/" + id.getPath() + "/" + l + "/";
            for (var e : files(resources, base + "categories").entrySet()) categories.put(e.getKey(), new BookCategory(e.getValue()));
            for (var e : files(resources, base + "entries").entrySet()) entries.put(e.getKey(), new BookEntry(this, e.getKey(), e.getValue()));
        }
        for (BookEntry entry : entries.values()) entry.build(categories);
        contents = new BookContents(entries);
    }

    /** The JSON files under a folder of this book's namespace, by id (book namespace : path below the folder). */
    private Map<ResourceLocation, JsonObject> files(ResourceManager resources, String folder) {
        Map<ResourceLocation, JsonObject> out = new TreeMap<>();
        Map<ResourceLocation, Resource> found = resources.listResources(folder, rl -> rl.getNamespace().equals(id.getNamespace()) && rl.getPath().endsWith(".json"));
        for (var e : found.entrySet()) {
            String p = e.getKey().getPath();
            out.put(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), p.substring(folder.length() + 1, p.length() - 5)), BookRegistry.read(e.getValue()));
        }
        return out;
    }
}

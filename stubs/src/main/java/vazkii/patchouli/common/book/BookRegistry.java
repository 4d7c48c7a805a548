// Stand-in for Patchouli's BookRegistry: the loaded books by id, each found as patchouli_books/<name>/book.json in the client's resources.
package vazkii.patchouli.common.book;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class BookRegistry {
    public static final BookRegistry INSTANCE = new BookRegistry();
    private static final String ROOT = "patchouli_books";

    public final Map<ResourceLocation, Book> books = new LinkedHashMap<>();

    /** Reads every book and its contents in the language (English filling what it lacks). */
    public void reload(ResourceManager resources, String lang) {
        books.clear();
        Map<ResourceLocation, Resource> found = resources.listResources(ROOT, rl -> rl.getPath().endsWith("/book.json"));
        for (Map.Entry<ResourceLocation, Resource> e : found.entrySet()) {
            String path = e.getKey().getPath();
            String name = path.substring(ROOT.length() + 1, path.length() - "/book.json".length());
            if (name.contains("/")) continue;
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(e.getKey().getNamespace(), name);
            Book book = new Book(id, read(e.getValue()));
            book.reloadContents(resources, lang);
            books.put(id, book);
        }
    }

    static JsonObject read(Resource r) {
        try (Reader in = r.openAsReader()) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read a Patchouli book file", e);
        }
    }
}

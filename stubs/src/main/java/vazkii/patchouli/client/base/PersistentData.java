// Stand-in for Patchouli's PersistentData: per book, the entries viewed and the player's bookmarks, kept in <game dir>/patchouli_data.json.
package vazkii.patchouli.client.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;
import vazkii.patchouli.common.book.Book;

public final class PersistentData {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Map<ResourceLocation, BookData> data;

    private PersistentData() {}

    private static Path file() { return FMLPaths.GAMEDIR.get().resolve("patchouli_data.json"); }

    public static BookData getBookData(Book book) {
        if (data == null) load();
        return data.computeIfAbsent(book.id, k -> new BookData());
    }

    private static void load() {
        data = new LinkedHashMap<>();
        if (!Files.isRegularFile(file())) return;
        try {
            JsonObject books = GSON.fromJson(Files.readString(file()), JsonObject.class).getAsJsonObject("bookData");
            for (String id : books.keySet()) {
                JsonObject b = books.getAsJsonObject(id);
                BookData d = new BookData();
                b.getAsJsonArray("viewedEntries").forEach(e -> d.viewedEntries.add(ResourceLocation.parse(e.getAsString())));
                b.getAsJsonArray("bookmarks").forEach(e -> d.bookmarks.add(new Bookmark(ResourceLocation.parse(e.getAsJsonObject().get("entry").getAsString()), e.getAsJsonObject().get("spread").getAsInt())));
                data.put(ResourceLocation.parse(id), d);
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read " + file(), e);
        }
    }

    public static void save() {
        JsonObject books = new JsonObject();
        data.forEach((id, d) -> {
            JsonObject b = new JsonObject();
            b.add("viewedEntries", GSON.toJsonTree(d.viewedEntries.stream().map(ResourceLocation::toString).toList()));
            b.add("bookmarks", GSON.toJsonTree(d.bookmarks.stream().map(m -> Map.of("entry", m.entry.toString(), "spread", m.spread)).toList()));
            books.add(id.toString(), b);
        });
        JsonObject root = new JsonObject();
        root.add("bookData", books);
        try {
            Files.writeString(file(), GSON.toJson(root));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file(), e);
        }
    }

    public static final class BookData {
        public final List<ResourceLocation> viewedEntries = new ArrayList<>();
        public final List<Bookmark> bookmarks = new ArrayList<>();
    }

    /** An entry and its spread (two pages a spread). */
    public static final class Bookmark {
        public final ResourceLocation entry;
        public final int spread;

        public Bookmark(ResourceLocation entry, int spread) {
            this.entry = entry;
            this.spread = spread;
        }
    }
}

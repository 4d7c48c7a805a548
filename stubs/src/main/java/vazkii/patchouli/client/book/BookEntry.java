// Stand-in for Patchouli's BookEntry: one entry of a book with its name, icon, category, pages, advancement and read state.
package vazkii.patchouli.client.book;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import vazkii.patchouli.client.base.PersistentData;
import vazkii.patchouli.common.book.Book;

public class BookEntry {
    private final Book book;
    private final ResourceLocation id;
    private final Component name;
    private final BookIcon icon;
    private final ResourceLocation categoryId;
    private final ResourceLocation advancement;
    private final boolean readByDefault;
    private final List<BookPage> pages = new ArrayList<>();
    private BookCategory category;

    public BookEntry(Book book, ResourceLocation id, JsonObject json) {
        this.book = book;
        this.id = id;
        this.name = Component.translatable(json.get("name").getAsString());
        this.icon = json.has("icon") ? new BookIcon.StackIcon(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(json.get("icon").getAsString())))) : null;
        String cat = json.get("category").getAsString();
        this.categoryId = cat.contains(":") ? ResourceLocation.parse(cat) : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), cat);
        this.advancement = json.has("advancement") ? ResourceLocation.parse(json.get("advancement").getAsString()) : null;
        this.readByDefault = json.has("read_by_default") && json.get("read_by_default").getAsBoolean();
        if (json.has("pages")) for (JsonElement p : json.getAsJsonArray("pages")) pages.add(BookPage.of(p.getAsJsonObject()));
    }

    /** Links the entry to its category once the book's categories are read. */
    public void build(Map<ResourceLocation, BookCategory> categories) { category = categories.get(categoryId); }

    public ResourceLocation getId() { return id; }
    public Component getName() { return name; }
    public BookIcon getIcon() { return icon; }
    public BookCategory getCategory() { return category; }
    public ResourceLocation getAdvancement() { return advancement; }
    public List<BookPage> getPages() { return pages; }

    /** Locked while the player lacks the entry's advancement (its progress in the client's advancements not done). */
    public boolean isLocked() {
        if (advancement == null) return false;
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        AdvancementProgress progress = connection == null ? null : connection.getAdvancements().getProgress(advancement);
        return progress == null || !progress.isDone();
    }

    /** Unread until the player has opened it (unless read by default or locked). */
    public EntryDisplayState getReadState() {
        // This stub only ever gives UNREAD or DEFAULT, unlike Patchouli, which can also report an
        // entry as PENDING or COMPLETED.
        if (!readByDefault && !isLocked() && !PersistentData.getBookData(book).viewedEntries.contains(id)) return EntryDisplayState.UNREAD;
        return EntryDisplayState.DEFAULT;
    }
}

// Stand-in for Patchouli's ClientBookRegistry: reloads the books with the client's resources and opens the book screen (marking the entry viewed).
package vazkii.patchouli.client.book;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import vazkii.patchouli.client.base.PersistentData;
import vazkii.patchouli.client.book.gui.GuiBook;
import vazkii.patchouli.common.book.Book;
import vazkii.patchouli.common.book.BookRegistry;

public class ClientBookRegistry {
    public static final ClientBookRegistry INSTANCE = new ClientBookRegistry();

    public static void init(IEventBus modBus) {
        modBus.addListener(RegisterClientReloadListenersEvent.class, e -> e.registerReloadListener((ResourceManagerReloadListener)
                rm -> BookRegistry.INSTANCE.reload(rm, Minecraft.getInstance().getLanguageManager().getSelected())));
    }

    /** Opens the book at the entry and page (its landing page when the entry is null). */
    public void displayBookGui(ResourceLocation bookId, ResourceLocation entryId, int page) {
        Book book = BookRegistry.INSTANCE.books.get(bookId);
        if (book == null) throw new IllegalArgumentException("No Patchouli book " + bookId);
        BookEntry entry = entryId == null ? null : book.getContents().entries.get(entryId);
        if (entryId != null && entry == null) throw new IllegalArgumentException("No entry " + entryId + " in book " + bookId);
        if (entry != null && !PersistentData.getBookData(book).viewedEntries.contains(entryId)) {
            PersistentData.getBookData(book).viewedEntries.add(entryId);
            PersistentData.save();
        }
        Minecraft.getInstance().setScreen(new GuiBook(book, entry, page));
    }
}

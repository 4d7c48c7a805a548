// Stand-in for Patchouli's book screens: the book's name, the open entry and page, and a bookmark button adding that entry to the book's bookmarks.
package vazkii.patchouli.client.book.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import vazkii.patchouli.client.base.PersistentData;
import vazkii.patchouli.client.book.BookEntry;
import vazkii.patchouli.common.book.Book;

/**
 * Concrete here, drawing only a few text lines and one bookmark button, unlike Patchouli, where
 * GuiBook is abstract and the landing page, entry pages and other views are its subclasses.
 */
public class GuiBook extends Screen {
    private static final int LEFT = 100, MARK_Y = 80;
    private final Book book;
    private final BookEntry entry;
    private final int page;

    public GuiBook(Book book, BookEntry entry, int page) {
        super(Component.translatable(book.name));
        this.book = book;
        this.entry = entry;
        this.page = page;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title.getString(), LEFT, 40, 0x000000, false);
        graphics.drawString(font, entry == null ? "Contents" : entry.getName().getString() + ", page " + (page + 1), LEFT, 60, 0x000000, false);
        if (entry != null) graphics.drawString(font, "[Bookmark]", LEFT, MARK_Y, 0x000000, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (entry != null && mouseX >= LEFT && mouseX < LEFT + 60 && mouseY >= MARK_Y && mouseY < MARK_Y + 9) {
            PersistentData.getBookData(book).bookmarks.add(new PersistentData.Bookmark(entry.getId(), page / 2));
            PersistentData.save();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}

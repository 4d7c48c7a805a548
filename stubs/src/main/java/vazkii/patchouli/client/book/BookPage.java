// Stand-in for Patchouli's BookPage: one page of an entry, by its type (text pages hold their text).
package vazkii.patchouli.client.book;

import com.google.gson.JsonObject;
import vazkii.patchouli.client.book.page.PageMultiblock;

public class BookPage {
    public final String type;

    protected BookPage(JsonObject json) {
        this.type = json.has("type") ? json.get("type").getAsString() : "patchouli:text";
    }

    static BookPage of(JsonObject json) {
        BookPage page = new BookPage(json);
        return page.type.equals("patchouli:multiblock") ? new PageMultiblock(json) : page;
    }
}

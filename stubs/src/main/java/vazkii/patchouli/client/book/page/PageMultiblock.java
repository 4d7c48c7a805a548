// Stand-in for Patchouli's PageMultiblock: a page showing a multiblock, named by its id.
package vazkii.patchouli.client.book.page;

import com.google.gson.JsonObject;
import net.minecraft.resources.ResourceLocation;
import vazkii.patchouli.client.book.BookPage;

public class PageMultiblock extends BookPage {
    public final ResourceLocation multiblockId;

    public PageMultiblock(JsonObject json) {
        super(json);
        this.multiblockId = json.has("multiblock_id") ? ResourceLocation.parse(json.get("multiblock_id").getAsString()) : null;
    }
}

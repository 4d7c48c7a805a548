// Stand-in for Patchouli's API implementation: opening a book goes to the client book registry.
package vazkii.patchouli.common.base;

import net.minecraft.resources.ResourceLocation;
import vazkii.patchouli.api.PatchouliAPI;
import vazkii.patchouli.client.book.ClientBookRegistry;

public class PatchouliAPIImpl implements PatchouliAPI.IPatchouliAPI {
    @Override public void openBookGUI(ResourceLocation book) { ClientBookRegistry.INSTANCE.displayBookGui(book, null, 0); }

    @Override public void openBookEntry(ResourceLocation book, ResourceLocation entry, int page) {
        ClientBookRegistry.INSTANCE.displayBookGui(book, entry, page);
    }
}

// Stand-in for Patchouli's public API: PatchouliAPI.get() and the two book-opening calls of IPatchouliAPI.
package vazkii.patchouli.api;

import net.minecraft.resources.ResourceLocation;
import vazkii.patchouli.common.base.PatchouliAPIImpl;

public final class PatchouliAPI {
    private static final IPatchouliAPI INSTANCE = new PatchouliAPIImpl();

    private PatchouliAPI() {}

    public static IPatchouliAPI get() { return INSTANCE; }

    /**
     * This interface has only the two book-opening calls, while Patchouli's interface declares
     * many more.
     */
    public interface IPatchouliAPI {
        /** Opens the book on its landing page (client only). */
        void openBookGUI(ResourceLocation book);

        /** Opens the book at an entry and page (client only). */
        void openBookEntry(ResourceLocation book, ResourceLocation entry, int page);
    }
}

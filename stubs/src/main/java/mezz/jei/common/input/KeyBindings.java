// Stand-in for JEI's key bindings and its overlay: the overlay toggle key mapping (key.jei.toggleOverlay), registered at client setup; each click of it shows or hides the overlay, drawn as one line on container screens.
package mezz.jei.common.input;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class KeyBindings {
    private KeyBindings() {}

    /** JEI binds it to Ctrl+O; the stand-in's key mappings have no modifiers, so it starts unbound. */
    public static final KeyMapping toggleOverlay = new KeyMapping("key.jei.toggleOverlay", -1, "key.categories.jei");
    private static final String OVERLAY = "[JEI ingredient list]";
    private static boolean overlayEnabled = true;

    public static void init(IEventBus modBus) {
        modBus.addListener(RegisterKeyMappingsEvent.class, e -> e.register(toggleOverlay));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> {
            while (toggleOverlay.consumeClick()) overlayEnabled = !overlayEnabled;
        });
        // JEI's ingredient list sits at the right of a container screen.
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Render.Post.class, e -> {
            if (!overlayEnabled || !(e.getScreen() instanceof AbstractContainerScreen<?> screen)) return;
            var font = Minecraft.getInstance().font;
            // Only a text label is drawn; JEI shows a grid of ingredients here.
            e.getGuiGraphics().drawString(font, OVERLAY, screen.width - font.width(OVERLAY) - 2, 2, 0xFFFFFFFF);
        });
    }
}

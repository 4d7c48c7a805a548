// Stand-in for JEI's key bindings: its overlay toggle key mapping (key.jei.toggleOverlay), registered at client setup; each click of it shows or hides JEI's overlay.
package mezz.jei.common.input;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class KeyBindings {
    private KeyBindings() {}

    /** JEI binds it to Ctrl+O; the stand-in's key mappings have no modifiers, so it starts unbound. */
    public static final KeyMapping toggleOverlay = new KeyMapping("key.jei.toggleOverlay", -1, "key.categories.jei");
    private static boolean overlayEnabled = true;

    public static void init(IEventBus modBus) {
        modBus.addListener(RegisterKeyMappingsEvent.class, e -> e.register(toggleOverlay));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> {
            while (toggleOverlay.consumeClick()) {
                overlayEnabled = !overlayEnabled;
                org.slf4j.LoggerFactory.getLogger("jei").info("JEI overlay {}", overlayEnabled ? "shown" : "hidden");
            }
        });
    }
}

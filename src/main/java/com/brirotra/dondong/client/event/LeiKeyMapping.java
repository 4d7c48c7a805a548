/*
 * Declares four client key bindings under the mod's key category, each with a translation key and
 * a GLFW default key. All four are registered when NeoForge fires the key mapping registration
 * event.
 */
package com.brirotra.dondong.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "lazy_enough_items", value = Dist.CLIENT)
public final class LeiKeyMapping {
    /**
     * Binding keyed lei, defaulting to the O key.
     */
    public static final KeyMapping TOGGLE = new KeyMapping("key.lazy_enough_items.lei", GLFW.GLFW_KEY_O, "key.categories.lazy_enough_items");
    /** 配方：查看物品配方。 */
    public static final KeyMapping RECIPES = new KeyMapping("key.lazy_enough_items.recipes", GLFW.GLFW_KEY_R, "key.categories.lazy_enough_items");
    /** 用途：查看物品用途。 */
    public static final KeyMapping USES = new KeyMapping("key.lazy_enough_items.uses", GLFW.GLFW_KEY_U, "key.categories.lazy_enough_items");

    /** 宠物下降；默认左 Ctrl。 */
    public static final KeyMapping PET_DESCEND = new KeyMapping("key.lazy_enough_items.pet_descend", GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.lazy_enough_items");

    @SubscribeEvent
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        // Only bindings registered here appear in the controls screen and receive input. A field
        // left out of this list would never fire.
        event.register(TOGGLE);
        event.register(RECIPES);
        event.register(USES);
        event.register(PET_DESCEND);
    }

    private LeiKeyMapping() {
    }
}

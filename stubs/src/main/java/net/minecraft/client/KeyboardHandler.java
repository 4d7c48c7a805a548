// Stand-in for Minecraft's KeyboardHandler: keys and typed characters passed to the screen or to the key mappings, as the game's GLFW callbacks do (the host calls them); the clipboard is kept in memory.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import org.lwjgl.glfw.GLFW;
import standin.ClientHost;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public String getClipboard() { return clipboard; }
    public void setClipboard(String text) { clipboard = text; }

    /**
     * A key went down (action 1), repeated (2) or up (0). The held state follows; an open screen gets
     * it first; without a screen the key mappings on that key go down and count a click; a release always lets them go.
     */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        InputConstants.setKeyDown(key, action != GLFW.GLFW_RELEASE);
        Screen screen = minecraft.screen;
        if (screen != null) {
            boolean handled = action == GLFW.GLFW_RELEASE ? ClientHost.events().screenKeyReleased(screen, key, scanCode, modifiers)
                    : ClientHost.events().screenKeyPressed(screen, key, scanCode, modifiers);
            if (handled) {
                ClientHost.events().keyInput(key, scanCode, action, modifiers);
                return;
            }
        }
        // Without a screen, Escape opens no pause menu here and F3 combinations do nothing, unlike
        // Minecraft.
        InputConstants.Key k = InputConstants.getKey(key, scanCode);
        if (action == GLFW.GLFW_RELEASE) {
            KeyMapping.set(k, false);
        } else if (minecraft.screen == null) {
            KeyMapping.set(k, true);
            KeyMapping.click(k);
        }
        ClientHost.events().keyInput(key, scanCode, action, modifiers);
    }

    /** A character was typed: the open screen gets it. */
    public void charTyped(long window, int codePoint, int modifiers) {
        Screen screen = minecraft.screen;
        if (screen == null) return;
        if (Character.charCount(codePoint) == 1) {
            ClientHost.events().screenCharTyped(screen, (char) codePoint, modifiers);
        } else {
            for (char c : Character.toChars(codePoint)) ClientHost.events().screenCharTyped(screen, c, modifiers);
        }
    }
}

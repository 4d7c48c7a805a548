// Stand-in for Minecraft's MouseHandler: the cursor in window pixels, buttons, wheel and drags passed to the screen or to the key mappings, as the game's GLFW callbacks do (the host calls them).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import org.lwjgl.glfw.GLFW;
import standin.ClientHost;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
    public boolean isMouseGrabbed() { return mouseGrabbed; }
    public void grabMouse() { mouseGrabbed = true; }
    public void releaseMouse() { mouseGrabbed = false; }

    private double guiX() { return xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth(); }
    private double guiY() { return ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight(); }

    /** A button went down or up: the open screen gets it, otherwise the key mappings on that button. */
    public void onPress(long window, int button, int action, int modifiers) {
        if (ClientHost.events().mouseButton(button, action, modifiers, false)) return;
        boolean press = action == GLFW.GLFW_PRESS;
        boolean handled = false;
        if (press) activeButton = button;
        else if (activeButton == button) activeButton = -1;
        Screen screen = minecraft.screen;
        if (screen == null) {
            if (press && !mouseGrabbed) grabMouse();
        } else {
            handled = press ? ClientHost.events().screenMouseClicked(screen, guiX(), guiY(), button)
                    : ClientHost.events().screenMouseReleased(screen, guiX(), guiY(), button);
        }
        if (!handled && minecraft.screen == null) {
            InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
            KeyMapping.set(key, press);
            if (press) KeyMapping.click(key);
        }
        ClientHost.events().mouseButton(button, action, modifiers, true);
    }

    /** The wheel turned: the open screen scrolls, otherwise the hotbar selection moves. */
    public void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            ClientHost.events().screenMouseScrolled(screen, guiX(), guiY(), xOffset, yOffset);
        } else if (minecraft.player != null) {
            if (ClientHost.events().mouseScrolling(xOffset, yOffset, guiX(), guiY(), activeButton)) return;
            if (yOffset == 0) return;
            var inv = minecraft.player.getInventory();
            // Any nonzero offset moves one slot here; Minecraft adds up small offsets until they
            // make a whole step.
            inv.selected = Math.floorMod(inv.selected - (int) Math.signum(yOffset), 9);
            // Sent at once here; Minecraft's game mode sends the changed slot on its next tick.
            minecraft.getConnection().send(new ServerboundSetCarriedItemPacket(inv.selected));
        }
    }

    /** The cursor moved (window pixels): the screen hears of it, and of a drag while a button is held. */
    public void onMove(long window, double x, double y) {
        double dx = (x - xpos) * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
        double dy = (y - ypos) * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
        xpos = x;
        ypos = y;
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.mouseMoved(guiX(), guiY());
            if (activeButton != -1) ClientHost.events().screenMouseDragged(screen, guiX(), guiY(), activeButton, dx, dy);
        }
    }
}

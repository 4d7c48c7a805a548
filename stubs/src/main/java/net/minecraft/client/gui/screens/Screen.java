// Stand-in for Minecraft's Screen: title, size, widgets (children and renderables), init/removed lifecycle, input passed to the children, Esc closes; a deferred tooltip.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import org.lwjgl.glfw.GLFW;
import standin.ClientHost;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private boolean initialized;
    private List<FormattedCharSequence> deferredTooltip;

    protected Screen(Component title) { this.title = title; }

    /** Opened (or resized): sizes the screen and, the first time, builds its widgets between the init events. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (!initialized) {
            if (!ClientHost.events().screenInit(this, false)) init();
            ClientHost.events().screenInit(this, true);
        } else {
            repositionElements();
        }
        initialized = true;
    }

    protected void init() {}

    protected void repositionElements() { rebuildWidgets(); }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        if (!ClientHost.events().screenInit(this, false)) init();
        ClientHost.events().screenInit(this, true);
    }

    public void added() {}
    public void removed() {}
    public void tick() {}
    public boolean shouldCloseOnEsc() { return true; }

    public void onClose() { minecraft.setScreen(null); }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only Esc is handled before the focused child; in Minecraft, Tab and the arrow keys also
        // move focus between widgets.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override public List<? extends GuiEventListener> children() { return children; }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    /** The background, then every renderable. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable r : renderables) r.render(graphics, mouseX, mouseY, partialTick);
    }

    /** Renders the screen, then the tooltip a widget asked for, as the game's frame does. */
    public void renderWithTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        render(graphics, mouseX, mouseY, partialTick);
        if (deferredTooltip != null) {
            graphics.renderTooltip(font, deferredTooltip, mouseX, mouseY);
            deferredTooltip = null;
        }
    }

    /**
     * Draws nothing in this stub; Minecraft's draws a dimmed or menu background behind the
     * widgets.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    public void setTooltipForNextRenderPass(List<FormattedCharSequence> tooltip) { deferredTooltip = tooltip; }

    public static List<Component> getTooltipFromItem(Minecraft minecraft, ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.of(minecraft.level), minecraft.player,
                minecraft.options.advancedItemTooltips ? TooltipFlag.ADVANCED : TooltipFlag.NORMAL);
    }

    private static boolean down(int key) {
        return InputConstants.isKeyDown(Minecraft.getInstance().getWindow().getWindow(), key);
    }

    /**
     * Checks the Control keys on every platform; on macOS Minecraft checks the Command (Super)
     * keys instead.
     */
    public static boolean hasControlDown() { return down(GLFW.GLFW_KEY_LEFT_CONTROL) || down(GLFW.GLFW_KEY_RIGHT_CONTROL); }
    public static boolean hasShiftDown() { return down(GLFW.GLFW_KEY_LEFT_SHIFT) || down(GLFW.GLFW_KEY_RIGHT_SHIFT); }
    public static boolean hasAltDown() { return down(GLFW.GLFW_KEY_LEFT_ALT) || down(GLFW.GLFW_KEY_RIGHT_ALT); }
}

// Stand-in for Minecraft's AbstractContainerEventHandler: keeps the focused child and the dragging flag.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    private GuiEventListener focused;
    private boolean isDragging;

    @Override public final boolean isDragging() { return isDragging; }
    @Override public final void setDragging(boolean dragging) { isDragging = dragging; }
    @Override public GuiEventListener getFocused() { return focused; }

    @Override
    public void setFocused(GuiEventListener listener) {
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }
}

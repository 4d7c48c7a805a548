// Stand-in for Minecraft's ToastComponent: the toasts waiting to show, kept as a list.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

public class ToastComponent {
    private final List<Object> queued = new ArrayList<>();

    public void clear() { queued.clear(); }
}

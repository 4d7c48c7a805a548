// Stand-in for Minecraft's DebugScreenOverlay: only whether the F3 screen is shown.
package net.minecraft.client.gui.components;

public class DebugScreenOverlay {
    private boolean renderDebug;

    public boolean showDebugScreen() { return renderDebug; }
    public void toggleOverlay() { renderDebug = !renderDebug; }
}

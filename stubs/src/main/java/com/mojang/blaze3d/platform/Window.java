// Stand-in for Mojang's Window: a fixed 854 x 480 window at GUI scale 2 (gui-scaled 427 x 240); no native window.
package com.mojang.blaze3d.platform;

public final class Window {
    private final int width;
    private final int height;
    private final double guiScale;

    public Window(int width, int height, double guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    /** The native handle; there is none here. */
    public long getWindow() { return 0L; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }
}

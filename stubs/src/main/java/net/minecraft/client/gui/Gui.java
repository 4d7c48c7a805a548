// Stand-in for Minecraft's Gui (the HUD): its tick counter and the named HUD layers drawn in order (NeoForge's layer manager); vanilla layers draw nothing.
package net.minecraft.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import standin.ClientHost;

public class Gui {
    /** The HUD layers by name, in drawing order; the host fills it from the layer registration. */
    private final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();
    private int tickCount;

    public Gui(Minecraft minecraft) {}

    public int getGuiTicks() { return tickCount; }

    public void tick() { tickCount++; }

    public Map<ResourceLocation, LayeredDraw.Layer> layers() { return layers; }

    /** Draws every layer, each between its pre and post events; a cancelled layer is skipped. */
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (ClientHost.events().guiPre(graphics, deltaTracker)) return;
        for (Map.Entry<ResourceLocation, LayeredDraw.Layer> e : layers.entrySet()) {
            if (ClientHost.events().guiLayerPre(e.getKey(), graphics, deltaTracker)) continue;
            e.getValue().render(graphics, deltaTracker);
            ClientHost.events().guiLayerPost(e.getKey(), graphics, deltaTracker);
        }
        ClientHost.events().guiPost(graphics, deltaTracker);
    }
}

// Stand-in for NeoForge's RenderGuiLayerEvent: game-bus events around each HUD layer drawn in a frame.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderGuiLayerEvent extends Event {
    private final GuiGraphics guiGraphics;
    private final ResourceLocation name;

    /**
     * No partial tick, unlike NeoForge's event.
     */
    protected RenderGuiLayerEvent(GuiGraphics guiGraphics, ResourceLocation name) {
        this.guiGraphics = guiGraphics;
        this.name = name;
    }

    public GuiGraphics getGuiGraphics() { return guiGraphics; }

    /** The layer's id (a VanillaGuiLayers id, or a mod's registered layer). */
    public ResourceLocation getName() { return name; }

    /** Before the layer draws; cancelling skips the layer (and its Post). */
    public static class Pre extends RenderGuiLayerEvent implements ICancellableEvent {
        public Pre(GuiGraphics guiGraphics, ResourceLocation name) { super(guiGraphics, name); }
    }

    /** After the layer drew. */
    public static class Post extends RenderGuiLayerEvent {
        public Post(GuiGraphics guiGraphics, ResourceLocation name) { super(guiGraphics, name); }
    }
}

// Stand-in for Minecraft's ClientTooltipComponent: one tooltip line or image as it is laid out and drawn.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import org.joml.Matrix4f;
import standin.ClientHost;

public interface ClientTooltipComponent {
    static ClientTooltipComponent create(FormattedCharSequence text) { return new ClientTextTooltip(text); }

    /** The client form of a tooltip image, from the factory registered for its class (NeoForge's manager). */
    static ClientTooltipComponent create(TooltipComponent component) {
        ClientTooltipComponent c = ClientHost.events().tooltipComponent(component);
        if (c == null) throw new IllegalArgumentException("Unknown TooltipComponent");
        return c;
    }

    int getHeight();

    int getWidth(Font font);

    default void renderText(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource bufferSource) {}

    default void renderImage(Font font, int x, int y, GuiGraphics graphics) {}
}

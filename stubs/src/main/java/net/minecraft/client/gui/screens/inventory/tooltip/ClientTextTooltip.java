// Stand-in for Minecraft's ClientTextTooltip: one text line of a tooltip, 10 px high.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class ClientTextTooltip implements ClientTooltipComponent {
    private final FormattedCharSequence text;

    public ClientTextTooltip(FormattedCharSequence text) { this.text = text; }

    @Override public int getWidth(Font font) { return font.width(text); }
    @Override public int getHeight() { return 10; }

    @Override
    public void renderText(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource bufferSource) {
        font.drawInBatch(text, (float) x, (float) y, -1, true, matrix, bufferSource, Font.DisplayMode.NORMAL, 0, 0xF000F0);
    }
}

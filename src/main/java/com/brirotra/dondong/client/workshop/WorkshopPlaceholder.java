/*
 * Draws one translated hint line centred across the workshop panel and reports every click as
 * unhandled; several page classes forward both calls here.
 */
package com.brirotra.dondong.client.workshop;

import com.brirotra.dondong.client.panel.LeiRenderUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class WorkshopPlaceholder {

    private WorkshopPlaceholder() {}

    static void render(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        Component hint = Component.translatable("gui.lazy_enough_items.debug.todo");
        LeiRenderUtil.drawScaledText(graphics, mc, hint,
                bx + (LeiWorkshopView.panelWidth() - Math.round(mc.font.width(hint) * 0.7F)) / 2,
                by + 24, 0xFF878FA5, 0.7F);
    }

    static boolean mouseClicked(double mx, double my, int bx, int by) {
        // Returning false tells the caller the click was not handled here.
        return false;
    }
}

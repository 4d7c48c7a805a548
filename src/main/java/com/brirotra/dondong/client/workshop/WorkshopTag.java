package com.brirotra.dondong.client.workshop;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Stub tab that hands rendering and clicks to WorkshopPlaceholder.
 */
final class WorkshopTag {

    private WorkshopTag() {}

    static void render(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        WorkshopPlaceholder.render(graphics, mc, bx, by, mouseX, mouseY);
    }

    static boolean mouseClicked(double mx, double my, int bx, int by) {
        return WorkshopPlaceholder.mouseClicked(mx, my, bx, by);
    }
}

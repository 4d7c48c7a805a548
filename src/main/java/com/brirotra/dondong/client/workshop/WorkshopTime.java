/*
 * Shows the client level's current day time and a two-column grid of four preset buttons; clicking
 * a preset sets the overworld day time on the integrated server. render and mouseClicked each
 * compute the same button geometry from the panel origin, so a layout change must be made in both.
 * VALUES pairs with PRESETS by index.
 */
package com.brirotra.dondong.client.workshop;

import com.brirotra.dondong.client.panel.LeiRenderUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

final class WorkshopTime {
    private static final int BTN_W = 60;
    private static final int BTN_H = 14;
    private static final int BTN_GAP = 4;
    private static final String[] PRESETS = {
            "gui.lazy_enough_items.debug.time.dawn",
            "gui.lazy_enough_items.debug.time.noon",
            "gui.lazy_enough_items.debug.time.dusk",
            "gui.lazy_enough_items.debug.time.midnight",
    };
    /**
     * Day-time ticks, one per preset in the same order.
     */
    private static final long[] VALUES = {0, 6000, 12000, 18000};

    private WorkshopTime() {}

    static void render(GuiGraphics graphics, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        int x = bx + 6;
        int y = by + 4;
        // Without a loaded level the header shows 0.
        long dayTime = mc.level != null ? mc.level.getDayTime() : 0L;
        LeiRenderUtil.drawScaledText(graphics, mc,
                Component.translatable("gui.lazy_enough_items.debug.time.current", dayTime),
                x, y, 0xFF4C4C60, 0.7F);
        y += 14;
        for (int i = 0; i < PRESETS.length; i++) {
            // Index 3 gives col 1, row 1, so its button sits at x + 64, y + 18.
            int col = i % 2;
            int row = i / 2;
            int px = x + col * (BTN_W + BTN_GAP);
            int py = y + row * (BTN_H + BTN_GAP);
            boolean hovered = mouseX >= px && mouseX < px + BTN_W && mouseY >= py && mouseY < py + BTN_H;
            graphics.fill(px, py, px + BTN_W, py + BTN_H, hovered ? 0x22000000 : 0x33000000);
            LeiRenderUtil.drawScaledText(graphics, mc, Component.translatable(PRESETS[i]),
                    px + 3, py + (BTN_H - Math.round(9.0f * 0.7F)) / 2, 0xFF413F54, 0.7F);
        }
    }

    static boolean mouseClicked(double mx, double my, int bx, int by) {
        Minecraft mc = Minecraft.getInstance();
        int x = bx + 6;
        // Matches render's y after its 14 px header step.
        int y = by + 4 + 14;
        for (int i = 0; i < PRESETS.length; i++) {
            int col = i % 2;
            int row = i / 2;
            int px = x + col * (BTN_W + BTN_GAP);
            int py = y + row * (BTN_H + BTN_GAP);
            if (mx >= px && mx < px + BTN_W && my >= py && my < py + BTN_H) {
                long value = VALUES[i];
                MinecraftServer server = mc.getSingleplayerServer();
                // Without an integrated server, as on a remote server, nothing changes, but the
                // click is still reported as handled.
                if (server != null) {
                    // The change is scheduled to run on the server thread instead of being applied
                    // from the client's input handler.
                    server.execute(() -> server.overworld().setDayTime(value));
                }
                return true;
            }
        }
        return false;
    }
}

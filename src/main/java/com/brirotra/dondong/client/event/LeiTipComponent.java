/*
 * Carries a LeiTipLine as tooltip data and supplies the client renderer that lays it out inside
 * the vanilla tooltip as a row of square icon cells followed by the line's text. Registration maps
 * the record type to Client::new, so the pipeline builds one Client per component. Client takes
 * its width from the icon cells, a gap and the text, and uses the cell size as its height. It
 * draws icons in renderImage and draws text in renderText, shifted past the icons.
 */
package com.brirotra.dondong.client.event;

import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiTipLine;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;

import org.joml.Matrix4f;

/**
 * LEI 的提示行：前导图标 + 文字，作为 {@link TooltipComponent} 交给原版提示框管线排版。
 */
public record LeiTipComponent(LeiTipLine line) implements TooltipComponent {

    public static final class Client implements ClientTooltipComponent {
        private final LeiTipLine line;
        private final FormattedCharSequence chars;                  // 预计算一次，getWidth/renderText 都要用

        public Client(LeiTipComponent component) {
            // A null component or a null line leaves both fields null, which gives a zero-width
            // component that draws nothing.
            this.line = component == null ? null : component.line();
            Component text = line == null ? null : line.text();
            this.chars = text == null ? null : text.getVisualOrderText();
        }

        @Override
        public int getWidth(Font font) {
            // For example, with 2 icons, a space 4 wide and text 30 wide, the width is 20 + 4 + 30
            // = 54.
            return leadWidth(font) + (chars == null ? 0 : font.width(chars));
        }

        @Override
        public int getHeight() {
            // Fixed at one icon cell, so a text-only line is still 10 tall.
            return LEAD;
        }

        @Override
        public void renderText(Font font, int x, int y, Matrix4f matrix, MultiBufferSource.BufferSource bufferSource) {
            if (chars == null) return;
            // 文字画在前导图标格之后。
            font.drawInBatch(chars, x + leadWidth(font), y, 0xFFFFFFFF, true, matrix, bufferSource,
                    Font.DisplayMode.NORMAL, 0, 0xF000F0);
        }

        /** 图标留下的前导宽：无图标时为图标宽；有文字时再加一个空格的间隙。 */
        private int leadWidth(Font font) {
            int icons = iconWidth();
            // With 3 icons, this is 30 plus the space width when there is text, and just 30
            // without text. With no icons it is 0 and no gap is added.
            return icons > 0 && chars != null ? icons + font.width(" ") : icons;
        }

        @Override
        public void renderImage(Font font, int x, int y, GuiGraphics graphics) {
            if (line != null) LeiRenderUtil.drawTipIcons(graphics, line.icons(), x, y, LEAD);
        }

        /** 前导图标格的总宽度。 */
        private int iconWidth() {
            // Each icon takes one LEAD-wide cell.
            return line == null ? 0 : line.iconCount() * LEAD;
        }
    }

    /** 图标格边长，同时是行高。 */
    private static final int LEAD = 10;

    @EventBusSubscriber(modid = "lazy_enough_items", value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void onRegisterTooltipFactories(RegisterClientTooltipComponentFactoriesEvent event) {
            // The tooltip pipeline calls Client::new with each LeiTipComponent it needs to render.
            event.register(LeiTipComponent.class, LeiTipComponent.Client::new);
        }

        private Registration() {
        }
    }
}

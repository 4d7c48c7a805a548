package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.api.panel.IPanelEntry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.ApiStatus;

/**
 * 客户端面板条目子接口 —— 在 {@link IPanelEntry} 之上加客户端绘制钩。
 * {@code @ApiStatus.Experimental}。
 */
@ApiStatus.Experimental
public interface IClientPanelEntry extends IPanelEntry {

    /** 枢纽列自绘钩；默认什么都不画。 */
    default void renderHub(GuiGraphics graphics, Minecraft mc, int x, int y, int segW, int h,
                           int mouseX, int mouseY) {}

    /** 面板主体绘制。 */
    void render(GuiGraphics graphics, Minecraft mc, int x, int y, int w, int h);
}

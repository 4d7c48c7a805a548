/*
 * Registers a NeoForge GUI layer above all others that draws the structure projection preview at
 * the projection module's box. The callback runs every frame. It returns early unless
 * LeiStructurePreview reports an active preview, F1 has not hidden the GUI, and a window exists.
 */
package com.brirotra.dondong.client.event;

import com.brirotra.dondong.client.codex.LeiStructurePreview;
import com.brirotra.dondong.client.panel.LeiHudModules;
import com.brirotra.dondong.client.panel.LeiHudPreview;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/** LEI 常驻 HUD 层：注册结构透视预览层。 */
@EventBusSubscriber(modid = "lazy_enough_items", value = Dist.CLIENT)
public final class LeiHudLayers {
    private LeiHudLayers() {
    }

    @SubscribeEvent
    public static void onRegisterLayers(RegisterGuiLayersEvent event) {
        // 结构透视预览层，挂在所有层之上；无预览时 renderStructureProjection 直接返回。
        event.registerAboveAll(LeiHudModules.LAYER_STRUCTURE_PROJECTION, LeiHudLayers::renderStructureProjection);
    }

    private static void renderStructureProjection(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        // F1 收起界面时透视预览也一并隐藏。
        if (!LeiStructurePreview.active || (mc.options != null && mc.options.hideGui) || mc.getWindow() == null) return;
        // baseBox takes the GUI-scaled screen size, so the box follows the current window and GUI
        // scale. Only its first two entries are used, passed on as the drawing position.
        int[] b = LeiHudModules.baseBox(LeiHudModules.Mod.PROJECTION, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        LeiHudPreview.drawStructureProjection(graphics, mc, b[0], b[1]);
    }
}

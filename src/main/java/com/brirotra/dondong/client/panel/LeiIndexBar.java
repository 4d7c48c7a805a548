/*
 * While the recipe index is being built, draws a blue-tinted experience bar in the XP module's
 * base box, filled to the build percentage. When the build ends it plays the orb pickup sound
 * once. The static shown flag carries state between render calls to catch the moment the build
 * stops.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.recipe.LeiRecipeCache;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

/**
 * 建索引进度条：建索引期间在经验条的位置画一条着色的经验槽显示进度。
 * {@link LeiRecipeCache#indexBuilding()} 管显隐，建完时响一声。
 */
public final class LeiIndexBar {

    private LeiIndexBar() {}

    private static final ResourceLocation XP_BG = ResourceLocation.withDefaultNamespace("hud/experience_bar_background");
    private static final ResourceLocation XP_FG = ResourceLocation.withDefaultNamespace("hud/experience_bar_progress");

    /** 进度条着色 #8FD8FF。 */
    private static final float TINT_R = 143f / 255f;
    private static final float TINT_G = 216f / 255f;
    private static final float TINT_B = 255f / 255f;

    /** 上一帧是否画过进度条；建索引结束的那一刻据此响一声，而不是每帧都响。 */
    private static boolean shown;

    public static void render(GuiGraphics g, Minecraft mc) {
        if (mc == null || mc.getWindow() == null) {
            return;
        }
        if (!LeiRecipeCache.indexBuilding()) {
            // 下降沿：建索引刚结束，给一声原版经验拾取作完工信号。
            if (shown) {
                shown = false;
                ping(mc);
            }
            return;
        }
        // XP 模块被隐藏时不画。
        if (LeiHudModules.isHidden(LeiHudModules.Mod.XP)) {
            return;
        }
        int sw = mc.getWindow().getGuiScaledWidth();
        int sh = mc.getWindow().getGuiScaledHeight();
        int[] b = LeiHudModules.baseBox(LeiHudModules.Mod.XP, sw, sh);
        // baseBox is read as left, top, right, bottom, and each size is kept at least 1 px.
        int bw = Math.max(1, b[2] - b[0]);
        int bh = Math.max(1, b[3] - b[1]);
        int pct = Math.max(0, Math.min(100, LeiRecipeCache.indexProgressPercent()));
        // pct is clamped to 0..100 first; for bw 182 and 50 %, fill is 91 px.
        int fill = Math.round(bw * pct / 100f);

        shown = true;
        g.blitSprite(XP_BG, b[0], b[1], bw, bh);
        if (fill > 0) {
            // The tint applies only to the fill and is reset to white right after, so later draws
            // are not coloured.
            g.setColor(TINT_R, TINT_G, TINT_B, 1.0F);
            g.blitSprite(XP_FG, bw, bh, 0, 0, b[0], b[1], fill, bh);
            g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /** 建完索引的完工提示：原版经验球拾取声。 */
    private static void ping(Minecraft mc) {
        if (mc.getSoundManager() == null) {
            return;
        }
        mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F));
    }
}

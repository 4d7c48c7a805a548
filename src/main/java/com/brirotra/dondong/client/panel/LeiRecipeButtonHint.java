/*
 * Remembers where a recipe-book button was drawn, so later clicks can be tested against it on the
 * same screen. It also picks the hint translation key based on whether a mod listed in
 * BUTTON_CLAIMING_MODS is loaded. record stores the screen and rectangle, clear invalidates them,
 * and hit accepts only the exact screen instance that was recorded.
 */
package com.brirotra.dondong.client.panel;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModList;

import org.slf4j.LoggerFactory;

public final class LeiRecipeButtonHint {

    // 按钮归属已知占用模组 id：装了 → 退居 Ctrl+点击可达
    private static final String[] BUTTON_CLAIMING_MODS = {"emi"};

    private static Screen screen;

    private static int x;

    private static int y;

    private static int w;

    private static int h;

    /**
     * Cached result: null until the first claimedByOtherMod call, then fixed for the rest of the
     * session.
     */
    private static Boolean claimedByOtherMod;

    private LeiRecipeButtonHint() {}

    public static boolean claimedByOtherMod() {
        if (claimedByOtherMod == null) {
            boolean claimed = false;
            for (String modId : BUTTON_CLAIMING_MODS) {
                try {
                    if (ModList.get().isLoaded(modId)) {
                        claimed = true;
                        break;
                    }
                } catch (Throwable ignored) {
                    // A failed lookup is cached as false, so the check is not retried.
                    LoggerFactory.getLogger("LEI").warn("[LEI降级] 配方书按钮归属判定失败（按未被占用处理）: {}", ignored.toString());
                    claimedByOtherMod = false;
                    return false;
                }
            }
            claimedByOtherMod = claimed;
        }
        return claimedByOtherMod;
    }

    public static String hintKey() {
        return claimedByOtherMod()
                ? "gui.lazy_enough_items.recipe_button_hint_ctrl"
                : "gui.lazy_enough_items.recipe_button_hint";
    }

    public static void record(Screen screen, int x, int y, int w, int h) {
        LeiRecipeButtonHint.screen = screen;
        LeiRecipeButtonHint.x = x;
        LeiRecipeButtonHint.y = y;
        LeiRecipeButtonHint.w = w;
        LeiRecipeButtonHint.h = h;
    }

    public static void clear() {
        screen = null;
        // x and y are left as they were. Zero width and height alone make hit return false.
        w = 0;
        h = 0;
    }

    public static boolean hit(Screen screen, double mx, double my) {
        if (screen == null || screen != LeiRecipeButtonHint.screen || w <= 0 || h <= 0) return false;
        // Half-open bounds: x ≤ mx < x + w, and the same on y.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}

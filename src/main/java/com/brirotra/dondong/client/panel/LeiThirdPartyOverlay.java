/*
 * Hides and restores the JEI and EMI item overlays by faking one press of each mod's visibility
 * toggle key, found among the client's key mappings. The hidden flag makes repeated hide or
 * restore calls do nothing, so each toggle is pressed once per change of state. Pressed keys are
 * queued and held down until tickRelease releases them, which must happen after those mods have
 * read the press.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.lei.LeiDiag;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class LeiThirdPartyOverlay {

    private static final String[] TOGGLE_KEY_NAMES = {"key.jei.toggleOverlay", "key.emi.toggle_visibility"};

    private static final List<KeyMapping> pendingRelease = new ArrayList<>();

    private static boolean hidden;

    private LeiThirdPartyOverlay() {
    }

    public static boolean hidden() {
        return hidden;
    }

    public static void hide() {
        if (hidden) return;
        hidden = true;
        pulseAll("收起");
    }

    public static void restore() {
        if (!hidden) return;
        hidden = false;
        pulseAll("还原");
    }

    private static void pulseAll(String why) {
        Minecraft mc = Minecraft.getInstance();
        // A toggle key that is not registered is simply not found, so nothing is pressed for it.
        if (mc == null || mc.options == null || mc.options.keyMappings == null) return;
        for (String name : TOGGLE_KEY_NAMES) {
            for (KeyMapping km : mc.options.keyMappings) {
                if (km != null && name.equals(km.getName())) {
                    pulse(km);
                    LeiDiag.info("[LEI诊断] 调整页{}第三方展示区：{}（绑定 {}）", why,
                            name, km.getTranslatedKeyMessage().getString());
                }
            }
        }
    }

    private static void pulse(KeyMapping km) {
        com.brirotra.dondong.mixin.KeyMappingAccessor acc =
                (com.brirotra.dondong.mixin.KeyMappingAccessor) km;
        // Raising the click count through the mixin accessor makes the mapping report a click, not
        // just a key held down.
        acc.leiSetClickCount(acc.leiClickCount() + 1);
        km.setDown(true);
        pendingRelease.add(km);
    }

    public static void tickRelease() {
        if (pendingRelease.isEmpty()) return;
        for (KeyMapping km : pendingRelease) {
            km.setDown(false);
        }
        pendingRelease.clear();
    }
}

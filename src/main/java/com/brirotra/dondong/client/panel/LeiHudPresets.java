/*
 * Keeps three HUD preset slots in a static list, each either empty (used=false) or a snapshot of
 * the module states and the panel layout. toState and fromState move the slots out to and back
 * from LeiState. save snapshots the current HUD into a slot, and load applies a used slot.
 * exportJson serialises a fresh snapshot, and importJson parses one and applies it. Each save, and
 * each successful load or import, then calls LeiPanelService.saveState.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.state.LeiState;
import com.brirotra.dondong.common.io.LeiJsonIo;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * HUD 预设。
 *
 * <p>预设是模块状态 + 面板布局，不是一份独立的设置。首启不预填任何预设：
 *  三槽出厂都是 used=false，存过当前样式才落进某一槽；
 *  之后读预设 = 套用该槽里存好的那份。
 *
 * <p>它存的只有显示状态：各模块的状态 ({@link LeiHudModules})，
 *  以及面板自己的布局 ({@link LeiPanel})。导出/导入是给跨机器带走用的。
 */
public final class LeiHudPresets {
    /** 预设槽数。 */
    public static final int SLOTS = 3;

    /**
     * Always holds exactly SLOTS entries. It is filled here with empty presets and afterwards only
     * changed through set, never added to or removed from.
     */
    private static final List<LeiState.HudPreset> DATA = new ArrayList<>();
    static {
        for (int i = 0; i < SLOTS; i++) {
            LeiState.HudPreset p = new LeiState.HudPreset();
            p.used = false;
            DATA.add(p);
        }
    }

    private LeiHudPresets() {}

    // ===== state 来往 =====

    /** 写进 LeiState。 */
    public static List<LeiState.HudPreset> toState() {
        // Returns a new list, but the preset objects in it are the same instances held in DATA.
        return new ArrayList<>(DATA);
    }

    /**
     * 从 LeiState 回灌。槽缺了就补空，始终 {@link #SLOTS} 个。
     */
    public static void fromState(List<LeiState.HudPreset> list) {
        for (int i = 0; i < SLOTS; i++) {
            // A null list, a short list or a null element each give an empty slot, and entries
            // past SLOTS are ignored.
            LeiState.HudPreset src = (list != null && i < list.size()) ? list.get(i) : null;
            if (src == null) {
                LeiState.HudPreset empty = new LeiState.HudPreset();
                empty.used = false;
                DATA.set(i, empty);
            } else {
                // Stores the caller's preset object itself rather than a copy.
                DATA.set(i, src);
            }
        }
    }

    public static boolean isUsed(int slot) {
        // Out-of-range slots read as unused, which is also how load rejects them.
        return slot >= 0 && slot < SLOTS && DATA.get(slot).used;
    }

    /** 把当前 HUD 状态存进该槽，槽变 used。 */
    public static void save(int slot) {
        if (slot < 0 || slot >= SLOTS) {
            return;
        }
        // Replaces the slot with a fresh snapshot, whose used flag is already true.
        DATA.set(slot, snapshot());
        LeiPanelService.saveState();
    }

    /**
     * 读预设并应用。槽未使用返回 false。
     */
    public static boolean load(int slot) {
        if (!isUsed(slot)) {
            return false;
        }
        apply(DATA.get(slot));
        LeiPanelService.saveState();
        return true;
    }

    // ===== JSON 往来 =====

    /** 把当前状态导出成 JSON，可在另一台机器上 importJson。 */
    public static String exportJson() {
        return LeiJsonIo.GSON_COMPACT.toJson(snapshot());
    }

    /**
     * 导入 JSON 并应用。不做结构校验，结构不对会在
     * GSON 反序列化时抛异常，这里吞下返回 false。
     */
    public static boolean importJson(String json) {
        if (json == null || json.isBlank()) {
            return false;
        }
        try {
            LeiState.HudPreset p = LeiJsonIo.GSON_COMPACT.fromJson(json, LeiState.HudPreset.class);
            // A parsed object with no module entries and no customised panel has nothing to apply,
            // so it is refused.
            if (p == null || (p.modules == null && !p.panelCustomized)) {
                return false;
            }
            apply(p);
            LeiPanelService.saveState();
            return true;
        } catch (RuntimeException e) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", e.toString());
            return false;
        }
    }

    // ===== 内部 =====

    private static LeiState.HudPreset snapshot() {
        LeiState.HudPreset p = new LeiState.HudPreset();
        p.used = true;
        int[] layout = LeiPanel.panelLayout();
        p.panelDx = layout[0];
        p.panelDy = layout[1];
        p.panelScale = LeiPanel.panelLayoutScale();
        p.panelExtraH = LeiPanel.panelLayoutStretch();
        p.panelCustomized = LeiPanel.panelLayoutCustomized();
        p.modules = LeiHudModules.toEntries();
        return p;
    }

    private static void apply(LeiState.HudPreset p) {
        // Without module entries the module states stay as they are, but the panel layout below is
        // applied in every case.
        if (p.modules != null) {
            LeiHudModules.fromEntries(p.modules);
        }
        LeiPanel.applyPanelLayout(p.panelDx, p.panelDy, p.panelScale, p.panelCustomized, p.panelExtraH);
    }
}

/*
 * Entry point other packages use for the panel: nearly every method forwards to a static member of
 * LeiPanel, LeiSearch, LeiPanelAdjustView or LeiKeysView. The methods group into saving and
 * restoring state plus cross-page navigation, read-only queries, actions, and settings-page
 * accessors for dock mode, auto-hide, position and size presets. toggleAutoHide is the only method
 * that writes a field itself rather than delegating.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.state.LeiState;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.item.ItemStack;

/**
 * panel 子包对外 API：外部调用方只依赖本门面，内部演进时外部无感。
 * 面板内部继续直接用 LeiPanel*。
 */
public final class LeiPanelService {
    /**
     * These values match the 0/1/2 that dockMode reports: left, right, automatic.
     */
    public static final int DOCK_LEFT = 0;
    public static final int DOCK_RIGHT = 1;
    public static final int DOCK_AUTO = 2;

    private LeiPanelService() {}

    // ---- [A] 存档 + 跨页导航 ----
    public static void saveState() {
        LeiPanel.saveState();
    }

    public static LeiState takeSnapshot() {
        return LeiPanel.takeSnapshot();
    }

    public static void applySnapshot(LeiState s) {
        LeiPanel.applySnapshot(s);
    }

    public static void applyGeometry(LeiState s) {
        LeiPanel.applyGeometry(s);
    }

    public static boolean restoreCodexSearchReturn() {
        return LeiPanel.restoreCodexSearchReturn();
    }

    public static void markCodexSearchReturn() {
        LeiPanel.markCodexSearchReturn();
    }

    public static void jumpToSearch(String query) {
        LeiPanel.jumpToSearch(query);
    }

    public static boolean openItemOrCodex(ItemStack stack) {
        return LeiPanel.openItemOrCodex(stack);
    }

    // ---- [B] 读状态 ----
    public static ItemStack getHoveredItem() {
        return LeiPanel.getHoveredItem();
    }

    public static boolean isVisible() {
        return LeiPanel.isVisible();
    }

    // ---- [C] 操作 ----
    public static void openItemById(String regId) {
        LeiPanel.openItemById(regId);
    }

    /**
     * Despite the name, the only effect here is LeiSearch.closeTemplates.
     */
    public static void closeAllOverlays() {
        LeiSearch.closeTemplates();
    }

    // ---- 设置页外露（门面只转发不改语义）----
    /** 当前停靠形态 0左/1右/2自动。 */
    public static int dockMode() {
        return LeiPanel.dockMode;
    }

    /** 当前是否停靠在右侧。 */
    public static boolean dockRight() {
        return LeiPanel.dockRight;
    }

    /** 切到下一停靠形态。 */
    public static int cycleDockMode(int containerLeft, int containerWidth, int screenWidth, int screenHeight) {
        // The container and screen geometry are passed through so LeiPanel can re-place the panel
        // for the new mode. The returned int comes straight from LeiPanel.cycleDockMode.
        return LeiPanel.cycleDockMode(containerLeft, containerWidth, screenWidth, screenHeight);
    }

    /** 自动隐藏开关。 */
    public static boolean autoHide() {
        return LeiPanel.autoHide;
    }

    public static void toggleAutoHide() {
        // Flips the static flag directly. Nothing in this method calls saveState, so persisting
        // the change is left to the caller.
        LeiPanel.autoHide = !LeiPanel.autoHide;
    }

    /** 把面板位置夹回屏内。 */
    public static void clampPanel(int containerLeft, int screenWidth, int screenHeight) {
        // Takes the same container and screen geometry as panelY and cycleDockMode.
        LeiPanel.clampPanel(containerLeft, screenWidth, screenHeight);
    }

    /** 当前面板 Y。 */
    public static int panelY(int containerLeft, int screenWidth, int screenHeight) {
        return LeiPanel.panelY(containerLeft, screenWidth, screenHeight);
    }

    /** 隐藏时在 Y 上的偏移。 */
    public static int hideOffsetY() {
        return LeiPanel.hideOffsetY();
    }

    // 面板尺寸预设
    /** 当前面板预设档位。 */
    public static int currentPanelPreset() {
        return LeiPanelAdjustView.currentPanelPreset();
    }

    public static String presetLabelKey(int kind) {
        return LeiPanelAdjustView.presetLabelKey(kind);
    }

    public static String presetTipKey(int kind) {
        return LeiPanelAdjustView.presetTipKey(kind);
    }

    /** 循环到下一预设档位。 */
    public static int cyclePanelPreset(int containerLeft, int screenWidth, int screenHeight) {
        // Delegates to LeiPanelAdjustView, which owns the presets. The label and tip keys above
        // take a preset kind from the same source.
        return LeiPanelAdjustView.cyclePanelPreset(containerLeft, screenWidth, screenHeight);
    }

    // 按键页
    public static void openKeys() {
        LeiKeysView.open();
    }

    public static String keyModId(KeyMapping km) {
        // Returns whatever LeiKeysView.modIdOf derives for the given key mapping.
        return LeiKeysView.modIdOf(km);
    }
}

/*
 * Holds lightweight UI preferences as static in-memory fields, each with a getter and setter and
 * starting at the default in its initializer. Most flags share names with fields in LeiState.
 */
package com.brirotra.dondong.client.state;

/**
 * 轻量 UI 偏好。
 */
public final class LeiUiPrefs {

    /**
     * Static-only holder and never instantiated.
     */
    private LeiUiPrefs() {}
    /** 绑定面板。默认 true。 */
    private static boolean bindPanel = true;
    /** 模块页强制置顶。默认 true。 */
    private static boolean pinTopInModules = true;
    /** 建议联想。默认 true。 */
    private static boolean suggestEnabled = true;
    /** 锁定布局。默认 false。 */
    private static boolean lockLayout = false;
    /** 自动填充档位：0..2 循环。 */
    private static int fillLevel = 0;
    /** 自动填充允许新占格。默认 false。 */
    private static boolean fillAllowNewStack = false;
    /** 容器固定框。默认 false。 */
    private static boolean containerPinFrames = false;
    /** 合并 NBT。默认 on。 */
    private static boolean mergeNbt = true;
    /** 合并族。默认 on。 */
    private static boolean mergeFamily = true;
    /** 合并搭建。默认 on。 */
    private static boolean mergeBuilding = true;
    /** 合并矿辞。默认 on。 */
    private static boolean mergeOredict = true;
    /** 智能输入法总开关。默认 on。 */
    private static boolean smartIme = true;
    /** 显示物品名。默认 false。 */
    private static boolean showItemNames = false;

    /**
     * Each getter returns its field, and each setter overwrites it with no check.
     */
    public static boolean isBindPanel() { return bindPanel; }
    public static void setBindPanel(boolean v) { bindPanel = v; }
    public static boolean isPinTopInModules() { return pinTopInModules; }
    public static void setPinTopInModules(boolean v) { pinTopInModules = v; }
    public static boolean isSuggestEnabled() { return suggestEnabled; }
    public static void setSuggestEnabled(boolean v) { suggestEnabled = v; }
    public static boolean isLockLayout() { return lockLayout; }
    public static void setLockLayout(boolean v) { lockLayout = v; }
    /**
     * Steps through 0, 1, 2 and back to 0; with fillLevel at 2, (2 + 1) % 3 gives 0.
     */
    public static void cycleFillLevel() {
        fillLevel = (fillLevel + 1) % 3;
    }
    public static int getFillLevel() { return fillLevel; }
    /**
     * Stores the value as given, without the wrap that cycleFillLevel applies. After
     * setFillLevel(5), the next cycle gives 6 % 3, which is 0.
     */
    public static void setFillLevel(int v) { fillLevel = v; }
    public static boolean isFillAllowNewStack() { return fillAllowNewStack; }
    public static void setFillAllowNewStack(boolean v) { fillAllowNewStack = v; }
    public static boolean isContainerPinFrames() { return containerPinFrames; }
    public static void setContainerPinFrames(boolean v) { containerPinFrames = v; }
    /**
     * The four merge flags and smartIme all start true.
     */
    public static boolean isMergeNbt() { return mergeNbt; }
    public static void setMergeNbt(boolean v) { mergeNbt = v; }
    public static boolean isMergeFamily() { return mergeFamily; }
    public static void setMergeFamily(boolean v) { mergeFamily = v; }
    public static boolean isMergeBuilding() { return mergeBuilding; }
    public static void setMergeBuilding(boolean v) { mergeBuilding = v; }
    public static boolean isMergeOredict() { return mergeOredict; }
    public static void setMergeOredict(boolean v) { mergeOredict = v; }
    public static boolean isSmartIme() { return smartIme; }
    public static void setSmartIme(boolean v) { smartIme = v; }
    /**
     * Starts false, unlike the merge flags.
     */
    public static boolean isShowItemNames() { return showItemNames; }
    public static void setShowItemNames(boolean v) { showItemNames = v; }
}

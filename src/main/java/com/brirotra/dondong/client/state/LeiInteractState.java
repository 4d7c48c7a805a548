/*
 * Holds interaction settings as static in-memory values: left and right click modes kept within
 * 0..2, plus auto-seek and same-layer digging flags that both start true.
 */
package com.brirotra.dondong.client.state;

/**
 * 交互状态。
 *
 * <ul>
 *   <li>{@link #leftKeyMode} / {@link #rightKeyMode}：左右键默认动作模式（0..2，越界归 0）。</li>
 *   <li>{@link #autoSeek}：是否自动寻仓。</li>
 *   <li>{@link #digSameLayer}：挖掘优先同层。</li>
 * </ul>
 *
 * 本类为纯内存状态，持久化由 {@link LeiState} 的字段承载。
 */
public final class LeiInteractState {

    private LeiInteractState() {}

    private static int leftMode = 0;
    private static int rightMode = 0;
    private static boolean autoSeek = true;
    private static boolean digSameLayer = true;

    public static int leftKeyMode() { return leftMode; }
    public static int rightKeyMode() { return rightMode; }

    /**
     * Any value outside 0..2 falls back to 0, so both setLeftKeyMode(3) and setLeftKeyMode(-1)
     * store 0.
     */
    public static void setLeftKeyMode(int v) { leftMode = (v >= 0 && v <= 2) ? v : 0; }
    public static void setRightKeyMode(int v) { rightMode = (v >= 0 && v <= 2) ? v : 0; }

    public static boolean autoSeek() { return autoSeek; }
    public static void setAutoSeek(boolean v) { autoSeek = v; }

    public static boolean digSameLayer() { return digSameLayer; }
    public static void setDigSameLayer(boolean v) { digSameLayer = v; }
}

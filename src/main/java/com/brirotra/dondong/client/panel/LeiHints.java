/*
 * Draws a small HUD hint band that holds the clean-session lines while a clean session is pending,
 * plus a one-shot message that expires after a configured number of seconds. The show methods
 * store the message and its timestamp in shared static state. render first gathers the pending
 * lines, then adds the message if alive() says it is still within its stay window, and draws them
 * all in one band whose bottom edge sits on the bottom of the HINT module's base box. render
 * pushes an overlay pose before drawing and pops it afterwards, so the two calls must stay paired.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.core.config.LeiClientConfigSpec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LeiHints { // LEI 轻提示：一次性提示 + 清理期间常驻的提示

    private static final float BASE_SCALE = 0.85f;
    private static final int PAD_H = 4;                   // 背景条水平内边距（像素）
    private static final int PAD_TOP = 3;                 // 背景条内文字上方补给像素
    private static final int DEFAULT_SECONDS = 2;            // 停留时长降级默认值（秒）
    private static final int COLOR_MESSAGE = 0xFF8FD8FF;  // 浅蓝（一次性提示）
    private static final int COLOR_PENDING_1 = 0xFFE8EEF6; // 浅灰白（清理提示第 1 行）
    private static final int COLOR_BAND = 0x99000000;
    private static final Logger LOGGER = LoggerFactory.getLogger("LEI");
    /** 本客户端会话内：停留时长配置首次读取降级 warn 去重的一次性闸门 */
    private static boolean hintSecondsDegraded = false;
    private static Component message; // 一次性提示
    private static long messageAt;
    private static final int BAND_MAX_WIDTH_FALLBACK = 0x1FFFFFFF; // 无窗口时的宽度上限
    private static final int BAND_MIN_WIDTH = 40;
    private static final int BAND_SIDE_MARGIN = 4;

    private LeiHints() {}

    /** 弹出一次性提示，覆盖当前一次性提示，停留 HINT_SECONDS 秒 */
    public static void show(final Component line) {
        if (line == null) {
            return;
        }
        // Replaces any earlier message and restarts its timer; a null line is ignored, so the
        // current message keeps running.
        message = line;
        messageAt = System.currentTimeMillis();
    }

    /** 弹出一次性提示（便捷重载：传入带格式的语言键） */
    public static void show(final String langKey, final Object... args) {
        show(Component.translatable(langKey, args));
    }

    /** 立即清空一次性提示 */
    public static void clear() {
        message = null;
        // Clearing message is enough to hide the line, because render and active test for null
        // before calling alive().
        messageAt = 0L;
    }

    /** 渲染轻提示 */
    public static void render(final GuiGraphics graphics, final Minecraft mc) {
        // 未就绪：无窗口
        if (mc.getWindow() == null) {
            return;
        }
        // 轻提示可选定制：隐藏则不渲染
        final var m = LeiHudModules.Mod.HINT;
        if (LeiHudModules.isHidden(m)) {
            return; // 轻提示已隐藏
        }
        // 行列表：每行独立着色（着色交给 drawBand）
        final List<Component> lines = new ArrayList<>(4);
        final List<Integer> colors = new ArrayList<>(4);
        // Pending lines are added first, so they sit above the one-shot message, which is always
        // the last row of the band.
        collectPending(lines, colors);
        // 一次性提示尚在停留窗口内则追加一行轻蓝
        if (message != null && alive()) {
            lines.add(message);
            colors.add(COLOR_MESSAGE);
        }
        if (lines.isEmpty()) {
            return; // 无待显内容
        }
        // 每帧按当前分辨率计算锚点
        final int sw = mc.getWindow().getGuiScaledWidth();
        final int sh = mc.getWindow().getGuiScaledHeight();
        // 基准框
        final int[] base = LeiHudModules.baseBox(m, sw, sh);

        // 变换见 LeiHudModules.pushOverlayPose
        LeiHudModules.pushOverlayPose(graphics, m, 560f, sw, sh);
        // 提示面板（框中线居中）
        drawBand(graphics, mc, base[0], base[1], lines, colors);

        // 与 pushOverlayPose 成对
        graphics.pose().popPose();
    }

    /** 提示当前是否有内容待显示 */
    public static boolean active() {
        return LeiCleanSession.pending() || (message != null && alive());
    }

    // ===== 背景条绘制 =====

    /** 背景条：框中线居中（多行按行高自底向上生长） */
    static void drawBand(final GuiGraphics g, final Minecraft mc,
                         final int x, final int y,
                         final java.util.List<Component> lines, final java.util.List<Integer> colors) {
        final float cfg = LeiHudModules.hintCfgScale();
        final int boxW = LeiHudModules.Mod.HINT.w();
        final int lineH = Math.round(11 * cfg);
        final int padH = Math.round(PAD_H * cfg);
        // Example: at cfg 1.0 with two lines, lineH is 11 and bandH is 11*2+2 = 24, so top is 24
        // pixels above the base box's bottom edge.
        final int bandH = lineH * lines.size() + Math.round(2 * cfg);
        // 底边恒对齐基准框底，向上生长
        final int bottom = y + LeiHudModules.Mod.HINT.h();
        final int top = bottom - bandH;
        final float textScale = BASE_SCALE * cfg;
        // 背景条宽度与文字统一走有效字号档位
        final float measure = LeiRenderUtil.snappedScale(textScale);
        int needW = 0;
        for (final var line : lines) {
            needW = Math.max(needW, Math.round(mc.font.width(line) * measure));
        }
        final int w = Math.min(Math.max(boxW, needW + padH * 2),
                maxBandWidth(mc)); // 至少撑满基准框宽；上限：屏宽
        final int left = x - (w - boxW) / 2;
        g.fill(left, top, left + w, bottom, COLOR_BAND);
        // 文字世界预算 = (背景宽 − 内边距) / 有效字号
        final int budget = Math.max(1, Math.round((w - padH * 2) / measure));
        for (int i = 0; i < lines.size(); i++) {
            // Colors normally match lines one to one; without a matching entry, row 0 falls back
            // to pale grey and later rows to light blue.
            final int color = (colors != null && i < colors.size())
                    ? colors.get(i) : (i == 0 ? COLOR_PENDING_1 : COLOR_MESSAGE);
            final var line = lines.get(i);
            LeiRenderUtil.drawScaledText(g, mc,
                    net.minecraft.network.chat.Component.literal(
                            LeiRenderUtil.clipStyled(mc, line, budget)),
                    left + padH, top + Math.round(PAD_TOP * cfg) + i * lineH,
                    color, textScale);
        }
    }

    /** 背景条宽度上限（HUD 世界坐标）：屏宽减边距，按模块缩放换算 */
    private static int maxBandWidth(final Minecraft mc) {
        if (mc.getWindow() == null) {
            return BAND_MAX_WIDTH_FALLBACK;
        }
        // The 0.05 floor keeps a zero or tiny module scale from dividing by zero or blowing up the
        // width; e.g. screen width 320 at scale 0.5 gives (320-4)/0.5 = 632.
        final float s = Math.max(0.05f, LeiHudModules.scale(LeiHudModules.Mod.HINT));
        return Math.max(BAND_MIN_WIDTH, Math.round((mc.getWindow().getGuiScaledWidth() - BAND_SIDE_MARGIN) / s));
    }

    /** 清理期间常驻的提示行 */
    private static void collectPending(final java.util.List<Component> lines,
                                       final java.util.List<Integer> colors) {
        if (LeiCleanSession.pending()) {
            for (final var l : LeiLang.tipLines("gui.lazy_enough_items.tool.clean_hint_1",
                    LeiCleanSession.selectedCount())) {
                lines.add(Component.literal(l));
                colors.add(COLOR_PENDING_1);
            }
            for (final var l : LeiLang.tipLines("gui.lazy_enough_items.tool.clean_hint_2")) {
                lines.add(Component.literal(l));
                colors.add(COLOR_MESSAGE);
            }
        }
    }

    /** 一次性提示是否仍在停留窗口内 */
    private static boolean alive() {
        long ms = DEFAULT_SECONDS * 1000L;
        try {
            // Math.max(1, …) keeps the window at one second or more even if the config holds 0 or
            // a negative value.
            ms = Math.max(1, LeiClientConfigSpec.HINT_SECONDS.get()) * 1000L;
        } catch (RuntimeException ignored) {
            // 配置读取失败：改用默认值；本会话仅首次告警，之后静默
            if (!hintSecondsDegraded) {
                // The flag is set before logging, so every later read failure this session falls
                // back to the default without a warning.
                hintSecondsDegraded = true;
                LOGGER.warn("[LEI降级] 轻提示停留时长配置读取失败（改用默认值，本条后续静默）", ignored);
            }
        }
        return System.currentTimeMillis() - messageAt < ms;
    }

}

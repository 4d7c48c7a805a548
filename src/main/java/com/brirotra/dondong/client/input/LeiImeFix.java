/*
 * On Windows, detaches the input method context from the game window while no text field is
 * focused, so key presses reach the game as hotkeys, and reattaches it while typing. tick checks
 * at most every 100 ms: probe loads user32 and imm32 once and resolves two function addresses,
 * windowHandle finds the native window, and textInputFocused decides the wanted state.
 * ImmAssociateContext is then called through JNI to swap the context in or out. The saved context,
 * window handle and detached flag are static state shared with restore, which tick also calls
 * while the preference is off.
 */
package com.brirotra.dondong.client.input;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.client.lei.LeiMetaEditView;
import com.brirotra.dondong.client.panel.LeiHints;
import com.brirotra.dondong.client.panel.LeiSearchBar;
import com.brirotra.dondong.client.state.LeiUiPrefs;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFWNativeWin32;
import org.lwjgl.system.JNI;
import org.lwjgl.system.Library;
import org.lwjgl.system.SharedLibrary;

/** Windows 智能输入法：非文本输入态时把 IME 上下文从窗口摘下（热键直通），输入态时挂回；不切换语言。 */
public final class LeiImeFix {
    /**
     * probed makes probe do its loading only once. supported holds the result, and tick clears it
     * if a later JNI call throws.
     */
    private static boolean probed;
    private static boolean supported;
    /**
     * Keeps the unavailable hint to a single showing per run.
     */
    private static boolean hintShown;

    /** GetForegroundWindow（user32，取不到窗口句柄时兜底）与 ImmAssociateContext（imm32）的地址。 */
    private static long fnGetForegroundWindow;
    private static long fnImmAssociateContext;
    /** 摘下时被替换出来的输入法上下文，挂回时恢复。 */
    private static long savedHimc;
    /**
     * The window the saved context belongs to. 0 means no window has been seen yet, which also
     * makes restore return without doing anything.
     */
    private static long hwnd;
    /** 当前是否已摘下 IME 上下文。 */
    private static boolean detached;
    /** 节流：最多每 100ms 检查一次。 */
    private static long lastCheck;

    private LeiImeFix() {
    }

    /** 每 tick 调：按是否处于文本输入态摘/挂 IME 上下文。 */
    public static void tick(Minecraft mc) {
        if (!LeiUiPrefs.isSmartIme()) {
            restore(); // 功能关闭：还回上下文
            return;
        }
        if (mc == null || mc.getWindow() == null) return;
        // A wall-clock throttle; calls within 100 ms of the last check return before any native
        // work.
        long now = System.currentTimeMillis();
        if (now - lastCheck < 100L) return;
        lastCheck = now;
        // Once probing has failed, or a JNI failure has cleared supported, every later check stops
        // here without retrying.
        if (!probe()) return;
        long handle = windowHandle(mc);
        if (handle == 0L) return;
        if (handle != hwnd) {                 // 窗口句柄变了：清状态以新句柄重来
            hwnd = handle;
            savedHimc = 0L;
            detached = false;
        }
        boolean wantIme = textInputFocused(mc); // 文本输入态 = IME 应在场
        if (wantIme == !detached) return;        // 已在目标态，不重复
        try {
            if (wantIme) {
                // 挂回之前保存的上下文
                JNI.invokePPP(hwnd, savedHimc, fnImmAssociateContext);
                detached = false;
            } else {
                // 关联 0 摘掉 IME，并保存原上下文；原上下文为 0 时不覆盖旧值。
                long prev = JNI.invokePPP(hwnd, 0L, fnImmAssociateContext);
                if (prev != 0L) savedHimc = prev;
                detached = true;
            }
        } catch (Throwable t) {
            // Clearing supported makes probe return false from now on, which turns the feature off
            // for the rest of the run.
            supported = false;
            LazyEnoughItems.LOGGER.warn("[LEI] 输入法修正不可用：JNI 调用失败", t);
            hintOnce(mc);
        }
    }

    /** 文本输入态：搜索栏聚焦 / 批注编辑 / 聊天屏 / 屏上任一聚焦的文本框。 */
    private static boolean textInputFocused(Minecraft mc) {
        // LEI's own input states are checked first because they don't depend on which screen is
        // open.
        if (LeiSearchBar.searchFocused) return true;
        if (LeiMetaEditView.active()) return true;
        Screen screen = mc.screen;
        if (screen == null) return false;
        if (screen instanceof ChatScreen) return true;
        try {
            // The screen's focused element is checked first, then every direct child. Only EditBox
            // instances count, so other widgets are treated as not typing.
            if (screen.getFocused() instanceof EditBox eb && eb.isFocused()) return true;
            for (GuiEventListener child : screen.children()) {
                if (child instanceof EditBox eb && eb.isFocused()) return true;
            }
        } catch (Throwable ignored) {
            LazyEnoughItems.LOGGER.warn("[LEI] 聚焦输入框探测失败（按未聚焦处理）", ignored);
        }
        return false;
    }

    private static long windowHandle(Minecraft mc) {
        try {
            // Uses GLFW's native Win32 handle for the game window.
            return GLFWNativeWin32.glfwGetWin32Window(mc.getWindow().getWindow());
        } catch (Throwable ignored) {
            LazyEnoughItems.LOGGER.warn("[LEI] 窗口句柄取不到（退回前台窗口）", ignored);
            // Falls back to the foreground window. If that call also fails, it returns 0, and tick
            // then skips this check.
            try { return JNI.invokeP(fnGetForegroundWindow); } catch (Throwable ignored2) { return 0L; }
        }
    }

    /** 依次尝试三种 loadNative 形态加载系统库，全失败返回 null。 */
    private static SharedLibrary load(String name) {
        // The three loadNative signatures are tried in order. Each failure is logged, and only the
        // last one gives up with null.
        try { return Library.loadNative(LeiImeFix.class, null, name); } catch (Throwable ignored) {
            LazyEnoughItems.LOGGER.warn("[LEI] 系统库加载形态不可用（试下一种）", ignored);
        }
        try { return Library.loadNative(null, name, name); } catch (Throwable ignored) {
            LazyEnoughItems.LOGGER.warn("[LEI] 系统库加载形态不可用（试下一种）", ignored);
        }
        try { return Library.loadNative(name, name); } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean probe() {
        if (probed) return supported;
        probed = true;
        try {
            // 仅 Windows 可用。
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            // Any OS name without "win" ends probing here with supported left false.
            if (!os.contains("win")) return false;
            SharedLibrary user32 = load("user32");
            SharedLibrary imm32 = load("imm32");
            if (user32 == null || imm32 == null) {
                supported = false;
                LazyEnoughItems.LOGGER.warn("[LEI] 输入法修正不可用：系统库加载失败（user32={} imm32={}）", user32 != null, imm32 != null);
                return false;
            }
            fnGetForegroundWindow = user32.getFunctionAddress("GetForegroundWindow");
            fnImmAssociateContext = imm32.getFunctionAddress("ImmAssociateContext");
            // Both addresses must resolve; a zero address means the export was not found.
            supported = fnGetForegroundWindow != 0L && fnImmAssociateContext != 0L;
            if (supported) {
                LazyEnoughItems.LOGGER.info("[LEI] 输入法修正已启用（智能输入：非输入态摘掉 IME 上下文，不切语言）");
            } else {
                LazyEnoughItems.LOGGER.warn("[LEI] 输入法修正不可用：函数地址解析失败");
            }
        } catch (Throwable t) {
            supported = false;
            LazyEnoughItems.LOGGER.warn("[LEI] 输入法修正不可用：{}", t);
        }
        return supported;
    }

    private static void hintOnce(Minecraft mc) {
        // Skipped while mc.gui is null.
        if (hintShown || mc.gui == null) return;
        hintShown = true;
        LeiHints.show("gui.lazy_enough_items.ime.unavailable");
    }

    /** 若已摘下 IME 上下文，则挂回。 */
    public static void restore() {
        // Does nothing unless a context was detached on a known window with support confirmed.
        // Because tick calls this on every check while the preference is off, this guard means
        // only the first call makes a native call.
        if (!supported || !detached || hwnd == 0L) return;
        try {
            JNI.invokePPP(hwnd, savedHimc, fnImmAssociateContext);
        } catch (Throwable ignored) {
            LazyEnoughItems.LOGGER.warn("[LEI] 输入法上下文还回失败（按已还回处理）", ignored);
        }
        // Cleared even when the call failed, so neither restore nor tick retries the reattach.
        detached = false;
    }
}

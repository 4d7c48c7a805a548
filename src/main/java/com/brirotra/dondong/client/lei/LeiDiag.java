package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.core.environment.LeiEnvironment;

/**
 * LEI 调试诊断开关。
 *
 * <ul>
 *   <li>系统属性 {@code lei.diag} 优先：{@code -Dlei.diag=true|false} 强开/强闭；</li>
 *   <li>未设置时跟随 {@link LeiEnvironment#isDev()}：开发态开，生产态关。</li>
 * </ul>
 */
public final class LeiDiag {

    private LeiDiag() {}

    /** 本次会话是否启用 LEI 诊断。{@code -Dlei.diag} 优先，否则为 isDev。 */
    public static boolean enabled() {
        // The property is read on every call, so it can change at runtime. Any value other than a
        // case-insensitive "true" disables diagnostics; for example, "yes" gives false.
        String prop = System.getProperty("lei.diag");
        if (prop != null) {
            return Boolean.parseBoolean(prop);
        }
        return LeiEnvironment.isDev();
    }

    /** 启用时以 info 级别输出诊断行。 */
    public static void info(String format, Object... args) {
        // The arguments are still evaluated by the caller even when diagnostics are off.
        if (enabled()) {
            LazyEnoughItems.LOGGER.info(format, args);
        }
    }
}

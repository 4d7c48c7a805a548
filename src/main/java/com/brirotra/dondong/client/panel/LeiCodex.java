/*
 * Static facade that forwards every read of codex filter state to the ICodexState given to set.
 * The getters dereference impl directly, so set has to run before any of them is called.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.codex.CodexEntry;

import java.util.List;
import java.util.Set;

/**
 * 末屏读图鉴过滤状态的窄口 —— 转发到注入的 {@link ICodexState}。
 */
public final class LeiCodex {
    private static ICodexState impl;
    private LeiCodex() {}

    /** 注入图鉴状态实现。 */
    public static void set(ICodexState state) { impl = state; }

    public static Set<String> categoryFilters() { return impl.categoryFilters(); }

    public static List<String> favorites() { return impl.favorites(); }

    public static Set<String> cornerFilters() { return impl.cornerFilters(); }

    public static String[][] categories() { return impl.categories(); }

    public static String cornerKeyOf(CodexEntry e) { return impl.cornerKeyOf(e); }

    public static int cornerColorOf(String key) { return impl.cornerColorOf(key); }
}

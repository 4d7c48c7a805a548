/*
 * Identifiers for the panel's windows; LeiViewStack holds them, and its top entry is the open one.
 */
package com.brirotra.dondong.client.panel;

/**
 * 视图 = 一块活动区域，枚举 ID 即当前打开的窗。
 */
public enum LeiView {
    HUB,
    WORKSHOP,
    RECIPE,
    STORAGE,
    CODEX,
    LIST,
    CONFIG,
    CASKET,
    SCAN,
    TANK,
    CAPTURE,
    DESTROY_HISTORY,
    CLIENT_SETTINGS,
    SERVER_SETTINGS,
    TAG_EDIT,
}

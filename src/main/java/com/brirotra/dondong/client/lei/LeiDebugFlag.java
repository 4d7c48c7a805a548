/*
 * Wraps one system property name and reports it as an on/off switch, re-reading the property on
 * every call.
 */
package com.brirotra.dondong.client.lei;

/**
 * 一个调试/探针开关：读取一个系统属性（JVM 标志）。
 */
public final class LeiDebugFlag {
    private final String prop;

    public LeiDebugFlag(String prop) {
        this.prop = prop;
    }

    public boolean enabled() {
        // parseBoolean 对非 "true"（忽略大小写）的值返回 false
        return Boolean.parseBoolean(System.getProperty(prop, "false"));
    }
}

/*
 * Lists the per-slot cloud modes, each with a key used for lookup and for building translation
 * keys, and byKey maps two older keys onto current ones before searching.
 */
package com.brirotra.dondong.common.cloud;

/**
 * 云匣模式，每个槽位独立。
 */
public enum CloudMode {
    /**
     * Every constant passes true for itemList.
     */
    PICKUP("pickup", true),
    MAGNET("magnet", true),
    DESTROY("destroy", true),
    FILL("fill", true),
    RESTOCK("restock", true),
    TANK("tank", true),
    SCAN("scan", true),
    CAPTURE("capture", true),
    INTERACT("interact", true),
    FEED("feed", true);

    public final String key;
    /** true=内容为物品列表，false=内容为方块 id 列表。 */
    public final boolean itemList;

    CloudMode(String key, boolean itemList) {
        this.key = key;
        this.itemList = itemList;
    }

    /** 按语义键反查，未知键返回 null。 */
    public static CloudMode byKey(String key) {
        if (key == null) return null;
        // 旧键兼容：break → capture，harvest → interact
        if ("break".equals(key)) key = "capture";
        else if ("harvest".equals(key)) key = "interact";
        // Linear search over all constants; an unknown key gives null, as a null key does.
        for (CloudMode m : values()) {
            if (m.key.equals(key)) return m;
        }
        return null;
    }

    /**
     * Example: PICKUP gives gui.lazy_enough_items.cloud.mode.pickup.
     */
    public String labelKey() {
        return "gui.lazy_enough_items.cloud.mode." + key;
    }

    public String descKey() {
        return "gui.lazy_enough_items.cloud.mode_desc." + key;
    }
}

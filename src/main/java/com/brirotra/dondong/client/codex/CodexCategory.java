/*
 * Fixed set of codex categories, each pairing a stable string key with a label translation key and
 * an icon item. A static initializer indexes the constants by key in declaration order, so key
 * lookups and the key set always agree with the enum. Topic keywords come from the word table
 * under the same key, and the order used for keyword checks is kept separately from declaration
 * order.
 */
package com.brirotra.dondong.client.codex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * 图鉴大类注册表。增删大类只改本枚举。
 */
public enum CodexCategory {
    PROGRESS("progress", "gui.lazy_enough_items.codex.cat_progress", Items.EXPERIENCE_BOTTLE),
    BIOMES("biomes", "gui.lazy_enough_items.codex.cat_biomes", Items.OAK_SAPLING),
    STRUCTURES("structures", "gui.lazy_enough_items.codex.cat_structures", Items.STRUCTURE_BLOCK),
    CREATURES("creatures", "gui.lazy_enough_items.codex.cat_creatures", Items.OCELOT_SPAWN_EGG),
    GAMEPLAY("gameplay", "gui.lazy_enough_items.codex.cat_gameplay", Items.FISHING_ROD);

    /** 所有大类共用的卡片提示键。 */
    private static final String CARD_HINT = "gui.lazy_enough_items.codex.cat_card_hint";

    /**
     * values() builds a new array on every call, so it is cached once here. all() returns this
     * shared array, so callers must not modify it.
     */
    private static final CodexCategory[] ALL = values();
    /**
     * Holds the same five constants, reordered so creatures are checked first and progress last.
     */
    private static final CodexCategory[] TOPIC_ORDER = {CREATURES,BIOMES,STRUCTURES,GAMEPLAY,PROGRESS};
    private static final Set<String> KEYS;
    private static final Map<String, CodexCategory> BY_KEY;
    static {
        // Linked collections keep declaration order, so keys() iterates "progress" first. A
        // duplicate key would leave one set entry and map to the later constant.
        Set<String> keys = new LinkedHashSet<>();
        Map<String, CodexCategory> byKey = new LinkedHashMap<>();
        for (CodexCategory c : ALL) {
            keys.add(c.key);
            byKey.put(c.key, c);
        }
        KEYS = Collections.unmodifiableSet(keys);
        BY_KEY = Collections.unmodifiableMap(byKey);
    }

    private final String key;
    private final String labelKey;
    private final Item icon;

    CodexCategory(String key, String labelKey, Item icon) {
        this.key = key;
        this.labelKey = labelKey;
        this.icon = icon;
    }

    /** 全部注册类目(声明序)。 */
    public static CodexCategory[] all() {
        return ALL;
    }

    /** 大类 key 集合。 */
    public static Set<String> keys() {
        return KEYS;
    }

    /** key→枚举;null 或未登记返 null。 */
    public static CodexCategory of(String key) {
        return key == null ? null : BY_KEY.get(key);
    }

    /** 按关键词归类时的大类检查顺序。 */
    public static CodexCategory[] topicOrder() {
        return TOPIC_ORDER;
    }

    public String key() {
        return key;
    }

    public String labelKey() {
        return labelKey;
    }

    public Item icon() {
        return icon;
    }

    public String hintKey() {
        return CARD_HINT;
    }

    /**
     * 本大类的命名关键词(来自 {@link CodexTopicWords} 词表)。
     */
    public String[] topicKeywords() { return CodexTopicWords.keywords(key); }
}

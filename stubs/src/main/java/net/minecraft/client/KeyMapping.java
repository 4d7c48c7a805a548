// Stand-in for Minecraft's KeyMapping: a named, rebindable key with its held state and pending clicks; the static tables find mappings by key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class KeyMapping implements Comparable<KeyMapping> {
    /** Every mapping by name, in creation order. */
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    /** The mappings bound to each key (NeoForge lets several share one key). */
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.defaultKey = this.key;
        this.category = category;
        KeyMapping replaced = ALL.put(name, this);
        if (replaced != null) MAP.getOrDefault(replaced.key, new ArrayList<>()).remove(replaced);
        MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
    }

    /** A click of the key: each mapping on it counts one more click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : MAP.getOrDefault(key, List.of())) m.clickCount++;
    }

    /** The key went down or up: every mapping on it follows. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : MAP.getOrDefault(key, List.of())) m.setDown(down);
    }

    /** Releases every mapping (a screen opened). */
    public static void releaseAll() {
        for (KeyMapping m : ALL.values()) m.release();
    }

    /** Rebuilds the key table after bindings changed. */
    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping m : ALL.values()) MAP.computeIfAbsent(m.key, k -> new ArrayList<>()).add(m);
    }

    /** Consumes one pending click; true if there was one. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { isDown = down; }

    private void release() {
        clickCount = 0;
        setDown(false);
    }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    public InputConstants.Key getKey() { return key; }

    /** Binds the mapping to another key; call resetMapping() afterwards, as the game does. */
    public void setKey(InputConstants.Key key) { this.key = key; }

    public boolean isDefault() { return key.equals(defaultKey); }
    public boolean isUnbound() { return key.equals(InputConstants.UNKNOWN); }
    public boolean same(KeyMapping other) { return key.equals(other.key); }

    public boolean matches(int keyCode, int scanCode) {
        return keyCode == InputConstants.UNKNOWN.getValue()
                ? key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode
                : key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public Component getTranslatedKeyMessage() { return key.getDisplayName(); }
    public String saveString() { return key.getName(); }

    /**
     * Categories and names sort alphabetically by their keys here; Minecraft ranks categories in a
     * fixed order and sorts names by their translated text.
     */
    @Override
    public int compareTo(KeyMapping other) {
        return category.equals(other.category) ? name.compareTo(other.name) : category.compareTo(other.category);
    }
}

// Stand-in for Mojang's InputConstants: keys by type and code, their names, and the held-key state the host keeps (no GLFW window).
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class InputConstants {
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;

    /** The keyboard keys and mouse buttons held down now (there is no window to poll). */
    private static final Set<Integer> HELD_KEYS = new HashSet<>();

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == GLFW.GLFW_KEY_UNKNOWN ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /** The key with the given save name, e.g. "key.keyboard.o" or "key.mouse.left". */
    public static Key getKey(String name) {
        Key known = Key.NAME_MAP.get(name);
        if (known != null) return known;
        if (name.startsWith("key.keyboard.")) {
            String n = name.substring("key.keyboard.".length());
            for (Map.Entry<Integer, String> e : KEY_NAMES.entrySet()) if (e.getValue().equals(n)) return Type.KEYSYM.getOrCreate(e.getKey());
            if (n.equals("unknown")) return UNKNOWN;
        }
        if (name.equals("key.mouse.left")) return Type.MOUSE.getOrCreate(GLFW.GLFW_MOUSE_BUTTON_LEFT);
        if (name.equals("key.mouse.right")) return Type.MOUSE.getOrCreate(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        if (name.equals("key.mouse.middle")) return Type.MOUSE.getOrCreate(GLFW.GLFW_MOUSE_BUTTON_MIDDLE);
        // Mojang's getKey lets the NumberFormatException from a non-numeric tail escape; here it
        // is caught and the name falls through to the IllegalArgumentException below, as for
        // "scancode.x".
        try {
            for (Type t : Type.values()) {
                if (name.startsWith(t.defaultPrefix + ".")) {
                    int code = Integer.parseInt(name.substring(t.defaultPrefix.length() + 1));
                    return t.getOrCreate(t == Type.MOUSE ? code - 1 : code);
                }
            }
        } catch (NumberFormatException ignored) {
            // not a numbered key
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    /** Whether the keyboard key is held down (the window handle is not consulted). */
    public static boolean isKeyDown(long window, int key) {
        return HELD_KEYS.contains(key);
    }

    /** The host presses or releases a key. */
    public static void setKeyDown(int key, boolean down) {
        if (down) HELD_KEYS.add(key);
        else HELD_KEYS.remove(key);
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String defaultPrefix;
        private final Map<Integer, Key> map = new HashMap<>();

        Type(String defaultPrefix) { this.defaultPrefix = defaultPrefix; }

        public Key getOrCreate(int code) {
            Key k = map.get(code);
            if (k == null) {
                k = new Key(keyName(this, code), this, code);
                map.put(code, k);
            }
            return k;
        }

        private static String keyName(Type type, int code) {
            if (type == MOUSE) {
                return switch (code) {
                    case GLFW.GLFW_MOUSE_BUTTON_LEFT -> "key.mouse.left";
                    case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> "key.mouse.right";
                    case GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> "key.mouse.middle";
                    default -> "key.mouse." + (code + 1);
                };
            }
            if (type == SCANCODE) return "scancode." + code;
            String n = KEY_NAMES.get(code);
            return n != null ? "key.keyboard." + n : code == GLFW.GLFW_KEY_UNKNOWN ? "key.keyboard.unknown" : "key.keyboard." + code;
        }
    }

    /** GLFW key codes to the names Minecraft saves them under (after "key.keyboard."). */
    private static final Map<Integer, String> KEY_NAMES = new HashMap<>();

    static {
        for (int c = GLFW.GLFW_KEY_A; c <= GLFW.GLFW_KEY_Z; c++) KEY_NAMES.put(c, String.valueOf((char) ('a' + c - GLFW.GLFW_KEY_A)));
        for (int c = GLFW.GLFW_KEY_0; c <= GLFW.GLFW_KEY_9; c++) KEY_NAMES.put(c, String.valueOf(c - GLFW.GLFW_KEY_0));
        for (int c = GLFW.GLFW_KEY_F1; c <= GLFW.GLFW_KEY_F25; c++) KEY_NAMES.put(c, "f" + (c - GLFW.GLFW_KEY_F1 + 1));
        for (int c = GLFW.GLFW_KEY_KP_0; c <= GLFW.GLFW_KEY_KP_9; c++) KEY_NAMES.put(c, "keypad." + (c - GLFW.GLFW_KEY_KP_0));
        Object[][] named = {
            {GLFW.GLFW_KEY_SPACE, "space"}, {GLFW.GLFW_KEY_APOSTROPHE, "apostrophe"}, {GLFW.GLFW_KEY_COMMA, "comma"},
            {GLFW.GLFW_KEY_MINUS, "minus"}, {GLFW.GLFW_KEY_PERIOD, "period"}, {GLFW.GLFW_KEY_SLASH, "slash"},
            {GLFW.GLFW_KEY_SEMICOLON, "semicolon"}, {GLFW.GLFW_KEY_EQUAL, "equal"}, {GLFW.GLFW_KEY_LEFT_BRACKET, "left.bracket"},
            {GLFW.GLFW_KEY_BACKSLASH, "backslash"}, {GLFW.GLFW_KEY_RIGHT_BRACKET, "right.bracket"}, {GLFW.GLFW_KEY_GRAVE_ACCENT, "grave.accent"},
            {GLFW.GLFW_KEY_ESCAPE, "escape"}, {GLFW.GLFW_KEY_ENTER, "enter"}, {GLFW.GLFW_KEY_TAB, "tab"},
            {GLFW.GLFW_KEY_BACKSPACE, "backspace"}, {GLFW.GLFW_KEY_INSERT, "insert"}, {GLFW.GLFW_KEY_DELETE, "delete"},
            {GLFW.GLFW_KEY_RIGHT, "right"}, {GLFW.GLFW_KEY_LEFT, "left"}, {GLFW.GLFW_KEY_DOWN, "down"}, {GLFW.GLFW_KEY_UP, "up"},
            {GLFW.GLFW_KEY_PAGE_UP, "page.up"}, {GLFW.GLFW_KEY_PAGE_DOWN, "page.down"}, {GLFW.GLFW_KEY_HOME, "home"},
            {GLFW.GLFW_KEY_END, "end"}, {GLFW.GLFW_KEY_CAPS_LOCK, "caps.lock"}, {GLFW.GLFW_KEY_SCROLL_LOCK, "scroll.lock"},
            {GLFW.GLFW_KEY_NUM_LOCK, "num.lock"}, {GLFW.GLFW_KEY_PRINT_SCREEN, "print.screen"}, {GLFW.GLFW_KEY_PAUSE, "pause"},
            {GLFW.GLFW_KEY_KP_DECIMAL, "keypad.decimal"}, {GLFW.GLFW_KEY_KP_DIVIDE, "keypad.divide"},
            {GLFW.GLFW_KEY_KP_MULTIPLY, "keypad.multiply"}, {GLFW.GLFW_KEY_KP_SUBTRACT, "keypad.subtract"},
            {GLFW.GLFW_KEY_KP_ADD, "keypad.add"}, {GLFW.GLFW_KEY_KP_ENTER, "keypad.enter"}, {GLFW.GLFW_KEY_KP_EQUAL, "keypad.equal"},
            {GLFW.GLFW_KEY_LEFT_SHIFT, "left.shift"}, {GLFW.GLFW_KEY_LEFT_CONTROL, "left.control"}, {GLFW.GLFW_KEY_LEFT_ALT, "left.alt"},
            {GLFW.GLFW_KEY_LEFT_SUPER, "left.win"}, {GLFW.GLFW_KEY_RIGHT_SHIFT, "right.shift"}, {GLFW.GLFW_KEY_RIGHT_CONTROL, "right.control"},
            {GLFW.GLFW_KEY_RIGHT_ALT, "right.alt"}, {GLFW.GLFW_KEY_RIGHT_SUPER, "right.win"}, {GLFW.GLFW_KEY_MENU, "menu"},
        };
        for (Object[] e : named) KEY_NAMES.put((Integer) e[0], (String) e[1]);
    }

    /** Declared after the name table, which it needs. */
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    public static final class Key {
        private static final Map<String, Key> NAME_MAP = new HashMap<>();

        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
            NAME_MAP.put(name, this);
        }

        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return name; }

        /** Letters and digits show as themselves, other keys by their translated name. */
        public Component getDisplayName() {
            // Mojang's Key asks GLFW for a keyboard key's printable name on the current layout;
            // with no window here, only one-character save names show as literals, so
            // "key.keyboard.comma" shows its translated name instead.
            if (type == Type.KEYSYM && name.length() == "key.keyboard.".length() + 1) {
                return Component.literal(name.substring(name.length() - 1).toUpperCase(java.util.Locale.ROOT));
            }
            return Component.translatable(name);
        }

        @Override public boolean equals(Object o) { return o instanceof Key k && k.type == type && k.value == value; }
        @Override public int hashCode() { return type.hashCode() * 31 + value; }
        @Override public String toString() { return name; }
    }
}

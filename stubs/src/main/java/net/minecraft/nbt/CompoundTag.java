// Stand-in for Minecraft's CompoundTag: named values (strings, numbers, nested tags) written as SNBT.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag {
    public static final int TAG_BYTE = 1, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6, TAG_STRING = 8, TAG_COMPOUND = 10;

    final Map<String, Object> values = new LinkedHashMap<>();

    public boolean contains(String key) { return values.containsKey(key); }
    /**
     * Minecraft also accepts type 99 to match any numeric tag; here the stored type must equal the
     * one given exactly, so 99 never matches.
     */
    public boolean contains(String key, int type) { return values.containsKey(key) && typeOf(values.get(key)) == type; }

    public void putString(String k, String v) { values.put(k, v); }
    public void putInt(String k, int v) { values.put(k, v); }
    public void putLong(String k, long v) { values.put(k, v); }
    public void putFloat(String k, float v) { values.put(k, v); }
    public void putDouble(String k, double v) { values.put(k, v); }
    public void putBoolean(String k, boolean v) { values.put(k, (byte) (v ? 1 : 0)); }
    public void put(String k, CompoundTag v) { values.put(k, v); }

    public String getString(String k) { return values.get(k) instanceof String s ? s : ""; }
    public float getFloat(String k) { return values.get(k) instanceof Number n ? n.floatValue() : 0f; }
    public double getDouble(String k) { return values.get(k) instanceof Number n ? n.doubleValue() : 0d; }

    static int typeOf(Object v) {
        if (v instanceof Byte) return TAG_BYTE;
        if (v instanceof Integer) return TAG_INT;
        if (v instanceof Long) return TAG_LONG;
        if (v instanceof Float) return TAG_FLOAT;
        if (v instanceof Double) return TAG_DOUBLE;
        if (v instanceof String) return TAG_STRING;
        return TAG_COMPOUND;
    }

    /** SNBT, e.g. {id:"minecraft:pig",x:1.0d,Health:10.0f}. */
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(quoteKey(e.getKey())).append(':');
            Object v = e.getValue();
            if (v instanceof String s) sb.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            else if (v instanceof Byte b) sb.append(b).append('b');
            else if (v instanceof Long l) sb.append(l).append('L');
            else if (v instanceof Float f) sb.append(f).append('f');
            else if (v instanceof Double d) sb.append(d).append('d');
            else sb.append(v);
        }
        return sb.append('}').toString();
    }

    private static String quoteKey(String k) {
        return k.matches("[A-Za-z0-9._+-]+") ? k : '"' + k.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && t.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
}

/*
 * Each getter reads one key and falls back instead of throwing: strings and string lists fall back
 * to empty, and numbers and booleans to the caller's default.
 */
package com.brirotra.dondong.lei.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * JsonObject 的可选字段读取：缺字段、null 或类型不符时给默认值，从不抛异常。
 */
public final class JsonOpts {

    private JsonOpts() {
    }

    /** 取字符串字段；缺失 / null / 非原始值返回 {@code ""}（从不返回 null）。 */
    public static String optString(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return "";
        }
        // Numbers and booleans are primitives too, so 5 comes back as "5" and true as "true".
        return e.getAsString();
    }

    /** 取字符串数组字段；不是数组时返回空表，数组中非原始值的元素跳过（从不返回 null）。 */
    public static List<String> optStringList(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) {
            return out;
        }
        for (JsonElement item : e.getAsJsonArray()) {
            // A JSON null element is not a primitive and is skipped, as are nested arrays and
            // objects; numbers are kept as text.
            if (item != null && item.isJsonPrimitive()) {
                out.add(item.getAsString());
            }
        }
        return out;
    }

    /** 取整数字段；缺失或不是数值（含数字字符串解析失败）时返回 {@code def}。 */
    public static int optInt(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return def;
        }
        try {
            // A string primitive is parsed as a number: "12" gives 12, while "abc" or a boolean
            // throws and falls back to def.
            return e.getAsInt();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    /** 取布尔字段；缺失或不是 JSON 布尔值时返回 {@code def}。 */
    public static boolean optBool(JsonObject o, String key, boolean def) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return def;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        // The string "true" is not a boolean here and yields def.
        return p.isBoolean() ? p.getAsBoolean() : def;
    }
}

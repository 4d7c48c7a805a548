// Stand-in for Minecraft's GsonHelper: typed reads of JSON members with fallbacks, and parsing a JSON object.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import java.io.Reader;

public class GsonHelper {
    private GsonHelper() {}

    /**
     * Names only the kind of element, while Minecraft's GsonHelper also quotes a shortened copy of
     * the value in these messages.
     */
    private static String typeOf(JsonElement e) {
        if (e == null || e.isJsonNull()) return "null";
        if (e.isJsonArray()) return "an array";
        if (e.isJsonObject()) return "an object";
        if (e.getAsJsonPrimitive().isNumber()) return "a number";
        if (e.getAsJsonPrimitive().isBoolean()) return "a boolean";
        return "a string";
    }

    public static String getAsString(JsonObject json, String member, String fallback) {
        if (!json.has(member)) return fallback;
        JsonElement e = json.get(member);
        if (e.isJsonPrimitive()) return e.getAsString();
        throw new JsonSyntaxException("Expected " + member + " to be a string, was " + typeOf(e));
    }

    public static int getAsInt(JsonObject json, String member, int fallback) {
        if (!json.has(member)) return fallback;
        JsonElement e = json.get(member);
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsInt();
        throw new JsonSyntaxException("Expected " + member + " to be a Int, was " + typeOf(e));
    }

    public static boolean getAsBoolean(JsonObject json, String member, boolean fallback) {
        if (!json.has(member)) return fallback;
        JsonElement e = json.get(member);
        if (e.isJsonPrimitive()) return e.getAsBoolean();
        throw new JsonSyntaxException("Expected " + member + " to be a Boolean, was " + typeOf(e));
    }

    public static JsonObject getAsJsonObject(JsonObject json, String member, JsonObject fallback) {
        if (!json.has(member)) return fallback;
        JsonElement e = json.get(member);
        if (e.isJsonObject()) return e.getAsJsonObject();
        throw new JsonSyntaxException("Expected " + member + " to be a JsonObject, was " + typeOf(e));
    }

    public static JsonArray getAsJsonArray(JsonObject json, String member, JsonArray fallback) {
        if (!json.has(member)) return fallback;
        JsonElement e = json.get(member);
        if (e.isJsonArray()) return e.getAsJsonArray();
        throw new JsonSyntaxException("Expected " + member + " to be a JsonArray, was " + typeOf(e));
    }

    /** Reads one JSON object from the reader. */
    public static JsonObject parse(Reader reader) {
        // JsonParser.parseReader reads leniently, so this stub accepts some malformed JSON that
        // Minecraft's strict parse rejects.
        JsonElement e = JsonParser.parseReader(reader);
        if (!e.isJsonObject()) throw new JsonParseException("JSON data was null or empty");
        return e.getAsJsonObject();
    }
}

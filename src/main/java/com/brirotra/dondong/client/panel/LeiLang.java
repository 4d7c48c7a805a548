package com.brirotra.dondong.client.panel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.lei.query.LeiPrefixAliases;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.GsonHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** En/zh lang-file reader and small translation helpers. */
public final class LeiLang {
    // Lazily loaded en/zh tables, dropped when the language changes.
    private static Map<String, String> enMap;
    private static Map<String, String> zhMap;
    // The Language instance the caches were loaded against; a different
    // instance means the language changed.
    private static Object boundLanguage;
    private static final Logger LOGGER = LoggerFactory.getLogger("LEI");

    private LeiLang() {
    }

    private static Map<String, String> load(String code) {
        Map<String, String> map = new HashMap<String, String>();
        // Best-effort: a failure leaves the table partly or fully empty.
        try {
            Minecraft mc = Minecraft.getInstance();
            ResourceManager rm = mc.getResourceManager();
            for (String ns : rm.getNamespaces()) {
                ResourceLocation rl = ResourceLocation.fromNamespaceAndPath(ns, "lang/" + code + ".json");
                // Every stacked copy of the file is read, and a key found in a later resource
                // overwrites the earlier value.
                for (Resource res : rm.getResourceStack(rl)) {
                    try (InputStream is = res.open()) {
                        JsonObject obj = GsonHelper.parse(
                                new InputStreamReader(is, StandardCharsets.UTF_8));
                        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                            // Nested objects and arrays are skipped; only string-like values are
                            // kept.
                            if (e.getValue().isJsonPrimitive()) {
                                map.put(e.getKey(), e.getValue().getAsString());
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.warn("[LEI] lang entry parse failed ns={} lang={}", ns, code, e);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[LEI] lang table load failed, empty table returned lang={}", code, e);
        }
        // An empty result is cached like any other, so it is not reloaded until the language
        // instance changes or invalidate runs.
        if (map.isEmpty()) {
            LeiDiag.info("[LEI] lang table empty lang={}", code);
        }
        return map;
    }

    /** Drop the cached translation maps so the next read reloads them. */
    public static void invalidate() {
        enMap = null;
        zhMap = null;
        boundLanguage = null;
    }

    /**
     * Drop the caches when the active {@link Language} instance differs from the
     * one they were loaded against. Runs on every table read; a failure to read
     * the instance clears the caches.
     */
    private static void bindLanguage() {
        Object cur;
        try {
            cur = Language.getInstance();
        } catch (Throwable t) {
            LOGGER.warn("[LEI降级] 语言实例读取失败（清空翻译缓存，按语言未加载处理）", t);
            // boundLanguage is cleared too, so the next successful read rebinds and reloads.
            invalidate();
            return;
        }
        // This is an identity comparison. Reloading resources yields a new instance, and that is
        // what drops the caches.
        if (cur != boundLanguage) {
            enMap = null;
            zhMap = null;
            boundLanguage = cur;
        }
    }

    private static Map<String, String> en() {
        bindLanguage();
        if (enMap == null) {
            enMap = load("en_us");
        }
        return enMap;
    }

    private static Map<String, String> zh() {
        bindLanguage();
        if (zhMap == null) {
            zhMap = load("zh_cn");
        }
        return zhMap;
    }

    /** Code of the selected client language, "en_us" when unknown. */
    public static String langCode() {
        LanguageManager lm = Minecraft.getInstance().getLanguageManager();
        if (lm == null) {
            return "en_us";
        }
        String cur = lm.getSelected();
        // A null or empty selection falls back to "en_us".
        return cur == null || cur.isEmpty() ? "en_us" : cur;
    }

    /** Whether the current client language is Chinese (zh_*). */
    public static boolean isChinese() {
        return langCode().toLowerCase(java.util.Locale.ROOT).startsWith("zh");
    }

    public static boolean hasCjk(String s) {
        return LeiPrefixAliases.hasCjk(s);
    }

    /**
     * The text of the same key in the other language (en when the client is
     * Chinese, zh otherwise). Returns null when the key is absent there.
     */
    public static String otherName(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        // The lookup is always in the opposite language of the client, never the current one.
        return (isChinese() ? en() : zh()).get(key);
    }

    /**
     * The current-language text of a lang key. Vanilla
     * {@link Language#getOrDefault} returns the key itself when unresolved; that
     * and an empty text map to {@code null}.
     */
    public static String getOrNull(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        try {
            Language language = Language.getInstance();
            String v = language == null ? null : language.getOrDefault(key);
            // An empty text is treated the same as an unresolved key.
            return v == null || v.isEmpty() || v.equals(key) ? null : v;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Current-language text, or {@code fallback} when unresolved. */
    public static String getOr(String key, String fallback) {
        String v = getOrNull(key);
        return v == null ? fallback : v;
    }

    /**
     * Returns {@code key} when {@link I18n#exists} reports a translation for it,
     * otherwise null; errors count as absent.
     */
    public static String keyOrNull(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        try {
            return I18n.exists(key) ? key : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Derive a readable name from a raw id token: strip a {@code namespace:}
     * prefix, optionally keep only the last {@code /} segment, then title-case
     * the {@code _}/{@code -}/{@code /} separated words ("iron_sword" ->
     * "Iron Sword", "minecraft:oak_log" -> "Oak Log").
     */
    public static String prettifyToken(String token, boolean lastSegmentOnly) {
        if (token == null || token.isEmpty()) {
            return "";
        }
        String s = token;
        // The last colon is used, so in "a:b:c" only "c" is kept.
        int colon = s.lastIndexOf(':');
        if (colon >= 0) {
            s = s.substring(colon + 1);
        }
        if (lastSegmentOnly) {
            int slash = s.lastIndexOf('/');
            if (slash >= 0) {
                s = s.substring(slash + 1);
            }
        }
        StringBuilder sb = new StringBuilder();
        // Runs of separators collapse, and a leading separator yields an empty word, which is
        // skipped.
        for (String w : s.trim().split("[_\\-/]+")) {
            if (w.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Only the first letter is changed: "IRON" stays "IRON", and "iron" becomes "Iron".
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    /** {@link #prettifyToken(String, boolean)} keeping the full path. */
    public static String prettifyToken(String token) {
        return prettifyToken(token, false);
    }

    /**
     * Split a translated tip string into tooltip lines at newlines and at
     * " · " separators; blank parts are dropped, the rest trimmed.
     */
    public static List<String> tipLines(String key, Object... args) {
        List<String> out = new ArrayList<String>();
        String text = I18n.get(key, args);
        for (String block : text.split("\n")) {
            // The separator needs its surrounding spaces; a bare "·" does not split.
            for (String part : block.split(" · ")) {
                if (!part.isBlank()) {
                    out.add(part.trim());
                }
            }
        }
        return out;
    }
}

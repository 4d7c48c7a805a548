/*
 * Turns a "lei:" tag into display text. It tries a dictionary name in the current language, then
 * the English name, then a language-file entry, and returns "" when none exists.
 */
package com.brirotra.dondong.client.panel;

public final class LeiTagLabels {

    private LeiTagLabels() {
    }

    public static String labelOf(String tag) {
        if (tag == null || tag.isBlank()) return "";
        String fromDict = dictionaryName(tag);
        if (!fromDict.isEmpty()) return fromDict;
        return langName(tag);
    }

    private static String dictionaryName(String tag) {
        // Any failure while reading the dictionary counts as no entry, so the lookup falls through
        // to the language file.
        try {
            var e = com.brirotra.dondong.client.lei.LeiDictionaryLoader.effective().entry(tag);
            if (e == null || e.names() == null) return "";
            String n = e.names().get(LeiLang.langCode());
            if (n == null || n.isBlank()) n = e.names().get("en_us");
            return n == null ? "" : n;
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String langName(String tag) {
        String key = langKey(tag);
        if (key == null) return "";
        String hit = LeiLang.getOrNull(key);
        return hit == null || hit.isBlank() ? "" : hit;
    }

    /**
     * Maps "lei:kind/a/b" to "lei.tag.kind.a.b"; returns null for other prefixes or an empty kind.
     */
    public static String langKey(String tag) {
        if (tag == null || !tag.startsWith("lei:")) return null;
        String rest = tag.substring(4);
        int slash = rest.indexOf('/');
        if (slash <= 0) return null;
        return "lei.tag." + rest.substring(0, slash)
                + "." + rest.substring(slash + 1).replace('/', '.');
    }
}

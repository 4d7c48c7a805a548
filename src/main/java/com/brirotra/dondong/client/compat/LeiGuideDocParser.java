/*
 * Plain-text helpers that turn guide markdown into the fields LeiAgeratumCompat stores, and build
 * the command that opens a document. parse reads a leading front-matter block between --- lines
 * into a flat map from dotted keys to strings or string lists. title, itemValues and stringValue
 * read that map, and bindingItemId reduces an item entry to a bare id.
 */
package com.brirotra.dondong.client.compat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LeiGuideDocParser
{
    static String command(String namespace, String fileArgument)
    {
        // With no argument the namespace's root opens; otherwise backslashes and quotes are
        // escaped and the argument is quoted, e.g. ("mymod", "guide/intro") gives ageratum mymod
        // "guide/intro".
        if (fileArgument == null || fileArgument.isEmpty()) return "ageratum " + namespace;
        String quoted = fileArgument.replace("\\", "\\\\").replace("\"", "\\\"");
        return "ageratum " + namespace + " \"" + quoted + "\"";
    }

    /** Reads a simple front-matter block; indented keys are joined to their parent with a dot. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parse(String text)
    {
        Map<String, Object> fm = new HashMap<>();
        if (text == null || text.isEmpty()) return fm;
        String[] lines = text.split("\n", -1);
        int i = 0;
        while (i < lines.length && lines[i].trim().isEmpty()) i++;
        // Only a block whose first non-blank line is --- counts; otherwise the map stays empty.
        if (i >= lines.length || !lines[i].trim().equals("---")) return fm;
        // Key of the last line that had no value; it collects following "- " items and prefixes
        // following indented keys.
        String container = null;
        i++;
        while (i < lines.length)
        {
            String raw = lines[i];
            String t = raw.trim();
            // Closing marker; a block that is never closed is read to the end of the text.
            if (t.equals("---")) break;
            if (t.isEmpty()) { i++; continue; }
            boolean nested = raw.startsWith(" ") || raw.startsWith("\t");
            if (t.startsWith("- "))
            {
                String v = unquote(t.substring(2).trim());
                // List items that come before any container key, and empty items, are dropped.
                if (container != null && !v.isEmpty()) ((List<String>) fm.computeIfAbsent(container, k -> new ArrayList<String>())).add(v);
            }
            else
            {
                int c = t.indexOf(':');
                // Lines with no colon, or a colon at position 0, are ignored.
                if (c > 0)
                {
                    String key = t.substring(0, c).trim();
                    String val = unquote(t.substring(c + 1).trim());
                    // Example: "navigation:" then "  title: Intro" stores navigation.title =
                    // Intro, the key collect reads; a valueless indented key extends the
                    // container, so "a:" then "  b:" makes "a.b".
                    if (val.isEmpty()) container = nested && container != null ? container + "." + key : key;
                    else
                    {
                        fm.put(nested && container != null ? container + "." + key : key, val);
                        // A top-level key with a value ends the container, while an indented one
                        // keeps it so its siblings still get the prefix.
                        container = nested && container != null ? container : null;
                    }
                }
            }
            i++;
        }
        return fm;
    }

    /**
     * Tries a non-empty front-matter title, then the first "# " heading, then the last path
     * segment with underscores as spaces: "machines/hydraulic_press" gives "hydraulic press".
     */
    static String title(String text, Map<String, Object> fm, String path)
    {
        String fmTitle = stringValue(fm.get("title"));
        if (fmTitle != null && !fmTitle.isEmpty()) return fmTitle;

        for (String line : text.split("\n", -1)) {
            String t = line.trim();
            if (t.startsWith("# "))
            {
                String h = t.substring(2).trim();
                if (!h.isEmpty()) return h;
            }
            // Scanning stops at the first code fence, so no heading after it is used.
            if (t.startsWith("```")) break;
        }

        int i = path.lastIndexOf('/');
        return path.substring(i < 0 ? 0 : i + 1).replace('_', ' ');
    }

    /**
     * Gathers the items list first, then a single item_id, skipping empty and non-string values.
     */
    static List<String> itemValues(Map<String, Object> fm)
    {
        List<String> out = new ArrayList<>();
        Object list = fm.get("items");

        if (list instanceof List<?> values)
        {
            for (Object o : values)
            {
                if (o instanceof String s && !s.isEmpty()) out.add(s);
            }
        }

        String single = stringValue(fm.get("item_id"));
        if (single != null && !single.isEmpty()) out.add(single);
        return out;
    }

    /**
     * Cuts at the earliest { or [, so " minecraft:stone[x] " gives "minecraft:stone"; an empty
     * result becomes null.
     */
    static String bindingItemId(String raw)
    {
        if (raw == null || raw.isEmpty()) return null;
        String s = raw.trim();
        int cut = s.length();
        int brace = s.indexOf('{');
        int bracket = s.indexOf('[');
        if (brace >= 0) cut = Math.min(cut, brace);
        if (bracket >= 0) cut = Math.min(cut, bracket);
        String id = s.substring(0, cut).trim();
        return id.isEmpty() ? null : id;
    }

    static String stringValue(Object o)
    {
        return o instanceof String s ? s : null;
    }

    private static String unquote(String s)
    {
        if (s.length() >= 2)
        {
            char first = s.charAt(0);
            char last = s.charAt(s.length() - 1);
            // Strips one pair of matching outer quotes, so 'a' gives a; a single quote character
            // alone is kept.
            if (first == '"' && last == '"' || first == '\'' && last == '\'') return s.substring(1, s.length() - 1);
        }
        return s;
    }

    private LeiGuideDocParser()
    {
    }
}

package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.panel.LeiHudModules;
import com.brirotra.dondong.client.panel.LeiSearch;
import com.brirotra.dondong.client.panel.LeiSearchIndex;
import com.brirotra.dondong.common.cloud.CloudMode;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/**
 * Issue 11: every translation key of this mod that the code names has an entry in the shipped en_us.json.
 * Read from the sources (comments left out): the literal keys, the literal suffixes added to a key-prefix
 * constant ({@code K + "export"}), and the doc rows of LeiSearch; the other composed keys come from the
 * code's own fixed sets. Open-ended families with a fallback (recipe kinds, parts, tags) are not checked.
 */
class LangCoverageTest {
    /**
     * May match nothing, so a bare family name or prefix literal also matches; addKey drops the
     * ones ending in '.' or '_'.
     */
    private static final String KEY_CHARS = "[A-Za-z0-9_.]*";
    /**
     * Only whole string literals starting with one of the mod's key families count.
     */
    private static final Pattern LITERAL = Pattern.compile("\"((?:gui\\.lazy_enough_items|lazy_enough_items\\.configuration"
            + "|key\\.lazy_enough_items|key\\.categories\\.lazy_enough_items|leirecipe|lei\\.axis)" + KEY_CHARS + ")\"");
    // A local or constant holding a key prefix, e.g. K = "gui.lazy_enough_items.workshop.tags."
    private static final Pattern PREFIX = Pattern.compile("\\b(\\w+)\\s*=\\s*\"(gui\\.lazy_enough_items\\." + KEY_CHARS + "[._])\"");
    // LeiSearch's doc rows name their keys without "gui.lazy_enough_items." (kdoc adds it).
    private static final Pattern DOC_ROW = Pattern.compile("addLine\\(out, lang, DOC_KIND_\\w+, \"([a-z_.]+)\"\\)");
    private static final Pattern STRING = Pattern.compile("\"([^\"]*)\"");

    @Test
    void everyKeyTheCodeUsesHasAnEnglishEntry() throws IOException {
        JsonObject en;
        try (InputStream in = LangCoverageTest.class.getResourceAsStream("/assets/lazy_enough_items/lang/en_us.json")) {
            assertNotNull(in, "en_us.json is not on the classpath");
            en = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        Set<String> used = new TreeSet<>();
        // Relative path, so the test must run from the project root.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path f : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                // Comments are blanked first, so keys named only in comments or commented-out code
                // are not required.
                String src = stripComments(Files.readString(f));
                Matcher m = LITERAL.matcher(src);
                while (m.find()) addKey(used, m.group(1));
                Matcher d = DOC_ROW.matcher(src);
                while (d.find()) used.add("gui.lazy_enough_items." + d.group(1));
                Matcher p = PREFIX.matcher(src);
                while (p.find()) {
                    // Every "NAME +" in the file counts, not only those in the constant's scope,
                    // so a same-named local elsewhere adds its suffixes too.
                    Matcher use = Pattern.compile("\\b" + p.group(1) + "\\s*\\+\\s*").matcher(src);
                    while (use.find()) for (String suffix : suffixesAt(src, use.end())) addKey(used, p.group(2) + suffix);
                }
            }
        }
        // Composed keys, from the fixed sets the code builds them from.
        for (CloudMode mode : CloudMode.values()) { used.add(mode.labelKey()); used.add(mode.descKey()); }
        for (LeiHudModules.Anchor a : LeiHudModules.Anchor.values()) used.add(a.langKey());
        for (LeiHudModules.Mod mod : LeiHudModules.Mod.values()) used.add(mod.langKey());
        for (String k : LeiSearchIndex.FILTER_KEYS) used.add("gui.lazy_enough_items.lei.dim_" + k + "_tip");
        for (String k : LeiSearchIndex.COLORS) used.add("gui.lazy_enough_items.lei.color." + k);
        for (String k : LeiSearchIndex.FURNACE_KINDS) used.add("gui.lazy_enough_items.lei.recipe_furnace_" + k);
        // In each syntax row, columns 0, 3 and 4 hold key suffixes; the other columns are not
        // checked.
        for (String[] row : LeiSearch.SYNTAX_KEYS) for (int i : new int[] {0, 3, 4}) used.add("gui.lazy_enough_items." + row[i]);

        List<String> missing = new ArrayList<>();
        for (String k : used) if (!en.has(k)) missing.add(k);
        System.out.println("LangCoverageTest: " + used.size() + " keys used, " + en.size() + " entries, missing "
                + missing.size() + ": " + missing);
        assertTrue(missing.isEmpty(), "keys missing from en_us.json: " + missing);
    }

    /** A key only counts when it is complete; one ending in '.' or '_' is a prefix built on further. */
    private static void addKey(Set<String> used, String key) {
        if (!key.endsWith(".") && !key.endsWith("_")) used.add(key);
    }

    /** The literal added at {@code at}: one string, or every string of a parenthesised choice ({@code (c ? "a" : "b")}). */
    private static List<String> suffixesAt(String src, int at) {
        List<String> out = new ArrayList<>();
        // A "+" at the very end of the source has no literal after it.
        if (at >= src.length()) return out;
        int end;
        if (src.charAt(at) == '"') {
            end = src.indexOf('"', at + 1) + 1;
        } else if (src.charAt(at) == '(') {
            int depth = 0;
            for (end = at; end < src.length(); end++) {
                if (src.charAt(end) == '(') depth++;
                else if (src.charAt(end) == ')' && --depth == 0) break;
            }
        } else {
            return out;
        }
        Matcher s = STRING.matcher(src.substring(at, end));
        while (s.find()) if (!s.group(1).isEmpty()) out.add(s.group(1));
        // A literal followed by more concatenation ("part_" + name) is a prefix, not a key.
        if (src.charAt(at) == '"' && src.substring(end).stripLeading().startsWith("+")) out.clear();
        return out;
    }

    /** Blanks out // and block comments; string and char literals are kept as they are. */
    private static String stripComments(String src) {
        StringBuilder out = new StringBuilder(src.length());
        int i = 0, n = src.length();
        while (i < n) {
            char c = src.charAt(i);
            if (c == '/' && i + 1 < n && (src.charAt(i + 1) == '/' || src.charAt(i + 1) == '*')) {
                boolean line = src.charAt(i + 1) == '/';
                // A line comment stops before its newline, which is kept. An unterminated block
                // comment runs to the end of the source.
                int end = line ? src.indexOf('\n', i) : src.indexOf("*/", i + 2);
                i = end < 0 ? n : line ? end : end + 2;
                // A single space keeps the tokens on either side of the comment apart.
                out.append(' ');
            } else if (c == '"' || c == '\'') {
                int j = i + 1;
                while (j < n && src.charAt(j) != c) j += src.charAt(j) == '\\' ? 2 : 1;
                // Math.min stops an unterminated literal at the end of the source.
                out.append(src, i, Math.min(n, j + 1));
                i = j + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}

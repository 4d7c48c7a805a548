// Stand-in for Minecraft's Language: the loaded lang JSON (every assets/<ns>/lang/<code>.json on the classpath, or in the client's resources).
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one global table, filled on first use from en_us or by either load call, which lays the
 * chosen language over en_us.
 */
public class Language {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private static Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) { this.table = table; }

    public static synchronized Language getInstance() {
        if (instance == null) load("en_us");
        return instance;
    }

    /** Loads the given language code from every namespace on the classpath, over en_us as the game does. */
    public static synchronized void load(String code) {
        Map<String, String> m = new HashMap<>();
        if (!"en_us".equals(code)) readInto("en_us", m);
        readInto(code, m);
        instance = new Language(m);
    }

    /** Loads the language as the client does: lang/<code>.json of every namespace in the resources (later packs on top), over en_us. */
    public static synchronized void load(net.minecraft.server.packs.resources.ResourceManager resources, String code) {
        Map<String, String> m = new HashMap<>();
        for (String c : "en_us".equals(code) ? java.util.List.of(code) : java.util.List.of("en_us", code)) {
            for (String ns : resources.getNamespaces()) {
                for (var r : resources.getResourceStack(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(ns, "lang/" + c + ".json"))) {
                    try (var in = r.openAsReader()) {
                        JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> m.put(e.getKey(), e.getValue().getAsString()));
                    } catch (Exception e) {
                        throw new IllegalStateException("language load failed: " + r, e);
                    }
                }
            }
        }
        instance = new Language(m);
    }

    private static void readInto(String code, Map<String, String> m) {
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                // Only directory roots on the classpath are read and lang files inside jars are
                // skipped, so a jar-only classpath gives an empty table, unlike the game.
                if (!"file".equals(root.getProtocol())) continue;
                java.io.File[] nss = new java.io.File(root.toURI()).listFiles();
                if (nss == null) continue;
                for (java.io.File ns : nss) {
                    java.io.File f = new java.io.File(ns, "lang/" + code + ".json");
                    if (!f.isFile()) continue;
                    try (var r = new InputStreamReader(new java.io.FileInputStream(f), StandardCharsets.UTF_8)) {
                        JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                        o.entrySet().forEach(e -> m.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("language load failed", e);
        }
    }

    public boolean has(String key) { return table.containsKey(key); }
    public String getOrDefault(String key) { return table.getOrDefault(key, key); }

    /** Fills %s, %d and %n$s placeholders as Minecraft's translation does. */
    public static String format(String pattern, Object[] args) {
        Matcher m = ARG.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String rep;
            if ("%".equals(m.group(2))) rep = "%";
            else {
                int idx = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index past the arguments becomes an empty string here, where Minecraft's
                // translation treats it as a format error.
                rep = idx >= 0 && idx < args.length ? String.valueOf(args[idx]) : "";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}

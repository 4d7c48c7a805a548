package com.brirotra.dondong.lei.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirotra.dondong.common.io.LeiJsonIo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * {@link MetaEntry} 的 JSON 读写。
 * <p>
 * 读入：接受单对象（单条）、数组（多条）或带 {@code entries} 数组的对象。
 * 写出：{@link #toDocument(Collection, int)} 写出 {@code {formatVersion, entries:[...]}} 文档。
 */
public final class MetaJson {

    /** 一次解析的结果：条目本身与「是否声明覆盖」。 */
    public record ParsedEntry(MetaEntry entry, boolean replace) {}

    /** {@link #parseDocument(String)} 的汇总结果：成功解析的条目 + 人类可读的问题列表。 */
    public record ParseReport(List<ParsedEntry> entries, List<String> problems) {
        public boolean hasProblems() {
            return !problems.isEmpty();
        }
    }

    private MetaJson() {
    }

    // ---------- Deserialize ----------

    /**
     * 把单条 JSON 解析为 {@link ParsedEntry}（含 {@code replace} 标志）。
     * 缺合法的 {@code target}/{@code id} 时返回 {@code null}。
     */
    public static ParsedEntry parseEntry(JsonObject o) {
        if (o == null) {
            return null;
        }
        ItemRef ref = parseTarget(o);
        if (ref == null) {
            return null;
        }
        MetaEntryBuilder b = new MetaEntryBuilder(ref);
        // Going through merge drops duplicate groups, obtain hints and requires lines, records the
        // source as OTHER, and raises schema to at least CURRENT_SCHEMA, so a JSON schema of 0
        // comes out as 1.
        b.merge(new MetaEntry(
            ref,
            JsonOpts.optString(o, "name_key"),
            JsonOpts.optString(o, "name"),
            descOf(o),
            optStringSet(o, "tags"),
            optAttrs(o, "attrs"),
            JsonOpts.optStringList(o, "groups"),
            JsonOpts.optStringList(o, "obtain"),
            JsonOpts.optStringList(o, "requires"),
            JsonOpts.optInt(o, "schema", MetaEntry.CURRENT_SCHEMA),
            Set.of()
        ), MetaEntry.SourceKind.OTHER);
        // replace does not change the entry; it is only handed back to the caller next to it.
        return new ParsedEntry(b.build(), JsonOpts.optBool(o, "replace", false));
    }

    /** 字符串版本：解析成功返回 {@link ParsedEntry}，损坏返回 {@code null}。 */
    public static ParsedEntry parseEntry(String json) {
        if (json == null || json.isBlank()) {
            return null;
        }
        // Malformed JSON and a top level that is not an object both come back as null.
        try {
            JsonElement e = JsonParser.parseString(json);
            if (!e.isJsonObject()) {
                return null;
            }
            return parseEntry(e.getAsJsonObject());
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * 解析整份 JSON 内容（单对象 / 单数组 / entries 数组都接受）。
     * <p>
     * 与 {@link #parseEntry(String)} 单条语义不同：单条不可解析只返回 {@code null}，而
     * 整份文档会把「格式整体不可读」、「某项缺 target」这类问题<b>逐条汇总</b>回去。
     *
     * @param json 整份内容的原始文本
     * @return 成功条目 + 问题清单；文档本身不合法时条目为空、问题为唯一一条
     */
    public static ParseReport parseDocument(String json) {
        List<ParsedEntry> out = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        if (json == null || json.isBlank()) {
            problems.add("内容为空");
            return new ParseReport(out, problems);
        }
        JsonElement root;
        try {
            root = JsonParser.parseString(json);
        } catch (RuntimeException e) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", e.toString());
            problems.add("JSON 语法错误: " + e.getMessage());
            return new ParseReport(out, problems);
        }
        if (root.isJsonObject()) {
            JsonObject o = root.getAsJsonObject();
            // An object counts as a wrapper only when entries is an array; if entries has any
            // other type, the object is parsed as a single entry instead.
            if (o.has("entries") && o.get("entries").isJsonArray()) {
                parseArray(o.getAsJsonArray("entries"), out, problems);
            } else {
                ParsedEntry e = parseEntry(o);
                if (e == null) {
                    problems.add("条目缺少合法的 target");
                } else {
                    out.add(e);
                }
            }
        } else if (root.isJsonArray()) {
            parseArray(root.getAsJsonArray(), out, problems);
        } else {
            // A primitive or JSON null at the top level, such as 42, yields no entries and a
            // single problem.
            problems.add("顶层既不是对象也不是数组");
        }
        return new ParseReport(out, problems);
    }

    private static void parseArray(JsonArray arr, List<ParsedEntry> out, List<String> problems) {
        // Counting starts at 1, so messages use human positions: the first bad element is item 1.
        int i = 0;
        for (JsonElement e : arr) {
            i++;
            // Non-object elements, including JSON null, are reported and skipped without stopping
            // the rest of the array.
            if (e == null || !e.isJsonObject()) {
                problems.add("第 " + i + " 项不是对象，已跳过");
                continue;
            }
            ParsedEntry p = parseEntry(e.getAsJsonObject());
            if (p == null) {
                problems.add("第 " + i + " 项缺少合法的 target，已跳过");
                continue;
            }
            out.add(p);
        }
    }

    /** 读取 {@code lei:desc}，为空时回退到 {@code desc}。 */
    private static List<String> descOf(JsonObject o) {
        // lei:desc wins only when non-empty; an empty lei:desc array falls back to desc.
        List<String> canonical = JsonOpts.optStringList(o, "lei:desc");
        return canonical.isEmpty()
            ? JsonOpts.optStringList(o, "desc")
            : canonical;
    }

    private static ItemRef parseTarget(JsonObject o) {
        // id is read only when target yields an empty string, so target wins when both are
        // present.
        String raw = JsonOpts.optString(o, "target");
        if (raw.isEmpty()) {
            raw = JsonOpts.optString(o, "id");
        }
        // ItemRef.parse does the validation, so an unknown type or a blank path makes the whole
        // entry unparseable.
        return ItemRef.parse(raw);
    }

    // ---------- Serialize ----------

    /** 把 {@link MetaEntry} 序列化为单条 JSON（无 {@code entries} 包装）。 */
    public static JsonObject toJson(MetaEntry e) {
        JsonObject o = new JsonObject();
        // schema and target are always written; target uses key(), so components follow '#'.
        o.addProperty("schema", e.schema());
        o.addProperty("target", e.ref().key());
        if (!e.nameKey().isEmpty()) {
            o.addProperty("name_key", e.nameKey());
        }
        if (!e.name().isEmpty()) {
            o.addProperty("name", e.name());
        }
        if (!e.desc().isEmpty()) {
            JsonArray a = new JsonArray();
            e.desc().forEach(a::add);
            o.add("lei:desc", a);
        }
        if (!e.tags().isEmpty()) {
            JsonArray a = new JsonArray();
            // Tags are written sorted, so output does not depend on set order; the other lists
            // keep their stored order.
            e.tags().stream().sorted().forEach(a::add);
            o.add("tags", a);
        }
        if (!e.attrs().isEmpty()) {
            JsonObject a = new JsonObject();
            // Each value is written as its JSON scalar, and NUMBER and BOOL read back as the same
            // kinds. A TEXT value that looks numeric, such as "12", reads back as NUMBER, because
            // AttrValue.parse checks strings for digits.
            e.attrs().forEach((k, v) -> a.add(k, LeiJsonIo.GSON_COMPACT.toJsonTree(v.toJsonScalar())));
            o.add("attrs", a);
        }
        if (!e.groups().isEmpty()) {
            JsonArray a = new JsonArray();
            e.groups().forEach(a::add);
            o.add("groups", a);
        }
        if (!e.obtainHints().isEmpty()) {
            JsonArray a = new JsonArray();
            e.obtainHints().forEach(a::add);
            o.add("obtain", a);
        }
        if (!e.prerequisites().isEmpty()) {
            JsonArray a = new JsonArray();
            e.prerequisites().forEach(a::add);
            o.add("requires", a);
        }
        return o;
    }

    /** 把多条条目序列化为 {@code {formatVersion, entries:[...]}} 文档。 */
    public static String toDocument(Collection<MetaEntry> entries, int formatVersion) {
        JsonObject root = new JsonObject();
        root.addProperty("formatVersion", formatVersion);
        JsonArray arr = new JsonArray();
        List<MetaEntry> sorted = new ArrayList<>(entries);
        // Sorting a copy by ref key keeps document order independent of the caller's collection,
        // which is left unsorted.
        sorted.sort(Comparator.comparing(e -> e.ref().key()));
        for (MetaEntry e : sorted) {
            arr.add(toJson(e));
        }
        root.add("entries", arr);
        return LeiJsonIo.GSON.toJson(root);
    }

    /** 单条 JSON 紧凑序列化。 */
    public static String toCompactJson(MetaEntry e) {
        return LeiJsonIo.GSON_COMPACT.toJson(toJson(e));
    }

    // ---------- Helpers ----------

    private static Set<String> optStringSet(JsonObject o, String key) {
        // Duplicate tags in the JSON array collapse here, keeping first-occurrence order.
        Set<String> out = new LinkedHashSet<>(JsonOpts.optStringList(o, key));
        return out;
    }

    private static Map<String, AttrValue> optAttrs(JsonObject o, String key) {
        Map<String, AttrValue> out = new LinkedHashMap<>();
        // A runtime error anywhere in the loop is logged and ends reading; attributes collected
        // before it are still returned.
        try {
            JsonElement e = o.get(key);
            if (e == null || !e.isJsonObject()) {
                return out;
            }
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                JsonElement v = en.getValue();
                // Attributes set to JSON null are skipped and do not appear in the entry.
                if (v == null || v.isJsonNull()) {
                    continue;
                }
                Object raw;
                if (v.isJsonPrimitive()) {
                    raw = primitive(v);
                } else {
                    raw = v.getAsString();
                }
                AttrValue av = AttrValue.parse(raw);
                if (av != null) {
                    out.put(en.getKey(), av);
                }
            }
        } catch (RuntimeException ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
        return out;
    }

    private static Object primitive(JsonElement v) {
        try {
            // Booleans and numbers keep their JSON type, so AttrValue.parse gives BOOL and NUMBER.
            // String primitives go through its numeric check instead.
            if (v.getAsJsonPrimitive().isBoolean()) {
                return v.getAsBoolean();
            }
            if (v.getAsJsonPrimitive().isNumber()) {
                return v.getAsDouble();
            }
            return v.getAsString();
        } catch (RuntimeException e) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", e.toString());
            return v.getAsString();
        }
    }
}

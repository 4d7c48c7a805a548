/*
 * Holds the player's own item metadata in memory, persists it as a JSON document in the config
 * folder, and supports export, import and exposure as a metadata source. Every method that touches
 * the map synchronizes on the class; each change bumps REVISION and saves at once, and save skips
 * the write when the serialized text matches LAST_WRITTEN. importJson parses into a staging map
 * and builds the next map before committing, so a failed import leaves the stored entries
 * untouched. asSource hands a snapshot of the entries to a sink with their tags removed.
 */
package com.brirotra.dondong.client.lei;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.io.LeiJsonIo;
import com.brirotra.dondong.lei.data.AttrValue;
import com.brirotra.dondong.lei.data.ItemRef;
import com.brirotra.dondong.lei.data.MetaEntry;
import com.brirotra.dondong.lei.data.MetaEntryBuilder;
import com.brirotra.dondong.lei.data.MetaJson;
import com.brirotra.dondong.lei.source.MetaSink;
import com.brirotra.dondong.lei.source.MetaSource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.LoggerFactory;

public final class LeiPlayerMetaStore {

  private static final Path FILE =
      FMLPaths.CONFIGDIR.get().resolve("lazy_enough_items").resolve("meta_player.json");

  /**
   * Insertion-ordered, so the saved document follows the order in which entries were loaded or
   * first added.
   */
  private static final Map<ItemRef, MetaEntry> PLAYER_ENTRIES = new LinkedHashMap<>();

  /**
   * Volatile so revision() can be read without the class lock; callers compare values to detect
   * that the entries changed.
   */
  private static volatile long REVISION = 0L;

  /**
   * The document text last loaded or successfully written; a failed write leaves it unchanged, so
   * the next save tries again.
   */
  private static String LAST_WRITTEN = null;

  private LeiPlayerMetaStore() {
  }

  public static synchronized void load() {
    PLAYER_ENTRIES.clear();
    // Bumped even when the file is missing, since clearing already changed the contents.
    REVISION++;
    String json = LeiJsonIo.read(FILE);
    if (json == null) {
      // A missing file starts an empty store, and recording its serialized form keeps an immediate
      // save from creating a file with no entries.
      LAST_WRITTEN = MetaJson.toDocument(PLAYER_ENTRIES.values(), 1);
      return;
    }
    MetaJson.ParseReport rep = MetaJson.parseDocument(json);
    for (MetaJson.ParsedEntry p : rep.entries()) {
      PLAYER_ENTRIES.put(p.entry().ref(), p.entry());
    }
    if (rep.hasProblems()) {
      LazyEnoughItems.LOGGER.warn("[LEI] 玩家元数据有 {} 条问题，已跳过", rep.problems().size());
    }
    // Serialized from the parsed entries rather than copied from the raw file, so a file that
    // parsed with problems or different formatting is rewritten on the next save.
    LAST_WRITTEN = MetaJson.toDocument(PLAYER_ENTRIES.values(), 1);
    LazyEnoughItems.LOGGER.info("[LEI] 玩家元数据已载入 {} 条", PLAYER_ENTRIES.size());
  }

  public static synchronized void save() {
    String json = MetaJson.toDocument(PLAYER_ENTRIES.values(), 1);
    if (json.equals(LAST_WRITTEN)) return;
    if (LeiJsonIo.write(FILE, json, true)) {
      LAST_WRITTEN = json;
    } else {
      LazyEnoughItems.LOGGER.warn("[LEI] 玩家元数据保存失败: {}", FILE);
    }
  }

  public static synchronized void flush() {
    save();
  }

  public static synchronized Map<ItemRef, MetaEntry> entries() {
    return Map.copyOf(PLAYER_ENTRIES);
  }

  public static synchronized MetaEntry entryOf(ItemRef ref) {
    return ref == null ? null : PLAYER_ENTRIES.get(ref);
  }

  public static synchronized Set<String> tagsOf(ItemRef ref) {
    MetaEntry e = entryOf(ref);
    // An entry with no tags still returns the shared empty set rather than its own.
    return e == null || e.tags().isEmpty() ? Set.of() : e.tags();
  }

  public static synchronized Set<String> allTags() {
    Set<String> out = new LinkedHashSet<>();
    for (MetaEntry e : PLAYER_ENTRIES.values()) out.addAll(e.tags());
    return out;
  }

  public static synchronized boolean isEmpty() {
    return PLAYER_ENTRIES.isEmpty();
  }

  public static long revision() {
    return REVISION;
  }

  public static synchronized void put(ItemRef ref, MetaEntry entry) {
    if (ref == null) return;
    // A null or empty entry means removal, so putting an empty entry deletes the stored one.
    MetaEntry next = entry == null || entry.isEmpty() ? null : entry;
    MetaEntry prev = PLAYER_ENTRIES.get(ref);
    if (prev == null && next == null) return;
    // Unchanged data returns before REVISION and save, so no write happens.
    if (prev != null && prev.equals(next)) return;
    if (next == null) PLAYER_ENTRIES.remove(ref);
    else PLAYER_ENTRIES.put(ref, next);
    REVISION++;
    save();
  }

  public static synchronized void remove(ItemRef ref) {
    if (ref == null) return;
    if (PLAYER_ENTRIES.remove(ref) != null) {
      REVISION++;
      save();
    }
  }

  public static synchronized void addNote(ItemRef ref, String note) {
    if (ref == null || note == null || note.isBlank()) return;
    MetaEntry cur = PLAYER_ENTRIES.get(ref);
    MetaEntryBuilder b = new MetaEntryBuilder(ref);
    // The stored entry is copied into the builder first, so the note is appended to the existing
    // data instead of replacing it.
    if (cur != null) b.merge(cur, MetaEntry.SourceKind.PLAYER);
    b.addDesc(note.trim());
    put(ref, b.build());
  }

  public static synchronized String exportJson() {
    try {
      JsonObject root = new JsonObject();
      JsonArray arr = new JsonArray();
      List<MetaEntry> sorted = new ArrayList<>(PLAYER_ENTRIES.values());
      // Entries sorted by key, tags sorted and attributes in key order make the export text the
      // same for the same data regardless of insertion order.
      sorted.sort(Comparator.comparing(e -> e.ref().key()));
      for (MetaEntry e : sorted) {
        if (e.isEmpty()) continue;
        JsonObject o = new JsonObject();
        // The anchor adds @components when the reference carries them; target holds the plain key,
        // and parseAnchor accepts either.
        o.addProperty("anchor", anchorOf(e.ref()));
        o.addProperty("target", e.ref().key());
        JsonArray tags = new JsonArray();
        e.tags().stream().sorted().forEach(tags::add);
        o.add("tags", tags);
        JsonArray desc = new JsonArray();
        e.desc().forEach(desc::add);
        o.add("desc", desc);
        if (!e.attrs().isEmpty()) {
          JsonObject attrs = new JsonObject();
          for (Map.Entry<String, AttrValue> a : new TreeMap<>(e.attrs()).entrySet()) {
            attrs.add(a.getKey(), LeiJsonIo.GSON_COMPACT.toJsonTree(a.getValue().toJsonScalar()));
          }
          o.add("attrs", attrs);
        }
        arr.add(o);
      }
      root.add("entries", arr);
      return LeiJsonIo.GSON.toJson(root);
    } catch (RuntimeException ex) {
      LazyEnoughItems.LOGGER.warn("[LEI降级] 玩家元数据导出失败：{}", ex.toString());
      // An empty string signals failure to callers.
      return "";
    }
  }

  public static synchronized int importJson(String json, boolean replace) {
    Map<ItemRef, MetaEntry> staged;
    try {
      staged = parseImport(json);
    } catch (RuntimeException ex) {
      LoggerFactory.getLogger("LEI").warn("[LEI降级] 玩家元数据导入解析失败：{}", ex.toString());
      staged = null;
    }
    if (staged == null) {
      LazyEnoughItems.LOGGER.warn("[LEI降级] 玩家元数据导入失败：不是合法的 LEI 片段（数据未改动）");
      return -1;
    }
    // Replace mode starts from nothing, so stored entries absent from the import are dropped;
    // otherwise the current entries are copied and each import is merged into its match.
    Map<ItemRef, MetaEntry> next =
        replace ? new LinkedHashMap<>() : new LinkedHashMap<>(PLAYER_ENTRIES);
    int count = 0;
    try {
      for (Map.Entry<ItemRef, MetaEntry> en : staged.entrySet()) {
        MetaEntry applied = replace ? en.getValue() : mergeInto(next.get(en.getKey()), en.getValue());
        // An empty result removes the reference and is not counted.
        if (applied.isEmpty()) {
          next.remove(en.getKey());
          continue;
        }
        next.put(en.getKey(), applied);
        count++;
      }
    } catch (RuntimeException ex) {
      LazyEnoughItems.LOGGER.warn("[LEI降级] 玩家元数据导入失败（数据未改动）：{}", ex.toString());
      return -1;
    }
    // Reached only when parsing and merging both succeeded, so the stored entries change all at
    // once.
    PLAYER_ENTRIES.clear();
    PLAYER_ENTRIES.putAll(next);
    REVISION++;
    save();
    LazyEnoughItems.LOGGER.info("[LEI] 玩家元数据导入完成：{} 条（replace={}）", count, replace);
    return count;
  }

  public static synchronized void clearAll() {
    PLAYER_ENTRIES.clear();
    REVISION++;
    save();
    LazyEnoughItems.LOGGER.info("[LEI] 玩家元数据已清空");
  }

  /**
   * Entries are copied with an empty tag set, so the sink receives display data such as name, desc
   * and attrs but never the player's tags.
   */
  public static MetaSource asSource() {
    return new MetaSource() {
      @Override
      public String id() {
        return "player";
      }

      @Override
      public MetaEntry.SourceKind kind() {
        return MetaEntry.SourceKind.PLAYER;
      }

      @Override
      public int priority() {
        return MetaSource.defaultPriority(MetaEntry.SourceKind.PLAYER);
      }

      @Override
      public void load(MetaSink sink) {
        // entries() returns a copy, so the loop runs without holding the class lock.
        for (MetaEntry e : LeiPlayerMetaStore.entries().values()) {
          MetaEntry displayOnly =
              new MetaEntry(
                  e.ref(),
                  e.nameKey(),
                  e.name(),
                  e.desc(),
                  Set.of(),
                  e.attrs(),
                  e.groups(),
                  e.obtainHints(),
                  e.prerequisites(),
                  e.schema(),
                  e.sources());
          sink.merge(displayOnly.ref(), displayOnly);
        }
      }
    };
  }

  private static String anchorOf(ItemRef ref) {
    return ref.componentsKey().isEmpty() ? ref.registry() : ref.registry() + "@" + ref.componentsKey();
  }

  /**
   * Accepts an object with an entries array or a bare array; malformed JSON throws, and any
   * element that is not an object or has no usable anchor makes the whole import null, so no
   * partial import is applied.
   */
  private static Map<ItemRef, MetaEntry> parseImport(String json) {
    if (json == null || json.isBlank()) return null;
    JsonElement root = JsonParser.parseString(json);
    JsonArray arr;
    if (root.isJsonObject()
        && root.getAsJsonObject().has("entries")
        && root.getAsJsonObject().get("entries").isJsonArray()) {
      arr = root.getAsJsonObject().getAsJsonArray("entries");
    } else if (root.isJsonArray()) {
      arr = root.getAsJsonArray();
    } else {
      return null;
    }
    Map<ItemRef, MetaEntry> staged = new LinkedHashMap<>();
    for (JsonElement el : arr) {
      if (el == null || !el.isJsonObject()) return null;
      JsonObject o = el.getAsJsonObject();
      ItemRef ref = parseAnchor(o);
      if (ref == null) return null;
      MetaEntryBuilder b = new MetaEntryBuilder(ref);
      b.merge(MetaEntry.empty(ref), MetaEntry.SourceKind.PLAYER);
      for (String tag : stringList(o.get("tags"))) b.addTag(tag);
      for (String line : stringList(o.get("desc"))) b.addDesc(line);
      JsonElement attrs = o.get("attrs");
      if (attrs != null && attrs.isJsonObject()) {
        for (Map.Entry<String, JsonElement> a : attrs.getAsJsonObject().entrySet()) {
          // Attributes that AttrValue.parse rejects with null are dropped without failing the
          // import.
          AttrValue value = AttrValue.parse(scalar(a.getValue()));
          if (value != null) b.putAttr(a.getKey(), value);
        }
      }
      // A later element with the same reference replaces the earlier one in the staging map.
      staged.put(ref, b.build());
    }
    return staged;
  }

  private static ItemRef parseAnchor(JsonObject o) {
    // The first non-blank primitive among anchor, target and id is used, so a blank anchor falls
    // through to target.
    String raw = firstString(o, "anchor", "target", "id").trim();
    if (raw.isEmpty()) return null;
    String components = "";
    int at = raw.indexOf('@');
    // Example: "minecraft:potion@abc" splits into "minecraft:potion" and components "abc"; only
    // the first @ splits.
    if (at >= 0) {
      components = raw.substring(at + 1);
      raw = raw.substring(0, at);
    }
    ItemRef strict = ItemRef.parse(raw);
    if (strict != null) {
      return components.isEmpty() ? strict : new ItemRef(strict.registry(), components);
    }
    // When strict parsing fails, a raw id is still accepted if its colon is neither first nor last
    // and it contains no space, e.g. "mymod:thing".
    int colon = raw.indexOf(':');
    if (colon <= 0 || colon >= raw.length() - 1 || raw.indexOf(' ') >= 0) return null;
    return new ItemRef(raw, components);
  }

  private static String firstString(JsonObject o, String... keys) {
    for (String key : keys) {
      JsonElement v = o.get(key);
      if (v != null && v.isJsonPrimitive()) {
        String s = v.getAsString();
        if (!s.isBlank()) return s;
      }
    }
    return "";
  }

  private static List<String> stringList(JsonElement el) {
    List<String> out = new ArrayList<>();
    if (el == null || el.isJsonNull()) return out;
    if (el.isJsonArray()) {
      for (JsonElement x : el.getAsJsonArray()) {
        if (x != null && x.isJsonPrimitive()) out.add(x.getAsString());
      }
    } else if (el.isJsonPrimitive()) {
      // A single primitive is treated as a one-item list, so "desc": "text" works like "desc":
      // ["text"].
      out.add(el.getAsString());
    }
    return out;
  }

  private static Object scalar(JsonElement v) {
    if (v == null || !v.isJsonPrimitive()) return null;
    if (v.getAsJsonPrimitive().isBoolean()) return v.getAsBoolean();
    // All numbers become doubles, so 3 arrives as 3.0.
    if (v.getAsJsonPrimitive().isNumber()) return v.getAsDouble();
    return v.getAsString();
  }

  private static MetaEntry mergeInto(MetaEntry existing, MetaEntry imported) {
    MetaEntryBuilder b = new MetaEntryBuilder(imported.ref());
    // The existing entry goes in first and the imported one second, both tagged as PLAYER data.
    if (existing != null) b.merge(existing, MetaEntry.SourceKind.PLAYER);
    b.merge(imported, MetaEntry.SourceKind.PLAYER);
    return b.build();
  }
}

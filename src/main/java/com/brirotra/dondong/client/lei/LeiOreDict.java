/*
 * Maps an item id to one representative tag id, chosen from the item's tags by an allow-list of
 * namespaces and a ranked list of path groups read from a bundled text resource. ensure loads that
 * resource lazily and only once, lookup gathers the item's tag ids from the registry, pick ranks
 * them, and oreKeyOf caches every answer, misses included, until invalidate drops the lists and
 * the cache together.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.slf4j.LoggerFactory;

public final class LeiOreDict {

  private static final String RES = "/assets/lazy_enough_items/lei/oredict.txt";

  /**
   * Stored in the cache for an id that has no matching tag, so repeated misses skip lookup;
   * oreKeyOf turns it back into null.
   */
  private static final String NONE = "";

  private static volatile List<String> groups = null;

  private static volatile List<String> namespaces = null;

  private static final Map<String, String> CACHE = new HashMap<>();

  private LeiOreDict() {
  }

  public static void invalidate() {
    groups = null;
    namespaces = null;
    synchronized (CACHE) {
      CACHE.clear();
    }
  }

  public static String oreKeyOf(String itemId) {
    if (itemId == null || itemId.isEmpty()) return null;
    synchronized (CACHE) {
      String hit = CACHE.get(itemId);
      // The lock is released during lookup, so the registry work is not done while other callers
      // wait on the cache.
      if (hit != null) return NONE.equals(hit) ? null : hit;
    }
    String key = lookup(itemId);
    synchronized (CACHE) {
      CACHE.put(itemId, key == null ? NONE : key);
    }
    return key;
  }

  private static String lookup(String itemId) {
    List<String> ns = namespaces();
    List<String> gs = groups();
    // A missing or unreadable resource leaves both lists empty, so every id resolves to null.
    if (ns.isEmpty() || gs.isEmpty()) return null;
    List<String> ids = new ArrayList<>(4);
    try {
      var rl = ResourceLocation.tryParse(itemId);
      Item item = rl == null ? null : BuiltInRegistries.ITEM.get(rl);
      // A null or air item has no useful tags and yields null.
      if (item == null || item == Items.AIR) return null;
      item.getDefaultInstance().getTags().forEach(tk -> ids.add(tk.location().toString()));
    } catch (Throwable t) {
      LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", t.toString());
      return null;
    }
    return pick(ids, ns, gs);
  }

  /**
   * A tag qualifies only as namespace:group/rest with non-empty namespace, group and rest, a
   * listed namespace and a listed group; the lowest group index wins. Example: namespaces [c],
   * groups [ingots, nuggets], tags c:nuggets/iron, forge:ingots/iron, c:ingots/iron gives
   * c:ingots/iron, since forge is not listed and nuggets ranks 1.
   */
  static String pick(Collection<String> tagIds, List<String> namespaces, List<String> groups) {
    if (tagIds == null) return null;
    String best = null;
    int bestRank = Integer.MAX_VALUE;
    for (String tag : tagIds) {
      if (tag == null) continue;
      int ci = tag.indexOf(':');
      if (ci <= 0 || ci == tag.length() - 1) continue;
      String namespace = tag.substring(0, ci);
      if (!namespaces.contains(namespace)) continue;
      String path = tag.substring(ci + 1);
      int si = path.indexOf('/');
      if (si <= 0 || si == path.length() - 1) continue;
      int rank = groups.indexOf(path.substring(0, si));
      // Using >= means that among tags of equal rank the first one seen is kept.
      if (rank < 0 || rank >= bestRank) continue;
      bestRank = rank;
      best = tag;
    }
    return best;
  }

  private static List<String> groups() {
    ensure();
    return groups;
  }

  private static List<String> namespaces() {
    ensure();
    return namespaces;
  }

  private static void ensure() {
    // Both fields are volatile, so this unlocked check sees fully built lists; the second check
    // inside the lock stops two threads loading at once.
    if (groups != null && namespaces != null) return;
    synchronized (LeiOreDict.class) {
      if (groups != null && namespaces != null) return;
      List<String> gs = new ArrayList<>();
      List<String> ns = new ArrayList<>();
      try (InputStream in = LeiOreDict.class.getResourceAsStream(RES)) {
        if (in != null) {
          String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
          // Lines are trimmed and lower-cased; blank lines and lines starting with # are ignored,
          // lines starting with @ name an allowed namespace, and every other line is a group whose
          // position in the file is its rank.
          for (String raw : text.split("\n")) {
            String line = raw.trim().toLowerCase(Locale.ROOT);
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("@")) {
              String v = line.substring(1).trim();
              if (!v.isEmpty()) ns.add(v);
            } else {
              gs.add(line);
            }
          }
        }
      } catch (Throwable t) {
        LazyEnoughItems.LOGGER.warn("[LEI] 矿词表加载失败 {}: {}", RES, t.toString());
      }
      // Assigned even after a load failure, so the resource is not read again until invalidate
      // clears the fields.
      groups = gs;
      namespaces = ns;
    }
  }
}

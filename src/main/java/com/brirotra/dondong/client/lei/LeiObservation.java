/*
 * Keeps, per item reference key, the cleaned text lines seen on that item during a session, and
 * answers case-insensitive questions about them. capture filters the lines and stores an immutable
 * snapshot; linesOf, anyContains and duplicatesObserved read that snapshot under the same lock;
 * clearSession drops everything.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.lei.data.ItemRef;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LeiObservation {

  private static final Map<String, List<String>> BY_REF = new LinkedHashMap<>();

  private static final int MAX_REFS = 4096;

  private static final int MAX_LINES_PER_REF = 24;

  private LeiObservation() {
  }

  public static void capture(ItemRef ref, String stackName, List<String> lines) {
    if (ref == null) return;
    List<String> kept = filterLines(stackName, lines);
    if (kept.isEmpty()) return;
    synchronized (BY_REF) {
      // When the map is full and the key is new, the whole map is emptied instead of evicting a
      // single entry; overwriting a key that is already stored never triggers this.
      if (BY_REF.size() >= MAX_REFS && !BY_REF.containsKey(ref.key())) {
        BY_REF.clear();
      }
      BY_REF.put(ref.key(), List.copyOf(kept));
    }
  }

  /**
   * Example: stack name "Iron Ingot" with lines " Iron Ingot", "", "Heavy", "Heavy " keeps only
   * "Heavy"; comparisons are exact after trimming, so "heavy" would also be kept.
   */
  static List<String> filterLines(String stackName, List<String> lines) {
    List<String> kept = new ArrayList<>();
    if (lines == null) return kept;
    String name = stackName == null ? "" : stackName.trim();
    for (String line : lines) {
      if (line == null) continue;
      String t = line.trim();
      if (t.isEmpty()) continue;
      if (!name.isEmpty() && t.equals(name)) continue;
      if (kept.contains(t)) continue;
      // The duplicate check comes first, so a repeat is skipped even at the cap; the first new
      // line past 24 ends the scan.
      if (kept.size() >= MAX_LINES_PER_REF) break;
      kept.add(t);
    }
    return kept;
  }

  public static List<String> linesOf(ItemRef ref) {
    if (ref == null) return List.of();
    synchronized (BY_REF) {
      List<String> v = BY_REF.get(ref.key());
      // The stored list is an immutable copy, so callers may iterate it after the lock is
      // released.
      return v == null ? List.of() : v;
    }
  }

  public static boolean anyContains(ItemRef ref, String text) {
    if (text == null || text.isEmpty()) return false;
    String q = text.toLowerCase(Locale.ROOT);
    for (String line : linesOf(ref)) {
      if (line.toLowerCase(Locale.ROOT).contains(q)) return true;
    }
    return false;
  }

  public static boolean duplicatesObserved(ItemRef ref, String desc) {
    if (desc == null || desc.isBlank()) return false;
    String d = desc.trim();
    for (String line : linesOf(ref)) {
      if (line.equalsIgnoreCase(d)) return true;
    }
    return false;
  }

  public static void clearSession() {
    synchronized (BY_REF) {
      BY_REF.clear();
    }
  }
}

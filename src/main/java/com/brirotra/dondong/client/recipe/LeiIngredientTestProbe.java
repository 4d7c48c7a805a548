/*
 * Counts calls to Ingredient.test, grouped by the ingredient's runtime class and by the tested
 * item's registry id, for a debug report. record adds to four static concurrent maps that every
 * caller shares until reset empties them. hasData reports whether any call has been recorded.
 * report renders a sorted JSON snapshot, and writeTo passes that text to LeiRecipeProbe.writeTo.
 */
package com.brirotra.dondong.client.recipe;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brirotra.dondong.client.lei.LeiDebugFlag;
import com.brirotra.dondong.common.io.LeiJsonIo;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Ingredient{@code .test()} 动态探针。
 *
 * <p>每次调用记录：原料<b>具体类</b>（{@code getClass().getName()}）的调用次数与命中次数、
 * 该类下被 test 过的物品 id 样本，以及每个物品被 test 的总次数。
 *
 * <p>开关名见 {@link #PROP}。
 */
public final class LeiIngredientTestProbe {

  public static final String PROP = "lei.probe.ingredient";

  private static final LeiDebugFlag DEBUG = new LeiDebugFlag(PROP);

  /** 原料类名 → 调用次数 */
  private static final Map<String, LongAdder> CALLS = new ConcurrentHashMap<>();

  /** 原料类名 → 命中次数 */
  private static final Map<String, LongAdder> HITS = new ConcurrentHashMap<>();

  /** 原料类名 → 被 test 过的物品 id 去重样本（最多约 6 个） */
  private static final Map<String, Map<String, Boolean>> SAMPLES = new ConcurrentHashMap<>();

  /** 每个物品被 test 的次数（跨所有原料类） */
  private static final Map<String, LongAdder> BY_ITEM = new ConcurrentHashMap<>();

  private LeiIngredientTestProbe() {
  }

  /** @return 本探针是否启用 */
  public static boolean enabled() {
    return DEBUG.enabled();
  }

  /**
   * 记录一次 {@code Ingredient.test(stack)} 调用及其结果。
   *
   * @param ing     目标 Ingredient
   * @param stack   待匹配的物品堆
   * @param matched 该次判定结果
   */
  public static void record(final Ingredient ing, final ItemStack stack, final boolean matched) {
    if (ing == null) {
      return;
    }
    // Keying by the concrete class name counts each Ingredient subclass separately from the
    // vanilla class.
    final String cls = ing.getClass().getName();
    CALLS.computeIfAbsent(cls, k -> new LongAdder()).increment();
    if (matched) {
      HITS.computeIfAbsent(cls, k -> new LongAdder()).increment();
    }
    // Null or empty stacks still count toward calls and hits, but they add nothing to the per-item
    // counts or the samples.
    if (stack != null && !stack.isEmpty()) {
      String itemId;
      try {
        itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
      } catch (final RuntimeException e) {
        // If the registry lookup throws, the call is counted under the "unknown" id rather than
        // being dropped.
        itemId = "unknown";
      }
      BY_ITEM.computeIfAbsent(itemId, k -> new LongAdder()).increment();
      final Map<String, Boolean> samples =
          SAMPLES.computeIfAbsent(cls, k -> new ConcurrentHashMap<>());
      // Once a class holds six distinct ids, later new items are not sampled. A repeated id never
      // adds a second entry.
      if (samples.size() < 6) {
        samples.putIfAbsent(itemId, Boolean.TRUE);
      }
    }
  }

  /** 清空累计 */
  public static void reset() {
    CALLS.clear();
    HITS.clear();
    SAMPLES.clear();
    BY_ITEM.clear();
  }

  public static boolean hasData() {
    // Only CALLS is checked, so any record call with a non-null ingredient makes this true.
    return !CALLS.isEmpty();
  }

  /** 渲染诊断 JSON：按原料类聚合 calls/hits + 物品样本，以及按物品的调用次数。 */
  public static String report() {
    final JsonObject root = new JsonObject();
    root.addProperty("tool", "LEI Ingredient.test probe (stage 2: dynamic)");
    root.addProperty("enabled", enabled());
    root.addProperty(
        "note", "有调用 = 该原料经 vanilla Ingredient 判定（第 2 层可拦）；无调用 = 走自有匹配路径");
    final JsonObject byClass = new JsonObject();
    long totalCalls = 0L;
    // Copying into a TreeMap gives alphabetical class order and a fixed set of keys to iterate
    // while record may still be running.
    for (final Map.Entry<String, LongAdder> e : new TreeMap<>(CALLS).entrySet()) {
      final long calls = e.getValue().sum();
      // totalCalls is the sum of the per-class counts, so classes with 3 and 5 calls give 8.
      totalCalls += calls;
      final JsonObject o = new JsonObject();
      o.addProperty("calls", calls);
      // A class that was called but never matched has no HITS entry, so it reports 0 hits.
      final LongAdder hit = HITS.get(e.getKey());
      o.addProperty("hits", hit == null ? 0L : hit.sum());
      final JsonArray samples = new JsonArray();
      final Map<String, Boolean> s = SAMPLES.get(e.getKey());
      if (s != null) {
        s.keySet().stream().sorted().forEach(samples::add);
      }
      o.add("sampleItems", samples);
      byClass.add(e.getKey(), o);
    }
    root.addProperty("totalCalls", totalCalls);
    root.add("byIngredientClass", byClass);
    final JsonObject byItem = new JsonObject();
    for (final Map.Entry<String, LongAdder> e : new TreeMap<>(BY_ITEM).entrySet()) {
      byItem.addProperty(e.getKey(), e.getValue().sum());
    }
    root.add("callsByItem", byItem);
    return LeiJsonIo.GSON.toJson(root);
  }

  /** 经 {@link LeiRecipeProbe#writeTo} 写出报告。 */
  public static boolean writeTo(final Path file) {
    // Returns whatever LeiRecipeProbe.writeTo returns for the freshly rendered report.
    return LeiRecipeProbe.writeTo(file, report());
  }
}

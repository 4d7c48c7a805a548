/*
 * Times each stage of the LEI pipeline when the lei.probe.bench system property is set, and logs
 * all results as one message. runAndLog runs the stages in a fixed order: engine rebuild,
 * per-source load, recipe table replacement, cold versus repeated fallback lookup, ingredient
 * expansion, and heap use. The stages share only the StringBuilder, to which each appends its own
 * lines. Durations come from System.nanoTime and are cut to whole ms or µs by integer division, so
 * anything under one unit reports as 0.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;

/**
 * <b>性能基准</b>：量化 LEI 各阶段开销。受
 * {@code lei.probe.bench}（默认关闭）控制。覆盖：
 * <ul>
 *   <li><b>① 引擎重建</b>：{@link LeiMetaEngine#rebuild()} 的耗时与索引条数；</li>
 *   <li><b>①b 各数据源 load</b>：每个 {@link com.brirotra.dondong.lei.source.MetaSource} 单独计时；</li>
 *   <li><b>①c 快速路径（配方索引重建）</b>：对服务器配方表做一次重建；</li>
 *   <li><b>② 兜底扫描</b>：{@link LeiRecipeFallback#findRaw} 的冷扫 vs 缓存，及配方规模；</li>
 *   <li><b>③ getItems 扩展</b>：{@link LeiIngredientExpander#expand} 的冷调用与热调用；</li>
 *   <li><b>④ 内存</b>：当前堆占用。</li>
 * </ul>
 */
public final class LeiBench {
    /**
     * The flag re-reads its property on every enabled() call, so setting the property at runtime
     * takes effect on the next run.
     */
    private static final LeiDebugFlag DEBUG = new LeiDebugFlag("lei.probe.bench");

    private LeiBench() {
    }

    public static boolean enabled() {
        return DEBUG.enabled();
    }

    /**
     * 跑基准并把结果写入日志。
     */
    public static void runAndLog(MinecraftServer server) {
        if (!enabled() || server == null) {
            return;
        }
        StringBuilder b = new StringBuilder("\n=== LEI 性能基准 ===\n");
        // One try covers all stages, so a Throwable in any stage skips every later stage. The
        // lines gathered so far are still logged, followed by the error text and the footer.
        try {
            benchEngine(b);
            benchSources(b);
            benchFastPath(b, server);
            benchFallback(b, server);
            benchExpansion(b, server);
            benchMemory(b);
        } catch (Throwable t) {
            b.append("基准执行出错：").append(t).append('\n');
        }
        b.append("=== 基准结束 ===");
        LazyEnoughItems.LOGGER.info("[LEI] {}", b);
    }

    /**
     * ①b 各数据源 load 单独计时；计数 sink 只统计各物品收到的标签条数。
     */
    private static void benchSources(StringBuilder b) {
        // Holds per-item tag totals keyed by ItemRef.toString(), summed across sources. For
        // example, 2 tags from one source and 3 from another end at 5.
        java.util.LinkedHashMap<String, Integer> counts = new java.util.LinkedHashMap<>();
        // This sink is handed to every source in place of the engine's own. merge discards
        // entries, and addTags only counts them.
        com.brirotra.dondong.lei.source.MetaSink counting = new com.brirotra.dondong.lei.source.MetaSink() {
            @Override
            public void merge(com.brirotra.dondong.lei.data.ItemRef ref, com.brirotra.dondong.lei.data.MetaEntry e) {
                // 计数用：只统计标签贡献
            }

            @Override
            public void addTags(com.brirotra.dondong.lei.data.ItemRef ref, Iterable<String> tags) {
                // Tags arrive as a plain Iterable, so they are counted by walking them. A null ref
                // is walked but not recorded.
                int n = 0;
                for (String ignored : tags) {
                    n++;
                }
                if (ref != null) {
                    counts.merge(ref.toString(), n, Integer::sum);
                }
            }
        };
        StringBuilder detail = new StringBuilder();
        for (com.brirotra.dondong.lei.source.MetaSource src : LeiMetaEngine.store().sources()) {
            // Each source has its own try, so one failing source is reported and the remaining
            // sources still run.
            try {
                if (!src.available()) {
                    detail.append(String.format("    %s: 不可用%n", src.id()));
                    continue;
                }
                // Only the load call is timed. Unavailable sources were already reported and
                // skipped.
                long t0 = System.nanoTime();
                src.load(counting);
                long ms = (System.nanoTime() - t0) / 1_000_000L;
                detail.append(String.format("    %s: %dms%n", src.id(), ms));
            } catch (Throwable t) {
                detail.append(String.format("    %s: 失败 %s%n", src.id(), t));
            }
        }
        b.append("①b 各数据源 load 耗时：\n").append(detail);
    }

    private static void benchEngine(StringBuilder b) {
        // Takes five samples. entries is overwritten on each pass, so the reported index size
        // comes from the last rebuild.
        long[] samples = new long[5];
        int entries = 0;
        for (int i = 0; i < samples.length; i++) {
            long t0 = System.nanoTime();
            LeiMetaEngine.rebuild();
            samples[i] = (System.nanoTime() - t0) / 1_000_000L;
            entries = LeiMetaEngine.size();
        }
        b.append(String.format("① 引擎重建 ×%d：中位 %dms（min %d / max %d），索引 %d 条%n",
                samples.length, median(samples), min(samples), max(samples), entries));
    }

    private static void benchFastPath(StringBuilder b, MinecraftServer server) {
        ServerLevel level = server.overworld();
        // With no overworld, this stage adds no line to the report.
        if (level == null) {
            return;
        }
        RecipeManager rm = level.getRecipeManager();
        long[] samples = new long[5];
        for (int i = 0; i < samples.length; i++) {
            // The expander cache is cleared before every timed run, so each sample starts from the
            // same emptied state.
            LeiIngredientExpander.invalidate();
            long t0 = System.nanoTime();
            // Hands the manager a copy of its own current recipes, timing a full index rebuild
            // over an unchanged recipe set.
            rm.replaceRecipes(new ArrayList<>(rm.getRecipes()));
            samples[i] = (System.nanoTime() - t0) / 1_000_000L;
        }
        b.append(String.format("①c 快速路径（配方索引重建 ×%d）：中位 %dms（min %d / max %d）%n",
                samples.length, median(samples), min(samples), max(samples)));
    }

    private static void benchFallback(StringBuilder b, MinecraftServer server) {
        ServerLevel level = server.overworld();
        if (level == null) {
            return;
        }
        RecipeManager rm = level.getRecipeManager();
        // Crafting and smelting counts are gathered only for the report line; they are not timed.
        int craftingCount = rm.getAllRecipesFor(RecipeType.CRAFTING).size();
        int smeltingCount = rm.getAllRecipesFor(RecipeType.SMELTING).size();

        // Clearing the fallback cache first makes the next findRaw a cold scan. A grass block is
        // used as the probe input.
        LeiRecipeFallback.invalidate();
        ItemStack probe = new ItemStack(Items.GRASS_BLOCK);
        SingleRecipeInput input = new SingleRecipeInput(probe);
        long t0 = System.nanoTime();
        Optional<RecipeHolder<?>> first = LeiRecipeFallback.findRaw(RecipeType.CRAFTING, input, level, rm);
        long coldMs = (System.nanoTime() - t0) / 1_000_000L;

        // 热扫描：大量重复调用走缓存，测 µs/次
        long t1 = System.nanoTime();
        // The total nanoseconds are divided by 1000 to get µs, then by the run count. For example,
        // 2,500,000 ns gives 2500 µs, then 2 µs per call after truncation.
        int hotRuns = 1000;
        for (int i = 0; i < hotRuns; i++) {
            LeiRecipeFallback.findRaw(RecipeType.CRAFTING, input, level, rm);
        }
        long hotUs = (System.nanoTime() - t1) / 1000L / hotRuns;

        // A null result prints "n/a", and an empty Optional prints "(无)".
        b.append(String.format("② 兜底扫描：配方 crafting=%d / smelting=%d；冷扫一次 %dms（结果 %s），缓存命中 %dµs/次%n",
                craftingCount, smeltingCount, coldMs, first == null ? "n/a" : first.map(h -> h.id().toString()).orElse("(无)"), hotUs));
    }

    private static void benchExpansion(StringBuilder b, MinecraftServer server) {
        ServerLevel level = server.overworld();
        if (level == null) {
            return;
        }
        // When the expander is off, a skip line is written instead of timings.
        if (!LeiIngredientExpander.enabled()) {
            b.append("③ getItems 扩展：未启用（规则为空），跳过\n");
            return;
        }
        // 采样一批真实原料，测冷/热 expand 开销
        RecipeManager rm = level.getRecipeManager();
        List<RecipeHolder<CraftingRecipe>> holders = rm.getAllRecipesFor(RecipeType.CRAFTING);
        // Takes up to 60 non-empty ingredients in recipe list order. The inner check stops adding
        // partway through a recipe, and the outer break stops the scan.
        List<Ingredient> sample = new ArrayList<>();
        for (RecipeHolder<?> h : holders) {
            for (Ingredient ing : h.value().getIngredients()) {
                if (ing != null && !ing.isEmpty() && sample.size() < 60) {
                    sample.add(ing);
                }
            }
            if (sample.size() >= 60) {
                break;
            }
        }
        // If no crafting recipe has a usable ingredient, this stage adds no line.
        if (sample.isEmpty()) {
            return;
        }

        LeiIngredientExpander.invalidate();
        long t0 = System.nanoTime();
        int coldSize = 0;
        for (Ingredient ing : sample) {
            // coldSize sums the lengths of the expanded arrays, giving the number of candidates
            // produced on the cold pass.
            coldSize += LeiIngredientExpander.expand(ing, ing.getItems()).length;
        }
        long coldUs = (System.nanoTime() - t0) / 1000L;

        // 热调用：重复 getItems + expand，测稳态开销
        long t1 = System.nanoTime();
        // Ten passes over the sample; with 60 ingredients that is 600 calls. Each measured call
        // includes both getItems and expand.
        for (int i = 0; i < 10; i++) {
            for (Ingredient ing : sample) {
                LeiIngredientExpander.expand(ing, ing.getItems());
            }
        }
        long hotUs = (System.nanoTime() - t1) / 1000L / (10 * sample.size());

        // 全量统计：所有合成配方原料的候选数量规模
        int totalIngredients = 0;
        long totalCandidates = 0;
        // The full totals use getItems lengths directly, without calling expand, across every
        // crafting recipe.
        for (RecipeHolder<?> h : holders) {
            for (Ingredient ing : h.value().getIngredients()) {
                if (ing != null && !ing.isEmpty()) {
                    totalIngredients++;
                    totalCandidates += ing.getItems().length;
                }
            }
        }
        b.append(String.format("③ getItems 扩展：样本 %d 个原料，冷调用合计 %dµs（%d 项），热调用 %dµs/次；全量 %d 个原料、候选合计 %d 项（均值 %.1f/原料）%n",
                sample.size(), coldUs, coldSize, hotUs, totalIngredients, totalCandidates,
                totalIngredients == 0 ? 0 : (double) totalCandidates / totalIngredients));
    }

    private static void benchMemory(StringBuilder b) {
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free memory. This figure and the JVM's maximum are shown in
        // whole MiB.
        long usedMb = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        b.append(String.format("④ 堆占用（当前）：%dMB / 上限 %dMB%n", usedMb, rt.maxMemory() / (1024 * 1024)));
    }

    private static long median(long[] a) {
        // Sorts a clone so the caller's samples keep their order. For 5 samples it returns index
        // 2; for an even length it returns the upper middle value.
        long[] c = a.clone();
        java.util.Arrays.sort(c);
        return c[c.length / 2];
    }

    private static long min(long[] a) {
        // Starts from Long.MAX_VALUE, which is returned as is for an empty array; max mirrors this
        // with Long.MIN_VALUE. The callers here always pass five samples.
        long m = Long.MAX_VALUE;
        for (long v : a) {
            m = Math.min(m, v);
        }
        return m;
    }

    private static long max(long[] a) {
        long m = Long.MIN_VALUE;
        for (long v : a) {
            m = Math.max(m, v);
        }
        return m;
    }

    @SuppressWarnings("unused")
    private static List<RecipeHolder<?>> sorted(List<RecipeHolder<?>> in) {
        List<RecipeHolder<?>> out = new ArrayList<>(in);
        Collections.sort(out, Comparator.comparing(h -> h.id().toString()));
        return out;
    }
}

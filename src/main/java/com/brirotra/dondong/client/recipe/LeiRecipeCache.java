package com.brirotra.dondong.client.recipe;

import com.brirotra.dondong.client.lei.LeiDiag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;

import org.slf4j.LoggerFactory;

/** 配方倒排索引：分帧处理配方队列，全部扫完后才标记就绪。 */
public final class LeiRecipeCache {

    public record Entry(RecipeHolder<?> holder, Recipe<?> recipe, ItemStack result) {}

    /** 配方的布局分类（索引内排序用）。 */
    enum Layout { CRAFTING, COOKING, STONECUTTING, SMITHING, GENERIC }

    private static ClientLevel cachedLevelRef = null;
    private static Map<String, List<Entry>> byProduct = null;
    private static Map<String, List<Entry>> byUsage = null;
    // 机器物品 id → 配方列表
    private static Map<String, List<Entry>> byMachine = null;
    // 配方类型 id → 配方列表
    private static Map<String, List<Entry>> byRecipeType = null;
    // 物质键 → 以其为产物的配方 / 以其为原料的配方
    private static Map<String, List<Entry>> bySubstanceProduced = null;
    private static Map<String, List<Entry>> bySubstanceUsed = null;

    private static final long PREWARM_BUDGET_NANOS = 10_000_000L; // 每 tick 配方索引时间预算（10ms）

    // --- 配方索引队列状态 ---
    private static List<RecipeHolder<?>> indexQueue = null;
    private static int indexCursor = 0;
    private static ClientLevel indexLevel = null;
    private static RegistryAccess indexRegs = null;
    private static boolean indexBuilding = false;
    private static int indexTicks = 0;
    private static int indexTotal = 0;
    private static int indexCount = 0;
    private static int indexUsesOnly = 0;
    private static int indexFluidOnly = 0;
    private static int indexByproductLinks = 0; // 索引阶段额外挂到"产物"下的副产物关联数
    private static int indexCatalystLinks = 0;     // 催化剂关联：已挂到物品「用途」的关联数
    private static int indexMachineOnly = 0;    // 无产物无原料、但有催化剂关联的配方数
    private static int indexSkipped = 0;        // 无产物、无原料又无催化剂的"空壳"配方（丢弃）
    private static int indexFailed = 0;         // 索引时抛异常的配方数
    private static long indexStart = 0;
    // 管理器 vs 索引覆盖表：type → {管理器配方数, 索引收录数}
    private static Map<String, int[]> indexByType = null;
    // 提供者 → {合成, 熔炉系, 机器类} 管理器配方数
    private static Map<String, int[]> indexByProvider = null;

    private static Map<String, List<Set<String>>> indexProvItems = null; // 提供者 → 各分类下的产物物品集合
    // 排查：被丢弃样例 / 副产物来源统计
    private static List<String> indexSkipSamples = null;
    private static List<String> indexFailSamples = null;
    private static Map<String, Integer> indexByproductCounts = null; // 副产物物品 → 来源配方数
    // 物质键 → 显示颜色（负数表示未取到）
    private static Map<String, Integer> indexSubstanceColors = null;
    private static List<String> indexByproductSamples = null;    // 副产物样例（副产物 ← 来源配方）
    private static final int DIAG_SKIP_SAMPLE_CAP = 20;
    private static final int DIAG_BYPRODUCT_SAMPLE_CAP = 30;
    private static final int DIAG_FAIL_SAMPLE_CAP = 10;

    private LeiRecipeCache() {}

    /** 预热：确保当前世界的配方倒排索引已开始构建。 */
    public static void prewarm(Minecraft mc) {
        if (mc == null || mc.level == null) return;
        ensureIndex(mc);
    }

    /** 配方已就绪时启动索引构建并返回 true；配方管理器为空时返回 false。 */
    public static boolean prewarmNow(Minecraft mc) {
        if (mc == null || mc.level == null) return false;
        if (mc.level.getRecipeManager().getRecipes().isEmpty()) return false; // 配方还没备好，下个 tick 再试
        ensureIndex(mc);
        return true;
    }

    /** 配方变化：清掉索引（下一次按需重建）。 */
    public static void invalidate() {
        cachedLevelRef = null;
        byProduct = null;
        byUsage = null;
        byMachine = null;
        byRecipeType = null;
        bySubstanceProduced = null;
        bySubstanceUsed = null;
        machineAlts.clear();
        indexQueue = null;
        indexCursor = 0;
        indexLevel = null;
        indexRegs = null;
        indexBuilding = false;
        indexTicks = 0;
        indexByType = null;
        indexByProvider = null;
        indexProvItems = null;
        indexSkipSamples = null;
        indexFailSamples = null;
        indexByproductCounts = null;
        indexSubstanceColors = null;
        indexByproductSamples = null;
        indexTotal = 0;
        indexCount = 0;
        indexUsesOnly = 0;
        indexFluidOnly = 0;
        indexByproductLinks = 0;
        indexCatalystLinks = 0;
        indexMachineOnly = 0;
        indexSkipped = 0;
        indexFailed = 0;
        indexStart = 0;
    }

    /** 按需确保倒排索引已针对当前世界开始构建：同一 level 下幂等，换世界才重建。 */
    private static void ensureIndex(Minecraft mc) {
        if (mc == null || mc.level == null) return;
        if (cachedLevelRef == mc.level && byProduct != null) return;
        if (indexBuilding && indexLevel == mc.level) return;
        if (byProduct != null && indexLevel == mc.level
                && mc.level.getRecipeManager().getRecipes().isEmpty()) return;
        beginIndex(mc);
    }

    /** 索引是否正在分帧构建。 */
    public static boolean indexBuilding() { return indexBuilding; }

    /** 索引构建进度百分比（0..100）；未在构建时返回 100。 */
    public static int indexProgressPercent() {
        if (!indexBuilding || indexQueue == null || indexQueue.isEmpty()) return 100;
        int pct = (int) Math.round(100.0 * (double) indexCursor / indexQueue.size());
        return Math.max(0, Math.min(100, pct));
    }

    /** 索引构建预计剩余秒数（0..）；未在构建或尚无进度样本时返回 -1。
     *  按当前 cursor / 总数 / 已耗时线性外推：剩余时长 = 已耗时 × (total - cursor) / cursor。 */
    public static int indexEtaSeconds() {
        if (!indexBuilding || indexQueue == null || indexQueue.isEmpty()) return -1;
        int total = indexQueue.size();
        long done = indexCursor;
        if (done <= 0 || indexStart <= 0) return -1;
        if (done >= total) return 0;
        long elapsedNs = (System.currentTimeMillis() - indexStart) * 1_000_000L;
        if (elapsedNs <= 0) return -1;
        long remainingNs = elapsedNs * (total - done) / done;
        long sec = (remainingNs + 999_999_999L) / 1_000_000_000L;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, sec));
    }

    /** 分帧预热一步：在时间预算内处理一段配方队列；扫完才一次性发布。
     *  返回索引是否已就绪——未就绪（含配方管理器尚空）时调用方须把缓存视为不可用。 */
    public static boolean stepPrewarm(Minecraft mc) {
        if (mc == null || mc.level == null) return false;
        if (cachedLevelRef == mc.level && byProduct != null) return true; // 当前世界已就绪
        // 配方管理器还空时不建索引，下一 tick 再试
        if (mc.level.getRecipeManager().getRecipes().isEmpty()) return false;
        if (!indexBuilding || indexLevel != mc.level) beginIndex(mc);
        if (!indexBuilding) return false;
        indexTicks++;
        if (!drainIndex(System.nanoTime() + PREWARM_BUDGET_NANOS)) return false; // 队列未排完，下一 tick 继续
        finishIndex(mc, indexTicks); // 全量排完 → 一次性发布
        return true;
    }

    // ---------------- 倒排索引：队列处理 + 发布 ----------------

    /** 启动一轮索引：快照全量配方到队列，游标归零，并初始化全部索引与统计状态。 */
    private static void beginIndex(Minecraft mc) {
        indexQueue = new ArrayList<>(mc.level.getRecipeManager().getRecipes());
        indexCursor = 0;
        indexTicks = 0;
        indexLevel = mc.level;
        indexRegs = mc.level.registryAccess();
        indexBuilding = !indexQueue.isEmpty();
        cachedLevelRef = null; // indexing in progress
        byProduct = new HashMap<>();
        byUsage = new HashMap<>();
        byMachine = new HashMap<>();
        byRecipeType = new HashMap<>();
        bySubstanceProduced = new HashMap<>();
        bySubstanceUsed = new HashMap<>();
        kindRecipeCounts.clear();
        providerRecipeCounts.clear();
        kindProviderCounts.clear();
        kindTypeNs.clear();
        kindProviderWithItems.clear();
        kindFluidSubstances.clear();
        providerCategoryCounts.clear();
        indexByType = new LinkedHashMap<>();
        indexByProvider = new LinkedHashMap<>();
        indexProvItems = new LinkedHashMap<>();
        indexSkipSamples = new ArrayList<>();
        indexFailSamples = new ArrayList<>();
        indexByproductCounts = new HashMap<>();
        indexSubstanceColors = new LinkedHashMap<>();
        indexByproductSamples = new ArrayList<>();
        indexTotal = 0;
        indexCount = 0;
        indexUsesOnly = 0;
        indexFluidOnly = 0;
        indexByproductLinks = 0;
        indexCatalystLinks = 0;
        indexMachineOnly = 0;
        indexSkipped = 0;
        indexFailed = 0;
        indexStart = System.currentTimeMillis();
    }

    /** 从当前游标处继续：最多处理到 deadline。返回是否已扫完整条队列。 */
    private static boolean drainIndex(long deadlineNanos) {
        while (indexCursor < indexQueue.size()) {
            indexOne(indexQueue.get(indexCursor), indexRegs);
            indexCursor++;
            // 时限检查放在"处理完一条之后"：每 tick 至少推进一条。
            if (deadlineNanos > 0 && System.nanoTime() >= deadlineNanos) return false;
        }
        return true;
    }

    /** 索引单条配方：各步骤都包 try/catch —— 格式异常的配方只会被丢弃，不会冒泡回调用方。 */
    private static void indexOne(RecipeHolder<?> holder, RegistryAccess regs) {
        indexTotal++;
        Recipe<?> recipe = holder.value();
        ResourceLocation typeKey = BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
        String typeStr = typeKey == null ? "(未注册类型)" : typeKey.toString();
        int[] stat = indexByType.computeIfAbsent(typeStr, k -> new int[2]);
        stat[0]++;
        int[] pstat = indexByProvider.computeIfAbsent(holder.id().getNamespace(), k -> new int[3]);
        pstat[categoryOf(typeKey, typeStr)]++;

        try {
            ItemStack result;
            try { result = resultItemOf(recipe, regs); } catch (RuntimeException ignored) { result = ItemStack.EMPTY; }
            List<LeiRecipeLayout.FluidSlot> fluidOuts;
            try {
                fluidOuts = result.isEmpty() ? LeiRecipeLayout.fluidLikeSlots(recipe, true) : List.of();
            } catch (RuntimeException ignored) { fluidOuts = List.of(); }
            List<net.minecraft.world.item.crafting.Ingredient> ings;
            try { ings = LeiRecipeLayout.recipeIngredients(recipe); } catch (RuntimeException ignored) { ings = List.of(); }
            boolean hasItemInput = false;
            for (net.minecraft.world.item.crafting.Ingredient ing : ings)
                if (ing != null && !ing.isEmpty()) { hasItemInput = true; break; }
            // 既无物品产物、又无流体产物、也无原料的配方：只有在催化剂表里有关联时才入索引。
            boolean machineOnlyRecipe = result.isEmpty() && fluidOuts.isEmpty() && !hasItemInput;
            List<String> cats = machineOnlyRecipe
                    ? LeiCatalystMap.catalystsFor(holder.id().toString()) : null;
            if (machineOnlyRecipe && (cats == null || cats.isEmpty())) {
                indexSkipped++;
                if (indexSkipSamples.size() < DIAG_SKIP_SAMPLE_CAP)
                    indexSkipSamples.add(holder.id() + " [" + typeStr + "]");
                return;
            }
            if (machineOnlyRecipe) indexMachineOnly++;
            else if (result.isEmpty() && fluidOuts.isEmpty()) indexUsesOnly++;
            else if (result.isEmpty()) indexFluidOnly++;

            indexCount++;
            stat[1]++;
            // 统计用种类键：原版 crafting 拆为 shaped / shapeless
            String ck;
            if (typeKey != null && typeKey.getNamespace().equals("minecraft") && typeKey.getPath().equals("crafting"))
                ck = recipe instanceof ShapedRecipe ? "shaped" : "shapeless";
            else ck = countKindOf(typeKey, typeStr);
            kindRecipeCounts.merge(ck, 1, Integer::sum);
            providerRecipeCounts.merge(holder.id().getNamespace(), 1, Integer::sum);
            kindProviderCounts.computeIfAbsent(ck, k -> new HashMap<>())
                    .merge(holder.id().getNamespace(), 1, Integer::sum);
            kindTypeNs.putIfAbsent(ck, typeKey == null ? "" : typeKey.getNamespace());
            if (!result.isEmpty()) {
                kindProviderWithItems.computeIfAbsent(ck, k -> new HashSet<>()).add(holder.id().getNamespace());
            } else {
                for (LeiRecipeLayout.FluidSlot fs : fluidOuts)
                    if (fs.key() != null)
                        kindFluidSubstances.computeIfAbsent(ck, k -> new LinkedHashSet<>()).add(fs.key());
            }
            providerCategoryCounts.computeIfAbsent(holder.id().getNamespace(), k -> new int[3])[categoryOf(typeKey,
                    typeStr)]++;
            addRecipeToIndexes(holder, recipe, result, cats, typeKey, typeStr, ings);
            return;
        } catch (RuntimeException ex) { // 排除这条配方，不冒泡回调用方
            indexFailed++;
            if (indexFailSamples.size() < DIAG_FAIL_SAMPLE_CAP)
                indexFailSamples.add(holder.id() + " [" + typeStr + "] " + ex);
        }
    }

    /** 把一条（已校验过的）配方挂到各倒排表。 */
    private static void addRecipeToIndexes(RecipeHolder<?> holder, Recipe<?> recipe, ItemStack result,
                                           List<String> cats, ResourceLocation typeKey, String typeStr,
                                           List<Ingredient> ings) {
        Entry entry = new Entry(holder, recipe, result);
        // 催化剂（由 LeiCatalystMap 维护）：挂到对应物品的「用途」下。
        if (cats != null) {
            for (String spec : cats) {
                // spec 可能是物品 id，也可能是 `#标签`：解析成物品列表后逐个挂上。
                for (String iid : resolveCatalystItems(spec)) {
                    addEntry(byUsage, iid, entry);
                    indexCatalystLinks++;
                }
            }
        }
        // 物品产物 → 来源；同时按提供者 / 分类记录产物物品。
        if (!result.isEmpty()) {
            addEntry(byProduct, itemKey(result.getItem()), entry);
            String rk = itemKey(result.getItem());
            if (rk != null)
                indexProvItems.computeIfAbsent(holder.id().getNamespace(), k -> {
                    List<Set<String>> l = new ArrayList<>();
                    l.add(new HashSet<>()); l.add(new HashSet<>()); l.add(new HashSet<>()); return l; })
                    .get(categoryOf(typeKey, typeStr)).add(rk);
        }
        // 副产物：同样挂到该物品的来源下。
        if (!result.isEmpty()) {
            try {
                for (LeiRecipeLayout.Byproduct bp : LeiRecipeLayout.byproductsOf(recipe, result)) {
                    if (bp.stack().isEmpty()) continue;
                    addEntry(byProduct, itemKey(bp.stack().getItem()), entry);
                    indexByproductLinks++;
                    String bk = itemKey(bp.stack().getItem());
                    if (bk != null) {
                        indexByproductCounts.merge(bk, 1, Integer::sum);
                        if (indexByproductSamples.size() < DIAG_BYPRODUCT_SAMPLE_CAP && indexByproductCounts.get(bk) == 1)
                            indexByproductSamples.add(bk + " ← " + holder.id());
                    }
                }
            } catch (RuntimeException ignored) {
                LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
            }
        }
        // 原料 → 用途
        try {
            for (net.minecraft.world.item.crafting.Ingredient ing : ings) {
                if (ing == null) continue;
                for (ItemStack s : ing.getItems())
                    if (!s.isEmpty()) addEntry(byUsage, itemKey(s.getItem()), entry);
            }
        } catch (RuntimeException ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
        // 机器 / 工作站 → 配方
        ItemStack m = machineOf(recipe);
        if (!m.isEmpty()) addEntry(byMachine, itemKey(m.getItem()), entry);
        // 额外机器映射：该类型另外挂到的机器（物品存在时才登记）
        for (String extra : extraMachineIds(typeStr)) {
            ResourceLocation erl = ResourceLocation.tryParse(extra);
            Item eit = erl == null ? null : BuiltInRegistries.ITEM.get(erl);
            if (eit != null && eit != net.minecraft.world.item.Items.AIR)
                addEntry(byMachine, extra, entry);
        }
        // 配方类型 → 配方
        if (typeKey != null) addEntry(byRecipeType, typeKey.toString(), entry);
        // 物质：原料 / 产物两张表；同步记录产物的显示颜色
        try {
            for (LeiRecipeLayout.FluidSlot s : LeiRecipeLayout.fluidLikeSlots(recipe, false))
                if (s.key() != null) addEntry(bySubstanceUsed, s.key(), entry);
            for (LeiRecipeLayout.FluidSlot s : LeiRecipeLayout.fluidLikeSlots(recipe, true))
                if (s.key() != null) {
                    addEntry(bySubstanceProduced, s.key(), entry);
                    indexSubstanceColors.putIfAbsent(s.key(), s.color());
                }
        } catch (RuntimeException ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
    }

    /** 收尾：排序并发布倒排表，把 cachedLevelRef 置为当前世界（就绪），然后打排查日志。 */
    private static void finishIndex(Minecraft mc, int ticksUsed) {
        indexBuilding = false;
        indexQueue = null;
        indexCursor = 0;
        indexRegs = null;
        indexLevel = null;
        cachedLevelRef = mc.level; // 标记就绪
        // 各倒排表按配方布局（合成 → 烹饪 → 切石 → 锻造 → 其他）排序，同组内按配方 id。
        java.util.Comparator<Entry> cmp = java.util.Comparator
                .comparingInt((Entry e) -> layoutOf(e.recipe()).ordinal())
                .thenComparing(e -> e.holder().id().toString());
        for (List<Entry> l : byProduct.values()) l.sort(cmp);
        for (List<Entry> l : byUsage.values()) l.sort(cmp);
        for (List<Entry> l : byMachine.values()) l.sort(cmp);
        for (List<Entry> l : byRecipeType.values()) l.sort(cmp);
        for (List<Entry> l : bySubstanceProduced.values()) l.sort(cmp);
        for (List<Entry> l : bySubstanceUsed.values()) l.sort(cmp);
        LeiDiag.info("[LEI索引] 配方倒排索引构建完成：{} 条配方，耗时 {} ms", indexCount, System.currentTimeMillis() - indexStart);
        LeiDiag.info("[LEI索引] 分帧建索引完成：{} 条配方 / 共 {} tick（每 tick 限时 10ms）", indexCount, ticksUsed);

        LeiDiag.info("[LEI索引] 配方核对：管理器 {} 条 → 入索引 {}（无产物但有原料 {}；纯流体/气体产物 {}；副产物归属 {} 条；无产物无原料 {} 条，其中 {} 条按催化剂挂到物品「用途」）/ 丢弃 {} / 异常 {}",
            indexTotal, indexCount, indexUsesOnly, indexFluidOnly, indexByproductLinks, indexMachineOnly, indexCatalystLinks, indexSkipped, indexFailed);
        logIndexTablesDiag();
        logProbeDiag(mc);
    }

    // ---------------- 索引表诊断 / 探针 ----------------

    /** 诊断：类型覆盖差值表 + 额外机器映射 + 物质颜色 + 副产物 Top + 每类型覆盖 + 每 mod 分布。 */
    private static void logIndexTablesDiag() {
        // --- 诊断1：每类型「管理器配方数 → 入索引」覆盖差 ---
        StringBuilder gaps = new StringBuilder();
        int gapTypes = 0;
        for (Map.Entry<String, int[]> e : indexByType.entrySet()) {
            int[] s = e.getValue();
            if (s[1] < s[0]) { // 有漏收（含整体跳过=0）
                if (++gapTypes <= 30) gaps.append(e.getKey()).append(' ').append(s[0]).append("→").append(s[1]).append("; ");
            }
        }
        LeiDiag.info("[LEI索引] 覆盖不足的类型（管理器→入索引，共 {} 种）：{}", gapTypes, gaps);
        // --- 诊断2：额外机器映射 ---
        StringBuilder xm = new StringBuilder();
        int xmTypes = 0;
        for (String typeId : byRecipeType.keySet()) {
            List<String> ids = extraMachineIds(typeId);
            if (!ids.isEmpty()) { xmTypes++; xm.append(typeId).append('→').append(ids.size()).append("台; "); }
        }
        LeiDiag.info("[LEI索引] 额外机器映射：{} 个类型：{}", xmTypes, xm);
        // --- 物质颜色：有颜色样例与没取到颜色（null 或负数）的物质 ---
        StringBuilder sc = new StringBuilder();
        StringBuilder scBad = new StringBuilder();
        int scN = 0, scMissing = 0;
        for (Map.Entry<String, Integer> e : indexSubstanceColors.entrySet()) {
            if (e.getValue() == null || e.getValue() < 0) {
                if (++scMissing <= 12) scBad.append(e.getKey()).append("; ");
            } else if (scN++ < 12) sc.append(e.getKey()).append("=0x").append(Integer.toHexString(e.getValue())).append("; ");
        }
        LeiDiag.info("[LEI索引] 物质颜色：{} 种中 {} 种没取到颜色；有颜色样例 {}", indexSubstanceColors.size(), scMissing, sc);
        LeiDiag.info("[LEI索引] 没取到颜色的物质（前 12）：{}", scBad);
        // --- 诊断3：副产物 Top（来源配方最多的副产物）---
        List<Map.Entry<String, Integer>> bps = new ArrayList<>(indexByproductCounts.entrySet());
        bps.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        StringBuilder bpTop = new StringBuilder();
        for (int i = 0; i < Math.min(10, bps.size()); i++) bpTop.append(bps.get(i).getKey()).append('×').append(bps.get(i).getValue()).append("; ");
        LeiDiag.info("[LEI索引] 副产物来源 Top（共 {} 种副产物）：{}", bps.size(), bpTop);
        LeiDiag.info("[LEI索引] 副产物明细样例（每物品首条）：{}", String.join(" | ", indexByproductSamples));
        // --- 诊断4：每类型覆盖（管理器 → 入索引），按管理器数量降序 ---
        List<Map.Entry<String, int[]>> typeList = new ArrayList<>(indexByType.entrySet());
        typeList.sort((a, b) -> Integer.compare(b.getValue()[0], a.getValue()[0]));
        for (Map.Entry<String, int[]> e : typeList)
            LeiDiag.info("[LEI配方表] 类型 {}：管理器 {} → 入索引 {}", e.getKey(), e.getValue()[0], e.getValue()[1]);
        // --- 诊断5：每 mod 配方数 + 该 mod 靠配方产出的物品种数 ---
        List<Map.Entry<String, int[]>> provList = new ArrayList<>(indexByProvider.entrySet());
        provList.sort((a, b) -> Integer.compare(b.getValue()[0] + b.getValue()[1] + b.getValue()[2], a.getValue()[0] + a.getValue()[1] + a.getValue()[2]));
        for (Map.Entry<String, int[]> e : provList) {
            int[] v = e.getValue();
            LeiDiag.info("[LEI配方表] 提供者 {}：合成 {} / 熔炉系 {} / 机器类 {}（合计 {}）", e.getKey(), v[0], v[1], v[2], v[0] + v[1] + v[2]);
        }
        for (Map.Entry<String, List<Set<String>>> e : indexProvItems.entrySet()) {
            List<Set<String>> s = e.getValue();
            LeiDiag.info("[LEI物品表] 提供者 {}：合成 {} / 熔炉系 {} / 机器类 {} 个物品", e.getKey(), s.get(0).size(), s.get(1).size(), s.get(2).size());
        }
    }

    /** 诊断：探针配方 / 提供者 / 机器 / 物品（含等价合并分组）+ 跳过与异常样例。 */
    private static void logProbeDiag(Minecraft mc) {
        if (mc.level != null) {
            for (String rid : PROBE_RECIPES) {
                ResourceLocation rl = ResourceLocation.tryParse(rid);
                if (rl == null) continue;
                java.util.Optional<RecipeHolder<?>> holderOpt = mc.level.getRecipeManager().byKey(rl);
                if (holderOpt.isEmpty()) { LeiDiag.info("[LEI核对] 配方 {}：未找到", rid); continue; }
                Recipe<?> r = holderOpt.get().value();
                LeiDiag.info("[LEI核对] 配方 {}：原料物品槽 {} / 流体入 {} / 流体出 {} / 类型 {}",
                        rid, LeiRecipeLayout.recipeIngredients(r).size(),
                        LeiRecipeLayout.fluidLikeSlots(r, false).size(),
                        LeiRecipeLayout.fluidLikeSlots(r, true).size(),
                        BuiltInRegistries.RECIPE_TYPE.getKey(r.getType()));
            }
        }
        for (String p : new String[]{"create", "farmersdelight", "immersiveengineering", "mekanism"}) {
            LeiDiag.info("[LEI核对] {} 特殊配方悬停 = {} 条 / {} 个类型（旧口径 {} 条）",
                    p, recipeCountForProvider(p, "recipes"), recipeKindCountForProvider(p, "recipes"),
                    providerCategoryCounts.containsKey(p)
                            ? providerCategoryCounts.get(p)[1] + providerCategoryCounts.get(p)[2] : -1);
        }
        for (String mid : PROBE_MACHINES) {
            ResourceLocation mrl = ResourceLocation.tryParse(mid);
            Item mit = mrl == null ? null : BuiltInRegistries.ITEM.get(mrl);
            ItemStack mstack = (mit == null || mit == net.minecraft.world.item.Items.AIR) ? ItemStack.EMPTY : new ItemStack(mit);
            List<Entry> m = byMachine.get(mid);
            LeiDiag.info("[LEI核对] 机器 {}：总览 {} 条 / 反查类型 {}", mid,
                    m == null ? 0 : m.size(),
                    mstack.isEmpty() ? "(物品不存在)" : machineTypesForItem(mstack));
        }
        for (String pid : PROBE_ITEMS) {
            List<Entry> src = byProduct.get(pid);
            List<Entry> use = byUsage.get(pid);
            int s1 = src == null ? 0 : src.size(), u1 = use == null ? 0 : use.size();
            int s2 = src == null ? 0 : mergeEquivalent(src).size();
            int u2 = use == null ? 0 : mergeEquivalent(use).size();
            LeiDiag.info("[LEI核对] {}：来源 索引 {} → 合并后 {} 条 / 用途 索引 {} → 合并后 {} 条",
                    pid, s1, s2, u1, u2);
            // 来源有被合并的（s1≠s2）时，打印各组的等价键与组内配方 id。
            // 等价键按码位截到 110（codePointCount，避免把代理对截成半个字符）。
            if (src != null && s1 != s2) {
                Map<String, List<String>> groups = new LinkedHashMap<>();
                for (Entry en : src) {
                    String k = equivalenceKey(en.recipe());
                    if (k.codePointCount(0, k.length()) > 110) k = k.substring(0, k.offsetByCodePoints(0, 110)) + "…";
                    groups.computeIfAbsent(k, x -> new ArrayList<>()).add(String.valueOf(en.holder().id()));
                }
                for (Map.Entry<String, List<String>> g : groups.entrySet())
                    if (g.getValue().size() > 1)
                        LeiDiag.info("[LEI核对]   {} 等价键 [{}] ← {}", pid, g.getKey(), String.join(", ", g.getValue()));
            }
        }
        // 跳过 / 异常样例
        if (!indexSkipSamples.isEmpty()) LeiDiag.info("[LEI索引] 跳过样例：{}", String.join(" | ", indexSkipSamples));
        if (!indexFailSamples.isEmpty()) LeiDiag.info("[LEI索引] 异常样例（共 {} 条，展示前 {} 条）：{}", indexFailed, indexFailSamples.size(), String.join(" | ", indexFailSamples));
    }

    /** 某配方类型额外关联的机器 id 列表（LeiWorkstationMap.extraMachines；出错时返回空表）。 */
    private static List<String> extraMachineIds(String typeStr) {
        try { return LeiWorkstationMap.extraMachines(typeStr); } catch (Throwable t) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", t.toString());
            return List.of();
        }
    }

    /** 该类型的额外机器表是否包含该机器。 */
    private static boolean isExtraMachineOf(String typeId, String itemKey) {
        try { return LeiWorkstationMap.extraMachines(typeId).contains(itemKey); } catch (Throwable t) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", t.toString());
            return false;
        }
    }

    /** 核对探针：物品→配方（来源/用途）、配方明细（原料槽/流体槽）、机器→配方（总览/反查类型）。 */
    private static final String[] PROBE_ITEMS = {
            "create:experience_nugget", "minecraft:chest", "immersiveengineering:coal_coke",
            "farmersdelight:tree_bark", "mekanism:sawdust", "create:crushed_raw_copper",
            "minecraft:white_dye", "minecraft:map", "minecraft:coal", "immersiveengineering:jerrycan",
            "minecraft:shulker_box"
    };
    private static final String[] PROBE_RECIPES = {
            "immersiveengineering:cokeoven/coke", "immersiveengineering:cokeoven/charcoal",
            "mekanism:sawing/chest_boat/oak", "create:crushing/deepslate_coal_ore",
            "immersiveengineering:arcfurnace/alloy_constantan",
    };
    private static final String[] PROBE_MACHINES = {
            "mekanism:basic_enriching_factory", "mekanism:ultimate_enriching_factory",
            "mekanism:basic_infusing_factory", "mekanism:ultimate_smelting_factory",
            "mekanism:enrichment_chamber", "mekanism:crusher", "create:mechanical_press"
    };

    /** 把催化剂规格（物品 id 或 `#标签`）解析成物品 id 列表；标签同时按物品标签和方块标签解析。 */
    private static List<String> resolveCatalystItems(String spec) {
        List<String> out = new ArrayList<>();
        if (spec == null || spec.isEmpty()) return out;
        if (spec.startsWith("#")) {
            ResourceLocation rl = ResourceLocation.tryParse(spec.substring(1));
            if (rl == null) return out;
            TagKey<Item> tag = TagKey.create(Registries.ITEM, rl);
            Optional<HolderSet.Named<Item>> items = BuiltInRegistries.ITEM.getTag(tag);
            if (items.isPresent())
                for (Holder<Item> h : items.get()) {
                    ResourceLocation k = BuiltInRegistries.ITEM.getKey(h.value());
                    if (k != null) out.add(k.toString());
                }
            // 同名方块标签：各方块经 asItem 转成物品补进候选。
            TagKey<net.minecraft.world.level.block.Block> btag =
                    TagKey.create(Registries.BLOCK, rl);
            Optional<HolderSet.Named<net.minecraft.world.level.block.Block>> blocks =
                    BuiltInRegistries.BLOCK.getTag(btag);
            if (blocks.isPresent())
                for (Holder<net.minecraft.world.level.block.Block> h : blocks.get()) {
                    Item it = h.value().asItem();
                    ResourceLocation k = BuiltInRegistries.ITEM.getKey(it);
                    if (k != null && it != Items.AIR) out.add(k.toString());
                }
            return out;
        }
        Item it = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(spec));
        if (it != null && it != Items.AIR) out.add(spec);
        return out;
    }

    // --- 配方分类与统计 ---

    /** 配方分类：0=合成（crafting/切石/锻造） 1=熔炉系（熔炼/高炉/烟熏/营火） 2=其余 */
    private static int categoryOf(ResourceLocation typeKey, String typeStr) {
        if (typeKey != null && typeKey.getNamespace().equals("minecraft")) {
            String p = typeKey.getPath();
            if (p.equals("crafting") || p.equals("stonecutting") || p.equals("smithing")) return 0;
            if (p.equals("smelting") || p.equals("blasting") || p.equals("smoking") || p.equals("campfire_cooking")) return 1;
        }
        return 2;
    }

    // 索引时写入的统计表（种类 / 提供者维度的配方计数，只统计入索引的配方）
    private static final java.util.Map<String, Integer> kindRecipeCounts = new java.util.HashMap<>();    // 种类 → 总配方数
    private static final java.util.Map<String, Integer> providerRecipeCounts = new java.util.HashMap<>(); // 提供者 → 总配方数
    private static final java.util.Map<String, java.util.Map<String, Integer>> kindProviderCounts = new java.util.HashMap<>(); // 种类 → 提供者 → 配方数
    private static final java.util.Map<String, String> kindTypeNs = new java.util.HashMap<>();           // 种类 → 类型命名空间
    /** 种类 → 在该种类下有物品产物的提供者集合。 */
    private static final java.util.Map<String, java.util.Set<String>> kindProviderWithItems = new java.util.HashMap<>();

    /** 某 mod 的配方用到的、属于其他 mod（非 minecraft）类型的非合成类种类：种类 → 类型命名空间。 */
    public static Map<String, String> integrationKindsFor(String mod) {
        Map<String, String> out = new LinkedHashMap<>();
        if (mod == null) return out;
        for (Map.Entry<String, Map<String, Integer>> e : kindProviderCounts.entrySet()) {
            String kind = e.getKey();
            Integer c = e.getValue().get(mod);
            if (c == null || c <= 0 || isCraftingKind(kind)) continue;
            String host = kindTypeNs.get(kind);
            if (host != null && !host.isEmpty() && !host.equals(mod) && !"minecraft".equals(host))
                out.put(kind, host);
        }
        return out;
    }

    /** 机器物品能运行的配方类型：先查额外机器映射，再查类型工作站，最后按同命名空间的词干匹配兜底。 */
    public static List<String> machineTypesForItem(ItemStack machine) {
        List<String> out = new ArrayList<>();
        if (machine == null || machine.isEmpty() || byRecipeType.isEmpty()) return out;
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(machine.getItem());
        if (itemId == null) return out;
        String key = itemId.toString();
        for (String typeId : byRecipeType.keySet())
            if (isExtraMachineOf(typeId, key)) out.add(typeId);
        if (!out.isEmpty()) return out;
        for (String typeId : byRecipeType.keySet()) {
            ItemStack icon = workstationOfType(typeId);
            if (!icon.isEmpty() && key.equals(itemKey(icon.getItem()))) out.add(typeId);
        }
        if (!out.isEmpty()) return out;
        String itemPath = itemId.getPath();
        List<String> hits = new ArrayList<>();
        for (String typeId : byRecipeType.keySet()) {
            ResourceLocation tl = ResourceLocation.tryParse(typeId);
            if (tl != null && tl.getNamespace().equals(itemId.getNamespace())
                    && stemScore(itemPath, tl.getPath()) >= 4)
                hits.add(typeId);
        }
        return hits;
    }

    /** 去掉常见英文词尾（保留至少 3 个字符）。 */
    private static String stem(String t) {
        for (String suf : new String[]{"ation", "ition", "ment", "ing", "ion", "ers", "er", "ed", "s"}) {
            if (t.length() > suf.length() + 2 && t.endsWith(suf)) return t.substring(0, t.length() - suf.length());
        }
        return t;
    }

    /** 两个路径按 `_` / `/` 分词、取词干后，最长公共前缀的长度。 */
    private static int stemScore(String a, String b) {
        int best = 0;
        for (String ta : a.split("[_/]")) {
            for (String tb : b.split("[_/]")) {
                String na = stem(ta);
                String nb = stem(tb);
                int n = 0;
                while (n < na.length() && n < nb.length() && na.charAt(n) == nb.charAt(n)) n++;
                best = Math.max(best, n);
            }
        }
        return best;
    }

    /** 物质键对应的显示图标（委托 LeiRecipeLayout）。 */
    public static ItemStack substanceIconOf(String key) {
        return LeiRecipeLayout.substanceIconOf(key);
    }
    /** 该种类下无物品产物的配方所产出的流体类物质键。 */
    public static java.util.Set<String> fluidSubstancesOfKind(String kind) {
        java.util.Set<String> s = kindFluidSubstances.get(kind);
        return s == null ? java.util.Set.of() : s;
    }
    private static final java.util.Map<String, java.util.Set<String>> kindFluidSubstances =
            new java.util.HashMap<>();
    /** 提供者 → {合成, 熔炉系, 机器类} 配方数（只统计入索引的配方）。 */
    private static final java.util.Map<String, int[]> providerCategoryCounts = new java.util.HashMap<>();

    /** 种类的配方数：ns 为 null 时为全部（无记录返回 -1），否则为该提供者在该种类下的配方数。 */
    public static int recipeCountForKind(String kind, String ns) {
        if (kind == null) return -1;
        String key = kindRecipeCounts.containsKey(kind) ? kind
                : (kind.contains(":") ? kind : "minecraft:" + kind);
        if (ns == null) { Integer v = kindRecipeCounts.get(key); return v == null ? -1 : v; }
        Map<String, Integer> byNs = kindProviderCounts.get(key);
        Integer v = byNs == null ? null : byNs.get(ns);
        return v == null ? 0 : v;
    }

    /** 提供者在某维度下有配方的种类数：synthesis=合成类种类，其余=可见的非合成类种类；参数为空或 none 返回 -1。 */
    public static int recipeKindCountForProvider(String ns, String dim) {
        if (ns == null || dim == null || "none".equals(dim)) return -1;
        int n = 0;
        for (Map.Entry<String, Map<String, Integer>> e : kindProviderCounts.entrySet()) {
            String kind = e.getKey();
            Integer c = e.getValue().get(ns);
            if (c == null || c <= 0) continue;
            if ("synthesis".equals(dim)) { if (isCraftingKind(kind)) n++; continue; }
            if (!isCraftingKind(kind) && kindVisibleFor(kind, ns)) n++;
        }
        return n;
    }
    /** 提供者在某维度下的配方数：none → -1；synthesis → 合成类总数；null → 全部；其余 → 可见非合成类种类的配方数之和。 */
    public static int recipeCountForProvider(String ns, String dim) {
        if ("none".equals(dim)) return -1;
        int[] v = ns == null ? null : providerCategoryCounts.get(ns);
        if (v == null) return -1;                       // 该 mod 无配方记录
        if ("synthesis".equals(dim)) return v[0];       // 合成类总数
        if (dim == null) return v[0] + v[1] + v[2];     // 全部分类合计
        int sum = 0;
        for (Map.Entry<String, Map<String, Integer>> e : kindProviderCounts.entrySet()) {
            String kind = e.getKey();
            Integer c = e.getValue().get(ns);
            if (c == null || c <= 0) continue;
            if (isCraftingKind(kind)) continue;         // 只计非合成类
            if (kindVisibleFor(kind, ns)) sum += c;     // 仅计可见种类
        }
        return sum;
    }

    private static boolean isCraftingKind(String kind) {
        return kind.equals("shaped") || kind.equals("shapeless")
                || kind.equals("stonecutting") || kind.equals("smithing");
    }
    /** 种类对该提供者可见：种类属于其自己的类型命名空间或为熔炉系，且该提供者在此种类下有物品产物。 */
    private static boolean kindVisibleFor(String kind, String ns) {
        boolean ownType = ns != null && ns.equals(kindTypeNs.get(kind));
        boolean furnace = kind.equals("smelting") || kind.equals("blasting")
                || kind.equals("smoking") || kind.equals("campfire");
        if (!ownType && !furnace) return false;
        java.util.Set<String> withItems = kindProviderWithItems.get(kind);
        return withItems != null && withItems.contains(ns);
    }

    /** 统计用种类键：原版切石/锻造/熔炼/高炉/烟熏用路径名，营火烹饪为 campfire，其余为类型 id。 */
    private static String countKindOf(ResourceLocation typeKey, String typeStr) {
        if (typeKey != null && typeKey.getNamespace().equals("minecraft")) {
            switch (typeKey.getPath()) {
                case "stonecutting":
                case "smithing":
                case "smelting":
                case "blasting":
                case "smoking":
                    return typeKey.getPath();
                case "campfire_cooking": return "campfire";
                default: break;
            }
        }
        return typeStr;
    }

    private static String itemKey(Item item) {
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
        return key == null ? null : key.toString();
    }

    private static void addEntry(Map<String, List<Entry>> map, String key, Entry entry) {
        if (key == null) return;
        List<Entry> list = map.computeIfAbsent(key, k -> new ArrayList<>());
        // 同一配方对同一 key 连续挂入时只记一次（如输入槽重复同物）。
        if (list.isEmpty() || list.get(list.size() - 1).holder() != entry.holder()) {
            list.add(entry);
        }
    }

    public static ItemStack resultItemOf(Recipe<?> recipe, RegistryAccess regs) {
        ItemStack res;
        try {
            res = recipe.getResultItem(regs);
        } catch (RuntimeException ignored) {
            res = ItemStack.EMPTY;
        }
        if (!res.isEmpty()) return res;
        for (com.brirotra.dondong.api.recipe.IRecipeExtension x : com.brirotra.dondong.api.LeiApi.recipeExtensions())
            if (x.handles(recipe.getType())) return x.result(recipe);
        return LeiRecipeLayout.duckResultItem(recipe);
    }

    /** 取某物品的配方表（uses=true → 该物品用作原料；否则 → 该物品是产物）。会按需启动索引构建。 */
    static List<Entry> collect(Minecraft mc, ItemStack item, boolean uses) {
        ensureIndex(mc);
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(item.getItem());
        if (key == null) return List.of();
        Map<String, List<Entry>> index = uses ? byUsage : byProduct;
        List<Entry> list = index.get(key.toString());
        return list == null ? List.of() : list;
    }

    /** 取某台机器/工作站关联的配方列表。 */
    static List<Entry> collectForMachine(Minecraft mc, ItemStack machine) {
        ensureIndex(mc);
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(machine.getItem());
        if (key == null) return List.of();
        List<Entry> list = byMachine.get(key.toString());
        return list == null ? List.of() : list;
    }

    /** 取某物质（流体/气体）参与的配方：uses=true → 用作原料；否则 → 作为产物。 */
    static List<Entry> collectSubstance(Minecraft mc, String key, boolean uses) {
        ensureIndex(mc);
        List<Entry> list = (uses ? bySubstanceUsed : bySubstanceProduced).get(key);
        return list == null ? List.of() : list;
    }

    /** 取某配方类型（id 字符串，如 immersiveengineering:coke_oven）下的全部配方。 */
    static List<Entry> collectForRecipeType(Minecraft mc, String typeId) {
        ensureIndex(mc);
        if (typeId == null) return List.of();
        List<Entry> list = byRecipeType.get(typeId);
        return list == null ? List.of() : list;
    }

    /** 显示用等价合并：等价键相同的配方只保留首条；不改动倒排表本身。 */
    public static List<Entry> mergeEquivalent(List<Entry> list) {
        if (list == null || list.size() < 2) return list == null ? List.of() : list;
        Map<String, Entry> seen = new LinkedHashMap<>();
        for (Entry e : list) {
            String key;
            try { key = equivalenceKey(e.recipe()); } catch (Throwable t) { key = "raw:" + System.identityHashCode(e.recipe()); }
            seen.putIfAbsent(key, e); // 同键取先入者
        }
        return new ArrayList<>(seen.values());
    }

    /** 等价键：输出签名 + 输入签名；无世界或输入签名不含物品 id 时返回按实例唯一的键。 */
    private static String equivalenceKey(Recipe<?> recipe) {
        Minecraft mc = Minecraft.getInstance();
        RegistryAccess regs = (mc == null || mc.level == null)
                ? null : mc.level.registryAccess();
        String sig = inputSignature(recipe);
        if (regs == null || !hasIngredientInfo(sig)) return "unique:" + System.identityHashCode(recipe);
        return outputSignature(recipe, regs) + "\u0000" + sig;
    }

    /** 输出签名：主产物与副产物（id x 数量 @ 千分概率），排序后以逗号拼接。 */
    private static String outputSignature(Recipe<?> recipe, RegistryAccess regs) {
        Set<String> parts = new TreeSet<>();
        try {
            ItemStack r = resultItemOf(recipe, regs);
            if (!r.isEmpty()) {
                String k = itemKey(r.getItem());
                if (k != null) parts.add(k + "x" + r.getCount() + "@1000");
            }
        } catch (Throwable ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
        try {
            for (LeiRecipeLayout.Byproduct bp : LeiRecipeLayout.byproductsOf(recipe, null)) {
                String k = itemKey(bp.stack().getItem());
                if (k != null) {
                    float ch = bp.chance() <= 0f ? 1f : bp.chance();
                    parts.add(k + "x" + bp.stack().getCount() + "@" + Math.round(ch * 1000f));
                }
            }
        } catch (Throwable ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
        return String.join(",", parts);
    }

    /** 输入签名里至少有一个槽带物品 id。 */
    private static boolean hasIngredientInfo(String sig) {
        return sig != null && !sig.replace("|", "").isEmpty();
    }

    /** 能运行与该配方等价的配方的机器（按注册 id 去重）；非索引构建期间按配方实例缓存。 */
    public static List<ItemStack> machinesForRecipe(Recipe<?> recipe) {
        if (recipe == null) return List.of();
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return List.of();
        String rid = recipeIdOf(recipe);
        if (rid != null) {
            List<ItemStack> cached = machineAlts.get(rid);
            if (cached != null) return cached;
        }
        List<ItemStack> out = new ArrayList<>();
        try {
            ItemStack result = resultItemOf(recipe, mc.level.registryAccess());
            if (!result.isEmpty()) {
                String key = equivalenceKey(recipe);
                if (key.startsWith("unique:")) return List.of(); // 无等价键——不与其他配方对比
                Set<String> seen = new HashSet<>();
                for (Entry e : collect(mc, result, false)) {
                    if (!equivalenceKey(e.recipe()).equals(key)) continue;
                    ItemStack m = machineOf(e.recipe());
                    if (m.isEmpty()) continue;
                    String k = itemKey(m.getItem());
                    if (k != null && seen.add(k)) out.add(m);
                }
            }
        } catch (Throwable ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
            out = new ArrayList<>();
        }
        if (rid != null && !indexBuilding) machineAlts.put(rid, out);
        return out;
    }

    /** 缓存键：配方实例的 System.identityHashCode 十进制串（进程内稳定）。 */
    private static String recipeIdOf(Recipe<?> recipe) {
        return recipe == null ? null : Integer.toString(System.identityHashCode(recipe));
    }

    /** 配方实例 → 候选机器缓存（索引构建期间不写入）。 */
    private static final Map<String, List<ItemStack>> machineAlts = new HashMap<>();

    /** 输入签名：每个原料槽的候选物品 id 排序后以逗号连接，槽之间以 '|' 结尾；空槽为空段。 */
    private static String inputSignature(Recipe<?> recipe) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Ingredient ing : LeiRecipeLayout.recipeIngredients(recipe)) {
                if (ing == null || ing.isEmpty()) { sb.append('|'); continue; }
                List<String> ids = new ArrayList<>();
                for (ItemStack s : ing.getItems()) {
                    if (s.isEmpty()) continue;
                    String k = itemKey(s.getItem());
                    if (k != null) ids.add(k);
                }
                Collections.sort(ids);
                sb.append(String.join(",", ids)).append('|');
            }
        } catch (Throwable ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
        return sb.toString();
    }

    /** 配方类型对应的工作站物品（LeiWorkstationMap 解析）；没有时返回 EMPTY。 */
    public static ItemStack workstationOfType(String typeId) {
        try {
            LeiWorkstationMap.Hit hit = LeiWorkstationMap.resolve(typeId);
            if (hit != null) {
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(hit.itemId()));
                if (item != null && item != Items.AIR) return new ItemStack(item);
            }
        } catch (Throwable ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
        return ItemStack.EMPTY;
    }

    /** 配方所用的机器：原版烹饪/切石/锻造用对应方块，其他 mod 的类型查工作站映射；原版合成等返回 EMPTY。 */
    static ItemStack machineOf(Recipe<?> recipe) {
        RecipeType<?> t = recipe.getType();
        String id = null;
        if (t == RecipeType.SMELTING) id = "minecraft:furnace";
        else if (t == RecipeType.BLASTING) id = "minecraft:blast_furnace";
        else if (t == RecipeType.SMOKING) id = "minecraft:smoker";
        else if (t == RecipeType.CAMPFIRE_COOKING) id = "minecraft:campfire";
        else if (t == RecipeType.STONECUTTING) id = "minecraft:stonecutter";
        else if (t == RecipeType.SMITHING) id = "minecraft:smithing_table";
        if (id != null) {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
            if (item != null && item != Items.AIR) return new ItemStack(item);
            return ItemStack.EMPTY;
        }
        ResourceLocation key = BuiltInRegistries.RECIPE_TYPE.getKey(t);
        if (key != null && !"minecraft".equals(key.getNamespace())) return workstationOfType(key.toString());
        return ItemStack.EMPTY;
    }

    /** 配方的布局分类。 */
    static Layout layoutOf(Recipe<?> recipe) {
        RecipeType<?> t = recipe.getType();
        if (t == RecipeType.CRAFTING) return Layout.CRAFTING;
        if (t == RecipeType.SMELTING || t == RecipeType.BLASTING || t == RecipeType.SMOKING
                || t == RecipeType.CAMPFIRE_COOKING) return Layout.COOKING;
        if (t == RecipeType.STONECUTTING) return Layout.STONECUTTING;
        if (t == RecipeType.SMITHING) return Layout.SMITHING;
        // A recipe extension registered through LeiApi lays out the types it handles.
        for (com.brirotra.dondong.api.recipe.IRecipeExtension x : com.brirotra.dondong.api.LeiApi.recipeExtensions())
            if (x.handles(t)) return Layout.valueOf(x.layout(recipe).name());
        return Layout.GENERIC;
    }

}

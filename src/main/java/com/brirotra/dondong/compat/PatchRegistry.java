/*
 * Lazily applies each listed patch whose mod is loaded, giving each a fresh PatchContext and
 * merging its declarations into static maps. Every lookup calls ensureLoaded first, so the first
 * query triggers the whole pass. Only ensureLoaded holds the class lock, so later lookups read the
 * filled maps without it.
 */
package com.brirotra.dondong.compat;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.compat.create.CreatePatch;
import com.brirotra.dondong.compat.mekanism.MekanismPatch;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.ModList;

/**
 * 补丁入口：懒初始化（首次查询时一次性应用），按 modId 逐个 apply 并汇总结果。
 */
public final class PatchRegistry {

    private static final List<ModPatch> PATCHES = List.of(new MekanismPatch(), new CreatePatch());

    private static boolean loaded = false;
    private static final Map<String, String> ENERGY_UNITS = new LinkedHashMap<>();
    private static final Map<String, String> WORKSTATIONS = new LinkedHashMap<>();
    private static String substanceIconItem;

    private PatchRegistry() {}

    /** 幂等加载；只 apply 目标 mod 已加载的补丁，单个补丁异常隔离不影响其它。 */
    public static synchronized void ensureLoaded() {
        if (loaded) return;
        // Setting the flag before the loop means a failing patch is never retried, and a reentrant
        // lookup made during apply returns early and sees maps that are only partly filled.
        loaded = true;
        for (ModPatch patch : PATCHES) {
            try {
                if (!ModList.get().isLoaded(patch.modId())) continue;
                PatchContext ctx = new PatchContext();
                patch.apply(ctx);
                // Patches merge in list order, so a later patch overwrites a key that an earlier
                // one also declared.
                ENERGY_UNITS.putAll(ctx.energyUnits());
                WORKSTATIONS.putAll(ctx.workstations());
                // The first patch in list order that declares an icon wins, matching the
                // first-wins rule inside PatchContext.
                if (substanceIconItem == null && ctx.substanceIconItem() != null) {
                    substanceIconItem = ctx.substanceIconItem();
                }
                LazyEnoughItems.LOGGER.info("[LEI索引] {}: 已应用（能量单位 {} 条）",
                        patch.modId(), ctx.energyUnits().size());
            } catch (Throwable t) {
                // If apply throws, nothing from that patch is merged, because putAll runs only
                // after apply returns.
                LazyEnoughItems.LOGGER.warn("[LEI索引] {} 加载失败，已跳过", patch.modId(), t);
            }
        }
    }

    /** 某命名空间的能量单位（如 "mekanism" → "J"）；无声明返回 null。 */
    public static String energyUnitFor(String namespace) {
        ensureLoaded();
        return ENERGY_UNITS.get(namespace);
    }

    /** 补丁声明的配方类型工作站方块；无声明返回 null。 */
    public static String workstationFor(String recipeTypeId) {
        ensureLoaded();
        return WORKSTATIONS.get(recipeTypeId);
    }

    public static String substanceIconItem() {
        ensureLoaded();
        return substanceIconItem;
    }
}

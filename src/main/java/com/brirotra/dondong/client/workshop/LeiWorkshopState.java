/*
 * Holds the workshop's filter and area-browsing state in static fields, and persists part of it to
 * a JSON file under the config directory. Toggle, clear and zoom methods change the sets or zoom
 * level, reset the scroll to zero, and call save(). save() copies the static state into a fresh
 * instance for Gson, and load() copies a parsed instance back.
 */
package com.brirotra.dondong.client.workshop;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.io.LeiJsonIo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.neoforged.fml.loading.FMLPaths;

/**
 * 工坊分类多选 + 区浏览（缩放 / 纵向滚动）偏好，持久化到 {@code config/lazy_enough_items/workshop.json}。
 * 分类多选：选了任意 → 显示所选并集；全不选 → 显示全部。模组多选：选了 → 仅所选模组，无则「全部」。
 * 切换分类 / 模组或缩放时滚动归零。
 */
public final class LeiWorkshopState {
    /** 持久化格式版本。 */
    public static final int FORMAT_VERSION = 2;
    /**
     * The instance fields only describe the JSON layout. The live state is the static fields
     * below.
     */
    public int formatVersion = FORMAT_VERSION;
    public List<String> mods = new ArrayList<>();
    /** 区浏览纵向滚动偏移。 */
    public int areaScroll = 0;
    /** 区浏览缩放档位（七档倍率）。 */
    public static final float[] AREA_ZOOMS = {0.6f, 0.75f, 1f, 1.25f, 1.5f, 1.8f, 2.2f};
    private static final int DEFAULT_AREA_ZOOM = 2;
    /**
     * This field stores the zoom multiplier itself, not its index. load() maps it back to the
     * nearest level.
     */
    public float areaZoom = 1f;

    /**
     * Categories are not written by save(), and load() empties them, so the category selection
     * comes back empty after each load.
     */
    private static final Set<LeiWorkshopModules.Category> CATEGORIES = EnumSet.noneOf(LeiWorkshopModules.Category.class);
    private static final Set<String> MODS = new LinkedHashSet<>();
    private static int scroll = 0;
    /**
     * Index into AREA_ZOOMS. The default index 2 selects a multiplier of 1.
     */
    private static int zoomLevel = DEFAULT_AREA_ZOOM;
    /** 存于 {@code config/lazy_enough_items/workshop.json}。 */
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("lazy_enough_items").resolve("workshop.json");

    private LeiWorkshopState() {}

    public static Set<LeiWorkshopModules.Category> categories() {
        return CATEGORIES;
    }

    public static Set<String> mods() {
        return MODS;
    }

    public static int areaScroll() {
        return scroll;
    }

    public static void setAreaScroll(int value) {
        // Negative offsets are clamped to 0. No upper bound is applied here.
        scroll = Math.max(0, value);
    }

    public static void resetScroll() {
        scroll = 0;
    }

    public static float areaZoom() {
        // The index is clamped, so an out-of-range level still yields the nearest end multiplier.
        return AREA_ZOOMS[Math.max(0, Math.min(AREA_ZOOMS.length - 1, zoomLevel))];
    }

    public static int cellSize(int base) {
        // Example: base 16 at zoom 0.6 gives round(9.6) = 10. The result never drops below 8.
        return Math.max(8, Math.round(base * areaZoom()));
    }

    /** 区格起点间隔 = 格宽 + 缝（缝随缩放）。 */
    public static int cellPitchX(int base) {
        // Example: base 16 at zoom 1 gives 16 + 3 = 19, and at zoom 0.6 it gives 10 + round(1.8) =
        // 12. The gap is at least 1.
        return cellSize(base) + Math.max(1, Math.round(3 * areaZoom()));
    }

    /** 区格行高：在横向间隔上额外留底给标签与行距。 */
    public static int cellPitchY(int base) {
        // Example: base 16 at zoom 1 gives 19 + 2 = 21. The extra space is at least 2.
        return cellPitchX(base) + Math.max(2, Math.round(2 * areaZoom()));
    }

    /** 区格标签字号 = 0.35 × 缩放倍率。 */
    public static float cellLabelScale() {
        return 0.35f * areaZoom();
    }

    public static void zoomArea(int dir) {
        // Zooming past either end leaves the level unchanged and returns early, so no scroll reset
        // and no save happen.
        int next = Math.max(0, Math.min(AREA_ZOOMS.length - 1, zoomLevel + dir));
        if (next == zoomLevel) {
            return;
        }
        zoomLevel = next;
        scroll = 0;
        save();
    }

    /** 把任意倍率映射到最近档位下标——兼容非档位值。 */
    private static int nearestZoomIndex(float value) {
        // A strict comparison means ties keep the lower index. Example: 1.1 is 0.1 from 1 and 0.15
        // from 1.25, so it maps to index 2.
        int best = DEFAULT_AREA_ZOOM;
        float bestDiff = Float.MAX_VALUE;
        for (int i = 0; i < AREA_ZOOMS.length; i++) {
            float diff = Math.abs(AREA_ZOOMS[i] - value);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = i;
            }
        }
        return best;
    }

    public static void toggleCategory(LeiWorkshopModules.Category cat) {
        // remove returns false only when the category was absent, so one call flips membership
        // either way.
        if (!CATEGORIES.remove(cat)) {
            CATEGORIES.add(cat);
        }
        scroll = 0;
        save();
    }

    /** {@code null} → 清空（切回全部）；否则切换该模组。 */
    public static void toggleMod(String modId) {
        // A null id clears every selected mod. Otherwise the id is toggled like a category.
        if (modId == null) {
            MODS.clear();
        } else if (!MODS.remove(modId)) {
            MODS.add(modId);
        }
        scroll = 0;
        save();
    }

    /**
     * 清空模组多选（回「全部模组」），只在确有选中时持久化。
     */
    public static void clearMods() {
        // Returning early skips the scroll reset and the file write when nothing was selected.
        if (MODS.isEmpty()) {
            return;
        }
        MODS.clear();
        scroll = 0;
        save();
    }

    /** 模组多选为空 = 全部模组。 */
    public static boolean allMods() {
        return MODS.isEmpty();
    }

    public static void load() {
        LeiWorkshopState s = LeiJsonIo.read(FILE, json -> LeiJsonIo.GSON.fromJson(json, LeiWorkshopState.class));
        if (s == null) {
            return; // 无文件 / 坏文件 → 保持默认
        }
        LeiJsonIo.versionSupported(s.formatVersion, FORMAT_VERSION, FILE);
        CATEGORIES.clear();
        MODS.clear();
        if (s.mods != null) {
            // A file with no mods list leaves the selection empty, which means all mods.
            MODS.addAll(s.mods);
        }
        // A negative stored scroll is clamped to 0.
        scroll = Math.max(0, s.areaScroll);
        // 缺省（0）→ 默认档；否则取最近档位
        zoomLevel = (s.areaZoom <= 0.01f) ? DEFAULT_AREA_ZOOM : nearestZoomIndex(s.areaZoom);
    }

    public static void save() {
        LeiWorkshopState s = new LeiWorkshopState();
        s.formatVersion = FORMAT_VERSION;
        s.mods.addAll(MODS);
        s.areaScroll = scroll;
        // The multiplier is saved, not the index. Example: level 4 is written as 1.5.
        s.areaZoom = areaZoom();
        // A failed write is only logged, and the in-memory state stays as it is.
        if (!LeiJsonIo.write(FILE, LeiJsonIo.GSON.toJson(s))) {
            LazyEnoughItems.LOGGER.warn("[LEI] 工坊设置保存失败: {}", FILE);
        }
    }
}

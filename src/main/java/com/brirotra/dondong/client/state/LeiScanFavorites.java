/*
 * Keeps a set of favourited scan positions, each a string key of kind, dimension and block
 * coordinates. The set is loaded lazily from a JSON file under the config directory and rewritten
 * whole after each change. Every public method calls ensure first, which reads the file once and
 * migrates older three- and four-part keys. Lookups and toggles build keys from the client's
 * current dimension, while favoriteKeys folds dimensions away. A revision counter rises when
 * favourites are read from the file or changed.
 */
package com.brirotra.dondong.client.state;

import com.brirotra.dondong.common.io.LeiJsonIo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.fml.loading.FMLPaths;

/**
 * 扫描结果收藏。
 *
 * <p>收藏的是已扫描到的位置（种类 + 维度 + 坐标），<b>不是物品</b>。
 * 种类为 {@link #KIND_MACHINE}（机器）或 {@link #KIND_CONTAINER}（容器）。
 *
 * <p>键格式 {@code "kind,dim,x,y,z"}，维度取当前客户端所在维度。
 * 持久化到 {@code config/lazy_enough_items/scan_favorites.json}。
 *
 * <h3>旧键迁移</h3>
 * <ul>
 *   <li>旧 3 段键（{@code x,y,z} 无维度，无 kind）按 overworld + {@link #KIND_CONTAINER}
 *       迁移为新格式。</li>
 *   <li>4 段旧键（{@code kind,x,y,z} 无维度）按 overworld 补齐。</li>
 * </ul>
 */
public final class LeiScanFavorites {

    /** kind 常量：容器。 */
    public static final String KIND_CONTAINER = "c";
    /** kind 常量：机器。 */
    public static final String KIND_MACHINE = "m";

    private static final String DEFAULT_DIM = "minecraft:overworld";
    private static final Path FAV_FILE = FMLPaths.CONFIGDIR.get()
            .resolve("lazy_enough_items").resolve("scan_favorites.json");

    private static boolean favsLoaded = false;
    private static final Set<String> favorites = new LinkedHashSet<>();
    private static int favoritesRev = 0; // 收藏变更修订号

    private static class FavPayload {
        public int formatVersion = 1;
        public List<String> favorites = new ArrayList<>();
    }

    private LeiScanFavorites() {}

    private static void ensure() {
        if (favsLoaded) return;
        // The flag is set before reading, so a missing or unreadable file is not retried on later
        // calls and the set just stays empty.
        favsLoaded = true;
        FavPayload p = LeiJsonIo.read(FAV_FILE, json -> LeiJsonIo.GSON.fromJson(json, FavPayload.class));
        if (p == null) return; // 不存在 / 读失败一律降级为空
        LeiJsonIo.versionSupported(p.formatVersion, FAV_FILE);
        if (p.favorites != null) {
            favorites.clear();
            for (String k : p.favorites) {
                if (k == null || k.isEmpty()) continue;
                String migrated = migrateKey(k);
                if (migrated != null) favorites.add(migrated);
            }
            favoritesRev++;
        }
    }

    /** 旧键迁移：3 段 {@code x,y,z} → {@code "c,dim,x,y,z"}；4 段带 kind → 补 dim；其余原样。 */
    private static String migrateKey(String key) {
        if (key == null || key.isEmpty()) return null;
        String[] parts = key.split(",");
        // Example: "10,64,-3" becomes "c,minecraft:overworld,10,64,-3". A dimension id contains a
        // colon but no comma, so split(",") counts the parts correctly.
        if (parts.length == 3) {
            // {@code x,y,z} → {@code c,dim,x,y,z}
            return KIND_CONTAINER + "," + DEFAULT_DIM + "," + key;
        }
        // Example: "m,10,64,-3" becomes "m,minecraft:overworld,10,64,-3". A four-part key without
        // a c or m prefix falls through unchanged.
        if (parts.length == 4) {
            // 旧 4 段有 kind：{@code kind,x,y,z} → {@code kind,dim,x,y,z}
            if (hasKindPrefix(key)) {
                int i = key.indexOf(',');
                return key.substring(0, i + 1) + DEFAULT_DIM + "," + key.substring(i + 1);
            }
        }
        return key;
    }

    private static boolean hasKindPrefix(String key) {
        return key.startsWith("c,") || key.startsWith("m,");
    }

    /** 当前客户端所在维度键；未进世界时回退 overworld（避免 NPE）。 */
    private static String currentDim() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? DEFAULT_DIM : level.dimension().location().toString();
    }

    /** 收藏变更修订号（标签构建按它失效重建）。 */
    public static int favoritesRevision() { return favoritesRev; }

    /** 当前维度键。 */
    public static String currentDimKey() { return currentDim(); }

    private static void save() {
        FavPayload p = new FavPayload();
        p.favorites = new ArrayList<>(favorites);
        LeiJsonIo.write(FAV_FILE, LeiJsonIo.GSON.toJson(p));
    }

    /** 构造当前维度的新格式键 {@code "kind,dim,x,y,z"}。 */
    private static String favKey(String kind, int x, int y, int z) {
        return kind + "," + currentDim() + "," + x + "," + y + "," + z;
    }

    /** 该坐标是否已收藏。 */
    public static boolean isFavorite(String kind, int x, int y, int z) {
        ensure();
        return favorites.contains(favKey(kind, x, y, z));
    }

    /** 切换收藏。 */
    public static void toggleFavorite(String kind, int x, int y, int z) {
        ensure();
        String k = favKey(kind, x, y, z);
        // remove returns false when the key was absent, so a single call either adds the key or
        // drops it. The counter rises and the file is written in both cases.
        if (!favorites.remove(k)) favorites.add(k);
        favoritesRev++;
        save();
    }

    /**
     * 去重后的收藏键列表（按插入序）：各维度同种类同坐标的条目折叠为单一键
     * {@code "kind,x,y,z"}。
     */
    public static List<String> favoriteKeys() {
        ensure();
        List<String> out = new ArrayList<>();
        // Holds the dimension-less keys already emitted, so "c,minecraft:overworld,1,2,3" and
        // "c,minecraft:the_nether,1,2,3" both fold to "c,1,2,3" and appear once, in the order
        // first met.
        Set<String> seen = new LinkedHashSet<>();
        for (String k : favorites) {
            String legacy = legacyKey(k);
            if (seen.add(legacy)) out.add(legacy);
        }
        return out;
    }

    /** 去掉键的第二段（dim）：{@code "kind,dim,x,y,z"} → {@code "kind,x,y,z"}。 */
    private static String legacyKey(String key) {
        int a = key.indexOf(',');
        if (a < 0) return key;
        int b = key.indexOf(',', a + 1);
        // A key with fewer than two commas is returned unchanged.
        return b < 0 ? key : key.substring(0, a + 1) + key.substring(b + 1);
    }

    /** 移除一个收藏键。4 段键同时清掉折叠到它的所有新格式条目。 */
    public static void removeFavoriteKey(String key) {
        ensure();
        if (key == null || key.isBlank()) return;
        boolean changed;
        // A four-part key is the folded form from favoriteKeys, so every stored key that folds to
        // it is removed, in all dimensions. Any other key is removed only on an exact match.
        if (key.split(",").length == 4) {
            changed = favorites.removeIf(k -> legacyKey(k).equals(key));
        } else {
            changed = favorites.remove(key);
        }
        // When nothing matched, nothing is written and the counter stays the same.
        if (changed) { save(); favoritesRev++; }
    }
}

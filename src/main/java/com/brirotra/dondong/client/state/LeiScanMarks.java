/*
 * Stores a custom name and icon for scanned block positions in three maps keyed by "dim,x,y,z",
 * using the client's current dimension. On first use, ensure loads the JSON file once and moves
 * old three-part keys to the overworld. Each setter updates the maps, drops leftover component
 * data and rewrites the whole file. An icon is kept as a registry id plus an encoded component
 * string, and iconOf rebuilds an ItemStack from both through CloudData.
 */
package com.brirotra.dondong.client.state;

import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.io.LeiJsonIo;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;

/**
 * 扫描结果"标记"：为扫描到的点起名字 + 自定义图标。
 *
 * <ul>
 *   <li><b>按 {@code dim,x,y,z} 定坐标</b>，维度取当前客户端所在维度（{@link #currentDim()}）。</li>
 *   <li><b>持久化到 {@code config/lazy_enough_items/scan_marks.json}</b>，每次修改即写盘；本类非并发。</li>
 * </ul>
 */
public final class LeiScanMarks {

    private LeiScanMarks() {}

    private static final Path FILE = FMLPaths.CONFIGDIR.get()
            .resolve("lazy_enough_items").resolve("scan_marks.json");
    private static final String DEFAULT_DIM = "minecraft:overworld";

    private static boolean loaded = false;
    /** key = {@code dim,x,y,z} → 自定义显示名。 */
    private static final Map<String, String> NAMES = new LinkedHashMap<>();
    /** key = {@code dim,x,y,z} → 物品注册名。 */
    private static final Map<String, String> ICON_IDS = new LinkedHashMap<>();
    /** key = {@code dim,x,y,z} → 图标物品的组件编码串（id 之外的自定义内容）。 */
    private static final Map<String, String> ICON_COMPONENTS = new LinkedHashMap<>();

    private static class Payload {
        public int formatVersion = 1;
        public Map<String, String> names = new LinkedHashMap<>();
        public Map<String, String> iconIds = new LinkedHashMap<>();
        public Map<String, String> iconComponents = new LinkedHashMap<>();
    }

    private static void ensure() {
        if (loaded) return;
        // Marked loaded before reading, so a missing or failed file is tried only once and the
        // maps stay empty.
        loaded = true;
        Payload p = LeiJsonIo.read(FILE, json -> LeiJsonIo.GSON.fromJson(json, Payload.class));
        if (p == null) return;
        LeiJsonIo.versionSupported(p.formatVersion, FILE);
        loadInto(p.names, NAMES);
        loadInto(p.iconIds, ICON_IDS);
        loadInto(p.iconComponents, ICON_COMPONENTS);
    }

    /** 读入时把旧 3 段键迁移为 4 段（注入 overworld）；已是 4 段则原样。 */
    private static void loadInto(Map<String, String> src, Map<String, String> dst) {
        if (src == null) return;
        for (Map.Entry<String, String> e : src.entrySet()) {
            // Entries with a blank key or value are dropped. If an old key and a new key migrate
            // to the same position, the later one wins.
            if (e.getKey() == null || e.getKey().isBlank() || e.getValue() == null || e.getValue().isBlank()) continue;
            String k = migrateKey(e.getKey());
            if (k != null) dst.put(k, e.getValue());
        }
    }

    /** 旧 3 段平铺键迁移：{@code x,y,z} → {@code dim,x,y,z}（overworld 降级）；其余原样。 */
    private static String migrateKey(String key) {
        if (key == null || key.isBlank()) return null;
        // Example: "10,64,-3" becomes "minecraft:overworld,10,64,-3". A key that already has a
        // dimension splits into four parts and is kept as it is.
        return key.split(",").length == 3 ? DEFAULT_DIM + "," + key : key;
    }

    private static void save() {
        Payload p = new Payload();
        p.names = new LinkedHashMap<>(NAMES);
        p.iconIds = new LinkedHashMap<>(ICON_IDS);
        p.iconComponents = new LinkedHashMap<>(ICON_COMPONENTS);
        LeiJsonIo.write(FILE, LeiJsonIo.GSON.toJson(p));
    }

    /** 当前维度键；未进世界时回退 overworld（避免 NPE）。 */
    private static String currentDim() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? DEFAULT_DIM : level.dimension().location().toString();
    }

    /**
     * Example key: "minecraft:the_nether,10,64,-3". The same coordinates in another dimension
     * count as a separate mark.
     */
    private static String key(int x, int y, int z) { return currentDim() + "," + x + "," + y + "," + z; }

    /** 自定义显示名，无则 {@code null}。 */
    public static String nameOf(int x, int y, int z) {
        ensure();
        return NAMES.get(key(x, y, z));
    }

    /** 自定义图标物品，无则 {@link ItemStack#EMPTY}。 */
    public static ItemStack iconOf(int x, int y, int z) {
        ensure();
        String k = key(x, y, z);
        String id = ICON_IDS.get(k);
        // No stored id means no icon. The component string may be null, and it is passed along
        // with a count of 1 for decoding.
        if (id == null || id.isBlank()) return ItemStack.EMPTY;
        // 复用 CloudData 解码 id+components → 完整 ItemStack
        return CloudData.decodeEntry(new CloudData.Entry(id, 1L, ICON_COMPONENTS.get(k)));
    }

    /** 该点是否被标记过（名或图标任一）。 */
    public static boolean has(int x, int y, int z) {
        ensure();
        String k = key(x, y, z);
        // ICON_COMPONENTS is not checked, because pruneIfEmpty keeps components only beside a name
        // or an icon id.
        return NAMES.containsKey(k) || ICON_IDS.containsKey(k);
    }

    /** 设名（空串/null = 清除名）。 */
    public static void setName(int x, int y, int z, String name) {
        ensure();
        String k = key(x, y, z);
        // A blank name removes the name; otherwise the name is stored trimmed, so "  Chest "
        // becomes "Chest".
        if (name == null || name.isBlank()) NAMES.remove(k);
        else NAMES.put(k, name.trim());
        pruneIfEmpty(k);
        save();
    }

    /** 设图标（null / EMPTY = 清除图标）。 */
    public static void setIcon(int x, int y, int z, ItemStack icon) {
        ensure();
        String k = key(x, y, z);
        if (icon == null || icon.isEmpty()) {
            ICON_IDS.remove(k);
            ICON_COMPONENTS.remove(k);
        } else {
            // Only the registry id and the encoded components are kept. A blank encoding removes
            // any earlier component entry, so an old one cannot pair with a new id.
            ICON_IDS.put(k, BuiltInRegistries.ITEM.getKey(icon.getItem()).toString());
            String comp = CloudData.encodeComponents(icon);
            if (comp == null || comp.isBlank()) ICON_COMPONENTS.remove(k);
            else ICON_COMPONENTS.put(k, comp);
        }
        pruneIfEmpty(k);
        save();
    }

    private static void pruneIfEmpty(String k) {
        // Drops the component string once the position has neither a name nor an icon id, so
        // neither has() nor the saved file keeps data left over from a cleared mark.
        if (!NAMES.containsKey(k) && !ICON_IDS.containsKey(k)) ICON_COMPONENTS.remove(k);
    }
}

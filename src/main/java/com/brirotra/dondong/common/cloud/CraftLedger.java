/*
 * Keeps, per player, the item stacks that were taken out of shared storage but not yet used by
 * crafting, in a static map guarded by the class monitor. Every public method first lazily loads
 * that player's JSON file, then reads or changes the in-memory list, and rewrites the file after
 * any change, or deletes it once the list is empty. attachDir must run first: while the directory
 * is null, loading is skipped and persisting does nothing. add files stacks in; has and first only
 * inspect; consume and release deduct; refundAll sends everything back to CloudStorage.
 */
package com.brirotra.dondong.common.cloud;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.io.LeiJsonIo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * 预留账本：已从并联库取出、但尚未被合成消耗的物品，按玩家记账，落盘到
 * {@code <dir>/<uuid>/reserved.json}。
 *
 * <ul>
 *   <li>合成成功 → 按需{@link #consume 消耗}其中的料；</li>
 *   <li>失败 / 中断 → 全部{@link #refundAll 退回}并联库。</li>
 * </ul>
 *
 * <p>线程安全：单把 monitor 序列化。读懒加载（{@link #ensureLoaded}），写即时落盘。
 */
public final class CraftLedger {

    /** 每玩家预留物品堆列表（带完整组件，原样归还并联库）。 */
    private static final Map<UUID, List<ItemStack>> RESERVED = new HashMap<>();
    /** 预留账本目录（每玩家独立子目录），由 {@link #attachDir} 注入。 */
    private static volatile Path dir;
    /** 是否已从磁盘懒加载过（每玩家一次）。 */
    private static final Set<UUID> LOADED = ConcurrentHashMap.newKeySet();

    private CraftLedger() {}

    // ---- 生命周期 ----

    /**
     * 绑定账本目录并清空内存账本与已加载标记，之后每个玩家会从新目录重新懒加载。
     */
    public static synchronized void attachDir(Path cloudDir) {
        // Clearing both the map and the loaded set makes each player's next call re-read from the
        // new directory instead of reusing stacks from the old one.
        dir = cloudDir;
        RESERVED.clear();
        LOADED.clear();
    }

    /** 把所有有预留的玩家账本写盘。 */
    public static synchronized void saveAll() {
        // Iterates a snapshot of the keys; a player whose list has become empty gets the file
        // deleted by persist rather than written.
        for (UUID id : new ArrayList<>(RESERVED.keySet())) persist(id);
    }

    // ---- 内部：懒加载 / 落盘 ----

    private static void ensureLoaded(UUID id) {
        // LOADED.add returns false for a player already marked, so disk is read at most once per
        // attachDir; the mark is set even when the file yields nothing. With no directory the
        // player is not marked, so loading happens after a later attach.
        if (id == null || dir == null || !LOADED.add(id)) return; // 未绑目录 或 本玩家已加载过 → 跳过
        Path f = fileFor(id);
        // The reader strips the version wrapper before parsing the entry array; a null array
        // becomes an empty list, which the next check skips.
        List<CloudData.Entry> list = LeiJsonIo.read(f, json -> {
            CloudData.Entry[] arr = LeiJsonIo.GSON.fromJson(LeiJsonIo.unwrapVersion(json, f), CloudData.Entry[].class);
            return arr == null ? new ArrayList<CloudData.Entry>() : new ArrayList<>(Arrays.asList(arr));
        });
        if (list == null || list.isEmpty()) return;
        List<ItemStack> out = RESERVED.computeIfAbsent(id, k -> new ArrayList<>());
        for (CloudData.Entry e : list) {
            ItemStack s = CloudData.decodeEntry(e);
            // Decoded stacks that come back empty are dropped rather than kept as zero-count
            // entries.
            if (!s.isEmpty()) out.add(s);
        }
    }

    private static void persist(UUID id) {
        Path f = fileFor(id);
        if (f == null) return;
        List<ItemStack> l = RESERVED.get(id);
        try {
            // An absent or empty list means nothing is reserved, so the file is removed rather
            // than written as an empty array.
            if (l == null || l.isEmpty()) { Files.deleteIfExists(f); return; }
            List<CloudData.Entry> entries = new ArrayList<>(l.size());
            for (ItemStack s : l) {
                if (s == null || s.isEmpty()) continue;
                // Each stack is stored as registry id, count and encoded components, so
                // decodeEntry can rebuild the same item with its components.
                entries.add(new CloudData.Entry(BuiltInRegistries.ITEM.getKey(s.getItem()).toString(),
                        s.getCount(), CloudData.encodeComponents(s)));
            }
            Files.createDirectories(f.getParent());
            LeiJsonIo.write(f, LeiJsonIo.wrapVersion(LeiJsonIo.GSON.toJson(entries.toArray(new CloudData.Entry[0]))), true);
        } catch (IOException e) {
            LazyEnoughItems.LOGGER.warn("[LEI] 预留账本落盘失败 {}", id, e);
        }
    }

    /** 玩家账本文件路径；未绑目录或 id 为空时为 null。 */
    private static Path fileFor(UUID id) {
        Path base = dir;
        // For example, player U under directory D maps to D/U/reserved.json.
        return (id == null || base == null) ? null : base.resolve(id.toString()).resolve("reserved.json");
    }

    // ---- 记账 API ----

    /** 登记：把真正从并联库扣减出来的物品托管到预留账本（按物品堆入账，保留完整组件）。 */
    public static synchronized void add(UUID id, ItemStack taken) {
        if (id == null || taken == null || taken.isEmpty()) return;
        ensureLoaded(id);
        List<ItemStack> l = RESERVED.computeIfAbsent(id, k -> new ArrayList<>());
        // Splits the deposit into stacks of at most the max stack size: 100 items with max 64
        // become 64 and 36. Math.max keeps the step at least 1 so the loop always ends.
        int left = taken.getCount();
        int per = Math.max(1, taken.getMaxStackSize());
        while (left > 0) {
            ItemStack copy = taken.copy();
            copy.setCount(Math.min(per, left));
            l.add(copy);
            left -= copy.getCount();
        }
        persist(id);
    }

    /** 预留账本里是否有 ≥count 个匹配 {@code ing} 的物品。不消耗。 */
    public static synchronized boolean has(UUID id, Ingredient ing, int count) {
        // With count 0 or less the answer is true whatever the ingredient; a null ingredient with
        // a positive count is false.
        if (ing == null || count <= 0) return count <= 0;
        ensureLoaded(id);
        // collect stops at count, so it returns exactly count only when enough matching items
        // exist.
        return collect(id, ing, count, false) == count;
    }

    /** 预留账本里第一个匹配 {@code ing} 的物品（副本，带完整组件）；没有则为空。不消耗。 */
    public static synchronized ItemStack first(UUID id, Ingredient ing) {
        ensureLoaded(id);
        // Returns a copy so the caller cannot change the ledger's own stack.
        for (ItemStack s : RESERVED.getOrDefault(id, List.of())) if (!s.isEmpty() && ing.test(s)) return s.copy();
        return ItemStack.EMPTY;
    }

    /** 真正消耗 count 个匹配 {@code ing} 的预留物品。 */
    public static synchronized boolean consume(UUID id, Ingredient ing, int count) {
        if (ing == null || count <= 0) return false;
        ensureLoaded(id);
        // A partial match returns false and leaves the reserved stacks untouched.
        if (collect(id, ing, count, false) != count) return false;
        // The first pass checked the total under the same lock, so this deducting pass takes the
        // same items; the file is only rewritten on success.
        boolean ok = collect(id, ing, count, true) == count;
        if (ok) persist(id);
        return ok;
    }

    /** 释放：按精确物品+组件从预留扣回。返回实际扣回数量（≤count）。 */
    public static synchronized int release(UUID id, ItemStack stack, int count) {
        if (id == null || stack == null || stack.isEmpty() || count <= 0) return 0;
        ensureLoaded(id);
        List<ItemStack> l = RESERVED.get(id);
        if (l == null || l.isEmpty()) return 0;
        int left = count;
        // Walks in list order: with [64 A, 10 A], releasing 70 A empties the first stack and
        // leaves 4 in the second, returning 70.
        for (int i = 0; i < l.size() && left > 0; i++) {
            ItemStack s = l.get(i);
            if (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, stack)) continue;
            int take = Math.min(left, s.getCount());
            s.shrink(take);
            left -= take;
        }
        l.removeIf(ItemStack::isEmpty);
        // Dropping the key lets persist delete the file when nothing remains.
        if (l.isEmpty()) RESERVED.remove(id);
        // Writes only if at least one item was taken back.
        if (left < count) persist(id);
        return count - left;
    }

    /** 退回全部预留到并联库（失败/中断清理）。 */
    public static synchronized void refundAll(UUID id, CloudStorage cs) {
        if (id == null || cs == null) return;
        ensureLoaded(id);
        // The whole list is removed from the map before storing, so persist afterwards deletes the
        // file.
        List<ItemStack> l = RESERVED.remove(id);
        if (l == null) return;
        for (ItemStack s : l) if (s != null && !s.isEmpty()) cs.store(id, s.copy());
        persist(id); // 移除后删文件
    }

    /** 累计可消耗（或仅统计）匹配 {@code ing} 的数量；consume=true 时同步扣减并移除空堆。 */
    private static int collect(UUID id, Ingredient ing, int count, boolean consume) {
        List<ItemStack> l = RESERVED.get(id);
        if (l == null || l.isEmpty()) return 0;
        int got = 0;
        // Takes from each matching stack up to the remaining need: needing 5 from [3, 4] takes 3
        // then 2, and with consume leaves [2].
        for (int i = 0; i < l.size() && got < count; i++) {
            ItemStack s = l.get(i);
            if (s.isEmpty() || !ing.test(s)) continue;
            int need = count - got;
            int take = Math.min(need, s.getCount());
            got += take;
            if (consume) s.shrink(take);
        }
        if (consume) { l.removeIf(ItemStack::isEmpty); if (l.isEmpty()) RESERVED.remove(id); }
        return got;
    }

}

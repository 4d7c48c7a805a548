/*
 * Keeps each player's cloud inventory, auto-store rules, casket pages, tank contents, captures and
 * destroy history in per-player maps. Each map is filled lazily from a JSON file under the world
 * save the first time a player is accessed, and the matching file is rewritten after each change.
 * attach must run before get() returns a usable instance: it builds the singleton, moves legacy
 * inventories from the config folder into the world save, and points the craft ledger and mode
 * prefs at the same directory. detach flushes those, plus cached inventories, rules and casket
 * pages, then clears the singleton. Every file is written through wrapVersion, and rule and
 * inventory files that fail the JSON check are quarantined and replaced by blank data.
 */
package com.brirotra.dondong.common.cloud;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.io.LeiJsonIo;
import com.brirotra.dondong.core.config.LeiServerConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/** 云匣存储：按玩家分目录保存。
 *  文件：世界存档/lazy_enough_items/cloud/<uuid>/（inventory.json / rules.json / casket_pages.json /
 *  tank.json / captures.json / destroy_history.json）。
 */
public final class CloudStorage {

    /**
     * Resolved against the world root, so each world keeps its own cloud data, with one subfolder
     * per player named by the UUID string.
     */
    private static final String DIR_NAME = "lazy_enough_items/cloud";
    private static final String INVENTORY_FILE = "inventory.json";
    private static final String RULES_FILE = "rules.json";
    /** 旧配置目录下的数据目录（启动迁移源，迁完为空则删除）。 */
    private static final String LEGACY_DIR_NAME = "lazy_enough_items/data_backpack";

    /**
     * Set by attach and cleared by detach, so get() returns null while no server is attached.
     */
    private static CloudStorage instance;

    private final MinecraftServer server;
    private final Path dir;

    /** 内存缓存（按玩家）。 */
    private final Map<UUID, CloudData> clouds = new HashMap<>();
    private final Map<UUID, AutoStoreRules.RuleSet> rules = new HashMap<>();
    /** 梦之匣分页快照。 */
    private final Map<UUID, CasketPages.Snapshot> casketPages = new HashMap<>();
    /** 流体灵枢·灵魂罐：含流体列表 + 灵能 + 经验点。 */
    private final Map<UUID, CloudData.TankSnapshot> tanks = new HashMap<>();
    /** 精灵图鉴·捕获列表。 */
    private final Map<UUID, List<CloudData.CaptureEntry>> captures = new HashMap<>();
    /** nbtJson→列表下标 反向索引。 */
    private final Map<UUID, Map<String, Integer>> captureIndex = new HashMap<>();

    private CloudStorage(MinecraftServer server) {
        this.server = server;
        this.dir = server.getWorldPath(LevelResource.ROOT).resolve(DIR_NAME);
    }

    public static void attach(MinecraftServer server) {
        // The instance must exist before migrateLegacy runs, because migration resolves its
        // targets through inventoryFile and dir.
        instance = new CloudStorage(server);
        // 启动把旧配置目录的数据迁进世界存档。
        instance.migrateLegacy();
        // The ledger and the prefs share the cloud directory, so their files sit beside the player
        // folders.
        CraftLedger.attachDir(instance.dir);
        // 模式偏好持久化到世界存档。
        CloudModeTicker.attachPrefsDir(instance.dir);
        LazyEnoughItems.LOGGER.info("[LEI] 云匣存储已挂载: {}", DIR_NAME);
    }

    public static void detach() {
        if (instance != null) {
            // 关服落盘兜底。
            CraftLedger.saveAll();
            CloudModeTicker.saveAllPrefs();
            instance.saveAll();
            CraftLedger.attachDir(null);
            CloudModeTicker.attachPrefsDir(null);
            instance = null;
        }
    }

    public static CloudStorage get() {
        return instance;
    }

    // ----- 核心（inventory） -----
    public CloudData get(UUID uuid) {
        // The first call for a UUID loads its inventory file, or a blank CloudData. Later calls
        // return the same cached object, so changes made to it reach disk only through save.
        return clouds.computeIfAbsent(uuid, u -> load(u));
    }

    public boolean store(UUID uuid, ItemStack stack) {
        // Only a successful store writes the file; a rejected stack leaves disk untouched.
        boolean ok = get(uuid).store(stack);
        if (ok) save(uuid);
        return ok;
    }

    public ItemStack takeByStack(UUID uuid, ItemStack stack, int n) {
        ItemStack s = get(uuid).takeByStack(stack, n);
        // An empty result means nothing was taken, so the save is skipped.
        if (!s.isEmpty()) save(uuid);
        return s;
    }

    /** Ingredient 多 tag 版取回。 */
    public ItemStack takeByStack(UUID uuid, net.minecraft.world.item.crafting.Ingredient ing, int n,
                                 java.util.function.Predicate<ItemStack> skip) {
        // Same flow as the single-stack version, but matching is done by the Ingredient, and skip
        // is passed through to CloudData unchanged.
        ItemStack s = get(uuid).takeByStack(ing, n, skip);
        if (!s.isEmpty()) save(uuid);
        return s;
    }

    // ----- 规则 -----
    public AutoStoreRules.RuleSet getRules(UUID uuid) {
        // Rules load once per UUID. A missing file gives a blank set, invalid JSON is quarantined
        // and also gives a blank set, and anything else is parsed and cached.
        return rules.computeIfAbsent(uuid, u -> {
            Path f = dir.resolve(u.toString()).resolve(RULES_FILE);
            // unwrapVersion is applied to the raw text before validation, mirroring the
            // wrapVersion used when writing.
            String json = LeiJsonIo.unwrapVersion(LeiJsonIo.read(f), f);
            if (json == null) return AutoStoreRules.RuleSet.blank();
            if (!LeiJsonIo.isValidJson(json)) { LeiJsonIo.quarantine(f, null); return AutoStoreRules.RuleSet.blank(); }
            return AutoStoreRules.parseRulesJson(json);
        });
    }

    public void setRules(UUID uuid, AutoStoreRules.RuleSet rs) {
        // The cache is replaced first, then the whole set is serialized and rewritten.
        rules.put(uuid, rs);
        LeiJsonIo.write(dir.resolve(uuid.toString()).resolve(RULES_FILE),
            LeiJsonIo.wrapVersion(AutoStoreRules.RULE_JSON.toJson(rs)), true);
    }

    // ----- 梦之匣分页 -----
    public CasketPages.Snapshot getCasketPages(UUID uuid) {
        // Parsing runs inside the callback passed to LeiJsonIo.read. A null result, or a snapshot
        // whose pages list is null, falls back to an empty snapshot.
        return casketPages.computeIfAbsent(uuid, u -> {
            Path f = dir.resolve(u.toString()).resolve(CASKET_PAGES_FILE);
            CasketPages.Snapshot s = LeiJsonIo.read(f, json ->
                CasketPages.GSON.fromJson(LeiJsonIo.unwrapVersion(json, f), CasketPages.Snapshot.class));
            return (s == null || s.pages() == null) ? CasketPages.Snapshot.empty() : s;
        });
    }

    public void setCasketPages(UUID uuid, CasketPages.Snapshot snapshot) {
        casketPages.put(uuid, snapshot);
        LeiJsonIo.write(dir.resolve(uuid.toString()).resolve(CASKET_PAGES_FILE),
            LeiJsonIo.wrapVersion(CasketPages.GSON.toJson(snapshot)), true);
    }

    private static final String CASKET_PAGES_FILE = "casket_pages.json";

    // ----- 流体灵枢·灵魂罐 -----
    private static final String TANK_FILE = "tank.json";

    public CloudData.TankSnapshot getTank(UUID uuid) {
        // A null fluids list is treated like a missing file, so the deposit and take methods can
        // iterate fluids() without null checks.
        return tanks.computeIfAbsent(uuid, u -> {
            Path f = dir.resolve(u.toString()).resolve(TANK_FILE);
            CloudData.TankSnapshot t = LeiJsonIo.read(f, json ->
                LeiJsonIo.GSON.fromJson(LeiJsonIo.unwrapVersion(json, f), CloudData.TankSnapshot.class));
            return (t == null || t.fluids() == null) ? CloudData.TankSnapshot.empty() : t;
        });
    }

    public void setTank(UUID uuid, CloudData.TankSnapshot tank) {
        tanks.put(uuid, tank);
        LeiJsonIo.write(dir.resolve(uuid.toString()).resolve(TANK_FILE), LeiJsonIo.wrapVersion(LeiJsonIo.GSON.toJson(tank)), true);
    }

    /** 流体入罐（同种累加）。返回存入后该流体总量·参数无效则 -1。 */
    public long tankDepositFluid(UUID uuid, String fluidId, long mb) {
        // Returns -1 for a null id or a non-positive amount, which keeps bad input apart from a
        // real total.
        if (fluidId == null || mb <= 0) return -1;
        CloudData.TankSnapshot t = getTank(uuid);
        // Works on a copy of the list so the cached snapshot is never edited in place; a new
        // snapshot replaces it through setTank.
        java.util.List<CloudData.TankFluid> fluids = new java.util.ArrayList<>(t.fluids());
        for (int i = 0; i < fluids.size(); i++) {
            CloudData.TankFluid f = fluids.get(i);
            if (f.fluidId().equals(fluidId)) {
                // Example: 1000 mb stored plus a 250 mb deposit gives nf = 1250, which is saved
                // and returned as the new total.
                long nf = f.mb() + mb;
                fluids.set(i, new CloudData.TankFluid(fluidId, nf));
                setTank(uuid, new CloudData.TankSnapshot(fluids, t.energy(), t.xp())); return nf;
            }
        }
        // No entry with this id exists yet, so one is appended and the deposited amount is the
        // whole total.
        fluids.add(new CloudData.TankFluid(fluidId, mb));
        setTank(uuid, new CloudData.TankSnapshot(fluids, t.energy(), t.xp()));
        return mb;
    }

    /** 流体取出（至多 mb·取空则删该条目）。返回实际取出量。 */
    public long tankTakeFluid(UUID uuid, String fluidId, long mb) {
        // There is no argument check here: a non-positive mb makes take <= 0, so the method
        // returns 0 without writing.
        CloudData.TankSnapshot t = getTank(uuid);
        java.util.List<CloudData.TankFluid> fluids = new java.util.ArrayList<>(t.fluids());
        for (int i = 0; i < fluids.size(); i++) {
            CloudData.TankFluid f = fluids.get(i);
            if (f.fluidId().equals(fluidId)) {
                // Example: with 1000 mb stored, asking for 1500 takes 1000 and removes the entry,
                // while asking for 300 leaves 700.
                long take = Math.min(mb, f.mb());
                if (take <= 0) return 0;
                if (f.mb() - take <= 0) fluids.remove(i);
                else fluids.set(i, new CloudData.TankFluid(fluidId, f.mb() - take));
                setTank(uuid, new CloudData.TankSnapshot(fluids, t.energy(), t.xp()));
                return take;
            }
        }
        // An unknown fluid id takes nothing and writes nothing.
        return 0;
    }

    /** 灵能入罐（无上限）。返回存后总量·参数无效则 -1。 */
    public long tankAddEnergy(UUID uuid, long fe) {
        // Energy has no upper limit; -1 flags an invalid amount.
        if (fe <= 0) return -1;
        CloudData.TankSnapshot t = getTank(uuid);
        long n = t.energy() + fe;
        setTank(uuid, new CloudData.TankSnapshot(t.fluids(), n, t.xp()));
        return n;
    }

    /** 灵能取出（至多 fe）。返回实际。 */
    public long tankTakeEnergy(UUID uuid, long fe) {
        CloudData.TankSnapshot t = getTank(uuid);
        // Clamped to what is stored: with 500 stored, a request for 800 takes 500 and leaves
        // energy at 0.
        long take = Math.min(fe, t.energy());
        if (take <= 0) return 0;
        setTank(uuid, new CloudData.TankSnapshot(t.fluids(), t.energy() - take, t.xp()));
        return take;
    }

    /** 经验点入罐。返回存后总量·参数无效则 -1。 */
    public long tankAddXp(UUID uuid, long pts) {
        if (pts <= 0) return -1;
        CloudData.TankSnapshot t = getTank(uuid);
        long n = t.xp() + pts;
        setTank(uuid, new CloudData.TankSnapshot(t.fluids(), t.energy(), n));
        return n;
    }

    /** 经验点取出（至多 pts）。返回实际。 */
    public long tankTakeXp(UUID uuid, long pts) {
        CloudData.TankSnapshot t = getTank(uuid);
        // Uses the same clamping as energy; a request of 0 or less returns 0 without saving.
        long take = Math.min(pts, t.xp());
        if (take <= 0) return 0;
        setTank(uuid, new CloudData.TankSnapshot(t.fluids(), t.energy(), t.xp() - take));
        return take;
    }

    private static final String CAPTURE_FILE = "captures.json";

    public List<CloudData.CaptureEntry> getCaptures(UUID uuid) {
        // Captures load once per UUID. The parsed array is copied into an ArrayList because
        // Arrays.asList is fixed-size, and later adds and removes edit this cached list in place.
        List<CloudData.CaptureEntry> list = captures.computeIfAbsent(uuid, u -> {
            Path f = dir.resolve(u.toString()).resolve(CAPTURE_FILE);
            List<CloudData.CaptureEntry> loaded = LeiJsonIo.read(f, json -> {
                CloudData.CaptureEntry[] arr = LeiJsonIo.GSON.fromJson(
                    LeiJsonIo.unwrapVersion(json, f), CloudData.CaptureEntry[].class);
                return arr == null ? new java.util.ArrayList<CloudData.CaptureEntry>() : new java.util.ArrayList<>(Arrays.asList(arr));
            });
            List<CloudData.CaptureEntry> out = loaded == null ? new java.util.ArrayList<>() : loaded;
            // 加载时有档案键被补填 → 立即落盘。
            if (CloudData.normalizeCaptureKeys(out)) {
                LeiJsonIo.write(f, LeiJsonIo.wrapVersion(LeiJsonIo.GSON.toJson(out.toArray(new CloudData.CaptureEntry[0]))), true);
            }
            return out;
        });
        // 反向索引：按 nbtJson 快速查下标。
        captureIndex.computeIfAbsent(uuid, u -> buildCaptureIndex(list));
        return list;
    }

    public void addCapture(UUID uuid, CloudData.CaptureEntry entry) {
        List<CloudData.CaptureEntry> list = getCaptures(uuid);
        // New entries go to the end, so the indices of existing entries stay valid.
        list.add(entry);
        CloudData.normalizeCaptureKeys(list);   // 补档案键（新项 key 未填时回填）
        saveCaptures(uuid);
    }

    /** 取走（销毁）指定下标的捕获。 */
    public CloudData.CaptureEntry removeCapture(UUID uuid, int index) {
        List<CloudData.CaptureEntry> list = getCaptures(uuid);
        // An out-of-range index returns null and writes nothing.
        if (index < 0 || index >= list.size()) return null;
        // Removal shifts every later entry down by one, which is why saveCaptures rebuilds the
        // reverse index.
        CloudData.CaptureEntry e = list.remove(index);
        saveCaptures(uuid);
        return e;
    }

    /** 改笔记（多行文本）。 */
    public boolean setCaptureNote(UUID uuid, int index, String note) {
        List<CloudData.CaptureEntry> list = getCaptures(uuid);
        if (index < 0 || index >= list.size()) return false;
        CloudData.CaptureEntry old = list.get(index);
        // The entry is replaced rather than mutated, by a copy carrying the new note; a null note
        // is stored as an empty string.
        list.set(index, new CloudData.CaptureEntry(
            old.entityId(), old.nbtJson(), old.capturedAtMs(), old.biomeId(), note == null ? "" : note,
            old.key(), old.version()));
        saveCaptures(uuid);
        return true;
    }

    /** 写回 nbtJson（空串或空白不写）。 */
    public boolean setCaptureNbt(UUID uuid, int index, String nbtJson) {
        List<CloudData.CaptureEntry> list = getCaptures(uuid);
        // A null or blank nbtJson leaves the entry unchanged and returns false.
        if (index < 0 || index >= list.size() || nbtJson == null || nbtJson.isBlank()) return false;
        CloudData.CaptureEntry old = list.get(index);
        list.set(index, new CloudData.CaptureEntry(
            old.entityId(), nbtJson, old.capturedAtMs(), old.biomeId(), old.note(),
            old.key(), old.version()));
        saveCaptures(uuid);
        return true;
    }

    private void saveCaptures(UUID uuid) {
        // Goes through getCaptures, which loads the list if needed; each caller in this class has
        // already loaded it by this point.
        List<CloudData.CaptureEntry> list = getCaptures(uuid);
        captureIndex.put(uuid, buildCaptureIndex(list));   // 增删后重建反向索引（防下标漂移）
        LeiJsonIo.write(dir.resolve(uuid.toString()).resolve(CAPTURE_FILE),
            LeiJsonIo.wrapVersion(LeiJsonIo.GSON.toJson(list.toArray(new CloudData.CaptureEntry[0]))), true);
    }

    /** nbtJson→下标 反向索引（首次命中保留）。 */
    private static Map<String, Integer> buildCaptureIndex(List<CloudData.CaptureEntry> list) {
        // Duplicates keep their first index: equal nbtJson at positions 2 and 5 maps to 2. Entries
        // with a null nbtJson are left out of the index.
        Map<String, Integer> idx = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            String k = list.get(i).nbtJson();
            if (k != null) idx.putIfAbsent(k, i);
        }
        return idx;
    }

    /** 已登记则返回下标 · 未登记 -1。
     *  索引失效时重建后再查。 */
    public int indexOfCapture(UUID uuid, String nbtJson) {
        if (nbtJson == null) return -1;
        List<CloudData.CaptureEntry> list = getCaptures(uuid);
        Map<String, Integer> idx = captureIndex.get(uuid);
        Integer at = idx == null ? null : idx.get(nbtJson);
        // A cached hit is trusted only if it is in range and the entry there still has exactly
        // this nbtJson. Otherwise the index is treated as stale and rebuilt from the list.
        if (at != null && at < list.size() && nbtJson.equals(list.get(at).nbtJson())) return at;
        idx = buildCaptureIndex(list);
        captureIndex.put(uuid, idx);
        // After a rebuild, a miss means the nbtJson really is absent.
        Integer found = idx.get(nbtJson);
        return found == null ? -1 : found;
    }

    // ----- 失货 -----
    private static final String DESTROY_HISTORY_FILE = "destroy_history.json";
    /**
     * Cached per UUID like the other maps; each list is mutable and ordered newest first.
     */
    private final Map<UUID, List<CloudData.Entry>> destroyHistories = new HashMap<>();

    /** 读失货列表（带组件编码串）。 */
    public List<CloudData.Entry> destroyHistory(UUID uuid) {
        // A null read result falls back to an empty mutable list, so recordDestroy can insert into
        // it.
        return destroyHistories.computeIfAbsent(uuid, u -> {
            Path f = dir.resolve(u.toString()).resolve(DESTROY_HISTORY_FILE);
            List<CloudData.Entry> list = LeiJsonIo.read(f, json -> {
                CloudData.Entry[] arr = LeiJsonIo.GSON.fromJson(LeiJsonIo.unwrapVersion(json, f), CloudData.Entry[].class);
                return arr == null ? new java.util.ArrayList<CloudData.Entry>() : new java.util.ArrayList<>(java.util.Arrays.asList(arr));
            });
            return list == null ? new java.util.ArrayList<>() : list;
        });
    }

    /** 记一笔失货（最新在前，超出配置上限的旧记录截掉）。 */
    public void recordDestroy(UUID uuid, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return;
        // The registry key is stored together with the count and the encoded components, so
        // decodeEntry can rebuild the full stack later.
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        List<CloudData.Entry> list = destroyHistory(uuid);
        // Inserted at index 0 so the list stays newest first.
        list.add(0, new CloudData.Entry(itemId, stack.getCount(), CloudData.encodeComponents(stack)));
        // Example: with a cap of 3 and a fourth record added, the oldest record at the end is
        // removed; a cap of 0 empties the list.
        int cap = LeiServerConfig.get().destroyHistorySize();
        while (list.size() > cap) list.remove(list.size() - 1);
        saveDestroyHistory(uuid);
    }

    /** 失货撤销：把失货项目倒回云匣并抹记录，返回取回的物品（下标越界返回空）。 */
    public ItemStack refundDestroy(UUID uuid, int index) {
        List<CloudData.Entry> list = destroyHistory(uuid);
        if (index < 0 || index >= list.size()) return ItemStack.EMPTY;
        // The record is removed before it is decoded, so an entry that decodes to empty is still
        // dropped and nothing is stored.
        CloudData.Entry e = list.remove(index);
        ItemStack s = CloudData.decodeEntry(e);
        // store saves the inventory file itself; the history file is saved separately below.
        if (!s.isEmpty()) store(uuid, s);
        saveDestroyHistory(uuid);
        return s;
    }

    /** 失货直取玩家背包：塞不下的部分回云匣，记录总会抹去。
     *  下标越界或解码为空返 false。 */
    public boolean refundDestroyToInv(UUID uuid, int index, net.minecraft.world.entity.player.Inventory inv) {
        List<CloudData.Entry> list = destroyHistory(uuid);
        if (index < 0 || index >= list.size()) return false;
        CloudData.Entry e = list.remove(index);
        ItemStack s = CloudData.decodeEntry(e);
        // Even when decoding gives an empty stack, the removal is saved before returning false.
        if (s.isEmpty()) { saveDestroyHistory(uuid); return false; }
        int left = storeToInv(inv, s);   // 合并进相同物品+开空位·返剩余未塞进
        if (left > 0) {
            // Example: 64 items decoded and 40 fit, so rest is a copy with the same components and
            // a count of 24, sent back to the cloud.
            ItemStack rest = s.copy(); rest.setCount(left);
            store(uuid, rest);           // 塞不下的部分回库
        }
        saveDestroyHistory(uuid);
        return true;
    }

    /** 全部取回：逐条塞进背包，塞不下的剩余回云匣，记录全部抹去。返回取回条数。 */
    public int refundAllDestroyToInv(UUID uuid, net.minecraft.world.entity.player.Inventory inv) {
        List<CloudData.Entry> list = destroyHistory(uuid);
        if (list.isEmpty()) return 0;
        int n = 0;
        // There is no increment: every branch removes the element at i, so i stays 0 and the loop
        // drains the list from the front.
        for (int i = 0; i < list.size(); ) {
            CloudData.Entry e = list.get(i);
            ItemStack s = CloudData.decodeEntry(e);
            if (s.isEmpty()) { list.remove(i); continue; }   // 解码失败的记录直接清掉
            int left = storeToInv(inv, s);                    // 真塞·返剩余
            // n counts records placed wholly or partly; records that fail to decode are removed
            // without being counted.
            if (left <= 0) { list.remove(i); n++; continue; } // 整件进包·抹记录
            ItemStack rest = s.copy(); rest.setCount(left);
            store(uuid, rest);                                // 剩余回云匣
            list.remove(i); n++;                              // 这条记录也抹（已回库）
        }
        saveDestroyHistory(uuid);
        return n;
    }

    /** 清空失货记录。 */
    public void clearDestroyHistory(UUID uuid) {
        // Clears the cached list in place, then writes the now-empty array.
        destroyHistory(uuid).clear();
        saveDestroyHistory(uuid);
    }

    /** 把 stack 塞进玩家背包（先合并相同物品，再副手，再开空位，最后空副手）·
     *  返未塞进的剩余数。 */
    private static int storeToInv(net.minecraft.world.entity.player.Inventory inv, ItemStack s) {
        // Slots 0 to 35 are the vanilla main inventory and slot 40 is the offhand; armor slots 36
        // to 39 are never touched.
        int remain = s.getCount();
        for (int i = 0; i < 36 && remain > 0; i++) {                 // 先合并相同物品+组件
            ItemStack t = inv.getItem(i);
            // getItem returns the live stack, so grow changes the inventory directly, and only
            // stacks with the same item and components merge.
            if (t.isEmpty() || !t.is(s.getItem()) || !ItemStack.isSameItemSameComponents(t, s)) continue;
            // Example: a max of 64 with 50 held and 20 remaining gives add = 14, leaving remain at
            // 6.
            int add = Math.min(remain, t.getMaxStackSize() - t.getCount());
            if (add > 0) { t.grow(add); remain -= add; }
        }
        // 副手（槽位 40）：空或同物品未满时放入
        if (remain > 0) {
            ItemStack off = inv.getItem(40);
            if (off.isEmpty() || (off.is(s.getItem()) && ItemStack.isSameItemSameComponents(off, s) && off.getCount() < off.getMaxStackSize())) {
                // An empty offhand can take up to the incoming stack's max size; an occupied one
                // takes only its free room.
                int cap = off.isEmpty() ? s.getMaxStackSize() : (off.getMaxStackSize() - off.getCount());
                int add = Math.min(remain, cap);
                if (off.isEmpty()) { off = s.copy(); off.setCount(add); inv.setItem(40, off); }
                else off.grow(add);
                remain -= add;
            }
        }
        for (int i = 0; i < 36 && remain > 0; i++) {                  // 再开新空位
            if (inv.getItem(i).isEmpty()) {
                // Each empty slot gets at most one full stack: 150 of a 64-max item fills three
                // slots with 64, 64 and 22.
                ItemStack put = s.copy(); put.setCount(Math.min(remain, s.getMaxStackSize()));
                inv.setItem(i, put); remain -= put.getCount();
            }
        }
        if (remain > 0 && inv.getItem(40).isEmpty()) {                 // 主背包满后放进空副手
            ItemStack put = s.copy(); put.setCount(Math.min(remain, s.getMaxStackSize()));
            inv.setItem(40, put); remain -= put.getCount();
        }
        return remain;                                                // remain==0=全进包
    }

    private void saveDestroyHistory(UUID uuid) {
        // Writes the whole cached list, which destroyHistory loads first if needed.
        LeiJsonIo.write(dir.resolve(uuid.toString()).resolve(DESTROY_HISTORY_FILE),
            LeiJsonIo.wrapVersion(LeiJsonIo.GSON.toJson(destroyHistory(uuid).toArray(new CloudData.Entry[0]))), true);
    }

    // ----- 落盘（inventory） -----
    private Path playerDir(UUID uuid) { return dir.resolve(uuid.toString()); }
    /** 玩家库存文件；旧单文件（<uuid>.json）存在而新位置没有时先迁入玩家目录。 */
    private Path inventoryFile(UUID uuid) {
        // The old layout kept <uuid>.json directly in dir. It is moved once to
        // dir/<uuid>/inventory.json, and only when that file does not exist yet, so nothing is
        // overwritten.
        Path legacy = dir.resolve(uuid + ".json");
        Path target = playerDir(uuid).resolve(INVENTORY_FILE);
        if (Files.exists(legacy) && !Files.exists(target)) {
            try {
                Files.createDirectories(target.getParent());
                // If the move fails, a warning is logged and the new path is still returned, so
                // reads and writes use the new location.
                Files.move(legacy, target);
                LazyEnoughItems.LOGGER.info("[LEI] 云匣库存迁移: {} → 玩家目录", uuid);
            } catch (IOException e) {
                LazyEnoughItems.LOGGER.warn("[LEI] 云匣库存迁移失败 {}", uuid, e);
            }
        }
        return target;
    }

    private CloudData load(UUID uuid) {
        // Handles files like the rules do: a null read gives a fresh CloudData, and invalid JSON
        // is quarantined before a fresh one is returned.
        Path f = inventoryFile(uuid);
        String json = LeiJsonIo.unwrapVersion(LeiJsonIo.read(f), f);
        if (json == null) return new CloudData();
        if (!LeiJsonIo.isValidJson(json)) { LeiJsonIo.quarantine(f, null); return new CloudData(); }
        return CloudData.fromJson(json);
    }

    public void save(UUID uuid) {
        // Only cached inventories are written; a UUID never loaded through get is skipped.
        CloudData d = clouds.get(uuid);
        if (d == null) return;
        LeiJsonIo.write(inventoryFile(uuid), LeiJsonIo.wrapVersion(d.toJson()), true);
    }

    public void saveAll() {
        for (UUID uuid : clouds.keySet()) save(uuid);
        // Rules and casket pages are rewritten through their setters, which put back the same
        // value and write the file.
        for (UUID uuid : rules.keySet()) setRules(uuid, rules.get(uuid));
        for (UUID uuid : casketPages.keySet()) setCasketPages(uuid, casketPages.get(uuid));
    }

    /** 旧配置目录 {@code lazy_enough_items/data_backpack/*.json} 的库存迁到世界存档：
     *  开服时把每个 {@code <uuid>.json} 搬到 {@code inventoryFile} 落点；目标已有则跳过避免覆盖。 */
    private void migrateLegacy() {
        try {
            // Legacy data lives under the NeoForge config directory, outside any world.
            Path legacy = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get().resolve(LEGACY_DIR_NAME);
            if (!Files.isDirectory(legacy)) return;
            Files.createDirectories(dir);
            try (java.util.stream.Stream<Path> stream = Files.list(legacy)) {
                // Iterating through a method-reference Iterable lets a checked IOException from
                // Files.move reach the outer catch, which a lambda forEach would not allow.
                for (Path f : (Iterable<Path>) stream::iterator) {
                    if (!f.toString().endsWith(".json")) continue;
                    // A file named <uuid>.json yields the bare uuid string; names that do not
                    // parse as a UUID are skipped and left in place.
                    String name = f.getFileName().toString().replace(".json", "");
                    UUID uuid;
                    try { uuid = UUID.fromString(name); }
                    catch (IllegalArgumentException ignored) { continue; }   // 非 uuid 命名跳过
                    // inventoryFile may first move a <uuid>.json already in the world folder, and
                    // if the target then exists, the legacy file is left untouched.
                    Path target = inventoryFile(uuid);
                    if (Files.exists(target)) continue;   // 已存在不覆盖
                    Files.createDirectories(target.getParent());
                    Files.move(f, target);
                    LazyEnoughItems.LOGGER.info("[LEI] 云匣数据迁移: {} → 世界存档", uuid);
                }
            }
            // 旧目录已空则删之（有残留则留着不碰）
            try (java.util.stream.Stream<Path> stream = Files.list(legacy)) {
                // The first stream has already been consumed, so a second listing checks whether
                // anything is left before the folder is deleted.
                if (!stream.findAny().isPresent()) Files.deleteIfExists(legacy);
            }
        } catch (IOException e) {
            // Any IO failure stops the rest of the migration; files already moved stay where they
            // are.
            LazyEnoughItems.LOGGER.warn("[LEI] 云匣旧数据迁移失败", e);
        }
    }
}

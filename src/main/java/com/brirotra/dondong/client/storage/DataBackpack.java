/*
 * Static front for the client's data store that forwards every query and write to one
 * ICloudStorage. load picks the local instance when a single-player server and a server-side
 * CloudStorage exist, and otherwise the remote instance when connected. Each successful write
 * bumps a mirror revision and adds the item's "id|components" key to a changed set used for
 * highlighting. The revision also drives the one-click store receipt: expectStoreReceipt records a
 * baseline, and a later full sync bumps the revision and resolves it. A separate lock-guarded slot
 * holds a grid snapshot for rolling back a manual craft.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.client.panel.LeiHints;
import com.brirotra.dondong.common.cloud.AutoStoreRules;
import com.brirotra.dondong.common.cloud.CasketPages;
import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.cloud.CloudStorage;
import com.brirotra.dondong.common.util.LeiReflect;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * 客户端对「数据仓」的唯一接触面（门面）。
 *
 * <p>按当前模式委派到 {@link ICloudStorage} 实例：
 * <ul>
 *   <li>{@link LocalCloudStorage} —— 本地有服务端 {@link CloudStorage} 时使用；</li>
 *   <li>{@link RemoteCloudStorage} —— 连接远端服务器时使用，只持本端镜像。</li>
 * </ul>
 * 实例切换由 {@link #load()} 完成。
 */
public final class DataBackpack {

    /** 当前模式对应的实例，由 {@link #load()} 选型。 */
    private static ICloudStorage storage = new RemoteCloudStorage();

    /**
     * 已变更条目的内部 KEY 集合（"id|组件编码"），用于闪光提示；
     * 由 {@link #clearChangedFlags()} / {@link #clearSession()} 清空。
     */
    private static final Set<String> CHANGED = new HashSet<>();

    private DataBackpack() {}

    // ===== 镜像修订号 =====
    /** 仓镜像修订号：每发生一次本地可见变更 +1。 */
    private static int revision = 0;

    /**
     * Readers compare this against an earlier value. Successful writes, accepted full syncs and
     * clearSession each increment it.
     */
    public static int mirrorRevision() { return revision; }

    /** 仓镜像已被改动一次 → 修订号 +1。 */
    public static void onMirrorMutated() { revision++; }

    /** 玩家打开了容器菜单且仓可达时为 true：本地模式要求单人服务端存在，远端模式要求有连接。 */
    public static boolean canStoreAll() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.player.containerMenu == null) return false;
        // The check follows the current instance type, so it reflects the mode chosen by the last
        // load rather than detecting the mode again.
        if (storage instanceof LocalCloudStorage) return mc.getSingleplayerServer() != null;
        return mc.getConnection() != null;
    }

    // ===== 一键仓的异步回执 =====
    /** 发起一键仓时登记的修订号（-1=无待兑现）及相关信息。 */
    private static int pendingStoreRev = -1;
    /**
     * Baseline for the pending receipt; these fields mean something only while pendingStoreRev is
     * 0 or more.
     */
    private static int pendingStoreStacks = 0;
    private static String pendingStorePageName = null;
    private static long pendingStoreTotalBefore = 0L;

    /** 仓总存货（全部条目数量之和）。 */
    private static long mirrorTotal() {
        long total = 0L;
        // Counts are longs, so the total is summed as a long. It rises when any entry grows.
        for (CloudData.Entry e : storage.entries()) total += e.count();
        return total;
    }

    /** 登记一笔待兑现的一键仓：记下当前修订号与总存货作为基线，结果由 {@link #resolveStoreReceipt()} 给出。 */
    public static void expectStoreReceipt(int stacks, String pageName) {
        pendingStoreRev = revision;
        pendingStoreStacks = stacks;
        pendingStorePageName = pageName;
        // The baseline is taken from the mirror as it is now, before any server reply, so
        // resolveStoreReceipt measures only what arrives afterwards.
        pendingStoreTotalBefore = mirrorTotal();
    }

    /** 兑现登记的一键仓：修订号推进且总存货增长即判成功，并显示对应提示。 */
    public static void resolveStoreReceipt() {
        // With nothing pending (-1) the call does nothing, so syncs that do not answer a store
        // show no hint.
        if (pendingStoreRev < 0) return;
        final int mark = pendingStoreRev;
        final int stacks = pendingStoreStacks;
        final String page = pendingStorePageName;
        final long before = pendingStoreTotalBefore;
        // Pending state is reset before the check, so one registration yields at most one hint
        // even if more syncs follow.
        pendingStoreRev = -1; pendingStoreStacks = 0; pendingStorePageName = null; pendingStoreTotalBefore = 0L;
        // Example: registered at revision 5 with total 100, a sync that moves the revision to 6
        // and the total to 164 gives landed true. A total still at 100, or lower, shows the fail
        // hint despite the new revision.
        boolean landed = revision > mark && mirrorTotal() > before;  // 修订号推进 且 总存货增长 → 仓确已变
        LeiDiag.info("[LEI] store receipt: landed={} stacks={} page={}", landed, stacks, page);
        LeiHints.show(landed ? "gui.lazy_enough_items.lei.casket_store_ok"
                : "gui.lazy_enough_items.lei.casket_store_fail");
    }

    // ===== 手搓回滚登记 =====
    /** 手搓前登记的网格状态，由 {@link #consumeCraftRollback()} 单点消费。 */
    private static ItemStack[] pendingCraftRollback = null;

    /** 登记网格状态（深拷贝，null 槽记为 EMPTY）。 */
    public static void armCraftRollback(ItemStack[] gridBefore) {
        ItemStack[] copy = new ItemStack[gridBefore.length];
        // Each stack is copied so later edits to the live grid cannot change the recorded state.
        // Null slots become EMPTY, so consumers need no per-slot null checks.
        for (int i = 0; i < gridBefore.length; i++) copy[i] = gridBefore[i] == null ? ItemStack.EMPTY : gridBefore[i].copy();
        // Only the assignment is locked; the copy is built outside the lock from the caller's
        // array.
        synchronized (CRAFT_LOCK) { pendingCraftRollback = copy; }
    }

    /** 撤销登记。 */
    public static void disarmCraftRollback() {
        synchronized (CRAFT_LOCK) { pendingCraftRollback = null; }
    }

    /** 取走并清空登记（原子）；无登记时返回 null。 */
    public static ItemStack[] consumeCraftRollback() {
        synchronized (CRAFT_LOCK) {
            ItemStack[] c = pendingCraftRollback;
            // Reading and clearing happen inside one lock, so two concurrent consumers cannot both
            // get the snapshot; the second gets null.
            pendingCraftRollback = null;
            return c;
        }
    }

    private static final Object CRAFT_LOCK = new Object();

    /** 条目内部 KEY = "id|组件编码"，不含仓内索引。 */
    private static String entryKeyOf(ItemStack stack) {
        // The key leaves out the index in storage, so the same item and components map to one flag
        // wherever it sits.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + "|" + CloudData.encodeComponents(stack);
    }

    // ===== 生命周期 =====

    /** 进档：本地有服务端 CloudStorage 时用本地实例，否则有连接时用远端实例；其余情况保留当前实例。随后 attach。 */
    public static void load() {
        Minecraft mc = Minecraft.getInstance();
        CloudStorage cs = CloudStorage.get();
        // Local mode needs a server-side CloudStorage, a player and a single-player server, which
        // LocalCloudStorage works through; otherwise a connection takes the remote instance, and
        // with neither the previous instance is kept and attached again.
        if (cs != null && mc.player != null && mc.hasSingleplayerServer()) {
            // An instance of the right type is kept rather than rebuilt, so reloading in the same
            // mode keeps its state.
            if (!(storage instanceof LocalCloudStorage)) {
                storage = new LocalCloudStorage();
            }
        } else if (mc.getConnection() != null && !(storage instanceof RemoteCloudStorage)) {
            storage = new RemoteCloudStorage();
        }
        // attach runs on every load, including when the instance was kept or when neither mode
        // applied.
        storage.attach();
    }

    /** 仅当确有变更时落盘。 */
    public static void save() { storage.save(); }
    /** 不看脏位强制落盘。 */
    public static void forceSave() { storage.forceSave(); }
    /** 是否有未落盘的变更。 */
    public static boolean isSaveDirty() { return storage.isSaveDirty(); }

    /** 自动规则读写：委派到当前实例。 */
    public static AutoStoreRules.RuleSet loadRules() { return storage.loadRules(); }
    public static void saveRules(AutoStoreRules.RuleSet rs) { storage.saveRules(rs); }
    /** 箱舱分页读写：委派到当前实例。 */
    public static CasketPages.Snapshot loadCasketPages() { return storage.loadCasketPages(); }
    public static void saveCasketPages(CasketPages.Snapshot s) { storage.saveCasketPages(s); }

    // ===== 只读查询（镜像直读）=====

    public static int size() { return storage.size(); }

    public static long countAt(int index) { return storage.countAt(index); }

    public static ItemStack stackAt(int index) { return storage.stackAt(index); }

    public static long countOf(ItemStack stack) { return storage.countOf(stack); }

    /** 匹配 Ingredient 内任一物品的总数。 */
    public static long countOf(Ingredient ing) { return storage.countOf(ing); }

    /** 可用量，当前等同 {@link #countOf(ItemStack)}。 */
    public static long countOfUsable(ItemStack stack) { return storage.countOf(stack); }

    // ===== 写操作：成功后推进修订号并标记变更 =====

    public static boolean store(ItemStack stack) {
        boolean ok = storage.store(stack);
        // The flag is built from the stack passed in, since store reports only a boolean.
        if (ok) { onMirrorMutated(); CHANGED.add(entryKeyOf(stack)); }
        return ok;
    }

    public static ItemStack takeByStack(ItemStack stack, int n) {
        ItemStack s = storage.takeByStack(stack, n);
        // The flag is built from the returned stack, so the key reflects what was actually
        // removed.
        if (!s.isEmpty()) { onMirrorMutated(); CHANGED.add(entryKeyOf(s)); }
        return s;
    }

    public static ItemStack takeAt(int index, int n) {
        ItemStack s = storage.takeAt(index, n);
        if (!s.isEmpty()) { onMirrorMutated(); CHANGED.add(entryKeyOf(s)); }
        return s;
    }

    /** 按 Ingredient 取匹配且不被 skip 排除的条目。 */
    public static ItemStack takeByStack(Ingredient ing, int n, Predicate<ItemStack> skip) {
        ItemStack s = storage.takeByStack(ing, n, skip);
        if (!s.isEmpty()) { onMirrorMutated(); CHANGED.add(entryKeyOf(s)); }
        return s;
    }

    /** {@link #takeVirtualByStack(Ingredient,int,Predicate)} 的无排除重载。 */
    public static ItemStack takeVirtualByStack(Ingredient ing, int n) {
        // A skip predicate that rejects nothing makes every matching entry eligible.
        return takeVirtualByStack(ing, n, s -> false);
    }

    public static ItemStack takeVirtualByStack(Ingredient ing, int n, Predicate<ItemStack> skip) {
        ItemStack s = storage.takeVirtualByStack(ing, n, skip);
        if (!s.isEmpty()) { onMirrorMutated(); CHANGED.add(entryKeyOf(s)); }
        return s;
    }

    /**
     * The instance's boolean result is dropped here; craftResultChecked returns it. Neither path
     * bumps the revision or flags changes.
     */
    public static void craftResult(ItemStack total) { storage.craftResult(total); }

    /** 同 {@link #craftResult}，返回实例给出的处理结果。 */
    public static boolean craftResultChecked(ItemStack total) { return storage.craftResult(total); }

    /** 一键取配方所缺原料。 */
    public static void quickFill(ResourceLocation recipeId, boolean whole) {
        storage.quickFill(recipeId, whole);
    }

    public static void refillMoveToCloud(Ingredient[] ingSlots, int[] need, int ops, Runnable onDone) {
        storage.refillMoveToCloud(ingSlots, need, ops, onDone);
    }

    public static void storeFromSlot(int slotIndex, int count) {
        storage.storeFromSlot(slotIndex, count);
    }

    public static void storeAllFromScope(int scope) {
        storage.storeAllFromScope(scope);
    }

    public static void takeOutToPlayer() { storage.takeOutToPlayer(); }

    public static void destroySlot(int slotIndex) { storage.destroySlot(slotIndex); }

    /** 全量同步入镜像：非法快照整份拒收；否则替换镜像、兑现待决回执，并标记数量有变的条目。 */
    public static void applySync(List<CloudData.Entry> entries) {
        if (!snapshotOk(entries)) {
            LeiReflect.degradeOnce("DataBackpack.applySync.snapshotOk",
                    "cloud snapshot rejected: invalid entry, keeping previous mirror");
            return;
        }
        // Old counts are summed per key, so several entries for one item compare as one total.
        Map<String, Long> oldMap = new HashMap<>();
        for (CloudData.Entry e : storage.entries()) oldMap.merge(e.itemId() + "|" + e.componentsJson(), e.count(), Long::sum);
        // A null snapshot is passed on as an empty list.
        storage.applySync(entries == null ? List.of() : entries);
        // The revision is bumped before the receipt is resolved, so a pending store sees a
        // revision above its mark. The bump happens whatever the instance did with the snapshot.
        onMirrorMutated();
        resolveStoreReceipt();
        if (entries == null) return;
        // Example: with old stone 64, a new snapshot of stone 64 and dirt 3 flags only dirt.
        // Entries that disappeared are not flagged.
        for (CloudData.Entry e : entries) {
            String k = e.itemId() + "|" + e.componentsJson();
            Long old = oldMap.get(k);
            if (old == null || !old.equals(e.count())) CHANGED.add(k);  // 只标记新出现或数量有变的条目
        }
    }

    /** 快照合法性闸：任一条为 null / itemId null / count&lt;=0 → 拒收。 */
    private static boolean snapshotOk(List<CloudData.Entry> entries) {
        if (entries == null) return true;
        // Same rule as AbstractCloudStorage.snapshotValid. Checking it here first keeps a rejected
        // snapshot from bumping the revision or resolving a receipt.
        for (CloudData.Entry e : entries) if (e == null || e.itemId() == null || e.count() <= 0L) return false;
        return true;
    }

    /** 标记该物品为已变更；null / 空栈忽略。 */
    public static void markChanged(ItemStack stack) {
        if (stack != null && !stack.isEmpty()) CHANGED.add(entryKeyOf(stack));
    }

    /** 该物品是否已被标记变更。 */
    public static boolean isChanged(ItemStack stack) {
        // An empty set returns early, before building the key, which needs a registry lookup and a
        // component encoding.
        if (CHANGED.isEmpty() || stack == null || stack.isEmpty()) return false;
        return CHANGED.contains(entryKeyOf(stack));
    }

    /**
     * Flags only accumulate through writes and syncs; only this method and clearSession remove
     * them.
     */
    public static void clearChangedFlags() { CHANGED.clear(); }

    /** 清空镜像与变更标记（不落盘）。 */
    public static void clearSession() {
        storage.clearMirror();
        // The bump lets readers that compare revisions see that the mirror was cleared.
        onMirrorMutated();
        CHANGED.clear();
    }

    // ===== 编解码 =====

    /** stack → 组件编码串。 */
    public static String encodeRecordComponents(ItemStack stack) {
        return CloudData.encodeComponents(stack);
    }
}

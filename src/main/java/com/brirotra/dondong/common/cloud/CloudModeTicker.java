/*
 * Runs per-player automatic item handling on the server: each tick it applies ridden control, then
 * every fourth tick it runs the modes for each online player (pickup, magnet, destroy, feed,
 * restock, tank). A mode runs only when both the server config switch and the player's rule-set
 * mode are on, and pet follow runs after the player loop. It also keeps per-player preference
 * overrides in memory. These are loaded lazily from a per-player JSON file under the directory
 * given to attachPrefsDir, written back with a 500 ms debounce, and fall back to config snapshot
 * values. Static maps hold per-player cooldowns, pending meals and message throttles, and the
 * logout handler clears them after flushing preferences. The remaining public methods forward
 * scan, tank and capture requests to helper classes.
 */
package com.brirotra.dondong.common.cloud;

import com.brirotra.dondong.core.config.LeiServerConfig;
import com.brirotra.dondong.LazyEnoughItems;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 云匣模式服务端 tick（每 4 tick 一轮）。
 */
@EventBusSubscriber(modid = "lazy_enough_items")
public final class CloudModeTicker {
    /**
     * Per-player work runs only on server ticks divisible by this value. At 20 ticks per second a
     * value of 4 gives five passes a second. The magnet circle check uses tick % 40, and since 40
     * is a multiple of 4 it still fires once every 40 ticks.
     */
    private static final int TICK_INTERVAL = 4;
    /** 开启磁吸圆环提示的玩家（每 40 tick 在玩家周围发一圈粒子）。*/
    private static final java.util.Map<java.util.UUID, Boolean> magnetCircle = new java.util.HashMap<>();

    /** 玩家偏好覆盖。key 为各 PrefKey 的 token。 */
    private static final java.util.Map<java.util.UUID, java.util.Map<String, Object>> playerPrefs = new java.util.concurrent.ConcurrentHashMap<>();
    /** 个人偏好上次落盘时间（ms），用于落盘防抖。 */
    private static final java.util.Map<java.util.UUID, Long> prefsSavedAt = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Example: a change at t=1000 ms is written and stamped 1000. A change at t=1300 is skipped
     * because 300 < 500, so it stays in memory only. It reaches disk on a later change at 1500 or
     * after, on saveAllPrefs, or on logout.
     */
    private static final long PREFS_SAVE_MIN_INTERVAL_MS = 500;
    /** 个人偏好落盘根目录（由 attachPrefsDir 设置）。 */
    private static volatile java.nio.file.Path prefsDir;

    /** 设置某项偏好覆盖。非法键/类型不匹配时忽略；值与现有相同时不落盘。 */
    public static void setPlayerPref(java.util.UUID id, String key, boolean isBool, int intVal, boolean boolVal) {
        // An unknown token resolves to null. Both that and a mismatch between the payload kind
        // (bool or int) and the key's kind make the call a silent no-op.
        var pref = com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey.byToken(key);
        if (pref == null || pref.isBool() != isBool) return;
        // The file must be loaded before merging. persistPrefs writes the whole map, so a map
        // started empty would overwrite the overrides already stored on disk.
        ensurePrefsLoaded(id);
        // null 表示移除该项覆盖
        Object v = isBool ? pref.overrideBoolOrNull(boolVal) : pref.overrideIntOrNull(intVal);
        // m is null when the player has no overrides yet. Both the removal branch and the equality
        // check below handle that case.
        var m = playerPrefs.get(id);
        if (v == null) {
            // The throttled persist runs only when a key was actually removed. Clearing an
            // override that was never set costs no disk write.
            if (m != null && m.remove(key) != null) { persistPrefsThrottled(id); }
            return;
        }
        // 相同值直接跳过，避免重复写盘
        if (v.equals(m == null ? null : m.get(key))) return;
        // The inner map is created on the player's first override. It is concurrent because the
        // getters read it while this method writes.
        playerPrefs.computeIfAbsent(id, k -> new java.util.concurrent.ConcurrentHashMap<>()).put(key, v);
        // The debounce may skip the disk write, but the in-memory value is already updated and
        // later reads see it at once.
        persistPrefsThrottled(id);
    }

    /** 取偏好覆盖值（无覆盖则回退 snapshot）。布尔/整数 getter 的统一入口。 */
    public static boolean optBool(net.minecraft.server.level.ServerPlayer sp, com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey pref) {
        // Every getter triggers the lazy load, so the first read after login or attach pulls the
        // player's file.
        ensurePrefsLoaded(sp.getUUID());
        var m = playerPrefs.get(sp.getUUID());
        Object v = m == null ? null : m.get(pref.token());
        // Only a Boolean value counts as an override. No map, no key, or a non-Boolean under this
        // token falls back to the config snapshot.
        return v instanceof Boolean b ? b : pref.snapshotBool();
    }
    public static int optInt(net.minecraft.server.level.ServerPlayer sp, com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey pref) {
        ensurePrefsLoaded(sp.getUUID());
        var m = playerPrefs.get(sp.getUUID());
        Object v = m == null ? null : m.get(pref.token());
        // Same rule as optBool: only an Integer value counts, otherwise the snapshot int is
        // returned.
        return v instanceof Integer i ? i : pref.snapshotInt();
    }

    /** 已加载过偏好的玩家（文件不存在也记一次）。登出时清除。 */
    private static final java.util.Set<java.util.UUID> prefsLoaded = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** 挂载偏好目录并清空缓存。之后 ensurePrefsLoaded 走懒加载，每玩家读一次文件。 */
    public static synchronized void attachPrefsDir(java.nio.file.Path cloudDir) {
        prefsDir = cloudDir;
        // All three caches are cleared together. That way the next access re-reads from the new
        // directory and the first change after attach is not debounced by an old timestamp.
        prefsLoaded.clear();
        prefsSavedAt.clear();
        playerPrefs.clear();
    }

    /**
     * 把内存里每个玩家的 prefs 各写一次盘，补上防抖窗口内尚未落盘的改动。
     */
    public static synchronized void saveAllPrefs() {
        // The keys are copied before the loop so concurrent puts or removes can't disturb it. Each
        // player is written directly with no debounce.
        for (java.util.UUID id : new java.util.ArrayList<>(playerPrefs.keySet())) {
            persistPrefs(id);
        }
    }

    /** 返回该玩家全量偏好快照（只读，触发懒加载）。无覆盖返回空 Map。 */
    public static java.util.Map<String, Object> prefsOf(java.util.UUID id) {
        ensurePrefsLoaded(id);
        var m = playerPrefs.get(id);
        // Map.copyOf hands out an immutable copy, so callers cannot change the cache through the
        // result.
        return m == null || m.isEmpty() ? java.util.Map.of() : java.util.Map.copyOf(m);
    }

    /** 若该玩家尚未加载，从个人偏好文件读回覆盖值。 */
    private static void ensurePrefsLoaded(java.util.UUID id) {
        // With no directory attached the player is not marked loaded, so the load happens on first
        // access after attachPrefsDir runs.
        if (id == null || prefsDir == null || prefsLoaded.contains(id)) return;
        java.nio.file.Path f = fileForPrefs(id);
        // The file is read outside the class lock so disk I/O does not block other callers. A null
        // result for a file that exists is treated below as a failed read.
        boolean present = f != null && java.nio.file.Files.isRegularFile(f);
        RulesPackets.PrefsSyncPayload.Entry[] arr =
            present ? com.brirotra.dondong.common.io.LeiJsonIo.<RulesPackets.PrefsSyncPayload.Entry[]>read(f,
                json -> com.brirotra.dondong.common.io.LeiJsonIo.GSON.fromJson(com.brirotra.dondong.common.io.LeiJsonIo.unwrapVersion(json, f),
                    RulesPackets.PrefsSyncPayload.Entry[].class)) : null;
        // This is the second check under the lock. Another thread may have finished loading since
        // the first check, and loading again would replace a map it may already have changed.
        synchronized (CloudModeTicker.class) {
            if (prefsLoaded.contains(id)) return;
            // 文件存在但读失败 → 不标 loaded，下次访问重试
            if (present && arr == null) {
                org.slf4j.LoggerFactory.getLogger("LEI").warn(
                    "[LEI] 个人偏好读盘失败（文件已隔离，下次访问重试）: {}", f);
                return;
            }
            // A missing file also marks the player as loaded, so the disk is not probed on every
            // later access.
            prefsLoaded.add(id); // 读成功 / 文件不存在才标记
            if (arr == null || arr.length == 0) return;
            java.util.Map<String, Object> m = new java.util.concurrent.ConcurrentHashMap<>();
            for (var e : arr) {
                var k = com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey.byToken(e.token());
                // Entries with an unknown token or a kind that does not match the key are dropped.
                // Integer values go through clampInt so stored out-of-range numbers come back
                // within the key's range.
                if (k == null || k.isBool() != e.isBool()) continue;
                m.put(e.token(), e.isBool() ? (Object) e.boolVal() : (Object) k.clampInt(e.intVal()));
            }
            // An all-invalid or empty file leaves no map, which prefsOf reports as an empty map.
            if (!m.isEmpty()) playerPrefs.put(id, m);
        }
    }

    /** 把某玩家当前 prefs 整图写到个人偏好文件（仅 prefsDir 已挂）；无覆盖时删除文件。 */
    private static void persistPrefs(java.util.UUID id) {
        // The path is null before a directory is attached or for a null id, so nothing is written
        // in that state.
        java.nio.file.Path f = fileForPrefs(id);
        if (f == null) return;
        var m = playerPrefs.get(id);
        try {
            // With no overrides the file is deleted. The next lazy load then finds no file and
            // marks the player loaded with no overrides.
            if (m == null || m.isEmpty()) {
                java.nio.file.Files.deleteIfExists(f);
                return;
            }
            java.util.List<RulesPackets.PrefsSyncPayload.Entry> entries =
                new java.util.ArrayList<>(m.size());
            for (var e : m.entrySet()) {
                Object v = e.getValue();
                // Each entry carries both value fields. The unused one is written as 0 for
                // booleans or false for integers.
                if (v instanceof Boolean b) entries.add(new RulesPackets.PrefsSyncPayload.Entry(e.getKey(), true, 0, b));
                else if (v instanceof Integer i) entries.add(new RulesPackets.PrefsSyncPayload.Entry(e.getKey(), false, i, false));
            }
            // Creates the per-player subdirectory on first write.
            java.nio.file.Files.createDirectories(f.getParent());
            // 加版本信封后写出
            if (!com.brirotra.dondong.common.io.LeiJsonIo.write(f,
                    com.brirotra.dondong.common.io.LeiJsonIo.wrapVersion(com.brirotra.dondong.common.io.LeiJsonIo.GSON.toJson(entries.toArray(new RulesPackets.PrefsSyncPayload.Entry[0]))),
                    true)) {
                // A false return from the write is only logged. The in-memory map keeps the values
                // and a later persist tries again.
                LazyEnoughItems.LOGGER.warn("[LEI] prefs persist failed: {}", f);
            }
        } catch (java.io.IOException e) {
            // I/O failures from delete or directory creation are logged with the player id. The
            // cache is left as it is.
            LazyEnoughItems.LOGGER.warn("[LEI] 个人偏好落盘失败 {}", id, e);
        }
    }

    /** 防抖的 persistPrefs：同一玩家 {@link #PREFS_SAVE_MIN_INTERVAL_MS} 内只落盘一次。 */
    private static void persistPrefsThrottled(java.util.UUID id) {
        // The wall-clock timestamp is stored before writing, so a failed write still opens a new
        // 500 ms window.
        long now = System.currentTimeMillis();
        Long last = prefsSavedAt.get(id);
        if (last != null && now - last < PREFS_SAVE_MIN_INTERVAL_MS) return;
        // Records the time of this write so later changes within the window are skipped.
        prefsSavedAt.put(id, now);
        persistPrefs(id);
    }

    private static java.nio.file.Path fileForPrefs(java.util.UUID id) {
        var base = prefsDir;
        if (id == null || base == null) return null;
        // The layout is <prefsDir>/<player uuid>/prefs.json, with one subdirectory per player.
        return base.resolve(id.toString()).resolve("prefs.json");
    }

    /** 开启/关闭该玩家的磁吸圆环提示。 */
    public static void setMagnetCircleServer(net.minecraft.server.level.ServerPlayer sp, boolean on) {
        // Being in the map means on. Only Boolean.TRUE is ever stored, and turning the circle off
        // removes the entry.
        if (on) magnetCircle.put(sp.getUUID(), Boolean.TRUE); else magnetCircle.remove(sp.getUUID());
    }

    /** 上次自动进食的 tick。 */
    private static final java.util.Map<java.util.UUID, Integer> lastFeed = new java.util.HashMap<>();
    /** 上次补货的 tick。 */
    private static final java.util.Map<java.util.UUID, Integer> lastRestock = new java.util.HashMap<>();
    /** 缺货提示节流：上次发送 ms。 */
    private static final java.util.Map<java.util.UUID, Long> restockNoSourceMs = new java.util.HashMap<>();
    /** 即时补货上次扫描状态 {selectedSlot, mainCount, offCount}。 */
    private static final java.util.Map<java.util.UUID, int[]> restockPrev = new java.util.HashMap<>();
    /** 销毁去抖：{lastMsgMs, destroyedSinceLastMsg}。 */
    private static final java.util.Map<java.util.UUID, long[]> destroyNotify = new java.util.HashMap<>();
    /** 销毁本次合并期间的物品堆叠（物品名→累计数量，超过阈值折叠显示）。 */
    private static final java.util.Map<java.util.UUID, java.util.Map<String, Long>> destroyItems = new java.util.HashMap<>();

    /** 真实进食待完成：readyTick 倒计时 / 开始时血量（掉血即取消）/ 来源（背包格或云匣条目）/ 期望吃的物品。 */
    private record PendingFeed(int readyTick, float startHp, int slot, ItemStack cloud, ItemStack expect) {}
    /**
     * Holds at most one pending meal per player. A new one is only queued when none is present.
     */
    private static final java.util.Map<java.util.UUID, PendingFeed> feedPending = new java.util.HashMap<>();

    private CloudModeTicker() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Ridden control runs before the interval check, so it is applied every tick rather than
        // every fourth.
        net.minecraft.server.MinecraftServer server = event.getServer();
        // 骑乘控制：每 tick 执行，先于节流
        CloudCaptureOps.applyRiddenControl(server);
        // All per-player modes and pet follow below run only on interval ticks.
        if (server.getTickCount() % TICK_INTERVAL != 0) return;
        CloudStorage cs = CloudStorage.get();
        // With no storage the whole pass returns early, including pet follow.
        if (cs == null) return;
        LeiServerConfig cfg = LeiServerConfig.get();
        int tick = server.getTickCount();
        // Modes run in a fixed order per player: pickup, magnet, destroy, feed, restock, tank.
        // Items taken by pickup are no longer there for magnet or destroy in the same pass.
        for (net.minecraft.server.level.ServerPlayer sp : server.getPlayerList().getPlayers()) {
            AutoStoreRules.RuleSet rs = cs.getRules(sp.getUUID());
            // 拾取需同时开启拾取与云匣
            if (cfg.pickupEnabled())
                if (cfg.casketEnabled()) {
                    // Pickup needs three switches at once: config pickup, config casket, and the
                    // player's PICKUP mode.
                    if (rs.mode(CloudMode.PICKUP).enabled()) applyPickup(sp, rs, cs, cfg);
                }
            if (cfg.magnetEnabled() && rs.mode(CloudMode.MAGNET).enabled()) applyMagnet(sp, rs, cs, cfg);
            // The circle is drawn whenever the player's flag is set, whether or not MAGNET is
            // enabled. It uses the config radius, not a per-player value.
            if (Boolean.TRUE.equals(magnetCircle.get(sp.getUUID())) && (tick % 40 == 0)) spawnMagnetCircle(sp, cfg.magnetRadius());
            if (cfg.destroyEnabled()) if (rs.mode(CloudMode.DESTROY).enabled()) applyDestroy(sp, rs, cs, cfg);
            // When feeding is off, any pending meal is dropped so re-enabling it later cannot
            // finish an old meal.
            if (cfg.feedEnabled() && rs.mode(CloudMode.FEED).enabled()) applyFeed(sp, rs, cs, cfg, tick); else feedPending.remove(sp.getUUID());
            // The cooldown-based pass runs first, then the instant check compares stack counts
            // with the previous pass.
            if (cfg.restockEnabled()) if (rs.mode(CloudMode.RESTOCK).enabled()) { applyRestock(sp, rs, cs, cfg, tick); restockInstantCheck(sp, rs, cs, cfg); }
            if (cfg.tankEnabled()) if (rs.mode(CloudMode.TANK).enabled()) CloudTankOps.applyTank(sp, cs, cfg);
        }
        // 宠物跟随（每 4 tick）
        CloudCaptureOps.applyPetFollow(server);
    }

    /** 填匣：潜行打开容器时，把容器格里匹配 FILL 规则的物品一次性存入云匣；存不下的留在原格。 */
    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        // Only server-side players are handled.
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp)) return;
        // Fill triggers only when the container is opened while sneaking.
        if (!sp.isShiftKeyDown()) return;
        LeiServerConfig cfg = LeiServerConfig.get();
        if (!cfg.fillEnabled() || !cfg.casketEnabled()) return;
        CloudStorage cs = CloudStorage.get();
        if (cs == null) return;
        AutoStoreRules.RuleSet rs = cs.getRules(sp.getUUID());
        if (!rs.mode(CloudMode.FILL).enabled()) return;
        AutoStoreRules.ModeRules m = rs.mode(CloudMode.FILL);
        net.minecraft.world.inventory.AbstractContainerMenu menu = event.getContainer();
        CloudData data = cs.get(sp.getUUID());
        boolean changed = false;
        int total = 0;
        // Only slots that LeiSlots.isContainer accepts are moved, and each matching stack goes
        // into cloud data as a whole copy.
        for (net.minecraft.world.inventory.Slot slot : menu.slots) {
            if (!com.brirotra.dondong.common.util.LeiSlots.isContainer(slot, sp)) continue;
            ItemStack st = slot.getItem();
            if (st.isEmpty()) continue;
            if (!AutoStoreRules.ruleMatches(st, m.white(), m.black())) continue;
            // On a failed store the stack stays in its slot untouched. On success total adds its
            // count, e.g. two stacks of 64 and 12 report 76.
            if (data.store(st.copy())) { total += st.getCount(); slot.set(ItemStack.EMPTY); changed = true; }
        }
        // Save, menu broadcast, sync and the action-bar message happen once, and only if at least
        // one slot was emptied.
        if (changed) {
            cs.save(sp.getUUID());
            menu.broadcastChanges();
            CloudPackets.sendSync(sp);
            sp.displayClientMessage(net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.cloud.fill_done", total), true);
        }
    }

    /** 每玩家本 tick 的移动输入 {strafe(xxa), forward(zza), jump(1/0)}，在 PlayerTickEvent.Pre 填充。 */
    static final java.util.Map<java.util.UUID, float[]> playerMoveInput = new java.util.concurrent.ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onPlayerTickPre(net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp)) return;
        // The jump state is read through the accessor. A player that is not that accessor type is
        // recorded as not jumping.
        boolean jumping = sp instanceof com.brirotra.dondong.mixin.LivingEntityAccessor acc && acc.lei$isJumping();
        // One array is reused per player and overwritten in place each tick, and readers look it
        // up by uuid.
        float[] input = playerMoveInput.computeIfAbsent(sp.getUUID(), k -> new float[3]);
        // Strafe and forward are stored as given; jump is stored as 1 or 0.
        input[0] = sp.xxa; input[1] = sp.zza; input[2] = jumping ? 1f : 0f;
    }

    /** 死亡存经验：液匣开启且 TANK_DEATH_SAVE 打开、未开 keepInventory 时，把身上经验存入液匣并清零。 */
    @SubscribeEvent
    public static void onPlayerDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        // A cancelled death event means the player does not die, so no experience is moved.
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp)) return;
        CloudStorage cs = CloudStorage.get();
        LeiServerConfig cfg = LeiServerConfig.get();
        if (cs == null || cfg == null || !cfg.tankEnabled()) return;
        if (!optBool(sp, com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey.TANK_DEATH_SAVE)) return;
        if (!cs.getRules(sp.getUUID()).mode(CloudMode.TANK).enabled()) return;
        // With keepInventory on, experience is left on the player.
        if (sp.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        long pts = TankXp.playerPoints(sp);
        // Nothing is stored when the player has zero points.
        if (pts <= 0) return;
        // The points go into the tank before the player's total is set to zero.
        cs.tankAddXp(sp.getUUID(), pts);
        // 经验已转存，身上清零
        TankXp.setPlayerPoints(sp, 0);
    }

    /** 断线清全部 per-player 状态，防 static 表随在线人数泄漏。 */
    @SubscribeEvent
    public static void onPlayerLoggedOut(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        // The id is taken before any cleanup so every map is cleared with the same key.
        java.util.UUID id = event.getEntity().getUUID();
        playerMoveInput.remove(id);
        petDescendFlags.remove(id);
        lastFeed.remove(id);
        feedPending.remove(id);
        lastRestock.remove(id);
        restockNoSourceMs.remove(id);
        restockPrev.remove(id);
        destroyNotify.remove(id);
        destroyItems.remove(id);
        magnetCircle.remove(id);
        // 丢弃缓存前先落盘，补上防抖窗口内未写入的改动；下次访问时懒加载重读
        if (prefsLoaded.contains(id)) persistPrefs(id);
        playerPrefs.remove(id);
        prefsLoaded.remove(id);
        CloudScanOps.lastScan.remove(id);
        captureCooldownUntil.remove(id);
        CapturePackets.forgetLastSent(id);
        CloudTankOps.lastTankFluid.remove(id);
        CloudTankOps.lastTankEnergy.remove(id);
        // Refunds pending crafting material into storage, passing the current storage instance.
        CraftLedger.refundAll(id, CloudStorage.get()); // 自动制作：断线退还余料到云匣
        com.brirotra.dondong.common.cloud.LeiDebugOps.forget(id);
    }



    private static void applyPickup(net.minecraft.server.level.ServerPlayer sp, AutoStoreRules.RuleSet rs, CloudStorage cs, LeiServerConfig cfg) {
        // Radius and rate come from the server config here, not per-player preferences as magnet
        // and destroy use.
        int radius = cfg.pickupRadius();
        int rate = cfg.pickupRate();
        int grace = cfg.pickupGraceTicks(); // 自己刚丢出 grace tick 内的物品不拾取
        // The search area is the player's bounding box grown by radius in every axis, so it is a
        // box, not a sphere.
        List<ItemEntity> items = sp.level().getEntitiesOfClass(ItemEntity.class, sp.getBoundingBox().inflate(radius),
                e -> !e.getItem().isEmpty());
        int collected = 0;
        CloudData data = cs.get(sp.getUUID());
        for (ItemEntity ie : items) {
            // rate caps entities per pass, not items. With rate 8 at most 8 stacks are taken every
            // 4 ticks, whatever their sizes.
            if (collected >= rate) break;
            ItemStack st = ie.getItem();
            if (!rs.shouldAutoStore(st)) continue;
            Entity ownerEnt = ie.getOwner();
            // The player's own drops are skipped until they are older than grace ticks. Drops from
            // others are taken at once.
            if (ownerEnt != null && ownerEnt.getUUID().equals(sp.getUUID()) && ie.getAge() < grace) continue;
            // 只收得进匣子的才取：store 失败（匣满）→ 物品原封不动留在地上
            if (!data.store(st.copy())) continue;
            // The entity is removed only after the store succeeded, so items are never lost when
            // storage is full.
            ie.discard();
            collected++;
            // 收物时播放拾取音效
            sp.level().playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                    net.minecraft.sounds.SoundEvents.ITEM_PICKUP,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.2F,
                    ((sp.getRandom().nextFloat() - sp.getRandom().nextFloat()) * 1.4F + 2.0F));
        }
        // Saving and sync happen once per pass, and only if something was taken.
        if (collected > 0) { cs.save(sp.getUUID()); CloudPackets.sendSync(sp); }
    }

    /** 磁吸：范围内匹配规则的物品逐次拉向玩家，距离平方 ≤ 0.49 时收取（云匣开启存匣，否则进背包）。
     *  可选一并拉近经验球。 */
    private static void applyMagnet(net.minecraft.server.level.ServerPlayer sp, AutoStoreRules.RuleSet rs, CloudStorage cs, LeiServerConfig cfg) {
        // 潜行时不吸
        if (sp.isShiftKeyDown()) return;
        // Radius and rate come from the server config; grace and speed come from player
        // preferences.
        int radius = cfg.magnetRadius();
        int rate = cfg.magnetRate();
        java.util.UUID uuid = sp.getUUID();
        AutoStoreRules.ModeRules m = rs.mode(CloudMode.MAGNET); // 磁铁专属过滤规则
        List<ItemEntity> items = sp.level().getEntitiesOfClass(ItemEntity.class, sp.getBoundingBox().inflate(radius),
                e -> !e.getItem().isEmpty());
        // Speed comes from the MAGNET_SPEED preference through magnetPullFactor.
        float spd = magnetPullFactor(sp); // 拉动速度系数（按 MAGNET_SPEED 档位）
        int grace = optInt(sp, com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey.MAGNET_GRACE_TICKS); // 自己刚丢出的物品在 grace tick 内不吸
        boolean stored = false;
        int pulled = 0;
        for (ItemEntity ie : items) {
            // rate counts both collected and pulled entities, so a busy area is handled a few
            // stacks per pass.
            if (pulled >= rate) break;
            if (!AutoStoreRules.ruleMatches(ie.getItem(), m.white(), m.black())) continue;
            Entity ownerEnt = ie.getOwner();
            if (ownerEnt != null && ownerEnt.getUUID().equals(uuid) && ie.getAge() < grace) continue;
            // 近身直接收取，否则继续拉近
            if (sp.distanceToSqr(ie) <= 0.49) {
                // stored becomes true only for cloud stores. Inventory collects change the
                // player's inventory and do not trigger the cloud sync below.
                stored |= magnetCollectNear(sp, cs, cfg, uuid, ie);
                pulled++; continue;
            }
            CloudCaptureOps.pullToward(sp, ie, spd);
            pulled++;
        }
        // One sync per pass covers every cloud store in the loop above.
        if (stored) CloudPackets.sendSync(sp);
        // 可选：一并拉近经验球；液匣可用时近身经验球存入液匣
        if (optBool(sp, com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey.MAGNET_PULL_XP)) {
            // Orbs are stored only when the tank is on in the config and in the player's rules.
            // Otherwise every orb in range is only pulled.
            boolean tankReady = cfg.tankEnabled() && rs.mode(CloudMode.TANK).enabled();
            // 身上经验低于 TANK_XP_KEEP_LEVEL 对应点数时不存匣，只拉近
            int keep = optInt(sp, com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey.TANK_XP_KEEP_LEVEL);
            // Example: keep = 30 and the player has fewer points than reaching level 30 needs.
            // Then keepLevel is true and near orbs are pulled, not stored. A keep of 0 or less
            // turns this off.
            boolean keepLevel = tankReady && keep > 0
                && TankXp.playerPoints(sp) < TankXp.xpToReachLevel(keep);
            // Examples: speed 0.18 gives 0.252 and 0.1 gives 0.14. Speed 0.3 would give 0.42,
            // which is capped to 0.35.
            float orbSpd = Math.min(0.35f, spd * 1.4f); // 经验球略快
            List<ExperienceOrb> orbs = sp.level().getEntitiesOfClass(ExperienceOrb.class, sp.getBoundingBox().inflate(radius),
                    e -> true);
            int orbPulled = 0;
            for (ExperienceOrb orb : orbs) {
                if (orbPulled >= rate) break;
                // The counter goes up before the branch, so failed stores also count against rate.
                orbPulled++;
                if (tankReady && !keepLevel && sp.distanceToSqr(orb) <= 0.49) {
                    int v = orb.getValue();
                    // 存入成功才销毁经验球
                    if (v > 0 && cs.tankAddXp(uuid, v) >= 0) { orb.discard(); collectFx(sp, orb.getX(), orb.getY(), orb.getZ()); }
                } else {
                    CloudCaptureOps.pullToward(sp, orb, orbSpd);
                }
            }
        }
    }

    /** 磁吸速度档位 → 拉动系数（0 慢 / 2 快 / 其余中速）。 */
    private static float magnetPullFactor(net.minecraft.server.level.ServerPlayer sp) {
        // Only 0 and 2 have their own speeds. Any other stored value, including out-of-range ones,
        // gives the middle speed 0.18.
        return switch (optInt(sp, com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey.MAGNET_SPEED)) {
            case 0 -> 0.1f;
            case 2 -> 0.3f;
            default -> 0.18f;
        };
    }

    /** 近身收取：云匣开启时存入云匣（存不下留在地上）；否则并入背包，放不下的余量留在地上。返回是否存入了云匣。 */
    private static boolean magnetCollectNear(net.minecraft.server.level.ServerPlayer sp, CloudStorage cs, LeiServerConfig cfg,
            java.util.UUID uuid, ItemEntity ie) {
        ItemStack st = ie.getItem();
        if (cfg.casketEnabled()) {
            // A failed cloud store returns early and leaves the entity on the ground unchanged.
            if (!cs.store(uuid, st.copy())) return false;
            ie.discard();
            collectFx(sp, ie.getX(), ie.getY(), ie.getZ());
            return true;
        }
        // mergeToInventory changes the inventory but not st, so the entity's stack is trimmed here
        // to the leftover.
        int left = mergeToInventory(sp.getInventory(), st);
        if (left <= 0) {
            ie.discard();
            collectFx(sp, ie.getX(), ie.getY(), ie.getZ());
        } else if (left < st.getCount()) {
            st.setCount(left);
        }
        return false;
    }

    /** 把 s 并入背包：先补主背包同类堆叠，再补副手同类堆叠，再放主背包空格，最后放空副手。
     *  返回放不下的剩余数量（不修改 s）。 */
    private static int mergeToInventory(net.minecraft.world.entity.player.Inventory inv, ItemStack s) {
        // Slots 0–35 are the main inventory and hotbar, and slot 40 is the offhand. Example: 20
        // items with one matching stack at 50/64 fills it with 14, and the last 6 go into the
        // first empty slot.
        int left = s.getCount();
        for (int i = 0; i < 36 && left > 0; i++) {
            ItemStack t = inv.getItem(i);
            if (t.isEmpty() || !t.is(s.getItem()) || !ItemStack.isSameItemSameComponents(t, s)) continue;
            // room is 0 for a full stack, so add is 0 and that slot is passed over.
            int room = t.getMaxStackSize() - t.getCount();
            int add = Math.min(left, room);
            if (add > 0) { t.grow(add); left -= add; }
        }
        // 副手已有同类物时补满副手
        if (left > 0) {
            // The offhand is filled only after every main-inventory stack, so main stacks come
            // first.
            ItemStack off = inv.getItem(40);
            if (!off.isEmpty() && off.is(s.getItem()) && ItemStack.isSameItemSameComponents(off, s)
                    && off.getCount() < off.getMaxStackSize()) {
                int add = Math.min(left, off.getMaxStackSize() - off.getCount());
                off.grow(add); left -= add;
            }
        }
        for (int i = 0; i < 36 && left > 0; i++) {
            if (!inv.getItem(i).isEmpty()) continue;
            // Each empty slot gets a copy of s limited to its max stack size, so a count beyond
            // one stack spreads over several slots.
            ItemStack put = s.copy(); put.setCount(Math.min(left, s.getMaxStackSize()));
            inv.setItem(i, put); left -= put.getCount();
        }
        // The empty offhand is the last place tried. Whatever does not fit there is returned to
        // the caller.
        if (left > 0 && inv.getItem(40).isEmpty()) {
            ItemStack put = s.copy(); put.setCount(Math.min(left, s.getMaxStackSize()));
            inv.setItem(40, put); left -= put.getCount();
        }
        return left;
    }

    /** 收取时的音效与粒子提示。 */
    private static void collectFx(net.minecraft.server.level.ServerPlayer sp, double x, double y, double z) {
        net.minecraft.server.level.ServerLevel lvl = sp.serverLevel();
        lvl.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.ITEM_PICKUP,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.2F,
                ((sp.getRandom().nextFloat() - sp.getRandom().nextFloat()) * 1.4F + 2.0F));
        // Particle errors are logged rather than thrown, so a failure never undoes a pickup that
        // already happened.
        try {
            lvl.sendParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                    x, y + 0.3, z, 5, 0.15, 0.15, 0.15, 0.05);
        } catch (Exception ignored) { org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString()); }
    }

    /** 开启磁圈时周围粒子提示（电火花按磁吸半径画一圈），每 2 秒一圈。 */
    private static void spawnMagnetCircle(net.minecraft.server.level.ServerPlayer sp, int radius) {
        net.minecraft.server.level.ServerLevel lvl = sp.serverLevel();
        double px = sp.getX(), py = sp.getY() + 0.15, pz = sp.getZ();
        // Examples: radius 5 gives 40 points, radius 1 gives 8 which is raised to 12, and radius
        // 10 gives 80 which is capped to 64.
        int n = Math.max(12, Math.min(64, radius * 8)); // 点数随半径增加，限制在 12..64
        for (int i = 0; i < n; i++) {
            // Points are evenly spaced in angle on a horizontal circle around the player's feet at
            // the magnet radius.
            double angle = 2 * Math.PI * i / n;
            try {
                lvl.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                        px + Math.cos(angle) * radius, py, pz + Math.sin(angle) * radius, 1, 0.0, 0.0, 0.0, 0.0);
            } catch (Exception ignored) { org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString()); }
        }
    }

    // ---- 销毁 ----
    private static void applyDestroy(net.minecraft.server.level.ServerPlayer sp, AutoStoreRules.RuleSet rs, CloudStorage cs, LeiServerConfig cfg) {
        // Radius comes from the server config; grace and the protection switches come from player
        // preferences.
        int radius = cfg.destroyRadius();
        int grace = optInt(sp, com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey.DESTROY_GRACE_TICKS); // 自己刚丢出的物品在 grace tick 内不销毁
        List<ItemEntity> items = sp.level().getEntitiesOfClass(ItemEntity.class, sp.getBoundingBox().inflate(radius),
                e -> !e.getItem().isEmpty());
        int n = 0;
        java.util.UUID id = sp.getUUID();
        // 销毁明细：物品名 → 累计数量，随节流消息一并显示
        java.util.Map<String, Long> names = destroyItems.get(id);
        for (ItemEntity ie : items) {
            if (!rs.shouldAutoDestroy(ie.getItem())) continue;
            net.minecraft.world.entity.Entity ownerEnt = ie.getOwner();
            boolean mine = ownerEnt != null && ownerEnt.getUUID().equals(sp.getUUID());
            // Grace only applies to the player's own drops. Items from others are handled by the
            // DESTROY_OWN_ONLY check below.
            if (mine && ie.getAge() < grace) continue;
            // DESTROY_OWN_ONLY：只销毁自己丢出的物品
            if (!mine && optBool(sp, com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey.DESTROY_OWN_ONLY)) continue;
            // 保护有价值物品（附魔或自定义名称）不销毁
            ItemStack st = ie.getItem();
            if (optBool(sp, com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey.DESTROY_PROTECT_VALUABLE)
                    && (st.isEnchanted() || st.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME))) continue;
            // Each item is recorded in storage before its entity is removed.
            cs.recordDestroy(id, st);
            // A LinkedHashMap keeps first-destroyed order, which summarizeDestroy uses to choose
            // which names to show.
            if (names == null) names = destroyItems.computeIfAbsent(id, k -> new java.util.LinkedHashMap<>());
            // Counts add up by display name, so two stacks shown under the same name merge, e.g.
            // 16 + 32 gives 48.
            names.merge(st.getHoverName().getString(), (long) st.getCount(), Long::sum);
            ie.discard(); n++;
        }
        if (n > 0) {
            // 节流合并：每 2s 至多一条消息
            long[] acc = destroyNotify.get(id);
            long now = System.currentTimeMillis();
            // The first destruction creates the record stamped with now, so no message is sent
            // then. Example: items destroyed at t=0 and t=2100 ms give one message at 2100 that
            // lists both.
            if (acc == null) { acc = new long[]{now, 0}; destroyNotify.put(id, acc); }
            acc[1] += n;
            // Names keep building up across passes until at least 2000 ms have passed since the
            // last message.
            if (now - acc[0] >= 2000L) {
                acc[0] = now; acc[1] = 0;
                sp.displayClientMessage(net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.cloud.destroy_done_items", summarizeDestroy(names)), true);
                names.clear(); // 清明细，下轮重新累计
                // 与消息同拍的音效+粒子提示
                playDestroyFx(sp);
            }
        }
    }

    /** 把销毁明细压成短串："物品名×数量, ..."，超过 4 种折叠成 "+N 更多"，保消息仍一行。 */
    private static String summarizeDestroy(java.util.Map<String, Long> names) {
        // An empty or null map gives an empty string, and the message is still sent with it.
        if (names == null || names.isEmpty()) return "";
        final int max = 4;
        int total = names.size(), shown = 0;
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, Long> e : names.entrySet()) {
            // Example: with 6 names the first 4 are listed and then ", +2" plus the translated
            // "more" word is added.
            if (shown >= max) {
                sb.append(", +").append(total - shown).append(' ')
                        .append(net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.cloud.destroy_more").getString());
                break;
            }
            if (shown > 0) sb.append(", ");
            // Each entry is written as name×count and separated by ", ".
            sb.append(e.getKey()).append('×').append(e.getValue());
            shown++;
        }
        return sb.toString();
    }

    /**
     * 自动销毁发生时对自己的轻量提示：一声物品损坏音 + 一小团烟雾粒子。
     * 只在已节流的那条消息同拍触发（见 applyDestroy 内调用点），避免刷屏。
     */
    private static void playDestroyFx(net.minecraft.server.level.ServerPlayer sp) {
        net.minecraft.server.level.ServerLevel lvl = sp.serverLevel();
        net.minecraft.core.BlockPos p = sp.blockPosition();
        // The sound and smoke play at the player's block position, not where the items were
        // destroyed.
        lvl.playSound(null, p, net.minecraft.sounds.SoundEvents.ITEM_BREAK,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.35F, 1.6F);
        // A particle failure is only logged, and the message and sound have already gone out.
        try {
            lvl.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                    p.getX() + 0.5, p.getY() + 1.0, p.getZ() + 0.5, 6, 0.35, 0.25, 0.35, 0.03);
        } catch (Exception ignored) { org.slf4j.LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString()); }
    }

    // ---- 自动进食 ----
    private static void applyFeed(net.minecraft.server.level.ServerPlayer sp, AutoStoreRules.RuleSet rs, CloudStorage cs, LeiServerConfig cfg, int tick) {
        // The pending meal is settled before the creative and cooldown checks, so it completes or
        // is cancelled even when no new meal may start.
        processPendingFeed(sp, cs, tick, rs); // 先结算进行中的真实进食
        if (sp.isCreative()) return; // 创造模式不进食
        java.util.UUID id = sp.getUUID();
        // A meal in progress blocks a new one, so real mode eats at most one item at a time.
        if (feedPending.containsKey(id)) return; // 正在进食中，不触发第二次
        Integer last = lastFeed.get(id);
        // The cooldown counts server ticks since the last meal was started, whether it was eaten
        // at once or left pending.
        if (last != null && tick - last < cfg.feedCooldownTicks()) return;
        net.minecraft.world.food.FoodData fd = sp.getFoodData();
        int level = fd.getFoodLevel();
        // Saturation is rounded before comparing, e.g. 4.6 counts as 5.
        int sat = Math.round(fd.getSaturationLevel());
        int prefHunger = optInt(sp, com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey.FEED_HUNGER_BELOW);
        int prefSat = optInt(sp, com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey.FEED_SAT_BELOW);
        int prefLowHp = optInt(sp, com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey.FEED_LOW_HP);
        boolean prefReal = optBool(sp, com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey.FEED_REALISTIC);
        boolean hungry = level < prefHunger;
        // Low saturation is only checked when the player is not hungry, so the two triggers
        // exclude each other.
        boolean satLow = !hungry && sat < prefSat;
        // Max health is floored at 1 to avoid dividing by zero. Example: 6 of 20 health is 30%,
        // which triggers when FEED_LOW_HP is 40. A threshold of 0 turns this off.
        boolean hpLow = prefLowHp > 0 && (sp.getHealth() / Math.max(1f, sp.getMaxHealth()) * 100f) < prefLowHp; // 血量百分比低于 FEED_LOW_HP
        if (!hungry && !satLow && !hpLow) return;
        // 档位：低血优先（2），其次饥饿（0），否则补饱和（1）
        int mode = hpLow ? 2 : (hungry ? 0 : 1);
        AutoStoreRules.ModeRules m = rs.mode(CloudMode.FEED);
        // 仅匹配 FEED 规则且有 FOOD 组件的物品才作进食来源，取最优一份
        int bestSlot = -1;
        // 先扫快捷栏，再扫主背包（同等优劣时快捷栏优先）
        bestSlot = bestFeedSlot(sp, m, mode, level, prefHunger, bestSlot, 0, 9);
        // The best slot found on the hotbar is passed in, so a main-inventory item must beat it.
        bestSlot = bestFeedSlot(sp, m, mode, level, prefHunger, bestSlot, 9, 36);
        if (bestSlot >= 0) {
            ItemStack chosen = sp.getInventory().getItem(bestSlot);
            if (!prefReal) {
                // 即时模式：立即扣 1 件进食
                ItemStack eaten = chosen.split(1);
                if (!eaten.isEmpty()) {
                    feedEatenMsg(sp, eaten);
                    sp.eat(sp.level(), eaten);
                }
            } else {
                // 真实模式：挂起，等进食耗时过后再结算
                feedPending.put(id, new PendingFeed(tick + feedDelayTicks(chosen), sp.getHealth(), bestSlot, null, chosen.copyWithCount(1)));
            }
            // The cooldown starts from the moment the meal starts, not when it ends.
            lastFeed.put(id, tick);
            return;
        }
        // Storage is searched only when no inventory food qualified.
        if (!cfg.casketEnabled()) return; // 云匣关闭时不从云匣取食
        CloudData cd = cs.get(id);
        ItemStack bestCloud = null;
        // Cloud entries are chosen with the same rule match and isBetterFeed ordering as inventory
        // slots.
        for (int i = 0; i < cd.size(); i++) {
            ItemStack s = cd.stackAt(i);
            if (s.isEmpty() || !s.has(net.minecraft.core.component.DataComponents.FOOD)) continue;
            if (!AutoStoreRules.ruleMatches(s, m.white(), m.black())) continue;
            if (bestCloud == null || isBetterFeed(bestCloud, s, mode, level, prefHunger)) bestCloud = s;
        }
        if (bestCloud != null) {
            if (!prefReal) {
                // If takeByStack returns empty, nothing is eaten but the cooldown below still
                // starts.
                ItemStack eaten = cs.takeByStack(id, bestCloud, 1); // 立即从云匣扣 1 件
                if (!eaten.isEmpty()) {
                    feedEatenMsg(sp, eaten);
                    sp.eat(sp.level(), eaten);
                }
            } else {
                ItemStack expect = bestCloud.copyWithCount(1);
                // A slot of -1 marks a cloud meal. The cloud and expect fields each hold a
                // one-item copy of the chosen entry.
                feedPending.put(id, new PendingFeed(tick + feedDelayTicks(bestCloud), sp.getHealth(), -1, expect.copy(), expect));
            }
            lastFeed.put(id, tick);
        }
    }

    /**
     * bestSlot carries the best slot from the previous range, so results from two scans combine.
     */
    private static int bestFeedSlot(net.minecraft.server.level.ServerPlayer sp, AutoStoreRules.ModeRules m, int mode, int level, int prefHunger, int bestSlot, int from, int to) {
        net.minecraft.world.entity.player.Inventory inv = sp.getInventory();
        for (int i = from; i < to; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !s.has(net.minecraft.core.component.DataComponents.FOOD)) continue;
            if (!AutoStoreRules.ruleMatches(s, m.white(), m.black())) continue;
            // Without a current best the first valid food is taken; after that only a strictly
            // better one replaces it.
            if (bestSlot < 0 || isBetterFeed(inv.getItem(bestSlot), s, mode, level, prefHunger)) bestSlot = i;
        }
        return bestSlot;
    }

    /** 真实进食：进行中的进食到点结算。掉血/正在使用物品/死亡 任一取消；背包格仍是该物才扣
     *  （来源是云匣时从云匣扣 1 件）。readyTick 未到直接返回（倒计时）。 */
    private static void processPendingFeed(net.minecraft.server.level.ServerPlayer sp, CloudStorage cs, int tick, AutoStoreRules.RuleSet rs) {
        java.util.UUID id = sp.getUUID();
        PendingFeed p = feedPending.get(id);
        if (p == null) return;
        // Rules are checked again each pass, so disabling FEED or changing its lists cancels a
        // pending meal.
        AutoStoreRules.ModeRules m = rs.mode(CloudMode.FEED);
        ItemStack expect = p.expect();
        if (!m.enabled() || expect == null || expect.isEmpty()
                || !AutoStoreRules.ruleMatches(expect, m.white(), m.black())) {
            feedPending.remove(id); // FEED 关闭或规则变更使来源物不再匹配
            return;
        }
        // 取消条件：死亡 / 正在使用物品 / 掉血
        if (!sp.isAlive() || sp.isUsingItem() || sp.getHealth() < p.startHp()) { feedPending.remove(id); return; }
        // Passes run every 4 ticks, so a meal finishes on the first pass at or after readyTick.
        if (tick < p.readyTick()) return; // 倒计时中
        // The entry is removed before taking the food, so the meal ends whether or not anything is
        // eaten.
        feedPending.remove(id);
        ItemStack eaten = ItemStack.EMPTY;
        if (p.slot() >= 0) {
            ItemStack s = sp.getInventory().getItem(p.slot());
            // The slot must still hold the same item with the same components. If it was moved or
            // swapped, the meal is lost and nothing is taken.
            if (!s.isEmpty() && s.has(net.minecraft.core.component.DataComponents.FOOD)
                    && ItemStack.isSameItemSameComponents(s, expect)) {
                eaten = s.split(1); // 背包原物在位：扣 1 件
            }
        } else if (p.cloud() != null && !p.cloud().isEmpty()) {
            // If the cloud entry is gone or takeByStack returns empty, nothing is eaten.
            eaten = cs.takeByStack(id, p.cloud(), 1); // 云匣原物：扣 1 件，取不到则本轮作废
        }
        if (!eaten.isEmpty()) {
            feedEatenMsg(sp, eaten);
            sp.eat(sp.level(), eaten);
        }
    }

    /** 进食耗时（tick）：取食物的 eatSeconds，无或非正时按 1.6 秒，至少 8 tick。 */
    private static int feedDelayTicks(ItemStack food) {
        // Examples: 1.6 seconds gives 32 ticks, and 0.3 seconds gives 6, which is raised to 8.
        net.minecraft.world.food.FoodProperties fp = food.get(net.minecraft.core.component.DataComponents.FOOD);
        float sec = fp == null ? 1.6f : fp.eatSeconds();
        if (sec <= 0) sec = 1.6f;
        return Math.max(8, Math.round(sec * 20));
    }

    /** 进食成功的 actionbar 提示，即时/真实两种模式共用。 */
    private static void feedEatenMsg(net.minecraft.server.level.ServerPlayer sp, ItemStack eaten) {
        sp.displayClientMessage(net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.cloud.feed_eaten", eaten.getHoverName()), true);
    }

    /** {@code b} 是否比 {@code a} 更该吃。低血 mode==2：营养高者优先，再比饱和。饥饿 mode==0：优先营养够补到阈值的最小者，都不够则取营养最高。饱和 mode==1：饱和高者优先，再比营养。 */
    private static boolean isBetterFeed(ItemStack a, ItemStack b, int mode, int level, int hungerBelow) {
        // Mode 0 example: hunger threshold 18 and food level 12 give need 6. Among nutrition 4, 5
        // and 8 only 8 is enough, so 8 wins. Adding a 6 makes 6 win, as the smallest that is
        // enough.
        int na = foodNutrition(a), nb = foodNutrition(b);
        if (mode == 2) {
            if (nb != na) return nb > na;            // ① 营养高者优先
            return foodSat(b) > foodSat(a);          // ② 营养相同再比饱和
        }
        if (mode == 0) {
            // need is at least 1 in mode 0, since that mode is chosen only when the food level is
            // below the threshold.
            int need = hungerBelow - level;
            boolean aFit = na >= need, bFit = nb >= need;
            if (aFit != bFit) return bFit;
            if (aFit) return nb < na;     // 都够：取营养较少的，省下好的
            return nb > na;                // 都不够：取营养最高，尽量多补
        }
        // Mode 1 compares exact float saturation, with no rounding.
        float sa = foodSat(a), sb = foodSat(b);
        if (sb != sa) return sb > sa;      // 饱和高者胜
        return nb > na;                     // 饱和并列：营养高者胜
    }

    private static int foodNutrition(ItemStack s) {
        net.minecraft.world.food.FoodProperties fp = s.get(net.minecraft.core.component.DataComponents.FOOD);
        // A stack without a food component counts as 0 nutrition. Callers filter such stacks out
        // earlier.
        return fp == null ? 0 : fp.nutrition();
    }

    private static float foodSat(ItemStack s) {
        net.minecraft.world.food.FoodProperties fp = s.get(net.minecraft.core.component.DataComponents.FOOD);
        return fp == null ? 0f : fp.saturation();
    }

    // ---- 补货（仅规则匹配的物品）----
    private static void applyRestock(net.minecraft.server.level.ServerPlayer sp, AutoStoreRules.RuleSet rs, CloudStorage cs, LeiServerConfig cfg, int tick) {
        // The cooldown is measured in server ticks from the last restock that actually moved
        // items.
        Integer last = lastRestock.get(sp.getUUID());
        if (last != null && tick - last < cfg.restockCooldownTicks()) return;
        doRestock(sp, rs, cs, cfg, tick);
    }

    /** 真正执行一次补货（不查冷却）：供 {@link #applyRestock} 与即时补货复用。 */
    private static void doRestock(net.minecraft.server.level.ServerPlayer sp, AutoStoreRules.RuleSet rs, CloudStorage cs, LeiServerConfig cfg, int tick) {
        // any records whether at least one slot was filled. It drives the cooldown stamp and sync.
        boolean any = false;
        java.util.List<String> report = new java.util.ArrayList<>(); // 本次补了什么 → 补完提示（去重）
        java.util.Set<String> seen = new java.util.HashSet<>();
        java.util.List<String> missing = new java.util.ArrayList<>(); // 想补却一件也没取到的物品 → 缺货提示（去重）
        java.util.Set<String> seenMissing = new java.util.HashSet<>();
        // With RESTOCK_HOTBAR on, every non-empty hotbar slot is checked. With it off, only the
        // selected main-hand slot is.
        if (optBool(sp, com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey.RESTOCK_HOTBAR)) {
            // 快捷栏 9 格各自补货
            for (int i = 0; i < 9; i++) {
                ItemStack s = sp.getInventory().getItem(i);
                if (!s.isEmpty() && restockSlot(sp, rs, cs, cfg, s, i, report, seen, missing, seenMissing)) any = true;
            }
        } else {
            ItemStack held = sp.getMainHandItem();
            // The selected index is passed so the inventory scan in restockSlot skips the held
            // stack itself.
            if (!held.isEmpty() && restockSlot(sp, rs, cs, cfg, held, sp.getInventory().selected, report, seen, missing, seenMissing)) any = true;
        }
        if (optBool(sp, com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey.RESTOCK_OFFHAND)) {
            // The offhand is checked only when RESTOCK_OFFHAND is on, in addition to the hotbar or
            // main hand.
            ItemStack off = sp.getInventory().getItem(40); // 副手槽
            if (!off.isEmpty() && restockSlot(sp, rs, cs, cfg, off, 40, report, seen, missing, seenMissing)) any = true;
        }
        // The cooldown is stamped only when items moved, so a failed attempt is tried again on the
        // next pass.
        if (any) { lastRestock.put(sp.getUUID(), tick); CloudPackets.sendSync(sp); }
        if (!report.isEmpty()) { // 提示补了哪些物品
            sp.displayClientMessage(net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.cloud.restock_done", String.join(", ", report)), true);
        }
        // 缺货提示：每 5 秒至多一条
        if (!missing.isEmpty()) {
            long nowMs = System.currentTimeMillis();
            Long lastMsg = restockNoSourceMs.get(sp.getUUID());
            // The missing-items message has its own 5-second wall-clock throttle, separate from
            // the restock cooldown.
            if (lastMsg == null || nowMs - lastMsg >= 5000L) {
                restockNoSourceMs.put(sp.getUUID(), nowMs);
                sp.displayClientMessage(net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.cloud.restock_missing", String.join(", ", missing)), true);
            }
        }
    }

    /** 即时补货：主手（同一选中格）或副手数量比上轮减少时立即补货，不等冷却。 */
    private static void restockInstantCheck(net.minecraft.server.level.ServerPlayer sp, AutoStoreRules.RuleSet rs, CloudStorage cs, LeiServerConfig cfg) {
        // Without the preference, no baseline is recorded either.
        if (!optBool(sp, com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey.RESTOCK_INSTANT)) return;
        java.util.UUID id = sp.getUUID();
        net.minecraft.world.entity.player.Inventory inv = sp.getInventory();
        int sel = inv.selected;
        int mainCount = inv.getItem(sel).getCount();
        int offCount = inv.getItem(40).getCount();
        int[] prev = restockPrev.get(id);
        // A main-hand drop counts only if the same slot is still selected, so switching slots does
        // not trigger a restock. Example: previous {2,64,10} and now slot 2 holds 63 gives a drop.
        boolean drop = prev != null && ((prev[0] == sel && mainCount < prev[1]) || offCount < prev[2]);
        // The baseline is saved every pass, taken before the restock below changes the counts.
        restockPrev.put(id, new int[]{sel, mainCount, offCount});
        // This skips the cooldown. lastRestock is still stamped if items move, which delays the
        // next normal pass.
        if (drop) doRestock(sp, rs, cs, cfg, sp.server.getTickCount());
    }

    /** 给一格补货：数量低于 RESTOCK_STACK_BELOW 且匹配规则时，先从背包其他格挪同类物，不够再从云匣取。
     *  补到了记入 report，一件没补到记入 missing（均按显示名去重）。返回是否补到。 */
    private static boolean restockSlot(net.minecraft.server.level.ServerPlayer sp, AutoStoreRules.RuleSet rs, CloudStorage cs, LeiServerConfig cfg,
            ItemStack stack, int targetSlot, java.util.List<String> report, java.util.Set<String> seen,
            java.util.List<String> missing, java.util.Set<String> seenMissing) {
        // The slot is skipped when it already holds at least RESTOCK_STACK_BELOW items.
        if (stack.getCount() >= optInt(sp, com.brirotra.dondong.core.config.LeiServerConfigSpec.PrefKey.RESTOCK_STACK_BELOW)) return false;
        AutoStoreRules.ModeRules m = rs.mode(CloudMode.RESTOCK);
        if (!AutoStoreRules.ruleMatches(stack, m.white(), m.black())) return false;
        // Example: 5 of a max-64 stack gives need 59. Math.max keeps need at least 1.
        int need = Math.max(1, stack.getMaxStackSize() - stack.getCount());
        int remain = need;
        net.minecraft.world.entity.player.Inventory inv = sp.getInventory();
        // Only slots 0–35 are searched. The target slot is skipped so a stack cannot refill from
        // itself, and the offhand is never used as a source.
        for (int i = 0; i < 36 && remain > 0; i++) {
            if (i == targetSlot) continue;
            ItemStack src = inv.getItem(i);
            if (src.isEmpty() || !src.is(stack.getItem()) || !ItemStack.isSameItemSameComponents(src, stack)) continue;
            int move = Math.min(remain, src.getCount());
            // Items move directly between stacks in place. The source may become empty.
            src.shrink(move); stack.grow(move); remain -= move;
        }
        if (remain > 0 && cfg.casketEnabled()) {
            // Storage fills whatever the inventory could not, and only when the casket is on.
            ItemStack taken = cs.takeByStack(sp.getUUID(), stack, remain);
            if (!taken.isEmpty()) { stack.grow(taken.getCount()); remain -= taken.getCount(); }
        }
        // A partial refill still counts as success and is reported.
        if (need - remain > 0) {
            if (!stack.isEmpty() && seen.add(stack.getHoverName().getString())) report.add(stack.getHoverName().getString());
            return true;
        }
        // The missing list is only filled when nothing at all could be added.
        if (!stack.isEmpty() && seenMissing.add(stack.getHoverName().getString())) missing.add(stack.getHoverName().getString());
        return false;
    }

    // ---- 扫描（转发 CloudScanOps）----
    public static void handleScanRequest(net.minecraft.server.level.ServerPlayer sp) { CloudScanOps.handleScanRequest(sp); }
    /**
     * Scan handlers are forwarded with no mayUseFeature check here, unlike the tank and capture
     * handlers.
     */
    public static void handleScanTake(net.minecraft.server.level.ServerPlayer sp, int x, int y, int z, int slot, int count) { CloudScanOps.handleScanTake(sp, x, y, z, slot, count); }
    public static void handleScanOpen(net.minecraft.server.level.ServerPlayer sp, int x, int y, int z) { CloudScanOps.handleScanOpen(sp, x, y, z); }
    public static void handleScanPut(net.minecraft.server.level.ServerPlayer sp, int x, int y, int z, int slot, int count, boolean fromCloud) { CloudScanOps.handleScanPut(sp, x, y, z, slot, count, fromCloud); }

    public static CloudData.ScanSnapshot scanGather(net.minecraft.server.level.ServerPlayer sp, LeiServerConfig cfg) { return CloudScanOps.scanGather(sp, cfg); }

    // ---- 液匣（转发 CloudTankOps）----
    public static void handleTankRequest(net.minecraft.server.level.ServerPlayer sp) { if (!LeiDebugOps.mayUseFeature(sp, "lei.tank")) return; CloudTankOps.handleTankRequest(sp); }
    /**
     * Tank handlers first check the "lei.tank" feature. A denied request returns with nothing done
     * and no reply.
     */
    public static void handleTankCarried(net.minecraft.server.level.ServerPlayer sp, int bar, int dir, String fluidId) { if (!LeiDebugOps.mayUseFeature(sp, "lei.tank")) return; CloudTankOps.handleTankCarried(sp, bar, dir, fluidId); }
    public static void handleTankXp(net.minecraft.server.level.ServerPlayer sp, int dir, boolean all) { if (!LeiDebugOps.mayUseFeature(sp, "lei.tank")) return; CloudTankOps.handleTankXp(sp, dir, all); }

    // ---- 捕获 / 召唤（转发 CloudCaptureOps）----
    static final java.util.Map<java.util.UUID, Long> captureCooldownUntil = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Package-visible, like captureCooldownUntil, so other classes in this package can use them.
     * Both are cleared on logout.
     */
    static final java.util.Map<java.util.UUID, Boolean> petDescendFlags = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Capture and pet handlers first check the "lei.capture" feature. A denied request returns
     * with nothing done.
     */
    public static void handleCaptureRequest(net.minecraft.server.level.ServerPlayer sp, int targetEntityId) { if (!LeiDebugOps.mayUseFeature(sp, "lei.capture")) return; CloudCaptureOps.handleCaptureRequest(sp, targetEntityId); }
    public static void handleReleaseRequest(net.minecraft.server.level.ServerPlayer sp, int index, int x, int y, int z) { if (!LeiDebugOps.mayUseFeature(sp, "lei.capture")) return; CloudCaptureOps.handleReleaseRequest(sp, index, x, y, z); }
    /**
     * The capture list is sent without the feature check.
     */
    public static void sendCaptureList(net.minecraft.server.level.ServerPlayer sp) { CloudCaptureOps.sendCaptureList(sp); }
    public static void handleDeleteRequest(net.minecraft.server.level.ServerPlayer sp, int index) { if (!LeiDebugOps.mayUseFeature(sp, "lei.capture")) return; CloudCaptureOps.handleDeleteRequest(sp, index); }
    public static void handleSummonRequest(net.minecraft.server.level.ServerPlayer sp, int index) { if (!LeiDebugOps.mayUseFeature(sp, "lei.capture")) return; CloudCaptureOps.handleSummonRequest(sp, index); }
    public static void handleRecallRequest(net.minecraft.server.level.ServerPlayer sp, int index) { if (!LeiDebugOps.mayUseFeature(sp, "lei.capture")) return; CloudCaptureOps.handleRecallRequest(sp, index); }

    public static void handlePetDescend(net.minecraft.server.level.ServerPlayer sp, boolean down) { if (!LeiDebugOps.mayUseFeature(sp, "lei.capture")) return; CloudCaptureOps.handlePetDescend(sp, down); }

    public static void handlePetFollowToggle(net.minecraft.server.level.ServerPlayer sp, int index, boolean follow) { if (!LeiDebugOps.mayUseFeature(sp, "lei.capture")) return; CloudCaptureOps.handlePetFollowToggle(sp, index, follow); }
    public static void handlePetStance(net.minecraft.server.level.ServerPlayer sp, int index, int stance) { if (!LeiDebugOps.mayUseFeature(sp, "lei.capture")) return; CloudCaptureOps.handlePetStance(sp, index, stance); }

    /**
     * Forwards to the capture helper and returns its result as is.
     */
    public static java.util.List<Integer> summonedIndicesFor(net.minecraft.server.level.ServerPlayer sp, java.util.List<CloudData.CaptureEntry> list) { return CloudCaptureOps.summonedIndicesFor(sp, list); }

    /**
     * Entity interaction events are handed straight to the capture helper.
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) { CloudCaptureOps.onEntityInteract(event); }

    /**
     * Explosion detonation events are handed straight to the capture helper.
     */
    @SubscribeEvent
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) { CloudCaptureOps.onExplosionDetonate(event); }
}

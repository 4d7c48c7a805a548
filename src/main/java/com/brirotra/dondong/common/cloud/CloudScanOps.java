/*
 * Server-side handling of the remote container scan: a player can list the storage and interactive
 * blocks in a cubic radius around them, move items out of or into a remote slot, and open a
 * block's menu from a distance. Every public handler first passes scanAllowed, then the range and
 * protection checks, and only then acts. A successful take or put restamps the lastScan cooldown
 * and sends a fresh scanGather snapshot, so that cooldown also delays the next list request.
 * Opening uses its own lastScanOpen map. Items move either through vanilla Container slots
 * directly or through the NeoForge item handler capability, and any overflow goes back to the
 * slot, to cloud storage, to the inventory or to the ground.
 */
package com.brirotra.dondong.common.cloud;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.util.LeiReflect;
import com.brirotra.dondong.core.config.LeiServerConfig;
import com.brirotra.dondong.core.environment.LeiEnvironment;
import com.brirotra.dondong.core.permission.LeiPermissions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractChestBlock;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.CartographyTableBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.LoomBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.SmithingTableBlock;
import net.minecraft.world.level.block.StonecutterBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * 扫描容器(Scan)的服务端操作：检索附近容器名单 / 从容器取出 / 从背包或云端存储放入远程容器 / 远程打开容器。
 */
final class CloudScanOps {
  private CloudScanOps() {}

  /** 扫描容器上次执行时刻（服务端计时，防刷）：检索、远程取出与放入共用。 */
  static final Map<UUID, Integer> lastScan = new HashMap<>();

  /** 扫描远程打开容器上次执行时刻（服务端计时）：与 lastScan 分开限流。 */
  static final Map<UUID, Integer> lastScanOpen = new HashMap<>();

  /**
   * Caps on list length, applied after sorting by distance, so the nearest 256 of each kind are
   * kept and the rest are dropped.
   */
  private static final int MAX_SCAN_CONTAINERS = 256;
  private static final int MAX_SCAN_MACHINES = 256;

  /** 每个容器快照最多记录的非空格数。 */
  private static final int MAX_SCAN_SLOTS_PER_CONTAINER = 64;

  /**
   * An encoded component string longer than this is sent as null rather than truncated, while the
   * item id and count are still sent.
   */
  private static final int MAX_SCAN_COMPONENT_CHARS = 1024;

  /** 检索附近容器（扫描容器）：范围按服务器配置的扫描半径，下发方块摘要+容器库存快照。 */
  public static void handleScanRequest(ServerPlayer sp) {
    LeiServerConfig cfg = LeiServerConfig.get();
    if (!scanAllowed(sp, cfg)) {
      return;
    }
    Integer last = lastScan.get(sp.getUUID());
    int now = sp.server.getTickCount();
    // Elapsed server ticks are compared with the cooldown. For example, with a cooldown of 20,
    // last 100 and now 115, 15 < 20 and the request is silently ignored. A player with no entry
    // always passes.
    if (last != null && now - last < cfg.scanCooldownTicks()) {
      return;
    } // 防刷
    lastScan.put(sp.getUUID(), now);
    RulesPackets.sendScanDataToPlayer(sp, scanGather(sp, cfg));
  }

  /** 扫描容器取出：从远程容器搬 count 个到玩家背包，完成后下发最新快照刷新界面。 */
  public static void handleScanTake(ServerPlayer sp, int x, int y, int z, int slot, int count) {
    LeiServerConfig cfg = LeiServerConfig.get();
    if (!scanAllowed(sp, cfg)) {
      return;
    }
    BlockPos pos = new BlockPos(x, y, z);
    if (!inScanRange(sp, pos, cfg)) {
      return;
    }
    BlockEntity be = sp.level().getBlockEntity(pos);
    if (be == null || !mayAccessContainer(sp, pos, be)) {
      return;
    }
    // Clamps the requested amount to 1..64, so 0 or a negative number becomes 1 and 200 becomes
    // 64. The take helpers then limit it further to what the slot actually holds.
    int take = Math.max(1, Math.min(count, 64));
    boolean did = false;
    // Container is tested first, so vanilla block entities use direct slot access even when they
    // also expose a capability. The handler path serves only block entities that are not
    // Containers.
    if (be instanceof Container cont) {
      did = takeFromVanilla(sp, cont, slot, take);
    } else {
      IItemHandler handler = itemHandlerOf(be);
      if (handler != null) {
        did = takeFromHandler(sp, handler, slot, take);
      }
    }
    if (did) {
      lastScan.put(sp.getUUID(), sp.server.getTickCount()); // 操作成功也计入限流，防刷
      RulesPackets.sendScanDataToPlayer(sp, scanGather(sp, cfg));
    }
  }

  /** 扫描远程打开：服务端尝试打开该位置方块的菜单（箱子/熔炉/合成台…）。 */
  public static void handleScanOpen(ServerPlayer sp, int x, int y, int z) {
    LeiServerConfig cfg = LeiServerConfig.get();
    if (!scanAllowed(sp, cfg)) {
      return;
    }
    BlockPos pos = new BlockPos(x, y, z);
    if (!inScanRange(sp, pos, cfg)) {
      return;
    }
    // Opening has its own timestamp map, so opening a menu does not use up the scan and transfer
    // cooldown. The stamp is written before the block checks, so a rejected open still counts.
    int nowOpen = sp.server.getTickCount();
    Integer lastOpen = lastScanOpen.get(sp.getUUID());
    if (lastOpen != null && nowOpen - lastOpen < cfg.scanCooldownTicks()) {
      return;
    }
    lastScanOpen.put(sp.getUUID(), nowOpen);
    Level level = sp.level();
    BlockState state = level.getBlockState(pos);
    BlockEntity be = level.getBlockEntity(pos);
    String blockId = BuiltInRegistries.BLOCK
        .getKey(state.getBlock())
        .toString();
    // Without this gate, useWithoutItem below would fire any block's right-click action from a
    // distance. Only blocks with an inventory or a menu get through.
    if (!isListedBlock(level, pos, state, be)) {
      scanDiag(
          "[LEI] 远程打开被拒（不在方块栏名单内，防远程拉杆/开门）：{} @ {},{},{}", blockId, x, y, z);
      return;
    }
    GameType gt = sp.gameMode.getGameModeForPlayer();
    // Adventure mode may open only Container block entities. Spectators and positions refused by
    // mayInteract are rejected here even when the block is listed.
    if (sp.isSpectator()
        || !level.mayInteract(sp, pos)
        || (gt == GameType.ADVENTURE && !(be instanceof Container))) {
      scanDiag(
          "[LEI] 远程打开被拒（旁观 / 冒险模式 / 领地或出生点保护）：{} @ {},{},{}", blockId, x, y, z);
      return;
    }
    // 先走 useWithoutItem；返回 PASS 时再依次尝试方块实体与方块本身的 MenuProvider。
    InteractionResult r;
    try {
      // Simulates a click at the block's centre on its top face. An exception from a modded block
      // is turned into PASS, so the menu-provider fallbacks below still get a chance.
      r = state.useWithoutItem(level, sp, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    } catch (Exception ex) {
      r = InteractionResult.PASS;
      LeiReflect.degradeOnce("CloudScanOps.handleScanOpen " + blockId, "useWithoutItem 抛异常，已降级为 PASS：" + ex);
    }
    // Any non-PASS result means the block handled the click itself, and nothing else is opened, so
    // no second menu appears.
    if (r != InteractionResult.PASS) {
      scanDiag("[LEI] 远程打开：{} useWithoutItem={}", blockId, r);
    } else if (be instanceof MenuProvider beMp) {
      sp.openMenu(beMp);
      scanDiag("[LEI] 远程打开：{} use=PASS → 用方块实体 MenuProvider 打开", blockId);
    } else {
      var mp = state.getMenuProvider(level, pos);
      if (mp != null) {
        sp.openMenu(mp);
        scanDiag("[LEI] 远程打开：{} use=PASS → 用方块 MenuProvider 打开", blockId);
      } else {
        scanDiag("[LEI] 远程打开失败：{} use=PASS 且没有菜单提供者（该模组方块远程开不了，只能走近手动开）", blockId);
      }
    }
  }

  /** 方块栏名单：是容器、面板（有 IItemHandler）或可打开菜单的方块。不在名单内的方块一律拒绝远程交互。 */
  private static boolean isListedBlock(Level level, BlockPos pos, BlockState state, BlockEntity be) {
    // itemHandlerOf returns null for a null block entity, so a block with no entity is judged only
    // by isMenuBlock.
    return be instanceof Container
        || itemHandlerOf(be) != null
        || isMenuBlock(level, pos, state, be);
  }

  /** 方块栏诊断日志：dev 环境才输出 INFO，其余静默。 */
  private static void scanDiag(String fmt, Object... args) {
    if (LeiEnvironment.isDev()) {
      LazyEnoughItems.LOGGER.info(fmt, args);
    }
  }

  /** 扫描容器：扫 sp 为中心的 radius 立方体，把带库存的存储方块（含逐格库存快照）和其余名单内方块的摘要列出来，
   * 按到玩家的距离排序并截断。只读、非破坏；供 {@link #handleScanRequest} 下发给客户端方块栏。 */
  public static CloudData.ScanSnapshot scanGather(ServerPlayer sp, LeiServerConfig cfg) {
    // The loop visits (2r+1)^3 positions. For example, r = 8 gives 17^3 = 4913 block-state and
    // block-entity lookups per scan.
    int radius = cfg.scanRadius();
    BlockPos c = sp.blockPosition();
    List<CloudData.ScanContainer> containers = new ArrayList<>();
    List<CloudData.ScanMachine> machines = new ArrayList<>();
    // One mutable position is reused for every coordinate. The records store plain ints, so
    // nothing keeps a reference to it after the loop.
    BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
    for (int x = c.getX() - radius; x <= c.getX() + radius; x++) {
      for (int y = c.getY() - radius; y <= c.getY() + radius; y++) {
        for (int z = c.getZ() - radius; z <= c.getZ() + radius; z++) {
          mpos.set(x, y, z);
          BlockState state = sp.level().getBlockState(mpos);
          BlockEntity be = sp.level().getBlockEntity(mpos);
          // Quick skip for empty space. Air that still carries a block entity is examined.
          if (state.isAir() && be == null) {
            continue;
          }
          String blockId = BuiltInRegistries.BLOCK
              .getKey(state.getBlock())
              .toString();
          String path = BuiltInRegistries.BLOCK
              .getKey(state.getBlock())
              .getPath();
          // 末影箱不计入世界扫描，不出现在方块栏。
          if ("minecraft:ender_chest".equals(blockId)) {
            continue;
          }
          boolean hasInv = be instanceof Container || itemHandlerOf(be) != null; // 原生容器 / 面板(IItemHandler)
          boolean chestLike = isStoragePath(state.getBlock(), path); // 箱子/木桶/潜影盒或名称像存储的方块
          // 分类：存储类且带库存 → 容器快照；其余在方块栏名单内的 → 机器；名单外的方块一律排除。
          if (chestLike && hasInv) {
            // A block that looks like storage but has no inventory falls through to the
            // listed-block test. For example, a block whose path contains "box" but has no
            // capability is listed as a machine only if it has a menu.
            containers.add(new CloudData.ScanContainer(x, y, z, blockId, snapshotSlots(be)));
          } else if (isListedBlock(sp.level(), mpos, state, be)) {
            machines.add(new CloudData.ScanMachine(x, y, z, blockId));
          }
        }
      }
    }
    // 按到玩家的距离排序：离玩家近的容器/方块排前面（方块栏从近到远显示）。
    containers.sort(Comparator.comparingInt(cc -> Math.abs(cc.x() - c.getX())
        + Math.abs(cc.y() - c.getY())
        + Math.abs(cc.z() - c.getZ())));
    // Distance is Manhattan distance. A player at (0,64,0) and a block at (3,62,-1) give 3+2+1 =
    // 6. List.sort is stable, so ties keep their scan order.
    machines.sort(Comparator.comparingInt(mm -> Math.abs(mm.x() - c.getX())
        + Math.abs(mm.y() - c.getY())
        + Math.abs(mm.z() - c.getZ())));
    if (containers.size() > MAX_SCAN_CONTAINERS) {
      // Copying the subList keeps the snapshot independent of the larger list it was cut from.
      containers = new ArrayList<>(containers.subList(0, MAX_SCAN_CONTAINERS));
    }
    if (machines.size() > MAX_SCAN_MACHINES) {
      machines = new ArrayList<>(machines.subList(0, MAX_SCAN_MACHINES));
    }
    dumpScanLists(containers, machines); // dev 诊断：扫描名单只在变化时打一行
    // 快照附带实际扫描半径。
    return new CloudData.ScanSnapshot(containers, machines, radius);
  }

  /** dev 诊断：上次打印的扫描名单签名（变化才打，避免每次扫描刷屏）。 */
  private static String lastScanListSig = null;

  /** dev 诊断：打印容器/机器名单（数量 + 各 blockId 短名）。只在 dev 且名单变化时打。 */
  private static void dumpScanLists(List<CloudData.ScanContainer> containers, List<CloudData.ScanMachine> machines) {
    if (!LeiEnvironment.isDev()) {
      return;
    }
    // The signature holds the counts and the short ids in sorted order, so a change in order,
    // count or identity triggers a new log line.
    StringBuilder sb = new StringBuilder();
    sb.append("containers[").append(containers.size()).append("]=");
    for (CloudData.ScanContainer cc : containers) {
      sb.append(shortId(cc.blockId())).append(' ');
    }
    sb.append(", machines[")
        .append(machines.size())
        .append("]=");
    for (CloudData.ScanMachine mm : machines) {
      sb.append(shortId(mm.blockId())).append(' ');
    }
    String sig = sb.toString();
    // On the first call lastScanListSig is null, equals returns false, and the list is always
    // logged once.
    if (!sig.equals(lastScanListSig)) {
      lastScanListSig = sig;
      LazyEnoughItems.LOGGER.info("[LEI诊断] 检索名单 {}", sig);
    }
  }

  /** 把 "mod:path" 缩成 "path"，诊断日志更紧凑。 */
  private static String shortId(String blockId) {
    // "minecraft:chest" becomes "chest". An id without a colon is returned whole, and null becomes
    // the string "null".
    int i = blockId == null ? -1 : blockId.indexOf(':');
    return i < 0 ? String.valueOf(blockId) : blockId.substring(i + 1);
  }

  /** 取方块实体容器逐格库存快照（只读，跳过空格，最多 {@link #MAX_SCAN_SLOTS_PER_CONTAINER} 格）。原生 {@link Container} 与面板(IItemHandler)都走同一路径。 */
  private static List<CloudData.ScanSlot> snapshotSlots(BlockEntity be) {
    List<CloudData.ScanSlot> out = new ArrayList<>();
    try {
      if (be instanceof Container cont) {
        int n = cont.getContainerSize();
        // The cap counts recorded non-empty slots, not slot indices. After 64 filled slots, later
        // items are left out, and each entry keeps its real slot index so the client can address
        // it.
        for (int s = 0; s < n && out.size() < MAX_SCAN_SLOTS_PER_CONTAINER; s++) {
          ItemStack it = cont.getItem(s);
          if (!it.isEmpty()) {
            CloudData.ScanSlot ss = scanSlot(s, it);
            if (ss != null) out.add(ss);
          }
        }
      } else {
        IItemHandler handler = itemHandlerOf(be);
        if (handler != null) {
          int n = handler.getSlots();
          for (int s = 0; s < n && out.size() < MAX_SCAN_SLOTS_PER_CONTAINER; s++) {
            ItemStack it = handler.getStackInSlot(s);
            if (!it.isEmpty()) {
              CloudData.ScanSlot ss = scanSlot(s, it);
              if (ss != null) out.add(ss);
            }
          }
        }
      }
    } catch (Exception t) {
      // Slots gathered before the exception stay in the returned list, so a failing container
      // yields a partial snapshot instead of none.
      LeiReflect.degradeOnce("CloudScanOps.snapshotSlots " + be.getClass().getName(), t.toString());
    }
    return out;
  }

  /**
   * Returns null when encoding fails, and both snapshot loops skip that slot instead of aborting
   * the container.
   */
  private static CloudData.ScanSlot scanSlot(int slot, ItemStack it) {
    try { String comp = CloudData.encodeComponents(it); if (comp != null && comp.length() > MAX_SCAN_COMPONENT_CHARS) comp = null; return new CloudData.ScanSlot(slot, BuiltInRegistries.ITEM.getKey(it.getItem()).toString(), it.getCount(), comp); }
    catch (Exception t) { LeiReflect.degradeOnce("CloudScanOps.scanSlot", t.toString()); return null; }
  }

  /** 扫描容器放入：把玩家背包里该物品最多 {@code count} 个搬进远程容器 {@code slot}（fromCloud 时从云端存储取）。 */
  public static void handleScanPut(ServerPlayer sp, int x, int y, int z, int slot, int count, boolean fromCloud) {
    LeiServerConfig cfg = LeiServerConfig.get();
    if (!scanAllowed(sp, cfg)) {
      return;
    }
    BlockPos pos = new BlockPos(x, y, z);
    if (!inScanRange(sp, pos, cfg)) {
      return;
    }
    BlockEntity be = sp.level().getBlockEntity(pos);
    if (be == null || !mayAccessContainer(sp, pos, be)) {
      return;
    }
    // Same 1..64 clamp as for takes. putIntoVanilla and putIntoHandler then cap the amount at the
    // room left in the target stack.
    int put = Math.max(1, Math.min(count, 64));
    boolean did;
    if (be instanceof Container cont) {
      did = putIntoVanilla(sp, cont, slot, put, fromCloud);
    } else {
      IItemHandler handler = itemHandlerOf(be);
      // Short-circuits to false when the block entity has neither a Container nor a capability.
      did = handler != null && putIntoHandler(sp, handler, slot, put, fromCloud);
    }
    if (did) {
      lastScan.put(sp.getUUID(), sp.server.getTickCount());
      RulesPackets.sendScanDataToPlayer(sp, scanGather(sp, cfg));
    }
  }

  /** 往原生容器 {@code slot} 的已有堆补≤{@code count} 个（fromCloud 时从云端存储取，否则从背包取）。 */
  private static boolean putIntoVanilla(ServerPlayer sp, Container cont, int slot, int count, boolean fromCloud) {
    // A put only tops up an existing stack. An empty slot is refused because there is no target
    // item to match.
    if (slot < 0 || slot >= cont.getContainerSize()) {
      return false;
    }
    ItemStack target = cont.getItem(slot);
    if (target.isEmpty()) {
      return false;
    }
    // For example, a stack of 40 with a maximum of 64 has room 24, and a request for 30 becomes
    // want = 24.
    int room = target.getMaxStackSize() - target.getCount();
    if (room <= 0) {
      return false;
    }
    int want = Math.min(count, room);
    // target is the live stack from getItem, so grow changes the container in place. setChanged
    // below marks the block entity dirty so the change is saved.
    int moved = fromCloud ? moveFromCloud(sp, target, want) : moveFromInventory(sp, target, want);
    if (moved <= 0) {
      return false;
    }
    cont.setChanged();
    return true;
  }

  /** 往面板 {@code slot} 的已有堆补≤{@code count} 个（fromCloud 时从云端存储取，否则从背包取）；插不下的部分退回来源。 */
  private static boolean putIntoHandler(ServerPlayer sp, IItemHandler handler, int slot, int count, boolean fromCloud) {
    if (slot < 0 || slot >= handler.getSlots()) {
      return false;
    }
    ItemStack target = handler.getStackInSlot(slot);
    if (target == null || target.isEmpty()) {
      return false;
    }
    int room = target.getMaxStackSize() - target.getCount();
    if (room <= 0) {
      return false;
    }
    int need = Math.min(count, room);
    if (fromCloud) {
      ItemStack taken = takeFromCloud(sp, target, need);
      if (taken.isEmpty()) {
        return false;
      }
      // insertItem returns the part the handler refused, so ok is the amount actually accepted.
      ItemStack rest = handler.insertItem(slot, taken, /*simulate*/ false);
      int ok = taken.getCount() - rest.getCount();
      if (!rest.isEmpty()) {
        storeBack(sp, rest);
      } // 插不下退回云端存储，不丢掉
      return ok > 0;
    }
    int moved = 0;
    // Scans inventory indexes 0–35, the hotbar and main grid, so armour and offhand items are
    // never used.
    for (int i = 0; i < 36 && need > 0; i++) {
      ItemStack s = sp.getInventory().getItem(i);
      if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, target)) {
        int take = Math.min(need, s.getCount());
        // removeItem takes the items out of the inventory slot before the insert. A refused
        // remainder must therefore be put back explicitly.
        ItemStack extracted = sp.getInventory().removeItem(i, take);
        if (extracted.isEmpty()) {
          continue;
        }
        ItemStack rest = handler.insertItem(slot, extracted, /*simulate*/ false);
        int ok = extracted.getCount() - rest.getCount();
        moved += ok;
        need -= ok;
        if (!rest.isEmpty()) {
          // 面板这格装不下：退回背包，背包也放不下的部分丢在玩家脚下
          int left = insertToInventory(sp, rest);
          if (left > 0) {
            ItemStack drop = rest.copy();
            drop.setCount(left);
            sp.drop(drop, false);
          }
          // Stops after the first partial refusal, because the target slot is full and later
          // stacks would be refused too.
          break;
        }
      }
    }
    return moved > 0;
  }

  /** 从云端存储取本次放入要用的实物；云端存储未就绪时返回空栈。 */
  private static ItemStack takeFromCloud(ServerPlayer sp, ItemStack target, int want) {
    CloudStorage cs = CloudStorage.get();
    // A non-positive want never reaches the cloud, which keeps zero-sized takes out of storage.
    return cs != null && want > 0 ? cs.takeByStack(sp.getUUID(), target, want) : ItemStack.EMPTY;
  }

  /** 从云端存储取实物灌进 {@code target}（≤{@code want}，按装得下多少 clamp），装不下的部分退回云端存储。返回放进 target 的数。 */
  private static int moveFromCloud(ServerPlayer sp, ItemStack target, int want) {
    ItemStack taken = takeFromCloud(sp, target, want);
    if (taken.isEmpty()) {
      return 0;
    }
    // Room is re-checked against what the cloud handed over. For example, room 10 and 12 taken
    // puts 10 into the target and stores 2 back.
    int room = target.getMaxStackSize() - target.getCount();
    int put = Math.min(room, taken.getCount());
    target.grow(put);
    if (taken.getCount() > put) {
      taken.shrink(put);
      storeBack(sp, taken);
    } // 装不下的退回云端存储
    return put;
  }

  /**
   * Returns items to cloud storage. If storage is missing or store refuses them, they are dropped
   * at the player so they are not lost.
   */
  private static void storeBack(ServerPlayer sp, ItemStack stack) {
    if (stack.isEmpty()) {
      return;
    }
    CloudStorage cs = CloudStorage.get();
    if (cs == null || !cs.store(sp.getUUID(), stack)) {
      sp.drop(stack, false);
    }
  }

  /** 玩家背包里和 {@code target} 同物品同组件、扣≤{@code want}，灌进 {@code target}。返回实际放进 target 的数量。 */
  private static int moveFromInventory(ServerPlayer sp, ItemStack target, int want) {
    // Callers pass want no larger than the room in target, so target never goes past its maximum.
    // For example, with want 20, slot 3 holding 12 and slot 7 holding 16, all 12 come from slot 3
    // and 8 come from slot 7.
    int need = want;
    int moved = 0;
    for (int i = 0; i < 36 && need > 0; i++) {
      ItemStack s = sp.getInventory().getItem(i);
      if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, target)) {
        int take = Math.min(need, s.getCount());
        s.shrink(take);
        target.grow(take);
        moved += take;
        need -= take;
      }
    }
    return moved;
  }

  /** 原生 {@link Container}：从 {@code slot} 拿 {@code count} 个进背包，装不下的数量退回格子。 */
  private static boolean takeFromVanilla(ServerPlayer sp, Container cont, int slot, int count) {
    if (slot < 0 || slot >= cont.getContainerSize()) {
      return false;
    }
    ItemStack cur = cont.getItem(slot);
    if (cur.isEmpty()) {
      return false;
    }
    // The amount is clamped to what the slot holds. For example, a slot of 10 with a request of 64
    // removes 10.
    int take = Math.min(count, cur.getCount());
    ItemStack got = cont.removeItem(slot, take);
    if (got.isEmpty()) {
      return false;
    }
    // returnLeftover always returns true, so any successful removal counts as a completed take.
    return returnLeftover(sp, cont, slot, got);
  }

  /** 面板（{@link IItemHandler}）：从 {@code slot} 拿 {@code count} 个进背包，装不下的退回该格，面板也放不下就丢在玩家脚下。 */
  private static boolean takeFromHandler(ServerPlayer sp, IItemHandler handler, int slot, int count) {
    if (slot < 0 || slot >= handler.getSlots()) {
      return false;
    }
    // extractItem applies the handler's own limits and may return fewer than count, or nothing for
    // an empty slot.
    ItemStack got = handler.extractItem(slot, count, /*simulate*/ false);
    if (got.isEmpty()) {
      return false;
    }
    // Anything the inventory cannot hold is inserted back into the same handler slot.
    int left = insertToInventory(sp, got);
    if (left > 0) {
      ItemStack back = got.copy();
      back.setCount(left);
      ItemStack rest = handler.insertItem(slot, back, /*simulate*/ false);
      if (!rest.isEmpty()) {
        sp.drop(rest, false);
      } // 面板也放不下就丢在玩家脚下，不丢失
    }
    return true;
  }

  /** 把 {@code got} 中背包装不下的部分退回原格；原格已被别的物品占用则丢在玩家脚下。恒返回 true。 */
  private static boolean returnLeftover(ServerPlayer sp, Container cont, int slot, ItemStack got) {
    // The slot is normally empty after a full removal. If another stack now sits there, the
    // leftover merges only with an identical item and is otherwise dropped.
    int left = insertToInventory(sp, got);
    if (left > 0) {
      ItemStack back = got.copy();
      back.setCount(left);
      ItemStack in = cont.getItem(slot);
      if (in.isEmpty()) {
        cont.setItem(slot, back);
      } else if (in.is(back.getItem())
          && ItemStack.isSameItemSameComponents(in, back)) {
        in.grow(left);
      } else {
        sp.drop(back, false);
      }
    }
    return true;
  }

  /** 把 {@code stack} 灌进玩家背包（先跟同物品堆，再空格），返回**装不下剩下**的数量。 */
  private static int insertToInventory(ServerPlayer sp, ItemStack stack) {
    // Works on a copy, so the caller's stack is unchanged and the caller learns the remainder only
    // from the returned count.
    ItemStack left = stack.copy();
    Inventory inv = sp.getInventory();
    for (int i = 0; i < 36 && !left.isEmpty(); i++) { // 先跟同物品同组件的堆
      ItemStack cur = inv.getItem(i);
      if (!cur.isEmpty()
          && cur.is(left.getItem())
          && ItemStack.isSameItemSameComponents(cur, left)) {
        // For example, an existing stack of 50/64 with 20 to place gives add = 14, leaving 6 for
        // the empty-slot pass.
        int add = Math.min(left.getCount(), cur.getMaxStackSize() - cur.getCount());
        if (add > 0) {
          cur.grow(add);
          left.shrink(add);
        }
      }
    }
    for (int i = 0; i < 36 && !left.isEmpty(); i++) { // 再空格
      if (inv.getItem(i).isEmpty()) {
        // split never exceeds the item's maximum. For example, 20 of an item that stacks to 16
        // fill one empty slot with 16 and the next with 4.
        int put = Math.min(left.getCount(), left.getMaxStackSize());
        inv.setItem(i, left.split(put));
      }
    }
    return left.getCount();
  }

  /** 取 {@code be} 所在位置（不指定面）的 {@link IItemHandler}；无则 null。 */
  private static IItemHandler itemHandlerOf(BlockEntity be) {
    // A null side asks for the unsided capability. A block entity with no level yields null
    // instead of failing.
    return be == null || be.getLevel() == null
        ? null
        : be.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, be.getBlockPos(), null);
  }

  /** 箱子/木桶/潜影盒按方块类型识别，其余按 blockId 路径子串识别（mod 容器多为 mod 自己的方块）。 */
  private static boolean isStoragePath(Block block, String path) {
    // Vanilla storage is matched by block class, and everything else by substrings of the registry
    // path. For example, a path like "oak_crate" matches "crate".
    if (block instanceof ChestBlock || block instanceof AbstractChestBlock
        || block instanceof BarrelBlock || block instanceof ShulkerBoxBlock) {
      return true;
    }
    String p = path.toLowerCase(Locale.ROOT);
    return p.contains("chest") || p.contains("barrel") || p.contains("shulker")
        || p.contains("crate") || p.contains("sack") || p.contains("vault")
        || p.contains("drawer") || p.contains("box") || p.contains("cabinet")
        || p.contains("locker") || p.contains("strongbox") || p.contains("storage")
        || p.contains("trunk") || p.contains("safe") || p.contains("bin") || p.contains("case");
  }

  /** 可远程打开的交互方块：方块实体是 {@link MenuProvider}、方块本身有菜单（{@code getMenuProvider}），
   * 或原版功能方块（合成台/砂轮/切石机…，靠 {@code useWithoutItem} 打开但不一定是 MenuProvider）。 */
  private static boolean isMenuBlock(Level level, BlockPos pos, BlockState state, BlockEntity be) {
    // The cheap entity check runs first, then the block's own provider, then the vanilla
    // workstation classes.
    if (be instanceof MenuProvider) {
      return true;
    }
    if (state.getMenuProvider(level, pos) != null) {
      return true;
    }
    Block b = state.getBlock();
    // These vanilla blocks open their screens through useWithoutItem, so they are listed even when
    // neither check above finds a provider.
    return b instanceof CraftingTableBlock || b instanceof StonecutterBlock
        || b instanceof AnvilBlock || b instanceof GrindstoneBlock
        || b instanceof LoomBlock || b instanceof CartographyTableBlock
        || b instanceof SmithingTableBlock || b instanceof BrewingStandBlock
        || b instanceof EnchantingTableBlock || b instanceof AbstractFurnaceBlock;
  }

  /** 扫描放行闸：配置扫描开关 + 非旁观 + 存活 + 权限。 */
  private static boolean scanAllowed(ServerPlayer sp, LeiServerConfig cfg) {
    // The checks short-circuit in order: config switch, spectator, death, then the permission
    // lookup last.
    return cfg.scanEnabled()
        && !sp.isSpectator()
        && !sp.isDeadOrDying()
        && LeiPermissions.mayUse(sp, "lei.scan");
  }

  /** 远程存取前的交互检查：领地/出生点保护（mayInteract）与原版容器锁。 */
  private static boolean mayAccessContainer(ServerPlayer sp, BlockPos pos, BlockEntity be) {
    // mayInteract covers spawn and claim protection. The lock check through canOpen applies only
    // to BaseContainerBlockEntity, and other block entities pass on mayInteract alone.
    if (!sp.level().mayInteract(sp, pos)) {
      return false;
    }
    return !(be instanceof BaseContainerBlockEntity bce) || bce.canOpen(sp);
  }

  /** 远程容器是否在扫描半径内：以玩家当前位置为中心的立方体。 */
  private static boolean inScanRange(ServerPlayer sp, BlockPos pos, LeiServerConfig cfg) {
    // The cube uses the same bounds as scanGather's loops, but it is measured from where the
    // player stands now. For example, with r = 8 and the player at x = 0, a target at x = 9 is
    // refused even if it appeared in an earlier snapshot.
    int r = cfg.scanRadius();
    BlockPos c = sp.blockPosition();
    return Math.abs(c.getX() - pos.getX()) <= r
        && Math.abs(c.getY() - pos.getY()) <= r
        && Math.abs(c.getZ() - pos.getZ()) <= r;
  }
}

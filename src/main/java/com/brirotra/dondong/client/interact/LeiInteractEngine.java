/*
 * Runs timed clicking or key-holding sessions for the attack key (left) or the use key (right) on
 * behalf of the player. A mouse press starts a session, and a per-frame tick drives it until
 * another press, an open screen, death, spectator mode, the master switch or a changed key mode
 * ends it through stopSession. All state is static and shared by the press handler, the tick and
 * the stop routine: the running side and mode, the lock target, the next click time, cooldowns and
 * the starting hotbar slot. With auto-seek on, acquireTarget locks the nearest matching living
 * entity, or else a block, in a forward cone. Otherwise the session follows the crosshair target.
 * Locked targets are followed by turning the view a bounded amount per tick and then clicking on a
 * timer or holding the key, and left-button mining passes through a tool guard that can swap
 * hotbar tools.
 */
package com.brirotra.dondong.client.interact;

import com.brirotra.dondong.client.state.LeiInteractState;
import com.brirotra.dondong.client.state.LeiServerState;
import com.brirotra.dondong.client.storage.LeiRules;
import com.brirotra.dondong.common.cloud.AutoStoreRules;
import com.brirotra.dondong.common.cloud.CloudMode;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/** 交互引擎：按下左/右键启动自动连点或长按会话，可按清单锁定实体或方块并跟随；再按一次即停止。 */
public final class LeiInteractEngine {

    /**
     * Every member is static, so no instance is ever created.
     */
    private LeiInteractEngine() {}

    /** 当前在跑哪一侧：-1=无 0=左 1=右 */
    private static int runSide = -1;
    /**
     * Copied from keyMode at press time and compared against it every tick, so changing a side's
     * mode mid-session ends the session.
     */
    private static int runMode = 0;

    /** 锁定类型：0=无 1=实体 2=方块 */
    private static int lockKind = 0;
    /**
     * The lock stores the entity id rather than a reference and resolves it with level.getEntity
     * on each use, so a removed or unloaded entity comes back as null and the lock is dropped.
     */
    private static int lockEntityId = -1;
    private static BlockPos lockBlockPos = null;
    /** 同层挖掘时上一个挖掉的方块位置 */
    private static BlockPos lastMinedPos = null;

    /** 默认 CPS */
    public static final int CPS_DEFAULT = 10;
    /**
     * Kept within 1..20 by setCps and loadCps.
     */
    private static int cps = CPS_DEFAULT;

    /**
     * A press that stops a session starts this window, so a second press within 300 ms does not
     * immediately open a new session.
     */
    private static final long STOP_COOLDOWN_MS = 300L;   // 停止后不允许重开的时长
    /**
     * This is a floor, not a fixed rate: at the default 10 CPS the interval of 100 ms is raised to
     * 500 ms whenever the left side targets an entity.
     */
    private static final long SMART_WAIT_MS = 500L;      // 左键打实体时的最小间隔
    /**
     * Only tickSeek checks this. A lock taken in manual mode is never dropped for distance.
     */
    private static final double FOLLOW_RANGE = 5.0;      // 锁定实体超出此距离即丢锁

    /**
     * Wall-clock time before which no timed click or block use fires. It is reset to 0 on stop.
     */
    private static long nextEdgeAtMs = 0L;
    /** 停止后的短暂冷却截止时刻，期间不允许重开。 */
    private static long stopUntilMs = 0L;

    private static final double SEEK_RANGE = 5.0;   // 检测距离
    private static final double FRONT_DOT = 0.5;    // 目标须在准星前方约 60° 锥内
    private static final double TURN_DEG_PER_TICK = 30;  // 视线每 tick 最大转动角度
    /**
     * With ±3 horizontally and two vertical layers, one block scan visits 7 × 2 × 7 = 98
     * positions.
     */
    private static final int NEIGHBOR_SCAN = 3;     // 方块水平扫描 ±N 格

    /** 是否有会话在运行 */
    public static boolean isRunning() { return runSide >= 0; }

    /** 当前在跑哪一侧（0=左 1=右，-1=无） */
    public static int runningSide() { return runSide; }

    /** 当前在跑的模式（1=连点 2=长按，0=无） */
    public static int runningMode() { return runMode; }

    /** 当前锁定目标的显示名（实体=displayName / 方块=物品名，无物品形则方块名）；无锁定→空串。 */
    public static String lockDisplayName(net.minecraft.client.Minecraft mc) {
        // A removed or missing entity yields an empty name instead of a stale one.
        if (lockKind == 1 && mc != null && mc.level != null) {
            Entity e = mc.level.getEntity(lockEntityId);
            return (e == null || e.isRemoved()) ? "" : e.getDisplayName().getString();
        }
        if (lockKind == 2 && mc != null && mc.level != null && lockBlockPos != null) {
            net.minecraft.world.level.block.state.BlockState bs = mc.level.getBlockState(lockBlockPos);
            // Blocks without an item form, such as air, fall back to the block's own name.
            net.minecraft.world.item.Item item = bs.getBlock().asItem();
            ItemStack st = (item != null && item != net.minecraft.world.item.Items.AIR) ? new ItemStack(item) : ItemStack.EMPTY;
            return st.isEmpty() ? bs.getBlock().getName().getString() : st.getHoverName().getString();
        }
        return "";
    }

    /** 当前锁定目标与玩家的距离（格）；无锁定→-1。 */
    public static double lockDistance(net.minecraft.client.Minecraft mc) {
        // If the entity lock no longer resolves, control falls past the block branch (lockKind is
        // 1) and returns -1.
        if (mc == null || mc.player == null || mc.level == null) return -1;
        if (lockKind == 1 && mc.level != null) {
            Entity e = mc.level.getEntity(lockEntityId);
            if (e != null) return Math.sqrt(mc.player.distanceToSqr(e));
        }
        if (lockKind == 2 && lockBlockPos != null) {
            // The distance is measured to the block centre, hence the +0.5 on each axis.
            return Math.sqrt(mc.player.distanceToSqr(lockBlockPos.getX() + 0.5, lockBlockPos.getY() + 0.5, lockBlockPos.getZ() + 0.5));
        }
        return -1;
    }

    public static int cps() {
        return cps;
    }

    /** 设置 CPS，限制在 1~20。 */
    public static void setCps(int v) {
        // Out-of-range values are clamped, for example setCps(25) gives 20 and setCps(0) gives 1.
        cps = Math.max(1, Math.min(20, v));
    }

    /** 读入保存的 CPS；范围外→默认。 */
    public static void loadCps(int v) {
        // Unlike setCps, a bad saved value resets to the default: loadCps(0) gives 10, not 1.
        cps = (v < 1 || v > 20) ? CPS_DEFAULT : v;
    }

    /** 左键打实体时把间隔放慢到至少 SMART_WAIT_MS；恒开。 */
    public static boolean smartRate() {
        // Because this always returns true, maybeFireClick always applies the 500 ms floor to
        // left-side entity targets.
        return true;
    }

    /**
     * Checked both before a session starts and on every tick, so turning the mode off ends a
     * running session.
     */
    public static boolean masterOn() {
        // 交互模式总开关
        return LeiRules.modeEnabled(CloudMode.INTERACT);
    }

    /**
     * The left side reads the white list and the right side the black list. Both are passed the
     * same way to ruleMatches, and a target is acted on only when it matches.
     */
    private static java.util.List<AutoStoreRules.Rule> listOf(boolean left) {
        return left ? LeiRules.INTERACT_WHITE : LeiRules.INTERACT_BLACK;
    }

    private static boolean listNonEmpty(boolean left) {
        return !listOf(left).isEmpty();
    }

    private static boolean seekActive(boolean left) {
        // 自动寻敌 = 开关开 且 本侧清单（白名单(左)/黑名单(右)）非空 且 总开关开
        return LeiInteractState.autoSeek() && listNonEmpty(left) && masterOn();
    }

    // ===================================================================
    // 鼠标事件入口（仅按下）
    // ===================================================================

    /** 鼠标按下：无修饰键的左/右键、该侧模式非 0、总开关开且目标匹配 → 启动会话；会话运行中再按 → 停止。 */
    public static void onMousePress(Minecraft mc, int button, int action, int modifiers) {
        // In GLFW codes, action 1 is a press and buttons 0 and 1 are left and right. Releases are
        // ignored because a session stops on the next press, not on release.
        if (action != 1) return;                 // 仅按下
        if (button != 0 && button != 1) return;   // 只管左右键
        if (modifiers != 0) return;              // 须无修饰键
        // A non-null screen means a GUI is open, and clicks there are never taken over.
        if (mc == null || mc.player == null || mc.level == null || mc.screen != null) return;
        if (!LeiServerState.serverHasLei()) return;       // 服务端须支持
        boolean left = (button == 0);
        // A press of either button stops a running session, even if it belongs to the other side.
        if (runSide >= 0) {                      // 再按 → 停
            stopSession(true);
            return;
        }
        if (System.currentTimeMillis() < stopUntilMs) return;  // 停止后短冷却内不重开
        if (!masterOn()) return;         // 总开关关 → 不接管
        int mode = keyMode(left);
        if (mode <= 0) return;            // 该侧未启用 → 不接管
        // runSide is set before any target check because blockMatches reads runSide to pick the
        // list. Each failure path below resets both fields.
        runSide = left ? 0 : 1;
        runMode = mode;
        // The starting slot is saved so that stopSession can put it back if the tool guard
        // switched slots.
        sessionStartSlot = mc.player.getInventory().selected;  // 记下起始槽，停止时用于还原自动换过的槽
        autoSwapped = false;
        lastMinedPos = null;
        // 无候选目标→不启动
        lockKind = 0; lockEntityId = -1; lockBlockPos = null;
        if (seekActive(left)) {
            acquireTarget(mc, left, true);
            // If seeking found nothing, the session is undone and nothing starts.
            if (lockKind == 0) { runSide = -1; runMode = 0; return; }
        } else {
            // 未开寻敌：须准星目标匹配清单才启动
            if (!targetMatches(mc, left)) { runSide = -1; runMode = 0; return; }
            // 连点模式锁定准星实体；长按模式锁定匹配的准星方块
            if (mode == 1 && mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.ENTITY) {
                // In click mode only an entity under the crosshair is locked. A block hit stays
                // unlocked, so tickManual re-checks the crosshair every tick.
                Entity e = ((EntityHitResult) mc.hitResult).getEntity();
                if (e != null && !e.isRemoved() && e != mc.player) { lockEntityId = e.getId(); lockKind = 1; }
            } else if (mode == 2 && mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK
                    && blockMatches(mc, ((BlockHitResult) mc.hitResult).getBlockPos())) {
                lockBlockPos = ((BlockHitResult) mc.hitResult).getBlockPos(); lockKind = 2;
            }
        }
        // At 10 CPS the first click fires 100 ms after the press, not on the press itself.
        nextEdgeAtMs = System.currentTimeMillis() + intervalMs();   // 起点留一个间隔再发第一下
        // In hold mode the key is pressed at once. Later ticks decide whether to keep holding it.
        if (mode == 2) setKeyDown(mc, left, true);
    }

    // ===================================================================
    // tick（按 runSide 分发）
    // ===================================================================

    public static void tick(Minecraft mc) {
        // The tick does nothing unless a session is running.
        if (runSide < 0) return;
        if (mc == null || mc.player == null || mc.level == null) { stopSession(false); return; }
        if (mc.screen != null) { stopSession(false); return; }                    // 开屏即停
        if (mc.player.isSpectator() || mc.player.isDeadOrDying()) { stopSession(false); return; }
        boolean left = (runSide == 0);
        // A session is stopped, not paused, when the side's mode no longer equals the mode it
        // started with.
        if (!masterOn() || keyMode(left) != runMode || runMode == 0) {
            // 总开关关或该侧模式已变 → 停止
            stopSession(false);
            return;
        }
        // The seek state is re-evaluated each tick, so toggling auto-seek or emptying the list
        // switches a running session between the two loops.
        if (seekActive(left)) { tickSeek(mc, left); return; }
        tickManual(mc, left);
    }

    /** 手动循环：有锁定则跟随锁定目标；否则按准星目标是否匹配来连点或长按。 */
    private static void tickManual(Minecraft mc, boolean left) {
        if (lockKind == 1) {
            Entity e = mc.level.getEntity(lockEntityId);
            // In manual mode a vanished locked entity ends the whole session, while tickSeek only
            // drops the lock and rescans.
            if (e == null || e.isRemoved() || e == mc.player) { stopSession(false); return; }
            tickLockedEntity(mc, left);
            return;
        }
        if (lockKind == 2 && lockBlockPos != null) {
            // Once the locked block turns to air, the lock is cleared and this tick falls through
            // to crosshair handling.
            if (!mc.level.isEmptyBlock(lockBlockPos)) { tickLockedBlock(mc, left); return; }
            lockKind = 0;  // 锁定方块已空 → 清锁
        }
        // The session only acts while the mouse is grabbed, meaning the game window has the cursor
        // captured.
        boolean act = mc.mouseHandler.isMouseGrabbed() && targetMatches(mc, left);
        if (!act) {
            // In hold mode the key is released while the target does not match, and pressed again
            // once it matches.
            if (runMode == 2) setKeyDown(mc, left, false);      // 目标不匹配：松键
            return;
        }
        if (runMode == 2) {
            // The whole conjunction is the ternary's condition: only a left-side block hit goes
            // through the tool guard, and every other case holds the key.
            boolean hold = left && mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK
                    ? toolGuardOk(mc, ((BlockHitResult) mc.hitResult).getBlockPos()) : true;
            setKeyDown(mc, left, hold);  // 左键挖方块时先过工具守卫
        } else {
            // With viaKey set, a click with no lock goes through the key mapping.
            maybeFireClick(mc, left, true);
        }
    }

    /** 寻敌循环：先检查现锁是否仍有效，失效则重新扫描，再跟随锁定目标。 */
    private static void tickSeek(Minecraft mc, boolean left) {
        if (lockKind == 1) {
            Entity e = mc.level.getEntity(lockEntityId);
            // An entity that is gone, or is the player, drops the lock. An entity farther than 5
            // blocks also drops it, so a new scan happens below.
            if (e == null || e.isRemoved() || e == mc.player) lockKind = 0;
            else if (Math.sqrt(mc.player.distanceToSqr(e)) > FOLLOW_RANGE) lockKind = 0;   // 超出范围即丢锁
        } else if (lockKind == 2 && lockBlockPos != null) {
            // A block that is mined out or no longer matches the list releases the lock.
            if (mc.level.isEmptyBlock(lockBlockPos) || !blockMatches(mc, lockBlockPos)) {
                // 锁定方块已挖掉或不再匹配：开启同层挖掘时记下该位置，供下次优先选同层
                if (LeiInteractState.digSameLayer()) lastMinedPos = lockBlockPos.immutable();
                lockKind = 0;
            }
        }
        if (lockKind == 0) {
            // With no candidate, the hold key is released but the session keeps running and scans
            // again next tick.
            if (!acquireTarget(mc, left, false)) { if (runMode == 2) setKeyDown(mc, left, false); return; }
        }
        if (lockKind == 1) tickLockedEntity(mc, left);
        else if (lockKind == 2 && lockBlockPos != null) tickLockedBlock(mc, left);
    }

    /** 扫描范围内、准星前方锥内最近的匹配目标并锁定；实体优先，其次方块。 */
    private static boolean acquireTarget(Minecraft mc, boolean left, boolean allowFarLock) {
        // best is shared by both loops, but an entity hit returns early, so the block loop
        // effectively starts from MAX_VALUE.
        double best = Double.MAX_VALUE;
        LivingEntity bestE = null; BlockPos bestB = null;
        Vec3 eye = mc.player.getEyePosition();
        Vec3 look = mc.player.getLookAngle();
        // The box is inflated by SEEK_RANGE around the player. The check below then measures the
        // true eye-to-eye distance, dropping box corners beyond 5 blocks.
        for (Entity ent : mc.level.getEntitiesOfClass(Entity.class, mc.player.getBoundingBox().inflate(SEEK_RANGE))) {
            if (!(ent instanceof LivingEntity le)) continue;
            if (le == mc.player || le.isRemoved() || !le.isAlive()) continue;
            // A living entity counts only if it has an item form (spawn egg or pick result) that a
            // rule can match.
            ItemStack form = targetFormOf(le);
            if (form.isEmpty() || !ruleMatches(form, left)) continue;
            Vec3 to = le.getEyePosition().subtract(eye);
            double dist = to.length();
            // Vectors shorter than 0.001 are skipped so that normalize is never applied to a
            // near-zero vector.
            if (dist <= 0.001 || dist > SEEK_RANGE) continue;
            if (look.dot(to.normalize()) < FRONT_DOT) continue;
            if (dist < best) { best = dist; bestE = le; }
        }
        if (bestE != null) {
            lockKind = 1; lockEntityId = bestE.getId(); lockBlockPos = null;
            // Locking an entity clears the remembered mined position, which resets the same-layer
            // preference.
            lastMinedPos = null;
            return true;
        }
        // 方块扫描：仅长按模式或右键，且清单含可匹配方块的规则
        if ((runMode == 2 || !left) && listCanMatchBlock(left)) {
            double sameBest = Double.MAX_VALUE; BlockPos sameB = null;  // 同层模式下的同层最近候选
            // Same-layer preference applies only after a block has been mined with the setting on,
            // since lastMinedPos is set only in tickSeek.
            boolean sameLayerMode = LeiInteractState.digSameLayer() && lastMinedPos != null;
            int r = NEIGHBOR_SCAN;
            BlockPos center = mc.player.blockPosition();
            // Offsets x and z run from -3 to 3 around the player's feet block, and y covers only
            // the feet level and the level above.
            for (int x = -r; x <= r; x++)
            for (int y = 0; y <= 1; y++)   // 只扫玩家所在层与上一层
            for (int z = -r; z <= r; z++) {
                BlockPos p = center.offset(x, y, z);
                if (mc.level.isEmptyBlock(p)) continue;
                if (!blockMatches(mc, p)) continue;
                Vec3 to = Vec3.atCenterOf(p).subtract(eye);
                double dist = to.length();
                if (dist <= 0.001 || dist > SEEK_RANGE) continue;
                if (look.dot(to.normalize()) < FRONT_DOT) continue;
                // Candidates on the last mined layer are tracked apart. For example, with the last
                // mined block at y=64, a block at y=64 three blocks away wins over a block at y=65
                // one block away.
                if (sameLayerMode && p.getY() == lastMinedPos.getY()) { if (dist < sameBest) { sameBest = dist; sameB = p; } }
                else if (dist < best) { best = dist; bestB = p; }
            }
            // The same-layer candidate replaces the general best only when one was found.
            if (sameB != null) { bestB = sameB; best = sameBest; }  // 有同层候选则优先
        }
        // The position is stored immutable so the lock does not depend on a mutable position from
        // the scan.
        if (bestB != null) { lockKind = 2; lockBlockPos = bestB.immutable(); lockEntityId = -1; return true; }
        return false;
    }

    /** 清单是否含可匹配方块的规则类型。 */
    private static boolean listCanMatchBlock(boolean left) {
        // Only rule types 0, 2 and 3 can match a block. A list with none of them skips the
        // 98-position scan entirely.
        java.util.List<AutoStoreRules.Rule> rules = listOf(left);
        if (rules.isEmpty()) return false;
        for (AutoStoreRules.Rule r : rules)
            if (r.type() == 0 || r.type() == 2 || r.type() == 3) return true;
        return false;
    }

    /** 方块的物品形态；无物品形（空气等）→空。 */
    private static ItemStack blockForm(Minecraft mc, BlockPos pos) {
        if (mc.level == null) return ItemStack.EMPTY;
        BlockState st = mc.level.getBlockState(pos);
        net.minecraft.world.item.Item it = st.getBlock().asItem();
        // Air and other blocks without an item form give EMPTY, so they never match any rule.
        return (it == null || it == net.minecraft.world.item.Items.AIR) ? ItemStack.EMPTY : new ItemStack(it);
    }

    /**
     * The list is chosen from runSide, not from a caller's argument, so this only gives a
     * side-specific answer while a session side is set.
     */
    private static boolean blockMatches(Minecraft mc, BlockPos pos) {
        ItemStack form = blockForm(mc, pos);
        return !form.isEmpty() && ruleMatches(form, runSide == 0);
    }

    // ===================================================================
    // 目标跟随
    // ===================================================================

    /** 实体锁定跟随：实体无效或正在使用物品时跳过；连点模式按间隔点击，长按模式转向并按住键。 */
    private static void tickLockedEntity(Minecraft mc, boolean left) {
        Entity e = mc.level.getEntity(lockEntityId);
        if (e == null || e.isRemoved() || e == mc.player) return;
        // Actions are skipped, not stopped, while the player is using an item or has busy hands,
        // and they resume on a later tick.
        if (mc.player.isUsingItem() || mc.player.isHandsBusy()) return;  // 正在使用物品时不操作
        // Click mode does not turn the view. maybeFireClick attacks or interacts with the entity
        // by id without aiming at it.
        if (runMode == 1) maybeFireClick(mc, left, false);
        else { turnToward(mc, e.getEyePosition()); setKeyDown(mc, left, true); }
    }

    /** 方块锁定跟随：方块失效则清锁；左键转向并在对准时挖掘，右键连点模式按间隔使用，长按模式转向并按住右键。 */
    private static void tickLockedBlock(Minecraft mc, boolean left) {
        // The lock is cleared here rather than stopping the session. In seek mode the next tick
        // rescans, and in manual mode the crosshair takes over.
        if (lockBlockPos == null || mc.level.isEmptyBlock(lockBlockPos) || !blockMatches(mc, lockBlockPos)) {
            lockKind = 0;   // 方块已空或不再匹配 → 清锁，下 tick 重扫
            return;
        }
        // The left side turns toward the block every tick but holds the attack key only once the
        // crosshair block equals the locked position.
        if (left) {
            turnToward(mc, Vec3.atCenterOf(lockBlockPos));
            boolean aimed = mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK
                    && ((BlockHitResult) mc.hitResult).getBlockPos().equals(lockBlockPos);
            setKeyDown(mc, true, aimed && toolGuardOk(mc, lockBlockPos));  // 对准且工具守卫通过才按住
        } else if (runMode == 1) {
            // Right-side click mode uses the block directly through useBlockAt, without turning,
            // once per interval.
            if (System.currentTimeMillis() >= nextEdgeAtMs) { useBlockAt(mc, lockBlockPos); nextEdgeAtMs = System.currentTimeMillis() + intervalMs(); }
        } else {
            turnToward(mc, Vec3.atCenterOf(lockBlockPos));
            setKeyDown(mc, false, true);
        }
    }

    // ===================================================================
    // 视线 + 操作原语
    // ===================================================================

    /** 视线转向目标：差<0.5° 时不动，每 tick 限速 TURN_DEG_PER_TICK */
    private static void turnToward(Minecraft mc, Vec3 target) {
        Vec3 eye = mc.player.getEyePosition();
        Vec3 dir = target.subtract(eye).normalize();
        // This matches the game's yaw convention, where 0 faces +Z. A target due +X gives dir
        // (1,0,0) and atan2(-1, 0) = -90°. Pitch is positive when looking down, hence asin(-y).
        double targetYaw = Math.toDegrees(Math.atan2(-dir.x, dir.z));
        double targetPitch = Math.toDegrees(Math.asin(-dir.y));
        double curYaw = mc.player.getYRot();
        double curPitch = mc.player.getXRot();
        // Differences are normalized so the turn goes the short way. For example, a target of 170°
        // from -170° gives 340°, which becomes -20°.
        double dyaw = normalizeDeg(targetYaw - curYaw);
        double dpitch = normalizeDeg(targetPitch - curPitch);
        // Within 0.5° on both axes the view is left alone to avoid jitter.
        if (Math.abs(dyaw) < 0.5 && Math.abs(dpitch) < 0.5) return;
        double step = TURN_DEG_PER_TICK;
        // Each axis moves at most 30° per tick, so a 90° turn takes three ticks.
        mc.player.setYRot((float) (curYaw + clamp(dyaw, -step, step)));
        mc.player.setXRot((float) (curPitch + clamp(dpitch, -step, step)));
    }

    /** 模拟右键方块：依次用两只手对方块顶面 useItemOn，生效即停。 */
    private static void useBlockAt(Minecraft mc, BlockPos pos) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return;
        Direction dir = Direction.UP;
        // The simulated hit is on the top face at the block centre.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), dir, pos, false);
        // InteractionHand.values() yields the main hand and then the off hand, so the off hand is
        // tried only if the main hand does not consume the action.
        for (InteractionHand hand : InteractionHand.values()) {
            try {
                InteractionResult r = mc.gameMode.useItemOn(p, hand, hit);
                if (!r.consumesAction()) continue;   // 此手无效 → 试下一只手
                if (r.shouldSwing()) p.swing(hand);
                return;
            } catch (Exception e) {
                // An exception from one hand is logged and the loop continues with the next hand.
                LoggerFactory.getLogger("LEI").warn("[LEI降级] 模拟右键使用方块失败（试下一只手）", e);
            }
        }
    }

    /** 按间隔发一次点击：锁定实体时直接攻击/交互，否则（viaKey）模拟按键点击。 */
    private static void maybeFireClick(Minecraft mc, boolean left, boolean viaKey) {
        long now = System.currentTimeMillis();
        // This is called every tick but fires only once nextEdgeAtMs has passed.
        if (now < nextEdgeAtMs) return;
        long wait = intervalMs();
        if (left && smartRate()) {
            boolean entityTarget = lockKind == 1
                    || (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.ENTITY);
            // For example, at 20 CPS the 50 ms interval becomes 500 ms when the left side hits an
            // entity. The right side keeps 50 ms.
            if (entityTarget) wait = Math.max(wait, SMART_WAIT_MS);
        }
        // A locked entity is attacked or used by reference, whatever the crosshair shows.
        if (lockKind == 1) {
            Entity e = mc.level.getEntity(lockEntityId);
            // If the locked entity is gone, this returns before nextEdgeAtMs advances, so the next
            // tick tries again.
            if (e == null || e.isRemoved()) return;
            if (left) {
                mc.gameMode.attack(mc.player, e);
                mc.player.swing(InteractionHand.MAIN_HAND);
            } else {
                fireFollowUse(mc, e);
            }
        } else if (viaKey) {
            fireClick(mc, left);
        }
        // The next edge advances from this call's time, so ticks that arrive late do not cause
        // catch-up bursts.
        nextEdgeAtMs = now + wait;
    }

    /** 对锁定实体做右键交互：依次用两只手 interactAt/interact，生效即停；都无效则对主手物品 useItem。 */
    private static void fireFollowUse(Minecraft mc, Entity e) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack item = p.getItemInHand(hand);
            // If a hand holds an item that is not enabled for the level's feature set, the method
            // returns with no further hand or fallback use.
            if (!item.isItemEnabled(mc.level.enabledFeatures())) return;
            EntityHitResult hr = new EntityHitResult(e, e.position());
            InteractionResult r;
            try {
                r = mc.gameMode.interactAt(p, e, hr, hand);
                // Within one hand, interactAt is tried first and then interact. Only when both
                // fail does the loop move to the next hand.
                if (!r.consumesAction()) r = mc.gameMode.interact(p, e, hand);   // 无效 → 同手再试 interact
            } catch (Exception ex) {
                // An exception is treated as PASS, so the next hand is still tried.
                r = InteractionResult.PASS;
            }
            if (r.consumesAction()) {
                if (r.shouldSwing()) p.swing(hand);
                return;
            }
        }
        ItemStack held = p.getMainHandItem();
        // The fallback uses the main-hand item only when it is non-empty and not on cooldown.
        if (!held.isEmpty() && !p.getCooldowns().isOnCooldown(held.getItem())) {
            InteractionResult r = mc.gameMode.useItem(p, InteractionHand.MAIN_HAND);
            if (r.consumesAction() && r.shouldSwing()) p.swing(InteractionHand.MAIN_HAND);
        }
    }

    /** 工具守卫：快捷栏有更合适的工具就换上；否则手持工具耐久将尽时提示并停手。创造模式不检查。 */
    private static boolean toolGuardOk(Minecraft mc, BlockPos pos) {
        if (mc.level == null || mc.player == null) return true;
        // In creative mode tools are not worn down, so neither the swap nor the durability check
        // applies.
        if (mc.player.getAbilities().instabuild) return true;       // 创造模式不损耗
        BlockState bs = mc.level.getBlockState(pos);
        int best = bestToolSlot(mc, bs);
        int sel = mc.player.getInventory().selected;
        // Swapping returns true at once. autoSwapped records it so that stopSession can restore
        // the starting slot.
        if (best >= 0 && best != sel) { equipSlot(mc, best); autoSwapped = true; return true; }   // 换上更合适的工具
        if (best < 0) {
            ItemStack held = mc.player.getInventory().getItem(sel);   // 无可用工具 → 查手持物耐久
            // The held item's durability is checked only when no suitable hotbar tool exists. For
            // example, max 250 and damage 241 leave 9 uses, which is ≤ 10, so a warning is shown
            // and false releases the attack key.
            if (held.isDamageableItem() && held.getMaxDamage() - held.getDamageValue() <= TOOL_MIN_USES) { warnToolLow(mc); return false; }
        }
        return true;
    }

    /** 快捷栏中挖该方块最快的工具槽（排除耐久将尽、需正确工具却不对、速度 ≤1 的）；无→-1。 */
    private static int bestToolSlot(Minecraft mc, BlockState bs) {
        int best = -1; float bestSpeed = 0f; boolean needCorrect = bs.requiresCorrectToolForDrops();
        net.minecraft.world.entity.player.Inventory inv = mc.player.getInventory();
        // Only hotbar slots 0..8 are considered.
        for (int i = 0; i < 9; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty() || (st.isDamageableItem() && st.getMaxDamage() - st.getDamageValue() <= TOOL_MIN_USES)) continue;
            if (needCorrect && !st.isCorrectToolForDrops(bs)) continue;
            float ds = st.getDestroySpeed(bs);
            if (ds <= 1.0f) continue;   // 无加速 = 不算合适工具
            // The strict comparison keeps the lowest-index slot when speeds tie.
            if (ds > bestSpeed) { bestSpeed = ds; best = i; }
        }
        return best;
    }

    /** 切换快捷栏选中槽（0-8）并同步给服务端。 */
    private static void equipSlot(Minecraft mc, int slot) {
        if (slot < 0 || slot > 8 || mc.player == null) return;
        mc.player.getInventory().selected = slot;
        // The packet keeps the server's carried slot in step with the locally changed selection.
        if (mc.getConnection() != null) mc.getConnection().send(new ServerboundSetCarriedItemPacket(slot));
    }

    /** 工具耐久将尽提示，4 秒内不重复。 */
    private static void warnToolLow(Minecraft mc) {
        long now = System.currentTimeMillis();
        if (now < toolWarnUntilMs || mc.player == null) return;
        toolWarnUntilMs = now + 4000L;
        // Passing true shows the message above the hotbar instead of in chat.
        mc.player.displayClientMessage(net.minecraft.network.chat.Component.translatable("gui.lazy_enough_items.storage.interact_tool_low"), true);
    }

    /** 锁定实体的血量比例（0~1）；无锁定/非存活/最大血量≤0→-1。 */
    public static float lockHpFraction(net.minecraft.client.Minecraft mc) {
        if (lockKind != 1 || mc == null || mc.level == null) return -1f;
        Entity e = mc.level.getEntity(lockEntityId);
        if (!(e instanceof LivingEntity le) || !le.isAlive()) return -1f;
        float max = le.getMaxHealth();
        // Health is divided by max health and clamped, so overheal or bad values stay within 0..1.
        return max <= 0 ? -1f : (float) clamp(le.getHealth() / max, 0.0, 1.0);
    }

    private static int keyMode(boolean left) {
        return left ? LeiInteractState.leftKeyMode() : LeiInteractState.rightKeyMode();
    }

    /** 点击间隔（毫秒），由 CPS 折算，最少 50。 */
    private static long intervalMs() {
        // Integer division: 10 CPS gives 100 ms, 3 CPS gives 333 ms, and 20 CPS gives 50 ms. The
        // inner max guards against division by zero.
        return Math.max(50L, 1000L / Math.max(1, cps));
    }

    /** 模拟一次按键点击（攻击键或使用键）。 */
    private static void fireClick(Minecraft mc, boolean left) {
        KeyMapping km = left ? mc.options.keyAttack : mc.options.keyUse;
        InputConstants.Key k = km.getKey();
        if (k == null || k == InputConstants.UNKNOWN) return;
        // The key is set down, one click is queued, and the key is set up again, so the game sees
        // a single click and the key is never left held.
        KeyMapping.set(k, true);
        KeyMapping.click(k);
        KeyMapping.set(k, false);
    }

    /** 剩余耐久不高于此值视为将尽。 */
    private static final int TOOL_MIN_USES = 10;
    /** 会话开始时的选中槽。 */
    private static int sessionStartSlot = -1;
    /** 本会话是否自动换过槽。 */
    private static boolean autoSwapped = false;
    /** 低耐久提示冷却截止时刻。 */
    private static long toolWarnUntilMs = 0;

    private static void setKeyDown(Minecraft mc, boolean left, boolean down) {
        KeyMapping km = left ? mc.options.keyAttack : mc.options.keyUse;
        // In hold mode this is the only way keys are pressed, and stopSession undoes it for both
        // keys.
        km.setDown(down);
    }

    private static void stopSession(boolean byClick) {
        // Stopping is idempotent. A call with no running session changes nothing, not even the
        // cooldown.
        if (runSide < 0) return;
        runSide = -1; runMode = 0;
        lockKind = 0; lockEntityId = -1; lockBlockPos = null;
        lastMinedPos = null;
        nextEdgeAtMs = 0;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.options != null) {
            // Both keys are released whichever side ran, so no key stays held after a stop.
            mc.options.keyAttack.setDown(false);
            mc.options.keyUse.setDown(false);
        }
        // 仅在自动换过槽且当前槽与起始槽不同时还原
        if (autoSwapped && mc != null && mc.player != null && sessionStartSlot >= 0
                && mc.player.getInventory().selected != sessionStartSlot) {
            mc.player.getInventory().selected = sessionStartSlot;
            if (mc.getConnection() != null) mc.getConnection().send(new ServerboundSetCarriedItemPacket(sessionStartSlot));
        }
        // These are cleared after the restore check so the next session starts without a pending
        // restore.
        autoSwapped = false;
        sessionStartSlot = -1;
        // 停止后短冷却，防止立即重开
        stopUntilMs = System.currentTimeMillis() + STOP_COOLDOWN_MS;
    }

    /** 退出时停止会话并清除冷却。 */
    public static void resetForLogout() {
        stopSession(false);
        // The cooldown set by stopSession is cleared so a session after logging back in is not
        // blocked.
        stopUntilMs = 0;
    }

    private static boolean ruleMatches(ItemStack form, boolean left) {
        // A target matches when ruleMatches accepts it against this side's list, with an empty
        // second list.
        return AutoStoreRules.ruleMatches(form, listOf(left), java.util.List.of());
    }

    /** 准星目标是否匹配本侧清单。 */
    private static boolean targetMatches(Minecraft mc, boolean left) {
        ItemStack form = targetForm(mc);
        // A miss, or a target without an item form, never matches, so such targets are never acted
        // on.
        if (form.isEmpty()) return false;
        return ruleMatches(form, left);
    }

    /** 准星目标的物品形态（方块→物品形 · 实体→刷怪蛋或 pickResult）；无目标→空。 */
    public static ItemStack targetForm(net.minecraft.client.Minecraft mc) {
        net.minecraft.world.phys.HitResult hr = mc.hitResult;
        // Any hit that is neither a miss nor an entity is treated as a block hit.
        if (hr == null || hr.getType() == net.minecraft.world.phys.HitResult.Type.MISS) return ItemStack.EMPTY;
        if (hr.getType() == net.minecraft.world.phys.HitResult.Type.ENTITY) {
            Entity e = ((net.minecraft.world.phys.EntityHitResult) hr).getEntity();
            return e == null ? ItemStack.EMPTY : targetFormOf(e);
        }
        return blockForm(mc, ((net.minecraft.world.phys.BlockHitResult) hr).getBlockPos());
    }

    /** 实体的物品形态：优先刷怪蛋，否则 pickResult。 */
    private static ItemStack targetFormOf(Entity e) {
        net.minecraft.world.item.SpawnEggItem egg = net.minecraft.world.item.SpawnEggItem.byId(e.getType());
        // A spawn egg is preferred, so mobs match rules written for their egg. Other entities fall
        // back to their pick result.
        if (egg != null) return new ItemStack(egg);
        ItemStack pick = e.getPickResult();
        return pick == null ? ItemStack.EMPTY : pick;
    }

    private static double clamp(double v, double min, double max) { return Math.max(min, Math.min(max, v)); }
    private static double normalizeDeg(double a) {
        // The result lies in (-180, 180]. For example, 190 becomes -170, and -540 becomes -180
        // after %= and then 180.
        a %= 360;
        if (a > 180) a -= 360;
        if (a <= -180) a += 360;
        return a;
    }
}

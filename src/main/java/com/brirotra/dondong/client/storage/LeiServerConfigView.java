/*
 * Builds a settings page that lists server config values as rows in foldable groups, draws them,
 * and turns clicks into edits. The full row list is built once in static initialisers, together
 * with per-group row counts. rebuildRows then derives the visible rows and their cumulative
 * offsets from the FOLDED set, and open() resets that set and the shared scrollLine. Each row's
 * binding reads the local spec when the client is in host scope and the mirror otherwise. Writes
 * go through commit, which saves, bakes, reconciles the stored value with the one asked for, and
 * broadcasts through the integrated server.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.client.debug.LeiDebugMode;
import com.brirotra.dondong.client.panel.LeiHints;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewRegistry;
import com.brirotra.dondong.client.panel.LeiViewStack;
import com.brirotra.dondong.client.state.LeiServerConfigMirror;
import com.brirotra.dondong.common.cloud.RulesPackets;
import com.brirotra.dondong.core.config.LeiServerConfig;
import com.brirotra.dondong.core.config.LeiServerConfigSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * 服务端规则页（SERVER_SETTINGS）。
 *
 * 把 {@link LeiServerConfigSpec} 渲染成可编辑行（布尔切换 / 整数步进 / 列表预览），按组折叠。
 *
 * 改值流程：set + save + bake，若值被修正则写回真实值再 save + bake，最后在单人内嵌服务端上广播。
 *
 * 权限：编辑需要 {@link LeiDebugMode#on()}，且处于本机作用域（无远程服务器、未对局域网开放）；
 * 否则显示值取自 {@link LeiServerConfigMirror}，只读。列表行不可直接编辑，只显示预览。
 */
public final class LeiServerConfigView {

    /**
     * Prefix shared by every row key; pathOf strips it to get the short path used as the mirror
     * key.
     */
    private static final String CFG = "lazy_enough_items.configuration.";
    /**
     * Keys under this prefix are the only ones that get a preference token from prefOf.
     */
    private static final String CLOUD_PREFIX = CFG + "cloud.";
    /** 各模式组的组头名（gui.lazy_enough_items.cloud.mode.*）。 */
    private static final String MODE = "gui.lazy_enough_items.cloud.mode.";
    /** 页面标题。 */
    private static final String TITLE_KEY = "gui.lazy_enough_items.cloud.config_server";

    /** 非本机作用域：规则归服务器，只读。 */
    private static final String REMOTE_NOTE = "gui.lazy_enough_items.server_settings.remote_note";
    /** 本机作用域：行改的就是本地 server config。 */
    private static final String HOST_NOTE = "gui.lazy_enough_items.server_settings.host_note";
    /** 带偏好 token 的行的说明。 */
    private static final String PREF_NOTE = "gui.lazy_enough_items.server_settings.pref_note";
    /**
     * Shown both in list-row tooltips and as the hint when a list row is clicked.
     */
    private static final String LIST_NOTE = "gui.lazy_enough_items.server_settings.list_note";
    /**
     * Number of list entries rowTip asks the preview for.
     */
    private static final int LIST_PREVIEW = 6;

    /** 全量行（一次建好）。 */
    private static final List<LeiSettingsRows.Line> ALL_ROWS = buildRows();
    /** 每组条目数（一次数好，头行悬浮板显示）。 */
    private static final Map<String, Integer> GROUP_COUNT = countGroups();

    /** 折叠的组名（open() 时清空）。 */
    private static final Set<String> FOLDED = new HashSet<>();

    /** 当前可见行（去掉折叠组的条目）+ 累计高度。 */
    private static List<LeiSettingsRows.Line> lines;
    /**
     * Cumulative offsets parallel to lines, produced by LeiSettingsRows.tops; rowY subtracts
     * tops[scrollLine] from an entry, so both arrays must be rebuilt together.
     */
    private static int[] tops;
    /**
     * Index into lines of the first row drawn; renderPage clamps it before use, so it may briefly
     * point past the end after folding.
     */
    private static int scrollLine = 0;

    static {
        // Runs after ALL_ROWS, GROUP_COUNT and FOLDED have been initialised, because static
        // initialisers run in textual order; moving this block above FOLDED would make rebuildRows
        // see a null set.
        rebuildRows();
    }

    /**
     * Only static members are used, so no instances are made.
     */
    private LeiServerConfigView() {
    }

    // ---- 权限/作用域 ----

    /** 编辑权限：调试模式开启。 */
    public static boolean allowed() {
        // Edit permission depends on the debug mode flag alone; open() and rowTip both gate on it.
        return LeiDebugMode.on();
    }

    /**
     * 本机作用域：没有连远程服务器，且内嵌服务端未对局域网开放 → 改本地配置；
     * 否则规则归服务器。
     */
    public static boolean hostEditable() {
        // Host scope means either no current server entry or a singleplayer session, and also
        // either no integrated server or one that is not published to LAN. A LAN-opened world
        // therefore counts as remote and becomes read-only.
        Minecraft mc = Minecraft.getInstance();
        return (mc.getCurrentServer() == null || mc.isSingleplayer())
                && (!mc.hasSingleplayerServer() || !mc.getSingleplayerServer().isPublished());
    }

    /** 可编辑 = 权限 + 本机作用域。 */
    private static boolean editable() {
        // Both checks must pass; renderPage and pageClicked use this to disable rows and refuse
        // edits.
        return allowed() && hostEditable();
    }

    // ---- 行建表 ----

    private static List<LeiSettingsRows.Line> buildRows() {
        // Capacity 80 is only a sizing hint; the list grows if more rows are added.
        List<LeiSettingsRows.Line> out = new ArrayList<>(80);
        // Every group starts with a fold header; countGroups and rebuildRows treat all rows up to
        // the next header as belonging to it.
        out.add(LeiSettingsRows.foldHeader(CFG + "core"));
        // core
        out.add(intRow(CFG + "core.adminPermissionLevel", LeiServerConfigSpec.CORE_ADMIN_PERMISSION_LEVEL, LeiServerConfig::adminPermissionLevel));
        // cloud 各模式组
        out.add(LeiSettingsRows.foldHeader(MODE + "pickup"));
        // Each row pairs a translation key with its spec value and a reader on the baked
        // LeiServerConfig; commit uses the reader to see the value after bake.
        out.add(boolRow(CLOUD_PREFIX + "pickup.enabled", LeiServerConfigSpec.PICKUP_ENABLED, LeiServerConfig::pickupEnabled));
        out.add(intRow(CLOUD_PREFIX + "pickup.radius", LeiServerConfigSpec.PICKUP_RADIUS, LeiServerConfig::pickupRadius));
        out.add(intRow(CLOUD_PREFIX + "pickup.graceTicks", LeiServerConfigSpec.PICKUP_GRACE_TICKS, LeiServerConfig::pickupGraceTicks));
        out.add(intRow(CLOUD_PREFIX + "pickup.rate", LeiServerConfigSpec.PICKUP_RATE, LeiServerConfig::pickupRate));
        out.add(LeiSettingsRows.foldHeader(MODE + "magnet"));
        out.add(boolRow(CLOUD_PREFIX + "magnet.enabled", LeiServerConfigSpec.MAGNET_ENABLED, LeiServerConfig::magnetEnabled));
        out.add(intRow(CLOUD_PREFIX + "magnet.radius", LeiServerConfigSpec.MAGNET_RADIUS, LeiServerConfig::magnetRadius));
        out.add(boolRow(CLOUD_PREFIX + "magnet.pullXp", LeiServerConfigSpec.MAGNET_PULL_XP, LeiServerConfig::magnetPullXp));
        out.add(intRow(CLOUD_PREFIX + "magnet.rate", LeiServerConfigSpec.MAGNET_RATE, LeiServerConfig::magnetRate));
        out.add(intRow(CLOUD_PREFIX + "magnet.graceTicks", LeiServerConfigSpec.MAGNET_GRACE_TICKS, LeiServerConfig::magnetGraceTicks));
        out.add(intRow(CLOUD_PREFIX + "magnet.speed", LeiServerConfigSpec.MAGNET_SPEED, LeiServerConfig::magnetSpeed));
        // The destroy group is built in a helper but is still inserted at this point, so it
        // appears between magnet and fill.
        addDestroyRows(out);
        out.add(LeiSettingsRows.foldHeader(MODE + "fill"));
        out.add(boolRow(CLOUD_PREFIX + "fill.enabled", LeiServerConfigSpec.FILL_ENABLED, LeiServerConfig::fillEnabled));
        out.add(LeiSettingsRows.foldHeader(MODE + "restock"));
        out.add(boolRow(CLOUD_PREFIX + "restock.enabled", LeiServerConfigSpec.RESTOCK_ENABLED, LeiServerConfig::restockEnabled));
        out.add(intRow(CLOUD_PREFIX + "restock.stackBelow", LeiServerConfigSpec.RESTOCK_STACK_BELOW, LeiServerConfig::restockStackBelow));
        out.add(intRow(CLOUD_PREFIX + "restock.cooldownTicks", LeiServerConfigSpec.RESTOCK_COOLDOWN_TICKS, LeiServerConfig::restockCooldownTicks));
        out.add(boolRow(CLOUD_PREFIX + "restock.hotbar", LeiServerConfigSpec.RESTOCK_HOTBAR, LeiServerConfig::restockHotbar));
        out.add(boolRow(CLOUD_PREFIX + "restock.offhand", LeiServerConfigSpec.RESTOCK_OFFHAND, LeiServerConfig::restockOffhand));
        out.add(boolRow(CLOUD_PREFIX + "restock.instant", LeiServerConfigSpec.RESTOCK_INSTANT, LeiServerConfig::restockInstant));
        out.add(LeiSettingsRows.foldHeader(MODE + "tank"));
        out.add(boolRow(CLOUD_PREFIX + "tank.enabled", LeiServerConfigSpec.TANK_ENABLED, LeiServerConfig::tankEnabled));
        out.add(intRow(CLOUD_PREFIX + "tank.radius", LeiServerConfigSpec.TANK_RADIUS, LeiServerConfig::tankRadius));
        out.add(intRow(CLOUD_PREFIX + "tank.vacuumRate", LeiServerConfigSpec.TANK_VACUUM_RATE, LeiServerConfig::tankVacuumRate));
        out.add(boolRow(CLOUD_PREFIX + "tank.fluidVacuum", LeiServerConfigSpec.TANK_FLUID_VACUUM, LeiServerConfig::tankFluidVacuum));
        out.add(boolRow(CLOUD_PREFIX + "tank.xpVacuum", LeiServerConfigSpec.TANK_XP_VACUUM, LeiServerConfig::tankXpVacuum));
        out.add(intRow(CLOUD_PREFIX + "tank.xpKeepLevel", LeiServerConfigSpec.TANK_XP_KEEP_LEVEL, LeiServerConfig::tankXpKeepLevel));
        out.add(boolRow(CLOUD_PREFIX + "tank.deathSave", LeiServerConfigSpec.TANK_DEATH_SAVE, LeiServerConfig::tankDeathSave));
        out.add(boolRow(CLOUD_PREFIX + "tank.autoEnergy", LeiServerConfigSpec.TANK_AUTO_ENERGY, LeiServerConfig::tankAutoEnergy));
        out.add(intRow(CLOUD_PREFIX + "tank.autoRate", LeiServerConfigSpec.TANK_AUTO_RATE, LeiServerConfig::tankAutoRate));
        out.add(LeiSettingsRows.foldHeader(MODE + "scan"));
        out.add(boolRow(CLOUD_PREFIX + "scan.enabled", LeiServerConfigSpec.SCAN_ENABLED, LeiServerConfig::scanEnabled));
        out.add(intRow(CLOUD_PREFIX + "scan.radius", LeiServerConfigSpec.SCAN_RADIUS, LeiServerConfig::scanRadius));
        out.add(intRow(CLOUD_PREFIX + "scan.cooldownTicks", LeiServerConfigSpec.SCAN_COOLDOWN_TICKS, LeiServerConfig::scanCooldownTicks));
        out.add(boolRow(CLOUD_PREFIX + "scan.directStore", LeiServerConfigSpec.DIRECT_STORE_ENABLED, LeiServerConfig::directStoreEnabled));
        out.add(LeiSettingsRows.foldHeader(MODE + "feed"));
        out.add(boolRow(CLOUD_PREFIX + "feed.enabled", LeiServerConfigSpec.FEED_ENABLED, LeiServerConfig::feedEnabled));
        out.add(intRow(CLOUD_PREFIX + "feed.hungerBelow", LeiServerConfigSpec.FEED_HUNGER_BELOW, LeiServerConfig::feedHungerBelow));
        out.add(intRow(CLOUD_PREFIX + "feed.satBelow", LeiServerConfigSpec.FEED_SAT_BELOW, LeiServerConfig::feedSatBelow));
        out.add(intRow(CLOUD_PREFIX + "feed.cooldownTicks", LeiServerConfigSpec.FEED_COOLDOWN_TICKS, LeiServerConfig::feedCooldownTicks));
        out.add(boolRow(CLOUD_PREFIX + "feed.realisticEating", LeiServerConfigSpec.FEED_REALISTIC, LeiServerConfig::feedRealistic));
        out.add(intRow(CLOUD_PREFIX + "feed.lowHp", LeiServerConfigSpec.FEED_LOW_HP, LeiServerConfig::feedLowHp));
        // This header key uses CLOUD_PREFIX rather than MODE, so its label and GROUP_COUNT key
        // come from the cloud configuration namespace.
        out.add(LeiSettingsRows.foldHeader(CLOUD_PREFIX + "casket"));
        out.add(boolRow(CLOUD_PREFIX + "casket.enabled", LeiServerConfigSpec.CASKET_ENABLED, LeiServerConfig::casketEnabled));
        out.add(intRow(CLOUD_PREFIX + "casket.maxPages", LeiServerConfigSpec.CASKET_MAX_PAGES, LeiServerConfig::casketMaxPages));
        // The capture group follows casket in the row order.
        addCaptureRows(out);
        // clean
        out.add(LeiSettingsRows.foldHeader(CFG + "clean"));
        out.add(boolRow(CFG + "clean.enabled", LeiServerConfigSpec.CLEAN_ENABLED, LeiServerConfig::cleanEnabled));
        // tag-injection
        out.add(LeiSettingsRows.foldHeader(CFG + "tagInjection"));
        // No direct accessor is used here; the flag is read through the tagInjection object.
        out.add(boolRow(CFG + "tagInjection.enabled", LeiServerConfigSpec.TAG_INJECTION_ENABLED, c -> c.tagInjection().isEnabled()));
        // List rows show only a size and a preview, and pageClicked never writes to them.
        out.add(listRow(CFG + "tagInjection.mappings", LeiServerConfigSpec.TAG_INJECTION_MAPPINGS));
        out.add(listRow(CFG + "tagInjection.recipeOverrides", LeiServerConfigSpec.TAG_INJECTION_RECIPES));
        // authority
        out.add(LeiSettingsRows.foldHeader(CFG + "authority"));
        // Last row; the authority group ends the page.
        out.add(intRow(CFG + "authority.deferTagInjectionTicks", LeiServerConfigSpec.AUTHORITY_DEFER_TAG_TICKS, LeiServerConfig::deferTagInjectionTicks));
        return out;
    }

    /** destroy 组。 */
    private static void addDestroyRows(List<LeiSettingsRows.Line> out) {
        // Same header-then-rows layout as the groups built inline.
        out.add(LeiSettingsRows.foldHeader(MODE + "destroy"));
        out.add(boolRow(CLOUD_PREFIX + "destroy.enabled", LeiServerConfigSpec.DESTROY_ENABLED, LeiServerConfig::destroyEnabled));
        out.add(intRow(CLOUD_PREFIX + "destroy.graceTicks", LeiServerConfigSpec.DESTROY_GRACE_TICKS, LeiServerConfig::destroyGraceTicks));
        out.add(intRow(CLOUD_PREFIX + "destroy.historySize", LeiServerConfigSpec.DESTROY_HISTORY_SIZE, LeiServerConfig::destroyHistorySize));
        out.add(intRow(CLOUD_PREFIX + "destroy.radius", LeiServerConfigSpec.DESTROY_RADIUS, LeiServerConfig::destroyRadius));
        out.add(boolRow(CLOUD_PREFIX + "destroy.ownOnly", LeiServerConfigSpec.DESTROY_OWN_ONLY, LeiServerConfig::destroyOwnOnly));
        out.add(boolRow(CLOUD_PREFIX + "destroy.protectValuable", LeiServerConfigSpec.DESTROY_PROTECT_VALUABLE, LeiServerConfig::destroyProtectValuable));
    }

    private static void addCaptureRows(List<LeiSettingsRows.Line> out) {
        // The cooldown row in this group is the only LONG-kind row on the page.
        out.add(LeiSettingsRows.foldHeader(MODE + "capture"));
        out.add(boolRow(CLOUD_PREFIX + "capture.enabled", LeiServerConfigSpec.CAPTURE_ENABLED, LeiServerConfig::captureEnabled));
        out.add(intRow(CLOUD_PREFIX + "capture.captureRange", LeiServerConfigSpec.CAPTURE_RANGE, LeiServerConfig::captureRange));
        out.add(longRow(CLOUD_PREFIX + "capture.captureCooldownMs", LeiServerConfigSpec.CAPTURE_COOLDOWN_MS, LeiServerConfig::captureCooldownMs));
        out.add(intRow(CLOUD_PREFIX + "capture.captureMaxEntries", LeiServerConfigSpec.CAPTURE_MAX_ENTRIES, LeiServerConfig::captureMaxEntries));
        out.add(boolRow(CLOUD_PREFIX + "capture.captureMobOnly", LeiServerConfigSpec.CAPTURE_MOB_ONLY, LeiServerConfig::captureMobOnly));
        out.add(boolRow(CLOUD_PREFIX + "capture.captureBossEnabled", LeiServerConfigSpec.CAPTURE_BOSS_ENABLED, LeiServerConfig::captureBossEnabled));
        out.add(boolRow(CLOUD_PREFIX + "capture.captureBossReleaseDependency", LeiServerConfigSpec.CAPTURE_BOSS_RELEASE_DEPENDENCY, LeiServerConfig::captureBossReleaseDependency));
        out.add(intRow(CLOUD_PREFIX + "capture.petMaxSummons", LeiServerConfigSpec.PET_MAX_SUMMONS, LeiServerConfig::petMaxSummons));
        out.add(intRow(CLOUD_PREFIX + "capture.petFollowRange", LeiServerConfigSpec.PET_FOLLOW_RANGE, LeiServerConfig::petFollowRange));
        out.add(intRow(CLOUD_PREFIX + "capture.petLostRange", LeiServerConfigSpec.PET_LOST_RANGE, LeiServerConfig::petLostRange));
    }

    // ---- 行绑定（读取/写入/预览）----

    private static LeiSettingsRows.Line intRow(String nameKey, ModConfigSpec.IntValue cfg,
            ToIntFunction<LeiServerConfig> read) {
        // The short path is computed once when the row is built and captured by the reader lambda
        // for mirror lookups.
        String path = pathOf(nameKey);
        return LeiSettingsRows.row(nameKey, LeiSettingsRows.Kind.INT, 0, 0, prefOf(nameKey),
                LeiSettingsRows.Binding.of(
                        () -> (int) serverOrLocal(path, read.applyAsInt(LeiServerConfig.get())),
                        v -> {
                            // The requested value is set first, so commit can save it, bake it,
                            // and then compare the baked result against v.
                            cfg.set((int) v);
                            // The normalize callback writes the baked value back into the spec
                            // when it differs from v.
                            commit(() -> read.applyAsInt(LeiServerConfig.get()), real -> cfg.set((int) real), v);
                        }));
    }

    private static LeiSettingsRows.Line longRow(String nameKey, ModConfigSpec.LongValue cfg,
            ToLongFunction<LeiServerConfig> read) {
        // Same flow as intRow, but without narrowing, since both the spec and the reader are
        // long-valued.
        String path = pathOf(nameKey);
        return LeiSettingsRows.row(nameKey, LeiSettingsRows.Kind.LONG, 0, 0, prefOf(nameKey),
                LeiSettingsRows.Binding.of(
                        () -> serverOrLocal(path, read.applyAsLong(LeiServerConfig.get())),
                        v -> {
                            cfg.set(v);
                            commit(() -> read.applyAsLong(LeiServerConfig.get()), real -> cfg.set(real), v);
                        }));
    }

    private static LeiSettingsRows.Line boolRow(String nameKey, ModConfigSpec.BooleanValue cfg,
            Predicate<LeiServerConfig> read) {
        // Booleans are carried as 1 or 0 so they share the long-based Binding and commit path with
        // numeric rows.
        String path = pathOf(nameKey);
        return LeiSettingsRows.row(nameKey, LeiSettingsRows.Kind.BOOL, 0, 0, prefOf(nameKey),
                LeiSettingsRows.Binding.of(
                        () -> (int) serverOrLocal(path, read.test(LeiServerConfig.get()) ? 1L : 0L),
                        v -> {
                            // Any non-zero value counts as true, so the toggle in pageClicked
                            // writing 1 or 0 maps directly to on or off.
                            cfg.set(v != 0L);
                            commit(() -> read.test(LeiServerConfig.get()) ? 1L : 0L,
                                    real -> cfg.set(real != 0L), v);
                        }));
    }

    private static LeiSettingsRows.Line listRow(String nameKey,
            ModConfigSpec.ConfigValue<List<? extends String>> cfg) {
        // A null preference token means rowTip never adds the preference note to list rows.
        String path = pathOf(nameKey);
        return LeiSettingsRows.row(nameKey, LeiSettingsRows.Kind.LIST, 0, 0, null,
                LeiSettingsRows.Binding.list(
                        () -> (int) serverOrLocal(path, cfg.get().size()),
                        max -> preview(cfg, max)));
    }

    /** key 短路径：去掉 lazy_enough_items.configuration. 前缀。 */
    private static String pathOf(String nameKey) {
        // For example, CFG + "cloud.pickup.radius" becomes "cloud.pickup.radius"; a key without
        // the prefix is returned unchanged.
        return nameKey.startsWith(CFG) ? nameKey.substring(CFG.length()) : nameKey;
    }

    /** 本机作用域读本地 spec；否则读镜像（镜像没有时用本地值）。 */
    private static long serverOrLocal(String path, long local) {
        // The local value is computed by the caller even in remote scope, where it is only the
        // fallback used when the mirror has no entry for path.
        return hostEditable() ? local : LeiServerConfigMirror.getOr(path, local);
    }

    /** cloud.* 行的偏好 token；其余行 null。 */
    private static LeiServerConfigSpec.PrefKey prefOf(String nameKey) {
        // The token is the key after the cloud prefix, e.g. "pickup.radius" for the pickup radius
        // row; header keys never pass through here.
        return nameKey.startsWith(CLOUD_PREFIX)
                ? LeiServerConfigSpec.PrefKey.byToken(nameKey.substring(CLOUD_PREFIX.length()))
                : null;
    }

    /** 列表预览：前 max 个非空行。 */
    private static List<String> preview(ModConfigSpec.ConfigValue<List<? extends String>> cfg, int max) {
        // Null and blank entries are skipped and do not count toward max.
        List<String> out = new ArrayList<>(max);
        for (String s : cfg.get()) {
            if (s != null && !s.isBlank()) out.add(s);
            // The size check comes after the add, so the loop stops as soon as max entries are
            // collected.
            if (out.size() >= max) break;
        }
        return out;
    }

    private static Map<String, Integer> countGroups() {
        // Maps each header key to the number of non-header rows that follow it before the next
        // header.
        Map<String, Integer> out = new HashMap<>();
        String group = null;
        // Relies on ALL_ROWS already being set, which holds because it is declared above
        // GROUP_COUNT.
        for (LeiSettingsRows.Line line : ALL_ROWS) {
            if (LeiSettingsRows.isHeader(line)) {
                group = line.nameKey();
                // Starting at 0 means a header followed directly by another header reports zero
                // entries.
                out.put(group, 0);
            } else if (group != null) {
                // Rows before the first header have no group and are not counted.
                out.put(group, out.get(group) + 1);
            }
        }
        return out;
    }

    private static void rebuildRows() {
        // Sized for the worst case where nothing is folded.
        List<LeiSettingsRows.Line> visible = new ArrayList<>(ALL_ROWS.size());
        boolean folded = false;
        // The folded flag is set at each header and applies to every row until the next header;
        // headers themselves always stay visible so they can be unfolded.
        for (LeiSettingsRows.Line line : ALL_ROWS) {
            if (LeiSettingsRows.isHeader(line)) {
                folded = FOLDED.contains(line.nameKey());
                visible.add(line);
            } else if (!folded) {
                visible.add(line);
            }
        }
        // lines and tops are replaced together so rowY never indexes an offsets array built for a
        // different list.
        lines = visible;
        // Offsets are derived from the visible list only, so folding a group shortens the scroll
        // range.
        tops = LeiSettingsRows.tops(visible);
    }

    /** save 落盘 → bake → 值被修正时写回真实值再 save + bake → 广播。 */
    private static void commit(LongSupplier actual, LongConsumer normalize, long requested) {
        // The first save and bake make the requested value visible to actual.
        save();
        LeiServerConfigSpec.bake();
        long real = actual.getAsLong();
        // If the baked value differs from the request, for example when 0 is read back after -1
        // was asked for, the baked value is set, then saved and baked again so the file matches
        // what the game uses.
        if (real != requested) { normalize.accept(real); save(); LeiServerConfigSpec.bake(); }
        // Broadcasting happens whether or not the value was corrected.
        broadcast();
    }

    private static void save() {
        // A runtime failure while saving is swallowed, so the bake and broadcast in commit still
        // run.
        try { LeiServerConfigSpec.SPEC.save(); } catch (RuntimeException ignored) { }
    }

    /** 有内嵌服务端时，通过它广播当前配置。 */
    private static void broadcast() {
        Minecraft mc = Minecraft.getInstance();
        // With no integrated server there is nothing to broadcast from, so the call is skipped.
        if (mc.hasSingleplayerServer()) {
            RulesPackets.broadcastConfig(mc.getSingleplayerServer());
        }
    }

    // ---- 注册 ----

    public static void register() {
        // Binds this page's render, click and scroll handlers to the SERVER_SETTINGS view; Escape
        // uses the registry's shared pop handler.
        LeiViewRegistry.register(LeiView.SERVER_SETTINGS, LeiViewRegistry.ILeiView.of(
                LeiServerConfigView::renderPage,
                LeiServerConfigView::pageClicked,
                LeiServerConfigView::pageScrolled,
                LeiViewRegistry::popEscape));
    }

    // ---- 打开/查询 ----

    /** 打开设置页：无权限时提示并拒绝；打开时展开所有组并回到顶部。 */
    public static void open() {
        // Only permission is checked, so the page also opens in remote scope, where every row
        // renders disabled.
        if (!allowed()) {
            LeiHints.show("gui.lazy_enough_items.need_admin");
            return;
        }
        // Clearing FOLDED and scrollLine before rebuildRows means each opening shows all groups
        // from the top.
        FOLDED.clear();
        scrollLine = 0;
        rebuildRows();
        // The view is pushed last, after the visible rows are ready for the first render.
        LeiViewStack.push(LeiView.SERVER_SETTINGS);
    }

    public static boolean isActive() {
        // All three handlers bail out unless this view is on top of the stack.
        return LeiViewStack.is(LeiView.SERVER_SETTINGS);
    }

    // ---- 渲染 ----

    private static void renderPage(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my) {
        // Nothing is drawn unless this view is on top of the stack.
        if (!isActive()) return;
        // 窗口变化/折叠后 clamp，免滚过底
        scrollLine = LeiSettingsRows.clampScrollLine(scrollLine, lines, tops, by);
        LeiRenderUtil.renderTitleBar(g, mc, bx, by, Component.translatable(TITLE_KEY));
        // 标题栏提示图标
        LeiRenderUtil.renderTitleBarHint(g, mc, bx, by, "gui.lazy_enough_items.prefs.hint", mx, my);

        // The frame edges come from the panel origin; the background is inset by one pixel on
        // every side so the border stays visible.
        int fl = LeiSettingsRows.frameLeft(bx), ft = LeiSettingsRows.frameTop(by);
        int fr = LeiSettingsRows.frameRight(bx), fbm = LeiSettingsRows.frameBottom(by);
        LeiRenderUtil.drawContentFrame(g, fl, ft, fr, fbm);
        LeiRenderUtil.drawAreaBg(g, fl + 1, ft + 1, fr - fl - 2, fbm - ft - 2);

        int il = LeiSettingsRows.innerLeft(bx), ir = LeiSettingsRows.innerRight(bx);
        int top = LeiSettingsRows.innerTop(by), bottom = LeiSettingsRows.innerBottom(by);
        // Evaluated once per frame instead of once per row.
        boolean canEdit = editable();
        boolean rowHover = false;
        // Drawing starts at the first scrolled row.
        for (int i = scrollLine; i < lines.size(); i++) {
            LeiSettingsRows.Line line = lines.get(i);
            int h = LeiSettingsRows.lineH(line);
            // The y position comes from the cumulative offsets, so rows of different heights stack
            // without gaps.
            int y = rowY(top, i);
            // Stops at the first row that would cross the inner bottom edge, so partial rows are
            // never drawn.
            if (y + h > bottom) break;
            if (LeiSettingsRows.isHeader(line)) {
                boolean open = !FOLDED.contains(line.nameKey());
                // The header's open state is passed in, and the call reports hover, which triggers
                // the count-and-toggle tooltip.
                if (LeiSettingsRows.renderHeaderRow(g, mc, il, ir, y, line, open, mx, my)) {
                    rowHover = true;
                    // 组头悬浮：条目数 + 折叠/展开提示
                    LeiRenderUtil.renderTooltip(g, mc, LeiSettingsRows.headerTip(
                            groupCount(line), List.of(Component.translatable(LeiSettingsRows.toggleKey(open)))), mx, my);
                }
            } else {
                // List rows are always drawn disabled, since they can't be edited even with
                // permission.
                boolean disabled = !canEdit || line.kind() == LeiSettingsRows.Kind.LIST;
                if (LeiSettingsRows.renderRow(g, mc, il, ir, y, line, mx, my, disabled, false)) {
                    rowHover = true;
                    LeiRenderUtil.renderTooltip(g, mc, rowTip(line), mx, my);
                }
            }
        }
        // The scroll hint shows only when no row is hovered and the content can actually scroll,
        // so it never covers a row tooltip.
        if (!rowHover && LeiSettingsRows.maxScrollLine(lines, tops, by) > 0) {
            LeiRenderUtil.renderScrollHint(g, mc, il, top, ir - il, bottom - top, mx, my,
                    "gui.lazy_enough_items.prefs.scroll");
        }
    }

    private static int rowY(int top, int i) {
        // For example, with tops {0, 12, 24} and scrollLine 1, row 2 is drawn at top + 24 - 12 =
        // top + 12.
        return top + tops[i] - tops[scrollLine];
    }

    private static int groupCount(LeiSettingsRows.Line header) {
        Integer n = GROUP_COUNT.get(header.nameKey());
        // Falls back to 0 for a header key that countGroups did not record.
        return n == null ? 0 : n;
    }

    /**
     * 行说明悬浮板：按权限/作用域加一条说明；列表行附说明与预览，带偏好 token 的行附偏好说明。
     */
    private static List<Component> rowTip(LeiSettingsRows.Line line) {
        List<Component> extras = new ArrayList<>(8);
        // Exactly one scope note is added: missing permission wins over remote scope, and only the
        // permitted host case gets HOST_NOTE.
        if (!allowed()) {
            extras.add(Component.translatable("gui.lazy_enough_items.need_admin"));
        } else if (!hostEditable()) {
            extras.add(Component.translatable(REMOTE_NOTE));
        } else {
            extras.add(Component.translatable(HOST_NOTE));
        }
        if (line.kind() == LeiSettingsRows.Kind.LIST) {
            extras.add(Component.translatable(LIST_NOTE));
            // Preview lines are added as literal text after the list note, at most LIST_PREVIEW of
            // them.
            for (String s : line.binding().listPreview().apply(LIST_PREVIEW)) {
                extras.add(Component.literal(s));
            }
        } else if (line.pref() != null) {
            extras.add(Component.translatable(PREF_NOTE));
        }
        // The row's own tooltip text is combined with these extras by LeiSettingsRows.tip.
        return LeiSettingsRows.tip(line, extras);
    }

    // ---- 输入 ----

    /**
     * 点击：左键点组头切换折叠；值行上列表行只提示，不可编辑时提示原因，
     * 布尔行翻转，数值行按 stepDir 步进（Shift 步长 8）。
     */
    private static boolean pageClicked(double mx, double my, int button, int bx, int by) {
        // Returns false when inactive so the click can reach other handlers; every later path
        // returns true.
        if (!isActive()) return false;
        int il = LeiSettingsRows.innerLeft(bx);
        int ir = LeiSettingsRows.innerRight(bx);
        // The bounds are half-open, so a click exactly on the right or bottom inner edge counts as
        // outside.
        if (mx < il || mx >= ir
                || my < LeiSettingsRows.innerTop(by) || my >= LeiSettingsRows.innerBottom(by)) {
            return true; // 区域外的点击也吞掉
        }
        // Clamps locally without storing, so hit-testing matches what renderPage drew even if
        // scrollLine has not been clamped since the last fold.
        int sl = LeiSettingsRows.clampScrollLine(scrollLine, lines, tops, by);
        int idx = LeiSettingsRows.rowAt(lines, tops, sl, by, my);
        // A negative index means the click hit no row, for example empty space below the last row.
        if (idx < 0) return true;
        LeiSettingsRows.Line line = lines.get(idx);
        if (LeiSettingsRows.isHeader(line)) {
            if (button == 0) { // 仅左键折叠
                // remove returns false when the key was absent, so this single step toggles the
                // group in either direction.
                if (!FOLDED.remove(line.nameKey())) FOLDED.add(line.nameKey());
                rebuildRows();
            }
            return true;
        }
        // Only left and right buttons act on value rows; other buttons are consumed without
        // effect.
        if (button != 0 && button != 1) return true;
        if (line.kind() == LeiSettingsRows.Kind.LIST) {
            LeiHints.show(LIST_NOTE);
            return true;
        }
        if (!editable()) {
            // If the scope is local, the missing piece must be permission; otherwise the remote
            // note explains why.
            LeiHints.show(hostEditable() ? "gui.lazy_enough_items.need_admin" : REMOTE_NOTE);
            return true;
        }
        // Reaching here implies editable, hence host scope, so read returns the local spec value
        // being flipped.
        if (line.kind() == LeiSettingsRows.Kind.BOOL) {
            // A current 0 writes 1 and anything else writes 0, which boolRow maps to on and off.
            line.binding().write().accept(line.binding().read().getAsLong() == 0L ? 1L : 0L);
            return true;
        }
        // Shift multiplies the step by 8.
        int step = Screen.hasShiftDown() ? 8 : 1;
        int y = LeiSettingsRows.rowY(tops, by, sl, idx);
        // stepDir decides the sign from the button and where the click lands in the row, using the
        // row's y and the inner right edge.
        int dir = LeiSettingsRows.stepDir(line, mx, my, button, ir, y);
        // For example, value 5 with dir -1 and Shift held requests 5 - 8 = -3; commit then stores
        // whatever the baked config reports back.
        line.binding().write().accept(line.binding().read().getAsLong() + (long) dir * step);
        return true;
    }

    /**
     * The boxed Boolean return matches the registry's scroll callback; false lets an inactive view
     * pass the event on.
     */
    private static Boolean pageScrolled(double scrollY, boolean ctrl) {
        if (!isActive()) return false;
        // Ctrl-scroll is consumed without moving, so it neither scrolls this page nor reaches
        // other handlers.
        if (ctrl) return true; // 吞掉，不滚动
        // scrollBy may leave the index beyond the last row; the next render clamps it against the
        // visible rows.
        scrollLine = LeiSettingsRows.scrollBy(scrollLine, scrollY);
        return true;
    }

}

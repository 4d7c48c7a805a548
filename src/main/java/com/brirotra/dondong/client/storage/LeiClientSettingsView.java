/*
 * Builds and drives a scrollable settings page inside the storage screen: a fixed list of local
 * client-config rows followed by a foldable group of server-side preference rows. Each row carries
 * a binding whose reader pulls the live value from client config or LeiPrefsStore. Clicks route
 * through apply, which either writes local values through the binding (saving the config and
 * reapplying local values) or sends cloud changes to the server through RulesPackets. The visible
 * rows LINES and their cumulative tops TOPS are static state shared by rendering and click
 * handling, and syncRows rebuilds them whenever the fold state drifts from the state they were
 * built for. register hooks the page into the view registry, and open resets the scroll position
 * and fold choice before pushing the view.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.client.panel.LeiHints;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewRegistry;
import com.brirotra.dondong.client.panel.LeiViewStack;
import com.brirotra.dondong.client.state.LeiServerState;
import com.brirotra.dondong.client.storage.LeiSettingsRows.Kind;
import com.brirotra.dondong.common.cloud.RulesPackets;
import com.brirotra.dondong.core.config.LeiClientConfigSpec;
import com.brirotra.dondong.core.config.LeiServerConfigSpec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.LoggerFactory;

/**
 * 物品库内的【个人设置】视图 —— 个人客户端偏好(交互 CPS / 元数据 / 提示条 / 展示开关)，外加【云服器】功能分组：
 * 有 LEI 端时默认展开可覆盖的云功能偏好，无端时默认折叠。
 *
 * <p>左键 / 右键调整数值(方向由 {@link LeiSettingsRows#stepDir} 决定)，Shift 步进 ×8；布尔行点击即翻转。
 *
 * <p>所有开关/数值值走 {@link LeiSettingsRows.Binding} 一处;客户端本地值改完即落盘，云端值经
 * {@link RulesPackets} 发往服务器。
 */
public final class LeiClientSettingsView {

    /** 个人客户端设置 i18n 前缀(lazy_enough_items.configuration.personal.*)。 */
    private static final String CFG = "lazy_enough_items.configuration.personal.";

    /** 云服器功能分组折叠标题键。 */
    private static final String CLOUD_GROUP_KEY = "gui.lazy_enough_items.prefs.cloud_group";

    // 个人本地值行:值经配置项实时读取，点击写回走 {@link #saveClientLocal}。
    private static final List<LeiSettingsRows.Line> LOCAL_LINES = buildLocalLines();

    // 云端偏好行:只是目录(带 i18n 名 + 类型/范围),值实时读 LeiPrefsStore。首行为折叠标题,
    // 折叠时只显示这一行。
    private static final List<LeiSettingsRows.Line> CLOUD_ROWS = buildCloudRows();
    /** 云端偏好行数(折叠标题提示用)。 */
    private static final int CLOUD_PREF_COUNT = countCloudPrefs();

    /** 用户显式展开/收起 {@link #CLOUD_GROUP_KEY} 组头的选择；{@code null} = 默认随有端展开。 */
    private static Boolean cloudOpen = null;
    /**
     * Comparing this to cloudExpanded also catches changes in server presence while cloudOpen is
     * null, without rebuilding every frame.
     */
    private static boolean rowsOpen; // 上次重建时的开/关态:仅在翻转时重建行。
    /**
     * 当前开/关态下的全部可见行:本地行 + 云组全部行(展开)或仅云组标题(折叠)。
     */
    private static List<LeiSettingsRows.Line> LINES;
    /** {@link #LINES} 的累积 y 起点 —— 行高不一。 */
    private static int[] TOPS;
    /**
     * Index into LINES, not pixels; it is clamped against TOPS at render time, so an index left
     * past the end after the cloud group folds is pulled back on the next frame.
     */
    private static int scrollLine = 0; // 首个可见行的下标

    static {
        // Static fields initialize in textual order, so LOCAL_LINES, CLOUD_ROWS and cloudOpen are
        // already set when this rebuild reads them.
        rebuildRows();
    }

    /**
     * All state and behaviour is static, so the class is never instantiated.
     */
    private LeiClientSettingsView() {
    }

    /** 本地整数配置行。 */
    private static LeiSettingsRows.Line intCfg(String nameKey, ModConfigSpec.IntValue cfg, int min, int max) {
        // The binding widens the int config value to long for reading and narrows it on write;
        // apply clamps to min..max first, so the cast stays within the given bounds. Each write
        // saves the whole client config.
        return LeiSettingsRows.row(nameKey, Kind.INT, min, max, null,
                LeiSettingsRows.Binding.of(() -> (long) cfg.get(), v -> {
                    cfg.set((int) v);
                    saveClientLocal();
                }));
    }

    /** 以十分之一为单位的小数配置行 —— 行内值为配置值 ×10。 */
    private static LeiSettingsRows.Line tenthCfg(String nameKey, ModConfigSpec.DoubleValue cfg, int min, int max) {
        // Example: a config value of 1.2 reads as Math.round(12.0) = 12; one step up writes 13 /
        // 10.0 = 1.3. With range 6..20 the hint scale stays between 0.6 and 2.0, and a Shift step
        // of 8 moves it by 0.8.
        return LeiSettingsRows.row(nameKey, Kind.DECI, min, max, null,
                LeiSettingsRows.Binding.of(
                        () -> Math.round(cfg.get() * 10.0),
                        v -> {
                            cfg.set(v / 10.0);
                            saveClientLocal();
                        }));
    }

    /**
     * Any nonzero written value sets true. Min and max are 0 because apply flips boolean rows
     * instead of clamping them.
     */
    private static LeiSettingsRows.Line boolCfg(String nameKey, ModConfigSpec.BooleanValue cfg) {
        return LeiSettingsRows.row(nameKey, Kind.BOOL, 0, 0, null,
                LeiSettingsRows.Binding.of(() -> cfg.get() ? 1L : 0L, v -> {
                    cfg.set(v != 0);
                    saveClientLocal();
                }));
    }

    /**
     * 磁吸圈显示开关 —— 读本地配置，写经 {@link LeiCloudModesView#setMagnetCircle}。
     */
    private static LeiSettingsRows.Line magnetCircleRow() {
        // Unlike the other local rows, the write goes to LeiCloudModesView.setMagnetCircle rather
        // than setting the config and calling saveClientLocal here.
        return LeiSettingsRows.row("lazy_enough_items.configuration.personal.magnet_circle", Kind.BOOL, 0, 0, null,
                LeiSettingsRows.Binding.of(() -> LeiClientConfigSpec.MAGNET_CIRCLE.get() ? 1L : 0L,
                        v -> LeiCloudModesView.setMagnetCircle(v != 0)));
    }

    // ---- 云端偏好行(目录 + 显示) ----

    private static LeiSettingsRows.Line cloudPref(String nameKey, LeiServerConfigSpec.PrefKey pref) {
        // The PrefKey stored on the row is what overridden, locked, apply and countCloudPrefs test
        // for. The write consumer does nothing because apply checks pref() first and sends through
        // applyCloud, so the shown value comes only from LeiPrefsStore, never from the click
        // itself.
        return LeiSettingsRows.row(nameKey, pref.isBool() ? Kind.BOOL : Kind.INT, pref.min(), pref.max(), pref,
                LeiSettingsRows.Binding.of(
                        () -> pref.isBool() ? (LeiPrefsStore.valueBool(pref.token()) ? 1L : 0L) : (long) LeiPrefsStore.valueInt(pref.token()),
                        v -> { /* 云偏好写入走 applyCloud */ }));
    }

    // ---- 建树(只做一次) ----

    /** 个人本地分组 —— 静态,只建一次,置于可见行之前。 */
    private static List<LeiSettingsRows.Line> buildLocalLines() {
        // Capacity 13 matches the rows added below: four headers plus nine settings.
        List<LeiSettingsRows.Line> out = new ArrayList<>(13);

        out.add(LeiSettingsRows.header(CFG + "interact"));
        out.add(intCfg(CFG + "interact.cps", LeiClientConfigSpec.INTERACT_CPS, 1, 20));

        out.add(LeiSettingsRows.header(CFG + "metadata"));
        out.add(boolCfg(CFG + "metadata.enabled", LeiClientConfigSpec.METADATA_ENABLED));
        out.add(boolCfg(CFG + "metadata.tooltip", LeiClientConfigSpec.METADATA_TOOLTIP));
        out.add(boolCfg(CFG + "metadata.tooltip_expand", LeiClientConfigSpec.METADATA_TOOLTIP_EXPAND));
        out.add(boolCfg(CFG + "metadata.more_desc", LeiClientConfigSpec.METADATA_MORE_DESC));

        out.add(LeiSettingsRows.header(CFG + "hint"));
        out.add(tenthCfg(CFG + "hint.scale", LeiClientConfigSpec.HINT_SCALE, 6, 20));
        out.add(intCfg(CFG + "hint.seconds", LeiClientConfigSpec.HINT_SECONDS, 1, 10));

        // 展示开关 —— 存储徽记 + 磁吸圈。
        out.add(LeiSettingsRows.header("gui.lazy_enough_items.client_settings.group_display"));
        out.add(boolCfg(CFG + "badge.storage", LeiClientConfigSpec.STORAGE_BADGE));
        out.add(magnetCircleRow());

        return out;
    }

    /**
     * 云服器功能分组 —— 折叠标题 + 各功能组的云偏好行。
     */
    private static List<LeiSettingsRows.Line> buildCloudRows() {
        // Capacity 25 matches the fold header, five group headers and the 19 preference rows added
        // below.
        List<LeiSettingsRows.Line> out = new ArrayList<>(25);
        // The fold header must stay first, because rebuildRows keeps only subList(0, 1) when
        // folded.
        out.add(LeiSettingsRows.foldHeader(CLOUD_GROUP_KEY));
        addCloudGroup(out, "feed",
                LeiServerConfigSpec.PrefKey.FEED_HUNGER_BELOW, LeiServerConfigSpec.PrefKey.FEED_SAT_BELOW,
                LeiServerConfigSpec.PrefKey.FEED_LOW_HP, LeiServerConfigSpec.PrefKey.FEED_REALISTIC);
        addCloudGroup(out, "restock",
                LeiServerConfigSpec.PrefKey.RESTOCK_STACK_BELOW, LeiServerConfigSpec.PrefKey.RESTOCK_HOTBAR,
                LeiServerConfigSpec.PrefKey.RESTOCK_OFFHAND, LeiServerConfigSpec.PrefKey.RESTOCK_INSTANT);
        addCloudGroup(out, "tank",
                LeiServerConfigSpec.PrefKey.TANK_XP_VACUUM, LeiServerConfigSpec.PrefKey.TANK_XP_KEEP_LEVEL,
                LeiServerConfigSpec.PrefKey.TANK_DEATH_SAVE, LeiServerConfigSpec.PrefKey.TANK_AUTO_ENERGY,
                LeiServerConfigSpec.PrefKey.TANK_AUTO_RATE);
        addCloudGroup(out, "destroy",
                LeiServerConfigSpec.PrefKey.DESTROY_GRACE_TICKS, LeiServerConfigSpec.PrefKey.DESTROY_OWN_ONLY,
                LeiServerConfigSpec.PrefKey.DESTROY_PROTECT_VALUABLE);
        addCloudGroup(out, "magnet",
                LeiServerConfigSpec.PrefKey.MAGNET_PULL_XP, LeiServerConfigSpec.PrefKey.MAGNET_GRACE_TICKS,
                LeiServerConfigSpec.PrefKey.MAGNET_SPEED);
        return out;
    }

    /** 一个云功能组 — 组标题键 {@code cloud.mode.<group>} + 各偏好行,名字键 {@code configuration.cloud.<token>}。 */
    private static void addCloudGroup(List<LeiSettingsRows.Line> out, String groupToken,
                                      LeiServerConfigSpec.PrefKey... prefs) {
        // Each group adds its header and then one row per preference, in the order the keys are
        // passed.
        out.add(LeiSettingsRows.header("gui.lazy_enough_items.cloud.mode." + groupToken));
        for (LeiServerConfigSpec.PrefKey p : prefs) {
            out.add(cloudPref("lazy_enough_items.configuration.cloud." + p.token(), p));
        }
    }

    /**
     * Counts only rows that carry a PrefKey, so headers are skipped; with the groups built above
     * this is 19. CLOUD_ROWS is declared before CLOUD_PREF_COUNT, so it is already filled when
     * this runs.
     */
    private static int countCloudPrefs() {
        int n = 0;
        for (LeiSettingsRows.Line line : CLOUD_ROWS) {
            if (line.pref() != null) {
                n++;
            }
        }
        return n;
    }

    // ---- 云组展开 ----
    /** 云组的展开态:无端默认折叠,有端默认展开,用户显式选择恒优先。 */
    private static boolean cloudExpanded() {
        // While cloudOpen is null the result follows serverHasLei on every call, so it can change
        // while the page is open.
        return cloudOpen != null ? cloudOpen : LeiServerState.serverHasLei();
    }

    /**
     * 开/关态与已建行不一致时重建可见行。
     */
    private static void syncRows() {
        // Runs at the start of rendering and click handling, so every index into LINES and TOPS
        // matches the current fold state.
        if (rowsOpen != cloudExpanded()) {
            rebuildRows();
        }
    }

    /**
     * 按当前开/关态重建可见行与 {@link #TOPS};折叠时只保留云组标题。
     */
    private static void rebuildRows() {
        // Recorded first so that syncRows treats this build as current.
        rowsOpen = cloudExpanded();
        // Rows are copied into a fresh list, so the shared LOCAL_LINES and CLOUD_ROWS lists are
        // never modified by later rebuilds.
        List<LeiSettingsRows.Line> visible = new ArrayList<>(LOCAL_LINES);
        visible.addAll(rowsOpen ? CLOUD_ROWS : CLOUD_ROWS.subList(0, 1));
        LINES = visible;
        // TOPS shares indexes with LINES; if it were not rebuilt with it, rows and click targets
        // would be misplaced.
        TOPS = LeiSettingsRows.tops(visible);
    }

    // ---- 生存周期 ----

    /**
     * 注册本视图的渲染 / 点击 / 滚动 / Esc 处理。
     */
    public static void register() {
        // Escape is handled by LeiViewRegistry.popEscape.
        LeiViewRegistry.register(LeiView.CLIENT_SETTINGS, LeiViewRegistry.ILeiView.of(
                LeiClientSettingsView::renderPage, LeiClientSettingsView::pageClicked, LeiClientSettingsView::pageScrolled,
                LeiViewRegistry::popEscape));
    }

    /** 打开【个人设置】为栈顶覆层。 */
    public static void open() {
        // Resetting scroll and the fold choice and rebuilding before the push makes the first
        // frame use the default fold state for the current server.
        scrollLine = 0;
        cloudOpen = null; // 回到默认态（无端折叠／有端展开）
        rebuildRows();
        LeiViewStack.push(LeiView.CLIENT_SETTINGS);
    }

    public static boolean isActive() {
        return LeiViewStack.is(LeiView.CLIENT_SETTINGS);
    }

    // ---- 覆盖/锁定(仅云偏好) ----

    /** 云偏好行是否被玩家覆盖。 */
    private static boolean overridden(LeiSettingsRows.Line line) {
        // Local rows have a null pref, so they are never reported as overridden.
        return line.pref() != null && LeiPrefsStore.isOverridden(line.pref().token());
    }

    /** 无 LEI 端时云偏好行锁定。 */
    private static boolean locked(LeiSettingsRows.Line line) {
        // Cloud rows lock whenever the server lacks LEI, whether or not the group is expanded.
        return line.pref() != null && !LeiServerState.serverHasLei();
    }

    // ---- 渲染 ----

    private static void renderPage(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my) {
        // Handlers return early when another view is on top of the stack.
        if (!isActive()) {
            return;
        }
        syncRows(); // 开/关态变化时重建行
        // The clamped value is stored back, so a scroll index beyond the end is corrected here.
        scrollLine = LeiSettingsRows.clampScrollLine(scrollLine, LINES, TOPS, by);

        LeiRenderUtil.renderTitleBar(g, mc, bx, by, Component.translatable("gui.lazy_enough_items.prefs.title"));
        LeiRenderUtil.renderTitleBarHint(g, mc, bx, by, "gui.lazy_enough_items.prefs.hint", mx, my);

        // 内容框 + 底色。
        int fl = LeiSettingsRows.frameLeft(bx), ft = LeiSettingsRows.frameTop(by);
        int fr = LeiSettingsRows.frameRight(bx), fb = LeiSettingsRows.frameBottom(by);
        LeiRenderUtil.drawContentFrame(g, fl, ft, fr, fb);
        // 底色避开 1px 边框。
        LeiRenderUtil.drawAreaBg(g, fl + 1, ft + 1, fr - fl - 2, fb - ft - 2);

        int il = LeiSettingsRows.innerLeft(bx), ir = LeiSettingsRows.innerRight(bx);
        int top = LeiSettingsRows.innerTop(by), bottom = LeiSettingsRows.innerBottom(by);

        boolean rowHover = false;
        for (int i = scrollLine; i < LINES.size(); i++) {
            LeiSettingsRows.Line line = LINES.get(i);
            int h = LeiSettingsRows.lineH(line);
            // Row position is relative to the first visible row: with TOPS[scrollLine] = 40 and
            // TOPS[i] = 52, the row is drawn 12 pixels below the inner top.
            int y = top + TOPS[i] - TOPS[scrollLine];
            // The loop stops at the first row that does not fully fit, so no later rows are drawn
            // in this frame.
            if (y + h > bottom) {
                break; // 放不下的行不画
            }

            if (LeiSettingsRows.isHeader(line)) {
                // Whenever renderHeaderRow reports hover, the tooltip built from CLOUD_PREF_COUNT
                // and cloudGroupTip is shown for that header.
                boolean on = LeiSettingsRows.renderHeaderRow(g, mc, il, ir, y, line, cloudExpanded(), mx, my);
                if (on) {
                    LeiRenderUtil.renderTooltip(g, mc, LeiSettingsRows.headerTip(CLOUD_PREF_COUNT, List.of(cloudGroupTip())), mx, my);
                    rowHover = true;
                }
            } else {
                boolean on = LeiSettingsRows.renderRow(g, mc, il, ir, y, line, mx, my, locked(line), overridden(line));
                if (on) {
                    LeiRenderUtil.renderTooltip(g, mc, rowTip(line, locked(line)), mx, my);
                    rowHover = true;
                }
            }
        }

        // The scroll hint appears only when no row tooltip is showing and the list can actually
        // scroll.
        if (!rowHover && LeiSettingsRows.maxScrollLine(LINES, TOPS, by) > 0) {
            LeiRenderUtil.renderScrollHint(g, mc, il, top, ir - il, bottom - top, mx, my,
                    "gui.lazy_enough_items.prefs.scroll");
        }
    }

    /**
     * 云服器组标题提示 —— 有端是展开/收起提示,无端说明需要 LEI 端。
     */
    private static Component cloudGroupTip() {
        // With a LEI server the tip is the toggle text toggleKey gives for the current expanded
        // state; otherwise it says a LEI server is needed.
        if (LeiServerState.serverHasLei()) {
            return Component.translatable(LeiSettingsRows.toggleKey(cloudExpanded()));
        }
        return Component.translatable("gui.lazy_enough_items.prefs.cloud_needs_lei");
    }

    /** 该行的悬停提示 —— 当前值/范围,再附提示条说明、锁定或覆盖状态。 */
    private static List<Component> rowTip(LeiSettingsRows.Line line, boolean locked) {
        // Extras are ordered as value line, hint note, then either the server-missing line
        // (returning early, so override details are skipped) or the override and server-default
        // lines.
        List<Component> extras = new ArrayList<>(4);
        if (line.kind() == Kind.BOOL) {
            extras.add(Component.translatable("gui.lazy_enough_items.prefs.tip_bool", onOff(valueBool(line))));
        } else {
            extras.add(Component.translatable("gui.lazy_enough_items.prefs.tip_int",
                    LeiSettingsRows.numText(line, line.binding().read().getAsLong()),
                    LeiSettingsRows.numText(line, line.min()), LeiSettingsRows.numText(line, line.max())));
        }
        // 提示条相关行附上位置说明。
        if (isHintRow(line)) {
            extras.add(Component.translatable("gui.lazy_enough_items.client_settings.hint_position_note"));
        }
        if (locked) {
            extras.add(Component.translatable("gui.lazy_enough_items.storage.server_missing"));
            return LeiSettingsRows.tip(line, extras);
        }
        if (overridden(line)) {
            extras.add(Component.translatable("gui.lazy_enough_items.prefs.overridden"));
            // The server default of a numeric preference is shown as a plain integer rather than
            // through numText.
            extras.add(Component.translatable("gui.lazy_enough_items.prefs.server_default",
                    line.kind() == Kind.BOOL
                            ? onOff(LeiPrefsStore.serverDefaultBool(line.pref().token()))
                            : Component.literal(Integer.toString(LeiPrefsStore.serverDefaultInt(line.pref().token())))));
        }
        return LeiSettingsRows.tip(line, extras);
    }

    private static boolean isHintRow(LeiSettingsRows.Line line) {
        // Hint rows are recognised by name key, so these strings must stay equal to the keys used
        // in buildLocalLines.
        return (CFG + "hint.scale").equals(line.nameKey()) || (CFG + "hint.seconds").equals(line.nameKey());
    }

    private static boolean valueBool(LeiSettingsRows.Line line) {
        return line.binding().read().getAsLong() != 0;
    }

    private static Component onOff(boolean on) {
        return Component.translatable(on ? "gui.lazy_enough_items.cloud.mode_on" : "gui.lazy_enough_items.cloud.mode_off");
    }

    /**
     * Every click on the active page is consumed, even when it lands outside the list or changes
     * nothing.
     */
    private static boolean pageClicked(double mx, double my, int button, int bx, int by) {
        if (!isActive()) {
            return false;
        }
        syncRows();
        int il = LeiSettingsRows.innerLeft(bx), ir = LeiSettingsRows.innerRight(bx);
        if (mx < il || mx >= ir || my < LeiSettingsRows.innerTop(by) || my >= LeiSettingsRows.innerBottom(by)) {
            return true;
        }
        // The clamped scroll is used only for locating the row and is not stored.
        int sl = LeiSettingsRows.clampScrollLine(scrollLine, LINES, TOPS, by);
        int index = LeiSettingsRows.rowAt(LINES, TOPS, sl, by, my);
        if (index < 0) {
            return true;
        }
        LeiSettingsRows.Line line = LINES.get(index);
        if (LeiSettingsRows.isHeader(line)) {
            // Only left-clicking the fold header toggles it; cloudOpen takes the opposite of the
            // effective state, so the first click while following the server default flips against
            // that default.
            if (line.fold() && button == 0) { // 折叠标题:左键切换展开
                cloudOpen = !cloudExpanded();
                rebuildRows();
            }
            return true;
        }
        // Only left and right buttons adjust values; stepDir turns the button and pointer position
        // into a direction.
        if (button != 0 && button != 1) {
            return true; // 其它按键:吞掉不调整
        }
        // Example: CPS at 5 with a Shift step upward becomes 13; from 18 the result 26 is clamped
        // to 20 by apply.
        int step = Screen.hasShiftDown() ? 8 : 1;
        // The row's screen y comes from rowY, using the same clamped scroll index as rowAt.
        int dir = LeiSettingsRows.stepDir(line, mx, my, button, ir, LeiSettingsRows.rowY(TOPS, by, sl, index));
        apply(line, dir * step);
        return true;
    }

    private static Boolean pageScrolled(double deltaY, boolean ctrl) {
        if (!isActive()) {
            // Returning false while inactive lets other handlers take the scroll.
            return false;
        }
        if (ctrl) {
            return true; // Ctrl 滚轮:吞掉不滚
        }
        // Not clamped here; the next render clamps it against the row list.
        scrollLine = LeiSettingsRows.scrollBy(scrollLine, deltaY);
        return true;
    }

    // ---- 调整 + 写回 ----

    /**
     * 按 delta 调整该行:云偏好交给 {@link #applyCloud};本地布尔翻转;本地数值加 delta 后
     * clamp 到行范围,经 {@link LeiSettingsRows.Binding#write()} 写回。
     */
    private static void apply(LeiSettingsRows.Line line, int delta) {
        // Cloud rows always go to the server, whatever their kind, and their binding's write is
        // never called.
        if (line.pref() != null) {
            applyCloud(line.pref(), delta);
            return;
        }
        if (line.kind() == Kind.BOOL) {
            // Boolean rows flip regardless of delta, so Shift and the right button behave like a
            // plain left click.
            line.binding().write().accept(valueBool(line) ? 0L : 1L);
            return;
        }
        // Example: hint seconds at 9 with delta +8 gives 17, clamped to the row maximum of 10.
        long next = Math.max(line.min(), Math.min(line.max(), line.binding().read().getAsLong() + delta));
        line.binding().write().accept(next);
    }

    /** 把一次云端偏好调整发到服务器:布尔取反,数值加 delta 后 clamp;无 LEI 端时只提示。 */
    private static void applyCloud(LeiServerConfigSpec.PrefKey pref, int delta) {
        // Without a LEI server nothing is sent; the hint is shown instead.
        if (!LeiServerState.serverHasLei()) {
            LeiHints.show("gui.lazy_enough_items.storage.server_missing");
            return;
        }
        if (pref.isBool()) {
            // Sends the negation of the value currently held in LeiPrefsStore, with 0 in the
            // integer slot.
            RulesPackets.sendPrefSet(pref.token(), true, 0, !LeiPrefsStore.valueBool(pref.token()));
        } else {
            // The new value is the stored value plus delta, clamped by the preference's own
            // clampInt.
            RulesPackets.sendPrefSet(pref.token(), false, pref.clampInt(LeiPrefsStore.valueInt(pref.token()) + delta), false);
        }
    }

    /**
     * 本地客户端配置落盘,再让 {@link LeiPrefsStore} 应用本地值。
     */
    private static void saveClientLocal() {
        // A failed save is logged and ignored, so the value already set in memory stays and
        // applyClientLocal still runs.
        try {
            LeiClientConfigSpec.SPEC.save();
        } catch (RuntimeException ignored) {
            LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", ignored.toString());
        }
        // Runs after every local write made through these bindings, even when saving failed.
        LeiPrefsStore.applyClientLocal();
    }
}

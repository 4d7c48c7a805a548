/*
 * Shows the server's list of captured entities and sends pet commands for the selected one. All
 * state lives in static fields. open requests a full list, applySync replaces the list, and
 * applyDelta merges versioned changes on top of it. Both paths then go through applyLimits, which
 * re-fits the selection and drops local follow and stance values for pets that are no longer
 * summoned. renderPage draws the title, the rows and a five-button bar. pageClicked hit-tests the
 * same geometry through barY, buttonX, buttonW and visRows, so the two must change together.
 * Commands address entries by list index, but an armed release is kept by key and is taken later
 * through consumePendingRelease.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.client.codex.vanilla.VanillaCodexData;
import com.brirotra.dondong.client.panel.LeiHints;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiRequestThrottle;
import com.brirotra.dondong.client.panel.LeiSearchIndex;
import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewRegistry;
import com.brirotra.dondong.client.panel.LeiViewStack;
import com.brirotra.dondong.client.state.LeiServerState;
import com.brirotra.dondong.common.cloud.CapturePackets;
import com.brirotra.dondong.common.cloud.CloudData;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

/**
 * 实体捕获页：服务端下发的捕获列表（全量 / 增量），选中一条后用底部按钮
 * 释放（回到世界右键方块放出）、召唤 / 召回、跟随 / 待命、战斗姿态、删除。
 */
public final class LeiCaptureView {

    private LeiCaptureView() {}

    /** 标题条顶（相对 by）与高。 */
    private static final int TITLE_Y = 6;
    private static final int TITLE_H = 14;
    /** 列表框顶（相对 by）：标题下留 2。 */
    private static final int LIST_TOP = TITLE_Y + TITLE_H + 2;
    /** 列表行高：16px 图标 + 上下各 1。 */
    private static final int ROW_H = 18;
    /** 底部按钮条高度。 */
    private static final int BAR_H = 14;
    /**
     * Unscaled text height, used to centre scaled text vertically: at scale 0.45 it rounds to 4,
     * so text in the 14-high title sits (14 - 4) / 2 = 5 px down.
     */
    private static final int BASE_TEXT_H = 9;
    private static final int BTN_FILL = 0x99D3E3F4;
    private static final int BTN_BORDER = -12167316;
    private static final int BTN_TEXT = -10851451;
    private static final int NAME_COLOR = 0xFF3A3F4F;
    private static final int SUB_COLOR = 0xFF878FA5;
    private static final int SUMMONED_COLOR = 0xFF5A9E5A;
    private static final int TIP_SUB_COLOR = 0xFF4C4C60;

    /** 底部按钮：释放 / 召唤·召回 / 跟随·待命 / 姿态 / 删除。 */
    private static final int BTN_RELEASE = 0;
    private static final int BTN_SUMMON = 1;
    private static final int BTN_FOLLOW = 2;
    private static final int BTN_STANCE = 3;
    private static final int BTN_DELETE = 4;
    /**
     * Divides the bar width and bounds the button loops; the switches send any index not matched
     * earlier to the delete case.
     */
    private static final int BTN_COUNT = 5;

    /**
     * Formats capturedAtMs in the system time zone for the entry tooltip.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** 列表拉取节流。 */
    private static final LeiRequestThrottle THROTTLE = new LeiRequestThrottle();

    /** 服务端捕获列表（顺序同服务端，请求按下标寻址）。 */
    private static final List<CloudData.CaptureEntry> ENTRIES = new ArrayList<>();
    /** 当前已召唤（宠物实体在场）的下标。 */
    private static final List<Integer> SUMMONED = new ArrayList<>();
    /** 服务端的条目上限与捕获 / 释放距离。 */
    private static int maxEntries = 0;
    /**
     * Shown only in the title tooltip; nothing on this page checks distances against it.
     */
    private static int range = 0;
    /** 本会话是否收到过全量列表：增量只能叠在全量之上。 */
    private static boolean synced = false;
    /** 最后应用的增量版本；-1 = 全量之后尚未收到增量（全量不带版本号）。 */
    private static long lastVersion = -1L;

    /**
     * Index into ENTRIES, or -1 for no selection; it is re-fitted whenever the list changes.
     */
    private static int selectedIndex = -1;
    /**
     * Index of the first visible row; render clamps it against the list size and the visible row
     * count.
     */
    private static int scroll = 0;

    /** 待释放条目的 key：回到世界右键方块时由 LeiGuiEvents 取走。按 key 记，列表变动后仍指向同一条。 */
    private static String pendingReleaseKey = null;

    /**
     * 已召唤宠物的跟随 / 姿态（服务端不回传，按条目 key 记本地值；召回后服务端复位，这里也丢弃）。
     * 服务端缺省：跟随、姿态 0。
     */
    private static final Map<String, Boolean> FOLLOW = new HashMap<>();
    /**
     * Stance values run 0, 1, 2 and cycle through the stance button.
     */
    private static final Map<String, Integer> STANCE = new HashMap<>();

    /** entityId → 图标（刷怪蛋，无则鸡蛋）。 */
    private static final Map<String, ItemStack> ICONS = new HashMap<>();

    // ==================== 注册 / 进出 ====================

    public static void register() {
        // Render, click and scroll go to this class; Escape pops the view.
        LeiViewRegistry.register(LeiView.CAPTURE,
                LeiViewRegistry.ILeiView.of(LeiCaptureView::renderPage, LeiCaptureView::pageClicked,
                        LeiCaptureView::pageScrolled, LeiViewRegistry::popEscape));
    }

    /** 入口：服端未装 → 提示；否则请求完整列表并进页。 */
    public static void open() {
        if (!LeiServerState.serverHasLei()) {
            LeiHints.show("gui.lazy_enough_items.storage.server_missing");
            return;
        }
        // A fresh visit starts at the top of the list.
        scroll = 0;
        // Marking first keeps the render-time throttle from sending a second request at once.
        THROTTLE.markRequested();
        CapturePackets.requestList();
        LeiViewStack.push(LeiView.CAPTURE);
    }

    public static boolean isActive() {
        return LeiViewStack.is(LeiView.CAPTURE);
    }

    // ==================== 同步 ====================

    /** 全量列表：整体替换。全量不带版本号，之后的第一条增量无条件接上。 */
    public static void applySync(List<CloudData.CaptureEntry> entries, int maxEntries, int range,
                                 List<Integer> summoned) {
        LeiRules.applyListInto(ENTRIES, entries);
        synced = true;
        // The full list has no version, so the first delta after it is accepted whatever its
        // number.
        lastVersion = -1L;
        applyLimits(maxEntries, range, summoned);
    }

    /**
     * 增量：按 key 并入 upserts、移除 removedKeys。旧版本（重复或乱序到达）丢弃；
     * 版本有缺口或本会话还没有全量时，不叠加而改请求一次全量。
     */
    public static void applyDelta(long version, List<CloudData.CaptureEntry> upserts, List<String> removedKeys,
                                  int maxEntries, int range, List<Integer> summoned) {
        // With lastVersion 5, versions 5 and below are dropped, 6 is applied and 8 triggers a full
        // request. Right after a full sync, any version passes.
        if (synced && lastVersion >= 0 && version <= lastVersion) return;
        // Before any full sync, the first test is false and this branch asks for the full list
        // instead.
        if (!synced || (lastVersion >= 0 && version != lastVersion + 1)) {
            CapturePackets.requestList();
            // The delta is discarded; the full list that answers the request replaces everything
            // and resets the version.
            return;
        }
        LeiRules.applyCaptureDelta(ENTRIES, upserts, removedKeys);
        lastVersion = version;
        applyLimits(maxEntries, range, summoned);
    }

    private static void applyLimits(int max, int r, List<Integer> summoned) {
        maxEntries = max;
        range = r;
        LeiRules.applyListInto(SUMMONED, summoned);
        selectedIndex = LeiRules.clampIndex(selectedIndex, ENTRIES.size());
        // A non-empty list keeps scroll; the next render clamps it to the new size.
        if (ENTRIES.isEmpty()) scroll = 0;
        // Pets that are no longer summoned were reset on the server (a new summon starts with
        // follow on, stance 0), so their local values are dropped.
        java.util.Set<String> live = new java.util.HashSet<>();
        // SUMMONED holds indices, so they are turned into keys first; indices outside the current
        // list are skipped.
        for (int i : SUMMONED) if (i >= 0 && i < ENTRIES.size()) live.add(ENTRIES.get(i).key());
        // A pet that is summoned again starts from the server defaults, which following and stance
        // already return for missing keys.
        FOLLOW.keySet().retainAll(live);
        STANCE.keySet().retainAll(live);
    }

    /** 是否捕获过该生物（图鉴条目 id = 实体 id）。 */
    public static boolean hasCaptured(String entryId) {
        if (entryId == null) return false;
        for (CloudData.CaptureEntry e : ENTRIES) if (entryId.equals(e.entityId())) return true;
        return false;
    }

    /** 断连清空。 */
    public static void clearSession() {
        ENTRIES.clear();
        SUMMONED.clear();
        maxEntries = 0;
        range = 0;
        synced = false;
        lastVersion = -1L;
        selectedIndex = -1;
        scroll = 0;
        pendingReleaseKey = null;
        FOLLOW.clear();
        STANCE.clear();
    }

    // ==================== 待释放 ====================

    public static boolean hasPendingRelease() {
        return pendingReleaseKey != null;
    }

    /** 取走待释放：返回该条目当前下标（条目已不在列表则 -1）；无待释放返回 -1。单独调用即取消。 */
    public static int consumePendingRelease() {
        String key = pendingReleaseKey;
        pendingReleaseKey = null;
        // Looked up by key, so an entry that moved after list changes still resolves to its new
        // index.
        return key == null ? -1 : indexOfKey(key);
    }

    private static int indexOfKey(String key) {
        for (int i = 0; i < ENTRIES.size(); i++) if (key.equals(ENTRIES.get(i).key())) return i;
        return -1;
    }

    // ==================== 渲染 ====================

    private static void renderPage(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my) {
        if (!isActive()) return;
        // Called every frame; the throttle decides whether a list request actually goes out.
        THROTTLE.fire(CapturePackets::requestList);
        // The same x0 and cw are computed in pageClicked, so drawing and hit-testing line up.
        int x0 = bx + 6 + 1;
        int cw = LeiLayout.contentWidth() - 2;

        // —— 标题 + 右侧「条数 / 上限」——
        LeiRenderUtil.renderZoneTitle(g, mc, x0, by + TITLE_Y, cw,
                Component.translatable("gui.lazy_enough_items.cloud.capture.title"));
        // max(0, ...) keeps the badge from showing a negative limit before the server has sent
        // one.
        String badge = ENTRIES.size() + " / " + Math.max(0, maxEntries);
        // The badge is drawn at 0.45 scale, so its width is scaled the same way to right-align it
        // 6 px from the edge.
        int bw = Math.round(mc.font.width(badge) * 0.45f);
        LeiRenderUtil.drawScaledText(g, mc, Component.literal(badge), x0 + cw - bw - 6,
                by + TITLE_Y + (TITLE_H - Math.round(BASE_TEXT_H * 0.45f)) / 2, SUB_COLOR, 0.45f);
        // Title hover is only recorded here and applied at the end, so its tooltip wins over row
        // and button tooltips.
        boolean titleHover = mx >= x0 && mx < x0 + cw && my >= by + TITLE_Y && my < by + TITLE_Y + TITLE_H;

        // —— 列表框 ——
        int top = by + LIST_TOP;
        int bottom = barY(by) - 2;
        LeiRenderUtil.drawFrame(g, x0, top, cw, bottom - top, -1);
        LeiRenderUtil.drawAreaBg(g, x0 + 1, top + 1, cw - 2, bottom - top - 2);
        int innerTop = top + 2;
        int innerBottom = bottom - 2;
        int visRows = visRows(by);
        // With 10 entries and 4 visible rows, scroll is held within 0 to 6, so the last page is
        // always full.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, ENTRIES.size() - visRows)));
        List<Component> tip = null;
        if (ENTRIES.isEmpty()) {
            LeiRenderUtil.renderEmptyHint(g, mc, mx, my, x0, innerTop, x0 + cw, innerBottom,
                    Component.translatable("gui.lazy_enough_items.cloud.capture.empty"));
        } else {
            for (int r = 0; r < visRows; r++) {
                int idx = scroll + r;
                // Stops early when fewer entries remain than there are visible rows.
                if (idx >= ENTRIES.size()) break;
                int ry = innerTop + r * ROW_H;
                CloudData.CaptureEntry e = ENTRIES.get(idx);
                // The int index is boxed to an Integer for contains, so this is a value lookup,
                // not a positional one.
                boolean summoned = SUMMONED.contains(idx);
                LeiRenderUtil.renderItemScaled(g, iconOf(e.entityId()), x0 + 3, ry + 1, 1.0f);
                int textX = x0 + 3 + 16 + 3;
                int textW = x0 + cw - 4 - textX;
                // The clip width is in unscaled pixels: 100 px of space at scale 0.6 allows about
                // 167 px of text.
                Component name = Component.literal(LeiRenderUtil.clipStyled(mc, Component.literal(nameOf(e)), Math.round(textW / 0.6f)));
                LeiRenderUtil.drawScaledText(g, mc, name, textX, ry + 2, NAME_COLOR, 0.6f);
                Component sub = summoned
                        ? Component.translatable("gui.lazy_enough_items.cloud.capture.summoned")
                        : Component.literal(subLine(e));
                LeiRenderUtil.drawScaledText(g, mc,
                        Component.literal(LeiRenderUtil.clipStyled(mc, sub, Math.round(textW / 0.45f))),
                        textX, ry + 10, summoned ? SUMMONED_COLOR : SUB_COLOR, 0.45f);
                if (idx == selectedIndex) LeiRenderUtil.drawSelectedFrame(g, x0 + 1, ry, cw - 2, ROW_H);
                if (mx >= x0 + 1 && mx < x0 + cw - 1 && my >= ry && my < ry + ROW_H) {
                    LeiRenderUtil.drawHoverFrame(g, x0 + 1, ry, cw - 2, ROW_H);
                    // Later button or title tooltips replace this one; whichever is set last is
                    // drawn.
                    tip = entryTooltip(e, summoned);
                }
            }
        }

        // —— 按钮条 ——
        int sel = selectedIndex;
        boolean summonedSel = sel >= 0 && SUMMONED.contains(sel);
        int y = barY(by);
        for (int b = 0; b < BTN_COUNT; b++) {
            int bx0 = buttonX(x0, cw, b);
            int w = buttonW(cw, b);
            drawButton(g, mc, buttonLabel(b, sel), bx0, y, w);
            if (!buttonEnabled(b, sel, summonedSel)) LeiRenderUtil.drawDisabled(g, bx0, y, w, BAR_H);
            // Marks the release button while the armed release belongs to the selected entry.
            if (b == BTN_RELEASE && pendingReleaseKey != null && sel >= 0
                    && pendingReleaseKey.equals(ENTRIES.get(sel).key())) {
                LeiRenderUtil.drawSelectedFrame(g, bx0, y, w, BAR_H);
            }
            if (mx >= bx0 && mx < bx0 + w && my >= y && my < y + BAR_H) {
                LeiRenderUtil.drawHoverFrame(g, bx0, y, w, BAR_H);
                tip = List.of(buttonLabel(b, sel),
                        Component.translatable("gui.lazy_enough_items.cloud.capture.tip." + buttonTipKey(b))
                                .withColor(TIP_SUB_COLOR));
            }
        }

        if (titleHover) {
            tip = List.of(Component.translatable("gui.lazy_enough_items.cloud.capture.title"),
                    Component.translatable("gui.lazy_enough_items.cloud.capture.title_tip",
                            ENTRIES.size(), Math.max(0, maxEntries), range).withColor(TIP_SUB_COLOR));
        }
        // Drawn last so the tooltip sits above the list and the buttons.
        if (tip != null) LeiRenderUtil.renderTooltip(g, mc, tip, mx, my);
    }

    /** 按钮：底 + 内斜边 + 按宽度缩放的居中粗体标签（同销毁历史页）。 */
    private static void drawButton(GuiGraphics g, Minecraft mc, Component label, int x, int y, int w) {
        LeiRenderUtil.drawDeepButton(g, x, y, w, BAR_H, BTN_FILL, BTN_BORDER);
        LeiRenderUtil.drawInsetBevel(g, x, y, w, BAR_H);
        Component lab = label.copy().withStyle(Style.EMPTY.withBold(true));
        float sc = LeiRenderUtil.fitScale(mc, lab, w - 6, 0.5f, 0.26f);
        int tw = Math.round(mc.font.width(lab) * sc);
        // tw is the scaled label width, so (w - tw) / 2 centres the label in the button.
        LeiRenderUtil.drawScaledText(g, mc, lab, x + (w - tw) / 2,
                y + (BAR_H - Math.round(BASE_TEXT_H * sc)) / 2, BTN_TEXT, sc);
    }

    private static Component buttonLabel(int b, int sel) {
        String base = "gui.lazy_enough_items.cloud.capture.btn.";
        return switch (b) {
            case BTN_RELEASE -> Component.translatable(base + "release");
            // The label shows the action that runBotton would take: recall when the selected entry
            // is summoned, summon otherwise.
            case BTN_SUMMON -> Component.translatable(base + (sel >= 0 && SUMMONED.contains(sel) ? "recall" : "summon"));
            // With nothing selected, or with the pet following (the default), the label reads
            // follow; it reads stay only when the local value is false.
            case BTN_FOLLOW -> Component.translatable(base + (sel >= 0 && !following(ENTRIES.get(sel).key()) ? "stay" : "follow"));
            // With no selection the label falls back to stance 0.
            case BTN_STANCE -> Component.translatable(base + "stance_" + (sel >= 0 ? stance(ENTRIES.get(sel).key()) : 0));
            default -> Component.translatable(base + "delete");
        };
    }

    private static String buttonTipKey(int b) {
        return switch (b) {
            case BTN_RELEASE -> "release";
            case BTN_SUMMON -> "summon";
            case BTN_FOLLOW -> "follow";
            case BTN_STANCE -> "stance";
            default -> "delete";
        };
    }

    /** 释放 / 召唤 / 删除要有选中；跟随与姿态只对已召唤的宠物。 */
    private static boolean buttonEnabled(int b, int sel, boolean summonedSel) {
        if (sel < 0) return false;
        // Release, summon and delete need only a selection; follow and stance also need the
        // selected pet to be summoned.
        return (b != BTN_FOLLOW && b != BTN_STANCE) || summonedSel;
    }

    private static List<Component> entryTooltip(CloudData.CaptureEntry e, boolean summoned) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(nameOf(e)));
        lines.add(Component.literal(e.entityId()).withColor(TIP_SUB_COLOR));
        if (e.biomeId() != null && !e.biomeId().isEmpty()) {
            lines.add(Component.translatable("gui.lazy_enough_items.cloud.capture.biome",
                    VanillaCodexData.biomeDisplayName(e.biomeId())).withColor(TIP_SUB_COLOR));
        }
        // A capture time of zero or less is treated as unknown and left out.
        if (e.capturedAtMs() > 0) {
            lines.add(Component.translatable("gui.lazy_enough_items.cloud.capture.captured_at",
                    TIME_FORMAT.format(Instant.ofEpochMilli(e.capturedAtMs()).atZone(ZoneId.systemDefault())))
                    .withColor(TIP_SUB_COLOR));
        }
        if (e.note() != null && !e.note().isEmpty()) {
            lines.add(Component.translatable("gui.lazy_enough_items.cloud.capture.note", e.note()).withColor(TIP_SUB_COLOR));
        }
        if (summoned) {
            lines.add(Component.translatable("gui.lazy_enough_items.cloud.capture.summoned").withColor(SUMMONED_COLOR));
        }
        return lines;
    }

    /** 条目名：实体类型的本地化名（无译名时美化 id）。 */
    private static String nameOf(CloudData.CaptureEntry e) {
        String id = e.entityId() == null ? "" : e.entityId();
        // For an id like "minecraft:pig" the translation key becomes "entity.minecraft.pig"; the
        // id itself is the fallback text.
        return LeiSearchIndex.translatedOrPrettify("entity." + id.replace(':', '.'), id);
    }

    /** 第二行：备注优先，否则捕获地群系名。 */
    private static String subLine(CloudData.CaptureEntry e) {
        if (e.note() != null && !e.note().isEmpty()) return e.note();
        return e.biomeId() == null ? "" : VanillaCodexData.biomeDisplayName(e.biomeId());
    }

    private static ItemStack iconOf(String entityId) {
        // Each id is resolved only once, and null ids share the "" cache slot.
        return ICONS.computeIfAbsent(entityId == null ? "" : entityId, id -> {
            try {
                ResourceLocation rl = ResourceLocation.tryParse(id);
                EntityType<?> type = rl == null ? null : BuiltInRegistries.ENTITY_TYPE.get(rl);
                SpawnEggItem egg = type == null ? null : SpawnEggItem.byId(type);
                // Entity types without a spawn egg, and ids that do not parse, get the plain egg
                // icon.
                if (egg != null) return new ItemStack(egg);
            } catch (Exception ignored) {
                // Unknown or unusual entity types fall back to the egg icon below.
            }
            return new ItemStack(Items.EGG);
        });
    }

    private static boolean following(String key) {
        // Missing keys count as following, the same default the server uses for a new summon.
        return FOLLOW.getOrDefault(key, Boolean.TRUE);
    }

    private static int stance(String key) {
        return STANCE.getOrDefault(key, 0);
    }

    // ==================== 几何 ====================

    /** 按钮条顶（屏幕 y）。 */
    private static int barY(int by) {
        // The bar sits 2 px above the bottom of the content area.
        return by + LeiLayout.contentBottom() - 2 - BAR_H;
    }

    /** 可视行数（至少 1）：列表框内侧高度 / 行高。 */
    private static int visRows(int by) {
        int innerTop = by + LIST_TOP + 2;
        int innerBottom = barY(by) - 2 - 2;
        // For a content bottom of 200, the inner height is 200 - 44 = 156, giving 156 / 18 = 8
        // rows.
        return Math.max(1, (innerBottom - innerTop) / ROW_H);
    }

    private static int buttonX(int x0, int cw, int b) {
        // With cw = 103 each segment is 20, so the buttons start at 0, 20, 40, 60 and 80.
        return x0 + b * (cw / BTN_COUNT);
    }

    /** 等分，末键吃掉余数。 */
    private static int buttonW(int cw, int b) {
        int seg = cw / BTN_COUNT;
        // With cw = 103 the last button is 103 - 80 = 23 wide, so the bar fills the full width.
        return b == BTN_COUNT - 1 ? cw - seg * (BTN_COUNT - 1) : seg;
    }

    // ==================== 点击 / 滚轮 ====================

    private static boolean pageClicked(double mx, double my, int button, int bx, int by) {
        if (!isActive()) return false;
        // Clicks inside the page are always consumed, so they never reach views underneath.
        if (button != 0) return true;
        int x0 = bx + 6 + 1;
        int cw = LeiLayout.contentWidth() - 2;
        int y = barY(by);
        // Any left click in the bar is consumed, whether or not it lands on a button.
        if (my >= y && my < y + BAR_H && mx >= x0 && mx < x0 + cw) {
            for (int b = 0; b < BTN_COUNT; b++) {
                int bx0 = buttonX(x0, cw, b);
                if (mx >= bx0 && mx < bx0 + buttonW(cw, b)) {
                    runButton(b);
                    break;
                }
            }
            return true;
        }
        int innerTop = by + LIST_TOP + 2;
        if (mx >= x0 + 1 && mx < x0 + cw - 1 && my >= innerTop) {
            // my is at least innerTop here, so r is never negative; clicks below the last visible
            // row fail the next check and change nothing.
            int r = (int) ((my - innerTop) / ROW_H);
            if (r < visRows(by)) {
                int idx = scroll + r;
                // A click on a row outside the list clears the selection.
                selectedIndex = idx < ENTRIES.size() ? idx : -1;
            }
        }
        return true;
    }

    private static void runButton(int b) {
        int sel = selectedIndex;
        boolean summonedSel = sel >= 0 && SUMMONED.contains(sel);
        // Re-checks the enable rule and the bounds, because clicks can arrive for a selection the
        // render did not show as enabled.
        if (!buttonEnabled(b, sel, summonedSel) || sel >= ENTRIES.size()) return;
        String key = ENTRIES.get(sel).key();
        switch (b) {
            case BTN_RELEASE -> {
                // Armed by key; LeiGuiEvents sends the release on the next right click on a block.
                pendingReleaseKey = key;
                LeiHints.show("gui.lazy_enough_items.cloud.capture.release_hint");
            }
            case BTN_SUMMON -> {
                // Commands carry the list index, which matches the server's order.
                if (summonedSel) CapturePackets.requestRecall(sel);
                else CapturePackets.requestSummon(sel);
            }
            case BTN_FOLLOW -> {
                // The server does not echo follow state, so the local value is flipped first and
                // then sent.
                boolean next = !following(key);
                FOLLOW.put(key, next);
                CapturePackets.sendPetFollow(sel, next);
            }
            case BTN_STANCE -> {
                // Stance cycles 0 → 1 → 2 → 0.
                int next = (stance(key) + 1) % 3;
                STANCE.put(key, next);
                CapturePackets.sendPetStance(sel, next);
            }
            default -> {
                // Deleting the entry that holds an armed release cancels that release, so a later
                // right click does not act on it.
                if (key.equals(pendingReleaseKey)) pendingReleaseKey = null;
                CapturePackets.requestDelete(sel);
            }
        }
    }

    private static Boolean pageScrolled(double deltaY, boolean ctrl) {
        if (!isActive() || deltaY == 0) return false;
        // The bound is re-clamped on the next render, where the visible row count is known.
        scroll = Math.max(0, Math.min(Math.max(0, ENTRIES.size() - 1), scroll - (int) Math.signum(deltaY)));
        return true;
    }
}

/*
 * Key-binding page shown in the hub content area. It lists every mapping in the game options under
 * category headers and lets the player record, clear or reset a binding. rows() rebuilds the flat
 * list for every frame and every click, while render, mouseClicked and applyRebind share the
 * static scroll and rebindTarget. render publishes the list's scroll limit, which the later clamps
 * in rowAt and scrolling rely on. Each binding change goes through bind, which refreshes the key
 * lookup and saves both the vanilla options and LeiKeybindsStore. close and closeSilently clear
 * the same state; only close also saves the panel state.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.state.LeiKeybindsStore;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

import org.lwjgl.glfw.GLFW;

/**
 * 「按键设置」页：显示在首页搜索框下方的内容区。
 * <ul>
 * <li><b>列表</b>：{@code options.keyMappings} 全部按键，按分类分组（组头为分类名），每行左为按键名、右为当前绑定；
 *     与其它映射冲突的绑定标红，未绑定的显示为灰色。</li>
 * <li><b>改键</b>：左键点一行进入录制（{@link #rebindTarget}），下一次按键由 {@code LeiGuiEvents} 交给
 *     {@link #applyRebind}；Esc 解除绑定；再点同一行或点空白处取消录制。右键点一行恢复默认键。</li>
 * <li><b>保存</b>：改动写入原版 options.txt，并经 {@link LeiKeybindsStore#save} 持久化，登录时由其重新套用。</li>
 * </ul>
 */
public final class LeiKeysView {
    private LeiKeysView() {
    }

    // ── 状态 ──

    /** 按键页是否显示在首页内容区。 */
    public static boolean active = false;
    /** 正在录制新按键的映射；null = 未在录制。 */
    public static KeyMapping rebindTarget = null;
    /** 列表滚动（行）。 */
    private static int scroll = 0;

    public static void open() {
        // Help documents render before this page in the hub, so they are closed first; that also
        // runs closeSilently, which is why active is set only afterwards.
        LeiSearch.closeTemplates();
        // The page lives in the hub content area: any pushed view (for example the config view
        // whose keys card opened it) is left and the hub layout is restored so it can show.
        if (!LeiViewStack.is(LeiView.HUB)) {
            // Leaves any pushed view and returns to the hub, so that the hub content area this
            // page draws into is on screen.
            LeiViewStack.popToHub();
        }
        // The search layout is also restored when another hub tab or the favourites manager is
        // showing.
        if (!LeiPanel.isHubTab() || LeiFavManageView.showing()) {
            LeiPanel.resetToSearchLayout();
        }
        // Set only now, after closeTemplates has run closeSilently, so that call cannot turn the
        // page off again.
        active = true;
        rebindTarget = null;
        scroll = 0;
    }

    /** 返回 / Esc 离开本页：取消录制并保存面板状态。 */
    public static void close() {
        // Clears the state first, so the saved panel state already has the page closed.
        closeSilently();
        LeiPanelService.saveState();
    }

    /** 切到别的页面时静默收起：不保存、不做其它动作。 */
    public static void closeSilently() {
        active = false;
        rebindTarget = null;
        scroll = 0;
    }

    // ── 条目 ──

    /** 列表行：key 为 null 时是分类组头。 */
    private record Row(String category, KeyMapping key) {
        boolean header() {
            return key == null;
        }
    }

    /** 全部按键按分类分组，组序与组内顺序沿用 {@code options.keyMappings}。 */
    private static List<Row> rows() {
        Minecraft mc = Minecraft.getInstance();
        Map<String, List<KeyMapping>> groups = new LinkedHashMap<>();
        if (mc.options != null && mc.options.keyMappings != null) {
            for (KeyMapping km : mc.options.keyMappings) {
                if (km != null) {
                    // The LinkedHashMap keeps the order in which categories are first seen.
                    // Example: A(cat1), B(cat2), C(cat1) gives cat1: A, C, then cat2: B.
                    groups.computeIfAbsent(km.getCategory(), c -> new ArrayList<>()).add(km);
                }
            }
        }
        List<Row> out = new ArrayList<>();
        for (Map.Entry<String, List<KeyMapping>> e : groups.entrySet()) {
            // A header row goes before each group, so the row count is the number of mappings plus
            // the number of categories.
            out.add(new Row(e.getKey(), null));
            for (KeyMapping km : e.getValue()) {
                out.add(new Row(e.getKey(), km));
            }
        }
        return out;
    }

    /** 与 km 绑定在同一个键上的其它映射（km 未绑定时为空）。 */
    private static List<KeyMapping> conflictsOf(KeyMapping km) {
        List<KeyMapping> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        // An unbound mapping returns early, so unbound mappings are never shown as conflicting.
        if (km.isUnbound() || mc.options == null || mc.options.keyMappings == null) {
            return out;
        }
        for (KeyMapping other : mc.options.keyMappings) {
            // The mapping itself is skipped by identity; same() compares the keys the two mappings
            // are bound to.
            if (other != null && other != km && km.same(other)) {
                out.add(other);
            }
        }
        return out;
    }

    /**
     * 按键所属模组：按键名与分类名中第一个已加载的模组 id（如 {@code key.jei.toggleOverlay}、
     * {@code key.categories.lazy_enough_items}）；都不是模组时算原版。
     */
    public static String modIdOf(KeyMapping km) {
        if (km == null) {
            return "minecraft";
        }
        ModList mods = ModList.get();
        // The key name is searched before the category, so a loaded mod id in the name wins.
        for (String source : new String[] { km.getName(), km.getCategory() }) {
            if (source == null || mods == null) {
                continue;
            }
            for (String seg : source.split("\\.")) {
                // Example: "key.jei.toggleOverlay" splits into key, jei, toggleOverlay. "key" is
                // skipped, so "jei" is returned if a mod with that id is loaded. A null mod list
                // skips both sources and gives "minecraft".
                if (!seg.isEmpty() && !"key".equals(seg) && !"categories".equals(seg) && !"minecraft".equals(seg)
                        && mods.isLoaded(seg)) {
                    return seg;
                }
            }
        }
        return "minecraft";
    }

    // ── 改键 ──

    /** 录制中的按键落定：Esc 解除绑定，其它键直接绑定。 */
    public static void applyRebind(int glfwKeyCode) {
        KeyMapping km = rebindTarget;
        // Cleared before binding, so a further key event is not treated as recording.
        rebindTarget = null;
        if (km == null) {
            return;
        }
        // Esc becomes InputConstants.UNKNOWN, which leaves the mapping unbound. Every other code
        // becomes a keyboard keysym.
        bind(km, glfwKeyCode == GLFW.GLFW_KEY_ESCAPE ? InputConstants.UNKNOWN
                : InputConstants.Type.KEYSYM.getOrCreate(glfwKeyCode));
    }

    private static void bind(KeyMapping km, InputConstants.Key key) {
        km.setKey(key);
        // Rebuilds the key-to-mapping lookup so the new key works at once. The options are then
        // written before the mod's own store.
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
        LeiKeybindsStore.save();
    }

    // ── 布局 ──

    private static final int TITLE_H = 14;
    /**
     * Height of one list row in screen pixels; the header and key rows share it.
     */
    private static final int ROW_H = 9;
    private static final int PAD = 3;
    private static final int TEXT_INSET = 5;
    /** 按键行名称相对组头的缩进。 */
    private static final int NAME_INDENT = 3;
    /** 名称与绑定之间的最小间隙。 */
    private static final int NAME_KEY_GAP = 4;
    /** 绑定列最多占列表宽度的比例。 */
    private static final float KEY_COL_RATIO = 0.4F;
    /**
     * Nominal text scale. render snaps it with snappedScale before measuring.
     */
    private static final float TEXT_SCALE = LeiLayout.TEXT_BODY;

    private static int left(int bx) {
        return bx + LeiLayout.entryRowLeft();
    }

    private static int right(int bx) {
        return bx + LeiLayout.takeOverRight();
    }

    private static int top(int by) {
        return by + LeiLayout.entryRowY();
    }

    private static int bottom(int by) {
        return by + LeiLayout.contentBottom();
    }

    /** 列表框顶（标题带下方）。 */
    private static int listTop(int by) {
        // The list frame starts below the 14-pixel title band plus the shared component gap.
        return top(by) + TITLE_H + LeiLayout.COMPONENT_GAP;
    }

    private static int rowsTop(int by) {
        return listTop(by) + PAD;
    }

    private static int visibleRows(int by) {
        // Example: a bottom of 200 and a rowsTop of 50 give (200 - 3 - 50) / 9 = 16 rows. There is
        // always at least one row.
        return Math.max(1, (bottom(by) - PAD - rowsTop(by)) / ROW_H);
    }

    /** 光标所在行（含组头）；不在任何可见行上时为 null。 */
    private static Row rowAt(double mx, double my, int bx, int by, List<Row> rows) {
        // The 1-pixel frame on each side does not count as part of any row.
        if (mx < left(bx) + 1 || mx >= right(bx) - 1) {
            return null;
        }
        int vis = visibleRows(by);
        // Clamps against the limit published by the last render, so a click after the list shrinks
        // still maps to a real row.
        int s = LeiLayout.clampScroll(LeiLayout.SCROLL_KEYS_LIST, scroll);
        double rel = my - rowsTop(by);
        if (rel < 0) {
            return null;
        }
        // Example: a cursor 20 pixels below rowsTop falls in visible row 2, because 20 / 9
        // truncates to 2.
        int i = (int) (rel / ROW_H);
        if (i >= vis || s + i >= rows.size()) {
            return null;
        }
        return rows.get(s + i);
    }

    // ── 渲染 ──

    public static void render(GuiGraphics g, Minecraft mc, int bx, int by, int mouseX, int mouseY) {
        // Everything is positioned from the panel origin (bx, by) through the LeiLayout offsets.
        int l = left(bx);
        int r = right(bx);
        LeiRenderUtil.renderZoneTitle(g, mc, l, top(by), r - l, Component.translatable("gui.lazy_enough_items.keys.title"));

        int lt = listTop(by);
        int lb = bottom(by);
        // The background is inset 1 pixel so the white frame drawn next stays visible around it.
        LeiRenderUtil.drawAreaBg(g, l + 1, lt + 1, r - l - 2, lb - lt - 2);
        LeiRenderUtil.drawFrame(g, l, lt, r - l, lb - lt, LeiLayout.COLOR_WHITE);

        List<Row> rows = rows();
        if (rows.isEmpty()) {
            LeiRenderUtil.renderEmptyHint(g, mc, mouseX, mouseY, l, lt, r, lb,
                    Component.translatable("gui.lazy_enough_items.keys.empty"));
            return;
        }
        int vis = visibleRows(by);
        // Example: 60 rows with 16 visible give a maximum of 44. The limit is published before
        // clamping, so a shorter list pulls a stale scroll back.
        int maxScroll = Math.max(0, rows.size() - vis);
        LeiLayout.publishScrollMax(LeiLayout.SCROLL_KEYS_LIST, maxScroll);
        scroll = LeiLayout.clampScroll(LeiLayout.SCROLL_KEYS_LIST, scroll);

        float s = LeiRenderUtil.snappedScale(TEXT_SCALE);
        int textH = Math.round(LeiLayout.FONT_LINE_HEIGHT * s);
        // Centres the scaled text line vertically within the 9-pixel row.
        int textDy = (ROW_H - textH) / 2;
        // The binding column can take at most 40% of the width, for example 80 of 200 pixels.
        int keyColW = Math.round((r - l) * KEY_COL_RATIO);
        Row hovered = null;
        for (int i = scroll; i < Math.min(rows.size(), scroll + vis); i++) {
            Row row = rows.get(i);
            int y = rowsTop(by) + (i - scroll) * ROW_H;
            if (row.header()) {
                Component head = Component.translatable(row.category());
                // Budgets are divided by the scale because clipStyled measures unscaled font
                // width. They never go below 8.
                int budget = Math.max(8, Math.round((r - l - TEXT_INSET * 2) / s));
                LeiRenderUtil.drawScaledText(g, mc, Component.literal(LeiRenderUtil.clipStyled(mc,
                        LeiRenderUtil.globalBold(LeiRenderUtil.framedTitle(head)), budget)),
                        l + TEXT_INSET, y + textDy, LeiLayout.COLOR_ACCENT_TEXT, TEXT_SCALE);
                // Header rows skip the hover check, so hovered never holds a header and the
                // tooltip is shown only for key rows.
                continue;
            }
            KeyMapping km = row.key();
            boolean waiting = km == rebindTarget;
            boolean hover = mouseX >= l + 1 && mouseX < r - 1 && mouseY >= y && mouseY < y + ROW_H;
            // The recording highlight takes priority over the hover highlight.
            if (waiting) {
                g.fill(l + 1, y, r - 1, y + ROW_H, LeiLayout.COLOR_SELECTED);
            } else if (hover) {
                g.fill(l + 1, y, r - 1, y + ROW_H, LeiLayout.COLOR_HOVER);
            }
            if (hover) {
                hovered = row;
            }
            // 右列：当前绑定（录制中显示提示）
            Component keyText = waiting ? Component.translatable("gui.lazy_enough_items.keys.waiting")
                    : km.getTranslatedKeyMessage();
            // Colour priority: recording, then conflict, then unbound, then default; a custom,
            // non-conflicting binding gets the accent colour.
            int keyColor = waiting ? LeiLayout.COLOR_ACCENT_TEXT
                    : !conflictsOf(km).isEmpty() ? LeiLayout.COLOR_DANGER
                    : km.isUnbound() ? LeiLayout.COLOR_HINT
                    : km.isDefault() ? LeiLayout.COLOR_TEXT_SECONDARY : LeiLayout.COLOR_ACCENT_TEXT;
            String keyClip = LeiRenderUtil.clipStyled(mc, LeiRenderUtil.globalBold(keyText),
                    Math.max(8, Math.round(keyColW / s)));
            Component keyShown = Component.literal(keyClip);
            int kw = Math.round(mc.font.width(LeiRenderUtil.globalBold(keyShown)) * s);
            // The binding is right-aligned: its bold width is measured and scaled, then placed
            // TEXT_INSET pixels from the right edge.
            int kx = r - TEXT_INSET - kw;
            LeiRenderUtil.drawScaledText(g, mc, keyShown, kx, y + textDy, keyColor, TEXT_SCALE);
            // 左列：按键名，裁到绑定之前
            int nx = l + TEXT_INSET + NAME_INDENT;
            // The name is clipped to end NAME_KEY_GAP pixels before the binding starts, so a long
            // name never overlaps it.
            int nameBudget = Math.max(8, Math.round((kx - NAME_KEY_GAP - nx) / s));
            String name = LeiRenderUtil.clipStyled(mc,
                    LeiRenderUtil.globalBold(Component.translatable(km.getName())), nameBudget);
            LeiRenderUtil.drawScaledText(g, mc, Component.literal(name), nx, y + textDy,
                    waiting ? LeiLayout.COLOR_ACCENT_TEXT : LeiLayout.COLOR_TEXT, TEXT_SCALE);
        }

        // The scroll hint is shown only when no key row is hovered and the list can actually
        // scroll.
        if (hovered != null) {
            LeiRenderUtil.renderTooltip(g, mc, tipOf(hovered.key()), mouseX, mouseY);
        } else if (maxScroll > 0) {
            LeiRenderUtil.renderScrollHint(g, mc, l, lt, r - l, lb - lt, mouseX, mouseY,
                    "gui.lazy_enough_items.lei.list_scroll_tip");
        }
    }

    /** 行浮窗：名称、绑定、所属模组、冲突、操作说明。 */
    private static List<Component> tipOf(KeyMapping km) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable(km.getName()));
        lines.add(km.getTranslatedKeyMessage().copy().withColor(LeiLayout.COLOR_ACCENT_TEXT));
        lines.add(Component.translatable("gui.lazy_enough_items.keys.mod",
                LeiItemSource.modDisplayName(modIdOf(km))).withColor(LeiLayout.COLOR_HINT));
        List<KeyMapping> conflicts = conflictsOf(km);
        if (!conflicts.isEmpty()) {
            List<String> names = new ArrayList<>(conflicts.size());
            for (KeyMapping other : conflicts) {
                names.add(Component.translatable(other.getName()).getString());
            }
            lines.add(Component.translatable("gui.lazy_enough_items.keys.conflict", String.join(", ", names))
                    .withColor(LeiLayout.COLOR_DANGER));
        }
        if (km == rebindTarget) {
            lines.add(Component.translatable("gui.lazy_enough_items.keys.waiting_tip")
                    .withColor(LeiLayout.COLOR_TEXT_SECONDARY));
        } else {
            lines.add(Component.translatable("gui.lazy_enough_items.keys.click_tip")
                    .withColor(LeiLayout.COLOR_TEXT_SECONDARY));
            // The reset hint is shown only for a changed binding when the row is not recording.
            if (!km.isDefault()) {
                lines.add(Component.translatable("gui.lazy_enough_items.keys.reset_tip",
                        km.getDefaultKey().getDisplayName()).withColor(LeiLayout.COLOR_TEXT_SECONDARY));
            }
        }
        return lines;
    }

    // ── 交互 ──

    /**
     * 左键点按键行 = 开始录制（再点同一行取消）；右键 = 恢复默认键；点组头或空白处取消录制。
     * 页面矩形内的点击一律吞掉。
     */
    public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        if (!active) {
            return false;
        }
        // A click outside the page rectangle is left for other handlers. Every click inside it is
        // consumed.
        if (mx < left(bx) || mx >= right(bx) || my < top(by) || my >= bottom(by)) {
            return false;
        }
        // Clicks on the title band above the list count as empty space, like headers and gaps, and
        // cancel recording.
        Row hit = my >= listTop(by) ? rowAt(mx, my, bx, by, rows()) : null;
        if (hit == null || hit.header()) {
            rebindTarget = null;
            return true;
        }
        KeyMapping km = hit.key();
        if (button == 0) {
            // Clicking the row that is already recording cancels it. Clicking another row moves
            // recording to that row.
            rebindTarget = rebindTarget == km ? null : km;
        } else if (button == 1) {
            rebindTarget = null;
            // A right click resets the binding to its default and saves it through the same path
            // as a recorded key.
            bind(km, km.getDefaultKey());
        }
        return true;
    }

    /** 滚轮：本页显示时按行滚动列表并消费。 */
    public static boolean mouseScrolled(double deltaY) {
        if (!active) {
            return false;
        }
        // scrollStep works out the new row offset from the wheel delta; while the page is active
        // the event is always consumed.
        scroll = LeiLayout.scrollStep(LeiLayout.SCROLL_KEYS_LIST, scroll, deltaY);
        return true;
    }
}

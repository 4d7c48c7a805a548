/*
 * Client-side tank page with three sections: fluids, FE energy and XP, each folding on its own.
 * All state is static and shared by the page: the toggles in open, the fluids/energy/xp values
 * written by applySnapshot, the scroll index and the hold-to-repeat fields. register wires
 * renderPage, pageClicked and pageScrolled into the view registry, and open requests a snapshot
 * before pushing the view. Clicks on a section body send carried-item or XP packets, and
 * clientTick resends a held fluid or FE click until the mouse button is released. Number text and
 * fluid names are cached so that each frame does not reformat or look them up again.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.client.panel.LeiHints;
import com.brirotra.dondong.client.panel.LeiLang;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiRequestThrottle;
import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewRegistry;
import com.brirotra.dondong.client.panel.LeiViewStack;
import com.brirotra.dondong.client.state.LeiServerState;
import com.brirotra.dondong.common.cloud.CloudData;
import com.brirotra.dondong.common.cloud.TankPackets;
import com.brirotra.dondong.common.cloud.TankXp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;

import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

/**
 * 三区罐视图：流体 / FE / XP 三段**各自**折叠，默认全开；流体段占去其余段后的剩余高度并可滚动，
 * 能量/经验段各一行，竖向居中。
 *
 * <p>流体名按 fluidId 缓存（换语言清空）；mB/FE/XP 数字文本走小型环形缓存。
 */
public final class LeiTankView {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private LeiTankView() {}

    /**
     * Indexed by section (0 fluid, 1 energy, 2 XP), the same index used by open and by the
     * three-pass loops; TITLE_TIPS keeps the same order.
     */
    private static final String[] TITLE_KEYS = { "gui.lazy_enough_items.tank.fluid",
            "gui.lazy_enough_items.tank.energy", "gui.lazy_enough_items.tank.xp" };
    private static final String[] TITLE_TIPS = { "gui.lazy_enough_items.tank.tip_fill_row",
            "gui.lazy_enough_items.tank.tip_store_withdraw", "gui.lazy_enough_items.tank.tip_xp" };
    /**
     * 第 sec 段标题头相对面板顶的 Y：累加前面各段的标题(16)，展开的段再加其内容高(contentH)+间距(2)。
     * 用累积量（非 sec×常量），使段高不等时各段仍各自对齐。
     */
    private static int titleY(int sec) {
        // The first header sits 6 px below the panel top. With every section open, titleY(2) = 6 +
        // 16 + contentH(0) + 2 + 16 + 26 + 2.
        int y = 6;
        for (int i = 0; i < sec; i++) {
            y += 16;
            // contentH(i) for i > 0 is a constant, so calling it here cannot recurse back into
            // titleY.
            if (open[i]) y += contentH(i) + 2;
        }
        return y;
    }
    /** 各段展开内容高度：能量/经验固定一行；流体占去其后展开段及各标题后的剩余（至少 40），层带自滚。 */
    private static final int ZT_H = 14;
    private static final int BASE_TEXT_H = 9;
    private static final int VALUE_AREA_H = 26;
    /**
     * With everything open and a contentBottom() of 200, reserved = 48 + 28 + 28 = 104, so the
     * fluid section gets max(40, 200 - 6 - 104) = 90 px.
     */
    private static int contentH(int sec) {
        if (sec != 0) return VALUE_AREA_H;
        // 48 is three 16 px header slots. Collapsed value sections add nothing here, so their
        // space goes to the fluid section.
        int reserved = 48;   // 三段标题头
        for (int i = 1; i < 3; i++) {
            if (open[i]) reserved += contentH(i) + 2;
        }
        // The 40 px floor keeps at least a couple of fluid rows even when the panel is short.
        return Math.max(40, LeiLayout.contentBottom() - 6 - reserved);
    }
    /**
     * The 16 px added here matches the 16 px per header in titleY. The 2 px gap after each open
     * body in titleY puts the next header just below contentBottom.
     */
    private static int contentTop(int sec) { return titleY(sec) + 14 + 2; }   // 标题条(14)下留间距(2)进内容区
    private static int contentBottom(int sec) { return contentTop(sec) + contentH(sec); }
    /**
     * 各段独立折叠开关，默认全开；点段头切换自己。折叠后该段不渲染、吃不到点击，
     * 剩余内容区多分给流体段。
     */
    private static final boolean[] open = { true, true, true };
    /** 原版三种流体与兜底空桶的图标。 */
    private static final ItemStack FLUID_ICON_WATER   = new ItemStack(Items.WATER_BUCKET);
    private static final ItemStack FLUID_ICON_LAVA    = new ItemStack(Items.LAVA_BUCKET);
    private static final ItemStack FLUID_ICON_MILK    = new ItemStack(Items.MILK_BUCKET);
    private static final ItemStack FLUID_ICON_BUCKET  = new ItemStack(Items.BUCKET);
    /** 按 fluidId 缓存名（换语言清空）。 */
    private static final Map<String, String> FLUID_NAMES = new HashMap<>();
    /** FLUID_NAMES 对应的语言，变了就清空缓存。 */
    private static String fluidNameLang = "";

    /** 层带：竖色条宽。 */
    private static final int ACCENT_W = 3;
    /**
     * These offsets are measured from the row's left edge rx, and fluid rows and value rows share
     * them.
     */
    private static final int ICON_X = 7;
    private static final int NAME_X = 22;   // 图标让出 色条+间距+图标；名/条统一从此起算，否则叠字
    private static final int ROW_INSET = 3;
    private static final int MICRO_STEP = 2;
    private static final int AMOUNT_RIGHT_INSET = 6;

    /**
     * applySnapshot syncs this list in place, while clearSession swaps in a fresh list.
     */
    private static List<CloudData.TankFluid> fluids = new ArrayList<>();
    /** 流体层滚动下标（首可见行）。 */
    private static int fluidScroll = 0;
    /** 快照请求节流。 */
    private static final LeiRequestThrottle THROTTLE = new LeiRequestThrottle();

    /** UI 端格式化成 k/M FE。 */
    private static long energy = 0;
    /**
     * Total experience points. xpLabel converts them to a level through TankXp.
     */
    private static long xp = 0;

    /** 注册本页的渲染/点击/滚轮/退出回调。 */
    public static void register() {
        // Escape is routed to the registry's pop handler, which leaves this page like the other
        // stacked views.
        LeiViewRegistry.register(LeiView.TANK,
                LeiViewRegistry.ILeiView.of(LeiTankView::renderPage, LeiTankView::pageClicked,
                LeiTankView::pageScrolled, LeiViewRegistry::popEscape));
    }

    /** 入口：请求快照 + 进页。 */
    public static void open() {
        // Without the mod on the server a snapshot could never arrive, so the page shows a hint
        // and is not opened.
        if (!LeiServerState.serverHasLei()) {
            LeiHints.show("gui.lazy_enough_items.storage.server_missing");
            return;
        }
        // The scroll resets on each entry, and the request is recorded with the throttle before it
        // is sent, ahead of the frames that call THROTTLE.fire.
        fluidScroll = 0;
        THROTTLE.markRequested();
        TankPackets.requestTank();
        LeiViewStack.push(LeiView.TANK);
    }

    /**
     * Clears the tank data only. Section toggles and any running hold-repeat are left as they are.
     */
    public static void clearSession() { fluids = new ArrayList<>(); energy = 0; xp = 0; fluidScroll = 0; }
    public static boolean isActive() { return LeiViewStack.is(LeiView.TANK); }

    /** 快照入账：流体列表原地同步，能量/经验直接覆盖；空快照清零。 */
    public static void applySnapshot(CloudData.TankSnapshot snap) {
        // A null snapshot passes null to the list sync and zeroes energy and XP.
        LeiRules.applyListInto(fluids, snap == null ? null : snap.fluids());
        energy = snap == null ? 0L : snap.energy();
        xp = snap == null ? 0L : snap.xp();
        // An empty list resets the scroll here. A shorter, non-empty list is clamped on the next
        // render.
        if (fluids.isEmpty()) fluidScroll = 0;
    }

    /** 用服务端回传的结果覆盖原版光标上的物品，以服务端为准。 */
    public static void applyCarried(ItemStack carried) {
        Minecraft mc = Minecraft.getInstance();
        // With no player there is no menu whose carried stack could be replaced, so the result is
        // dropped.
        if (mc.player != null) mc.player.containerMenu.setCarried(carried == null ? ItemStack.EMPTY : carried);
    }

    private static void renderPage(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my) {
        if (!isActive()) return;
        // A snapshot request is handed to the throttle on every frame the page is drawn.
        THROTTLE.fire(TankPackets::requestTank);
        // Section left edge and width. pageClicked recomputes the same values, so hit tests line
        // up with the drawing.
        int zx = bx + 6 + 1;
        int zw = LeiLayout.contentWidth() - 2;
        // The frame's right edge is fixed at bx + 140 and does not depend on zw.
        final int zoneRight = bx + 141 - 1;   // 三段共用的右缘
        for (int sec = 0; sec < 3; sec++) {
            // Headers are drawn for collapsed sections too, so they can be clicked open again.
            int zy = by + titleY(sec);
            renderZoneHeader(g, mc, zx, zw, zy, sec, mx, my);
            if (!open[sec]) continue;   // 折叠段只剩标题头
            final int zTop = by + contentTop(sec);
            final int zBot = by + contentBottom(sec);
            drawZoneFrame(g, zx, zoneRight, zTop, zBot);
            // Section 0 draws the scrolling fluid rows. Sections 1 and 2 share renderValueRow,
            // with a red accent for energy and a green one for XP.
            if (sec == 0)      renderLayers(g, mc, bx, by, zx, zw, mx, my, zTop, zBot);
            else if (sec == 1) renderValueRow(g, mc, by, zx, zw, zTop, zBot, 0xFFB85C5C,
                    new ItemStack(Items.REDSTONE), Component.translatable("gui.lazy_enough_items.tank.energy"),
                    formatFe(energy), "gui.lazy_enough_items.tank.tip_store_withdraw", mx, my);
            else               renderValueRow(g, mc, by, zx, zw, zTop, zBot, 0xFF5A9E5A,
                    new ItemStack(Items.EXPERIENCE_BOTTLE), Component.translatable("gui.lazy_enough_items.tank.xp"),
                    xpLabel(), "gui.lazy_enough_items.tank.tip_xp", mx, my);
        }
    }

    /** 每段标题头：{@link LeiRenderUtil#renderZoneTitle} + 悬停描边 + 折叠开关 + 右侧角标。 */
    private static void renderZoneHeader(GuiGraphics g, Minecraft mc, int zx, int zw, int zy, int sec, int mx, int my) {
        LeiRenderUtil.renderZoneTitle(g, mc, zx, zy, zw, Component.translatable(TITLE_KEYS[sec]));
        final boolean hover = mx >= zx && mx < zx + zw && my >= zy && my < zy + ZT_H;
        if (hover) LeiRenderUtil.drawHoverFrame(g, zx + 1, zy + 1, zw - 2, ZT_H - 2);
        // The toggle is drawn from open[sec], so it shows the current fold state.
        LeiRenderUtil.drawZoneToggle(g, zx, zy, ZT_H, open[sec], 0xFF3E82AC);
        // 角标：流体=种类数；FE/XP=当前值
        String badge = switch (sec) {
            case 0 -> Component.translatable("gui.lazy_enough_items.tank.fluid_kinds", fluids.size()).getString();
            case 1 -> formatFe(energy);
            default -> xpLabel();
        };
        // The badge is drawn at 0.45 scale, so its full-size width is scaled the same way for
        // right alignment. A 40 px string takes 18 px and starts at zx + zw - 24.
        int bw = Math.round(mc.font.width(badge) * 0.45f);
        LeiRenderUtil.drawScaledText(g, mc, Component.literal(badge), zx + zw - bw - 6,
                zy + (ZT_H - Math.round(BASE_TEXT_H * 0.45f)) / 2, 0xFF878FA5, 0.45f);
        if (hover) {
            List<Component> tip = new ArrayList<>(2);
            // The first tooltip line names the action a left click would take on this header.
            tip.add(Component.translatable(open[sec]
                    ? "gui.lazy_enough_items.cloud.section_collapse" : "gui.lazy_enough_items.cloud.section_expand"));
            tip.add(Component.translatable(TITLE_TIPS[sec]).withColor(0xFF4C4C60));
            drawNativeTooltip(g, mc, tip, mx, my);
        }
    }

    /** 流体层首行屏幕 Y：不足一页时在框内上下居中；溢出则贴顶滚动。 */
    private static int fluidRowsTop(int zTop, int zBot, int fluidCount) {
        // Rows start 2 px inside the frame. With zTop 100 and zBot 190 the span is 86 px, so 6
        // rows fit. Three fluids (42 px) then start at 102 + 22 = 124, and seven fluids start at
        // 102 and scroll.
        final int lt = zTop + 2, lb = zBot - 2;
        final int visible = Math.max(1, (lb - lt) / ZT_H);
        if (fluidCount > visible) return lt;
        // max(1, count) keeps the block at least one row tall.
        final int blockH = Math.max(1, fluidCount) * ZT_H;
        return lt + Math.max(0, (lb - lt - blockH) / 2);
    }
    /**
     * ① 流体层：每种流体一行，竖色条+图标+名+右对齐量，底部细条按占最大量的比例画长；
     * 行数超出时可用滚轮滚动。
     */
    private static void renderLayers(GuiGraphics g, Minecraft mc, int bx, int by, int zx, int zw, int mx, int my, int zTop, int zBot) {
        final int lTop = zTop + 2;
        final int lBot = zBot - 2;
        if (fluids.isEmpty()) { drawCenteredHint(g, mc, zx, zw, lTop, lBot, "gui.lazy_enough_items.tank.fluid_empty", mx, my); return; }
        // Starting at 1 keeps the ratio below from dividing by zero when every amount is 0.
        long maxMb = 1;
        for (CloudData.TankFluid f : fluids) maxMb = Math.max(maxMb, f.mb());
        final int rx = zx + 2, rw = zw - 4;
        final int visRows = Math.max(1, (lBot - lTop) / ZT_H);
        final int maxScroll = Math.max(0, fluids.size() - visRows);
        fluidScroll = Math.max(0, Math.min(fluidScroll, maxScroll));   // 列表变短时夹回
        final int end = Math.min(fluids.size(), fluidScroll + visRows);   // 只画段体内放得下的行
        // pageClicked uses the same helper to map a click to a row, so both must keep this layout.
        final int row0 = fluidRowsTop(zTop, zBot, fluids.size());
        for (int i = fluidScroll; i < end; i++) {
            final CloudData.TankFluid f = fluids.get(i);
            final int ry = row0 + (i - fluidScroll) * ZT_H;
            final boolean hover = mx >= rx && mx < rx + rw && my >= ry && my < ry + ZT_H;
            // Drawn ZT_H - 1 tall, which leaves a 1 px gap between rows.
            g.fill(rx, ry, rx + ACCENT_W, ry + ZT_H - 1, layerColor(f.fluidId()));
            if (hover) g.fill(rx + ACCENT_W, ry, rx + rw, ry + ZT_H - 1, 0x44ACE9FF);
            final ItemStack icon = fluidIcon(f.fluidId());
            if (!icon.isEmpty()) LeiRenderUtil.renderItemScaled(g, icon, rx + ICON_X, ry + 1, 0.7f);
            Component name = Component.literal(fluidName(f.fluidId()));
            LeiRenderUtil.drawScaledText(g, mc, name, rx + NAME_X, ry + 3, 0xFF413F54, 0.5f);
            Component amt = Component.literal(formatMb(f.mb()));
            // The amount is drawn at half scale, so half its font width right-aligns it 1 px
            // inside the row.
            int aw = Math.round(mc.font.width(amt) * 0.5f);
            LeiRenderUtil.drawScaledText(g, mc, amt, rx + rw - aw - 1, ry + 3, 0xFF413F54, 0.5f);
            final int barY = ry + ZT_H - 3;
            // With rw = 120 the bar can span 96 px. A fluid holding 500 mB when the largest holds
            // 2000 mB gets round(96 * 0.25) = 24 px.
            final int barW = (int) Math.round((rw - NAME_X - 2) * ((double) f.mb() / maxMb));
            // An empty amount rounds to 0 width and no bar is drawn.
            if (barW > 0) g.fill(rx + NAME_X, barY, rx + NAME_X + barW, barY + 1, layerColor(f.fluidId()));
            if (hover) {
                List<Component> tip = new ArrayList<>();
                tip.add(Component.literal(fluidName(f.fluidId())));
                tip.add(Component.literal(formatMb(f.mb())));
                tip.add(Component.translatable("gui.lazy_enough_items.tank.tip_fill_row"));
                drawNativeTooltip(g, mc, tip, mx, my);
            }
        }
    }
    /**
     * ②③ 能量/经验共用的数值行：左色条+图标+名+右对齐值+底部色条，整行在内容区竖向居中。
     */
    private static void renderValueRow(GuiGraphics g, Minecraft mc, int by, int zx, int zw, int zTop, int zBot,
                                       int accent, ItemStack icon, Component label, String value,
                                       String tipKey, int mx, int my) {
        final int aTop = zTop + 2;
        final int aBot = zBot - 2;
        final int rx = zx + 2, rw = zw - 4;
        // The value content area is 26 px, so aBot - aTop = 22 and the 14 px row starts (22 - 14)
        // / 2 = 4 px below aTop.
        final int ry = aTop + Math.max(0, (aBot - aTop - ZT_H) / 2);   // 整行在内容区竖居中
        // The tooltip uses hover over the whole content area. The highlight uses rowHover, over
        // the row only.
        final boolean hover = mx >= zx && mx < zx + zw && my >= aTop && my < aBot;   // 整个内容区都算悬停
        final boolean rowHover = mx >= rx && mx < rx + rw && my >= ry && my < ry + ZT_H;
        g.fill(rx, ry, rx + ACCENT_W, ry + ZT_H - 1, accent);
        if (rowHover) g.fill(rx + ACCENT_W, ry, rx + rw, ry + ZT_H - 1, 0x44ACE9FF);
        if (!icon.isEmpty()) LeiRenderUtil.renderItemScaled(g, icon, rx + ICON_X, ry + 1, 0.7f);
        LeiRenderUtil.drawScaledText(g, mc, label, rx + NAME_X, ry + 3, 0xFF413F54, 0.5f);
        Component v = Component.literal(value);
        int vw = Math.round(mc.font.width(v) * 0.5f);
        LeiRenderUtil.drawScaledText(g, mc, v, rx + rw - vw - 1, ry + 3, 0xFF413F54, 0.5f);
        final int barY = ry + ZT_H - 3;
        // Unlike fluid rows, this bar always spans the full width and shows no ratio.
        g.fill(rx + NAME_X, barY, rx + rw - 2, barY + 1, accent);
        // A null tipKey turns off the tooltip but keeps the hover highlight.
        if (hover && tipKey != null) {
            List<Component> tip = new ArrayList<>();
            tip.add(label);
            tip.add(Component.literal(value));
            tip.add(Component.translatable(tipKey));
            drawNativeTooltip(g, mc, tip, mx, my);
        }
    }

    private static void drawNativeTooltip(GuiGraphics g, Minecraft mc, List<Component> lines, int mx, int my) {
        LeiRenderUtil.renderTooltip(g, mc, lines, mx, my);
    }

    /**
     * 点击分区：段头左键切折叠；流体段体左键发 dir 0，右键对所点行发 dir 1（shift 为 dir 2）；
     * FE 段体左键 dir 0 / 右键 dir 1；XP 段体左右键各发一包并带上 shift。流体/FE 按住会连续重发。
     * 页内点击一律吞掉。
     */
    private static boolean pageClicked(double mx, double my, int btn, int bx, int by) {
        if (!isActive()) return false;
        final int zx = bx + 6 + 1;
        final int zw = LeiLayout.contentWidth() - 2;
        // Shift is read once per click and applies to the fluid row and XP packets.
        final boolean shift = Screen.hasShiftDown();
        for (int sec = 0; sec < 3; sec++) {
            final int zy = by + titleY(sec);
            // Headers are tested before bodies, and a header click is consumed whatever the
            // button, though only the left button folds.
            if (mx >= zx && mx < zx + zw && my >= zy && my < zy + ZT_H) {
                if (btn == 0) open[sec] = !open[sec];   // 仅左键折叠
                return true;
            }
        }
        // Section bodies are hit-tested on Y alone. The X range was effectively settled by the
        // header test only for headers.
        final int fTop = by + contentTop(0), fBot = by + contentBottom(0);
        if (open[0] && my >= fTop && my < fBot) {
            if (btn == 0) {
                // The repeat starts before the first send, so clientTick's first resend comes six
                // ticks after this click.
                startRepeat(0, 0, null, 0);
                TankPackets.sendTankCarried(0, 0, null);
                return true;
            }
            if (btn == 1 && !fluids.isEmpty()) {
                final int rowsTop = fluidRowsTop(fTop, fBot, fluids.size());
                // If rowsTop is 124 and the click is at 153, (29 / 14) truncates to 2, plus the
                // scroll gives the list index. Indexes at or past the list size are ignored.
                final int row = (int) ((my - rowsTop) / ZT_H) + fluidScroll;   // +fluidScroll：换算成列表下标
                if (row >= 0 && row < fluids.size()) {
                    final String fid = fluids.get(row).fluidId();
                    // A shift right-click sends dir 2 once and starts no repeat.
                    if (shift) TankPackets.sendTankCarried(0, 2, fid);
                    else {
                        startRepeat(0, 1, fid, 1);
                        TankPackets.sendTankCarried(0, 1, fid);
                    }
                }
            }
            return true;
        }
        if (open[1] && my >= by + contentTop(1) && my < by + contentBottom(1)) {
            // FE clicks carry no fluid id. The left button sends dir 0 and the right button dir 1,
            // each held-repeated.
            if (btn == 0) { startRepeat(1, 0, null, 0); TankPackets.sendTankCarried(1, 0, null); }
            else if (btn == 1) { startRepeat(1, 1, null, 1); TankPackets.sendTankCarried(1, 1, null); }
            return true;
        }
        if (open[2] && my >= by + contentTop(2) && my < by + contentBottom(2)) {
            // XP clicks send exactly one packet with the shift flag and are never repeated.
            if (btn == 0) TankPackets.sendTankXp(0, shift);
            else if (btn == 1) TankPackets.sendTankXp(1, shift);
            return true;
        }
        // Clicks anywhere else on the page, including in collapsed space, are still consumed.
        return true;
    }

    /** 滚轮滚流体层。不在本页返回 false，否则 TRUE。 */
    private static Boolean pageScrolled(double dy, boolean ctrl) {
        if (!isActive()) return false;
        // Each scroll event moves one row whatever its size, and a positive dy moves toward the
        // top. The lower limit is enforced here; the upper one by renderLayers on the next frame.
        fluidScroll = Math.max(0, fluidScroll - (int) Math.signum(dy));
        return true;
    }

    // ================= 按住连续重发 =================
    /** 重发参数：bar 0=流体 1=FE，dir/fluid 与首次发包相同；repeatBar<0 表示未在重发。 */
    private static int repeatBar = -1, repeatDir = -1;
    private static String repeatFluid = null;
    /** 需保持按住的鼠标键：0=左键，1=右键。 */
    private static int repeatButton = 0;
    /**
     * Ticks left before the next resend. It is counted down only while the button stays held.
     */
    private static int repeatCooldown = 0;

    private static void startRepeat(int bar, int dir, String fluid, int button) {
        repeatBar = bar;
        repeatDir = dir;
        repeatFluid = fluid;
        repeatButton = button;
        // Six ticks before the first resend, then every six ticks while held.
        repeatCooldown = 6;
    }

    /** 每 tick 轮询鼠标物理按键：松手即停；按住则每 6 tick 重发一次。 */
    public static void clientTick(Minecraft mc) {
        // A negative repeatBar means no repeat is running, and this is the only state that skips
        // the GLFW query.
        if (repeatBar < 0) return;
        // 查 GLFW 拿真实按键状态；出错按没按处理（停止重发），不向上抛。
        boolean held;
        try {
            // GLFW reports 1 for a pressed button, so any other value ends the repeat.
            held = GLFW.glfwGetMouseButton(mc.getWindow().getWindow(),
                    repeatButton == 1 ? 1 : 0) == 1;   // GLFW 键码：0=左键、1=右键
        } catch (Throwable t) { LoggerFactory.getLogger("LEI").warn("[LEI] swallowed exception: {}", t.toString()); held = false; }
        // Releasing the button clears repeatBar, so later ticks return at once until the next
        // click.
        if (!held) { repeatBar = -1; return; }
        // Counts 6 down to 0 and sends on the tick that reaches 0, then rearms at 6.
        if (--repeatCooldown > 0) return;
        repeatCooldown = 6;
        TankPackets.sendTankCarried(repeatBar, repeatDir, repeatFluid);
    }


    /** 段框：内部底色 + 外圈描边。 */
    private static void drawZoneFrame(GuiGraphics g, int zx, int zoneRight, int zTop, int zBot) {
        // The background is inset 1 px on every side so the frame border drawn next stays visible.
        LeiRenderUtil.drawAreaBg(g, zx + 1, zTop + 1, zoneRight - zx - 2, zBot - zTop - 2);
        LeiRenderUtil.drawFrame(g, zx, zTop, zoneRight - zx, zBot - zTop, -1);
    }

    /** 空列表提示统一入口。 */
    private static void drawCenteredHint(GuiGraphics g, Minecraft mc, int zx, int zw,
                                          int zTop, int zBot, String key, int mx, int my) {
        LeiRenderUtil.renderEmptyHint(g, mc, mx, my, zx, zTop, zx + zw, zBot, Component.translatable(key));
    }

    // ================= 数字格式化 =================
    /** mB/FE/XP 文本的环形缓存：种类+数值+语言全部相同才命中，满了按游标覆盖最旧槽。 */
    private static final int NUM_CACHE_N = 16;
    /**
     * Parallel arrays: slot i's kind, value, language and text together form one cache entry.
     */
    private static final int[] NUM_KINDS = new int[NUM_CACHE_N];
    private static final long[] NUM_KEYS = new long[NUM_CACHE_N];
    private static final String[] NUM_LANGS = new String[NUM_CACHE_N];
    private static final String[] NUM_TEXTS = new String[NUM_CACHE_N];
    private static int numCursor = 0;
    private static final int NUM_KIND_MB = 0, NUM_KIND_FE = 1, NUM_KIND_XP = 2;

    /**
     * A linear scan over 16 slots. A slot counts only when its text is set and kind, value and
     * language all match.
     */
    private static String cachedNum(int kind, long key, String lang, LongFunction<String> builder) {
        for (int i = 0; i < NUM_CACHE_N; i++) {
            if (NUM_TEXTS[i] != null && NUM_KINDS[i] == kind && NUM_KEYS[i] == key && lang.equals(NUM_LANGS[i])) return NUM_TEXTS[i];
        }
        String text = builder.apply(key);
        // Masking with 15 works because 16 is a power of two: cursor 17 gives slot 1, and the mask
        // still yields 0 to 15 after the int counter wraps negative.
        int slot = (numCursor++) & (NUM_CACHE_N - 1);
        NUM_KINDS[slot] = kind; NUM_KEYS[slot] = key; NUM_LANGS[slot] = lang; NUM_TEXTS[slot] = text;
        return text;
    }

    /** mB → "500 mB" / "1.5 桶"。 */
    private static String formatMb(long mb) { return cachedNum(NUM_KIND_MB, mb, LeiLang.langCode(), LeiTankView::formatMbRaw); }

    private static String formatMbRaw(long mb) {
        // 1500 mB becomes "1.5" buckets, and 250000 mB becomes "250" because values of 100 or more
        // drop the decimal.
        if (mb < 1000) return mb + " mB";
        double bucket = mb / 1000.0;
        String n = bucket >= 100 ? String.format(Locale.ROOT, "%.0f", bucket) : String.format(Locale.ROOT, "%.1f", bucket);
        return n + " " + I18n.get("gui.lazy_enough_items.tank.unit_bucket");   // 单位随语言
    }

    /** FE → "1.2M FE" / "12k FE" / "850 FE"。 */
    private static String formatFe(long fe) { return cachedNum(NUM_KIND_FE, fe, "", LeiTankView::formatFeRaw); }

    private static String formatFeRaw(long fe) {
        if (fe < 1000) return fe + " FE";
        // 12345 FE gives "12.3k FE" and 1234567 FE gives "1.2M FE".
        if (fe < 1_000_000) return trim1(fe / 1000.0) + "k FE";
        return trim1(fe / 1_000_000.0) + "M FE";
    }

    /** >=100 取整，其余 1 位小数。 */
    private static String trim1(double v) {
        return v >= 100 ? String.format(Locale.ROOT, "%.0f", v) : String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * XP → 不足 1 级时显示点数，否则显示等级+本级进度百分比（按 {@link TankXp} 换算）；
     * 总点数 ≥1000 时再追加紧凑总点数。
     */
    private static String xpLabel() { return cachedNum(NUM_KIND_XP, xp, LeiLang.langCode(), LeiTankView::xpLabelRaw); }

    private static String xpLabelRaw(long total) {
        final int lvl = TankXp.levelFromXp(total);
        String base;
        // Below level 1 the label shows the raw point count.
        if (lvl <= 0) {
            base = I18n.get("gui.lazy_enough_items.tank.xp_pt", total);
        } else {
            final long base0 = TankXp.xpToReachLevel(lvl);
            final long cost = TankXp.xpCostAtLevel(lvl);
            // The percentage is progress within the current level. If reaching the level took 100
            // points and the level costs 50, a total of 125 shows 50%.
            final int pct = cost <= 0 ? 0 : (int) Math.round((total - base0) * 100.0 / cost);
            base = I18n.get("gui.lazy_enough_items.tank.xp_lvl", lvl, pct);
        }
        // A middle dot separates the compact total from the level or point text.
        if (total >= 1000) base += " " + '\u00b7' + " " + compactPts(total);
        return base;
    }

    /** 经验点 k/M 紧凑（"1.2k pt"/"3.5M pt"）。 */
    private static String compactPts(long pts) {
        // compactPts is only called for totals of 1000 or more, so it has no plain-number branch.
        if (pts < 1_000_000) return trim1(pts / 1000.0) + "k pt";
        return trim1(pts / 1_000_000.0) + "M pt";
    }

    /** 流体的竖色条颜色：原版水/岩浆/牛奶固定色，其余取流体的客户端着色，无着色给中性灰蓝。 */
    private static int layerColor(String fluidId) {
        return switch (fluidId) {
            case "minecraft:water" -> 0xFF3E82AC;
            case "minecraft:lava" -> 0xFFDAA520;
            case "minecraft:milk" -> 0xFFFFFFFF;
            default -> {
                ResourceLocation rl = ResourceLocation.tryParse(fluidId);
                if (rl != null && BuiltInRegistries.FLUID.containsKey(rl)) {
                    int tint = IClientFluidTypeExtensions
                            .of(BuiltInRegistries.FLUID.get(rl).getFluidType()).getTintColor();
                    // A tint whose alpha byte is 0 is replaced by the same grey-blue used for
                    // unknown fluids.
                    yield (tint >>> 24) == 0 ? 0xFF99A1AC : tint;   // alpha 为 0 视为无着色
                }
                yield 0xFF99A1AC;
            }
        };
    }

    /**
     * 流体图标：该流体对应的桶物品。原版三种走常量；其余按注册表查桶，查不到给空桶。
     */
    private static ItemStack fluidIcon(String fluidId) {
        return switch (fluidId) {
            case "minecraft:water" -> FLUID_ICON_WATER;
            case "minecraft:lava" -> FLUID_ICON_LAVA;
            case "minecraft:milk" -> FLUID_ICON_MILK;
            default -> {
                ResourceLocation rl = ResourceLocation.tryParse(fluidId);
                // An id that does not parse, or names no registered fluid, falls to AIR and then
                // to the plain bucket icon.
                Item bucket = rl != null
                        && BuiltInRegistries.FLUID.containsKey(rl)
                        ? BuiltInRegistries.FLUID.get(rl).getBucket()
                        : Items.AIR;
                // Fluids other than the three constants get a new stack on every call, which means
                // once per visible row each frame.
                yield bucket == Items.AIR
                        ? FLUID_ICON_BUCKET : new ItemStack(bucket);
            }
        };
    }

    /**
     * 流体名：注册表里有则取当前语言的译名，否则退 path；id 无法解析时用原 id。
     * 结果按 fluidId 缓存，换语言时清空。
     */
    private static String fluidName(String fluidId) {
        String lang = LeiLang.langCode();
        // A language change drops every cached name, so translations are looked up again.
        if (!lang.equals(fluidNameLang)) { fluidNameLang = lang; FLUID_NAMES.clear(); }
        final String hit = FLUID_NAMES.get(fluidId);
        if (hit != null) return hit;
        final ResourceLocation rl = ResourceLocation.tryParse(fluidId);
        // The raw id stays as the name only when it cannot be parsed. An unregistered id falls
        // back to its path.
        String name = fluidId;
        if (rl != null) {
            name = BuiltInRegistries.FLUID.containsKey(rl)
                    ? BuiltInRegistries.FLUID.get(rl)
                            .getFluidType().getDescription().getString()
                    : rl.getPath();
        }
        // Fallback names are cached as well, so a fluid registered later keeps its fallback until
        // the language changes.
        FLUID_NAMES.put(fluidId, name);
        return name;
    }
}

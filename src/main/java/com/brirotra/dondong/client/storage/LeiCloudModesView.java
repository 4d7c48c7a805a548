/*
 * Draws the cloud-mode cards and a compact button grid inside a panel, maps mouse positions back
 * to mode indices, and sends clicks to each mode's settings page. Per-session server settings (a
 * bitmask of available modes, the casket switch and page limit, and the magnet radius) live in
 * static fields that applyConfig sets and clearSession resets. isAvailable reads that mask. Each
 * layout has a render method and a hit test that repeat the same geometry, so spacing changes must
 * be made in both. The mode order comes from CloudMode.values(), so a mode's ordinal picks both
 * its mask bit and its icon.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.client.panel.INav;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.state.LeiServerState;
import com.brirotra.dondong.common.cloud.CloudMode;
import com.brirotra.dondong.common.cloud.RulesPackets;
import com.brirotra.dondong.core.config.LeiClientConfigSpec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class LeiCloudModesView {
    private LeiCloudModesView() {}

    /**
     * PITCH is two pixels more than the width W, which leaves a 2 px gap between columns. H and
     * ROW_PITCH are the button height and row step of the compact grid.
     */
    private static final int W = 25, PITCH = 27, H = 10, ROW_PITCH = 12;
    private static final int ROW0_Y = 22;             // 模块区内行0 origin
    /**
     * With five columns, index i goes to column i % 5 and row i / 5. For example, index 7 lands in
     * column 2, row 1.
     */
    private static final int COLS = 5, CENTER_DIV = 2;
    public static final int MODE_GRID_BOTTOM = 44;

    public static boolean magnetCircleShow() {
        // Any RuntimeException from reading the config is treated as the circle being hidden.
        try { return LeiClientConfigSpec.MAGNET_CIRCLE.get(); } catch (RuntimeException e) { return false; }
    }

    /**
     * While the mask is zero, every mode reads as unavailable until applyConfig runs.
     */
    private static int enabledMask = 0, magnetRadius = 0;
    private static boolean casketEnabled = false; private static int casketMaxPages = 50;

    public static void applyConfig(int mask, boolean casketOn, int maxPages, int magnetRad) {
        // The mask is stored as given, and a negative radius is clamped to 0.
        enabledMask = mask; casketEnabled = casketOn; casketMaxPages = maxPages; magnetRadius = Math.max(0, magnetRad);
    }

    public static int magnetRadius() { return magnetRadius; }

    public static void clearSession() {
        // Restores the same values as the field initialisers.
        enabledMask = 0; casketEnabled = false; casketMaxPages = 50; magnetRadius = 0;
    }

    public static void setMagnetCircle(boolean v) {
        // A failed config write or save is ignored. The packet below is still sent when
        // LeiServerState.serverHasLei() is true.
        try { LeiClientConfigSpec.MAGNET_CIRCLE.set(v); LeiClientConfigSpec.SPEC.save(); }
        catch (RuntimeException e) {}
        if (LeiServerState.serverHasLei()) RulesPackets.sendMagnetCircle(v);
    }

    public static boolean isCasketEnabled() { return casketEnabled; }
    public static int casketMaxPages() { return casketMaxPages; }
    public static boolean isAvailable(CloudMode m) {
        // Tests the bit at the mode's ordinal. For example, ordinal 3 checks mask & 0b1000.
        return (enabledMask & (1 << m.ordinal())) != 0;
    }

    /* ---- 模块卡 ---- */
    public static void renderSwitches(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my) {
        // Builds two arrays indexed by ordinal: the on/off state from LeiRules and availability
        // from the session mask.
        CloudMode[] modes = CloudMode.values();
        boolean[] a = new boolean[modes.length];
        boolean[] av = new boolean[modes.length];
        for (int i = 0; i < modes.length; i++) {
            a[i] = LeiRules.modeEnabled(modes[i]);
            av[i] = isAvailable(modes[i]);
        }
        renderModeCards(g, mc, bx, by, mx, my, a, av, ROW0_Y);
    }

    private static void renderModeCards(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my,
                                        boolean[] active, boolean[] avail, int row0Y) {
        CloudMode[] modes = CloudMode.values();
        int x0 = bx + 6 + 1;
        for (int i = 0; i < modes.length; i++) {
            // Cards are 22 px tall and step 24 px per row, unlike the compact grid's 12 px step.
            int x = x0 + (i % COLS) * PITCH, y = by + row0Y + (i / COLS) * 24;
            // A null or too-short avail array treats the mode as available.
            boolean enabled = avail == null || avail.length <= i || avail[i];
            boolean a = enabled && active != null && active.length > i && active[i];
            // The hover highlight is suppressed for unavailable cards, but the tooltip below still
            // uses the raw bounds, so it shows for them too.
            boolean hov = enabled && mx >= x && mx < x + W && my >= y && my < y + 22;
            LeiRenderUtil.renderModuleCard(g, mc, x, y, W, 22, modeIcon(i),
                Component.translatable(modes[i].labelKey()), Component.literal(""), hov, a);
            if (!enabled) g.fill(x, y, x + W, y + 22, 0x33000000);
            if (mx >= x && mx < x + W && my >= y && my < y + 22) {
                List<Component> tip = new ArrayList<>();
                tip.add(Component.translatable(modes[i].labelKey()));
                if (!enabled) tip.add(Component.translatable("gui.lazy_enough_items.cloud.mode_unavailable"));
                else tip.add(Component.translatable(a ? "gui.lazy_enough_items.cloud.mode_on"
                    : "gui.lazy_enough_items.cloud.mode_off"));
                tip.add(Component.translatable(modes[i].descKey()));
                LeiRenderUtil.renderTooltip(g, mc, tip, mx, my);
            }
        }
    }

    /** 坐标命中 → 模式索引（-1=未命中）；同 renderSwitches 同款几何。 */
    private static int hitSwitches(double mx, double my, int bx, int by) {
        // Uses the same geometry as renderModeCards with the fixed ROW0_Y. The first matching
        // index wins, and -1 means no card was hit.
        int n = CloudMode.values().length;
        int x0 = bx + 6 + 1;
        for (int i = 0; i < n; i++) {
            int x = x0 + (i % COLS) * PITCH, y = by + ROW0_Y + (i / COLS) * 24;
            if (mx >= x && mx < x + W && my >= y && my < y + 22) return i;
        }
        return -1;
    }

    private static ItemStack modeIcon(int ord) {
        // Any ordinal above 9 falls back to a barrier icon.
        return switch (ord) { case 0 -> new ItemStack(Items.CHEST);
            case 1 -> new ItemStack(Items.LODESTONE);
            case 2 -> new ItemStack(Items.LAVA_BUCKET);
            case 3 -> new ItemStack(Items.HOPPER);
            case 4 -> new ItemStack(Items.CHEST_MINECART);
            case 5 -> new ItemStack(Items.EXPERIENCE_BOTTLE);
            case 6 -> new ItemStack(Items.SPYGLASS);
            case 7 -> new ItemStack(Items.LEAD);
            case 8 -> new ItemStack(Items.NETHERITE_SWORD);
            case 9 -> new ItemStack(Items.GOLDEN_APPLE);
            default -> new ItemStack(Items.BARRIER); };
    }

    public static void renderGrid(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my, boolean[] active) {
        // A null avail array makes every mode drawable as available.
        renderGrid(g, mc, bx, by, mx, my, active, null);
    }

    public static void renderGrid(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my, boolean[] active, boolean[] avail) {
        renderGrid(g, mc, bx, by, mx, my, active, avail, ROW0_Y);
    }

    public static void renderGrid(GuiGraphics g, Minecraft mc, int bx, int by, int mx, int my, boolean[] active, boolean[] avail, int row0Y) {
        CloudMode[] m = CloudMode.values();
        int maxLabelW = 0;
        for (CloudMode mm : m) maxLabelW = Math.max(maxLabelW, mc.font.width(Component.translatable(mm.labelKey())));
        // Fits the widest translated label into W - 4 = 21 px, clamped to 0.32 to 0.4. A 60 px
        // label gives 21/60 = 0.35, and a 40 px label gives 0.525, which clamps to 0.4. If
        // maxLabelW is 0, the float division yields Infinity, which also clamps to 0.4.
        float scale = Math.max(0.32F, Math.min(0.4F, (float) (W - 4) / (float) maxLabelW));
        for (int i = 0; i < m.length; i++) {
            int x = bx + 6 + 1 + (i % COLS) * PITCH;
            // Buttons are H = 10 px tall on a 12 px row step.
            int y = by + row0Y + (i / COLS) * ROW_PITCH;
            boolean enabled = avail == null || avail.length <= i || avail[i];
            boolean on = active != null && active.length > i && active[i];
            if (!enabled) {
                // An unavailable mode gets a dim fill, 1 px darker lines at top and bottom, and a
                // grey bold label instead of a button.
                g.fill(x, y, x + W, y + H, 0x33000000);
                g.fill(x, y, x + W, y + 1, 0x66000000);
                g.fill(x, y + H - 1, x + W, y + H, 0x66000000);
                Component label = Component.translatable(m[i].labelKey()).withStyle(Style.EMPTY.withBold(true));
                int tw = Math.round(mc.font.width(label) * scale);
                // Centres the scaled label. The vertical offset assumes a 9 px font height, so at
                // scale 0.4 it is round((10 - 3.6) / 2) = 3.
                LeiRenderUtil.drawScaledText(g, mc, label, x + Math.max(0, (W - tw) / 2), y + Math.round((H - 9F * scale) / 2F), 0xFF878FA5, scale);
            } else {
                LeiRenderUtil.renderModuleButton(g, mc, x, y, W, H, Component.translatable(m[i].labelKey()), on, scale, mx, my);
            }
        }
    }
    public static int hitGrid(double mx, double my, int bx, int by) {
        return hitGrid(mx, my, bx, by, ROW0_Y);
    }

    /**
     * Must match renderGrid's geometry for the same row0Y, or clicks land on the wrong mode.
     */
    public static int hitGrid(double mx, double my, int bx, int by, int row0Y) {
        int n = CloudMode.values().length;
        for (int i = 0; i < n; i++) {
            int x = bx + 6 + 1 + (i % COLS) * PITCH;
            int y = by + row0Y + (i / COLS) * ROW_PITCH;
            if (mx >= x && mx < x + W && my >= y && my < y + H) return i;
        }
        return -1;
    }

    /* ---- 输入 ---- */
    /** 鼠标交互：左键=进模式设置页；右键=DESTROY 切防护页。true=已消费。 */
    public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        // A right click acts only on an available DESTROY card. Any other right click is left
        // unconsumed.
        if (button == 1) {
            int j = hitSwitches(mx, my, bx, by);
            if (j >= 0 && CloudMode.values()[j] == CloudMode.DESTROY && isAvailable(CloudMode.DESTROY)) {
                LeiDestroyView.open(); return true;
            }
            return false;
        }
        if (button != 0) return false;
        int i = hitSwitches(mx, my, bx, by);
        if (i >= 0) {
            CloudMode m = CloudMode.values()[i];
            // A left click on an unavailable card is consumed without opening anything, so it does
            // not fall through to elements underneath.
            if (!isAvailable(m)) return true;
            openModePage(m);
            return true;
        }
        return false;
    }

    public static boolean openModePage(CloudMode m) {
        // Returns false for null or unavailable modes. SCAN, TANK and CAPTURE have their own
        // views, and every other mode opens the generic rules page.
        if (m == null || !isAvailable(m)) return false;
        if (m == CloudMode.SCAN) { LeiScanView.open(); return true; }
        if (m == CloudMode.TANK) { LeiTankView.open(); return true; }
        if (m == CloudMode.CAPTURE) { LeiCaptureView.open(); return true; }
        LeiRulesView.openForMode(m);
        return true;
    }

    public static List<INav.NavTarget> modeTargets() {
        List<INav.NavTarget> out = new ArrayList<>();
        CloudMode[] m = CloudMode.values();
        for (int i = 0; i < m.length; i++) {
            // Labels are resolved to plain strings at call time, in the current language. The
            // entries follow ordinal order and use the same icons as the cards.
            out.add(new INav.NavTarget(m[i].key, Component.translatable(m[i].labelKey()).getString(), modeIcon(i)));
        }
        return out;
    }
}

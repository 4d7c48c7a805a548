/*
 * Draws a one-line toolbar of five tools under the book panel and handles clicks on it. render
 * lays out each tool as an item icon plus a scaled label, shrinking labels to fit, and stores each
 * tool's x range in hitX and hitW. mouseClicked reuses those ranges, so clicks only land after a
 * render has run and follow the last frame's layout. Whether a tool works depends on the server
 * running LEI and on debug permission. The clean tool drives a pending session in LeiCleanSession,
 * which clicks on other tools cancel.
 */
package com.brirotra.dondong.client.panel;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class LeiToolbar {

    private static final float LABEL_SCALE = 0.4f;

    public enum Tool {
        FILL("gui.lazy_enough_items.tool.fill", "gui.lazy_enough_items.tool.fill_tip", new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.HOPPER), 0.3f),
        ORGANIZE("gui.lazy_enough_items.tool.organize", "gui.lazy_enough_items.tool.organize_tip", new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.CHEST), 0.3f),
        CLEAN("gui.lazy_enough_items.tool.clean", "gui.lazy_enough_items.tool.clean_tip", new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.LAVA_BUCKET), 0.3f),
        CONFIG("gui.lazy_enough_items.tool.config", "gui.lazy_enough_items.tool.config_tip", new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.WRITABLE_BOOK), 0.3f),
        DEBUG("gui.lazy_enough_items.tool.debug", "gui.lazy_enough_items.tool.debug_tip", new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.COMMAND_BLOCK), 0.3f);

        final String labelKey;
        final String tipKey;
        final net.minecraft.world.item.ItemStack icon;
        final float iconScale;

        Tool(String labelKey, String tipKey, net.minecraft.world.item.ItemStack icon, float iconScale) {
            this.labelKey = labelKey;
            this.tipKey = tipKey;
            this.icon = icon;
            this.iconScale = iconScale;
        }
    }

    /**
     * Indexed by Tool ordinal; a width of 0, as before the first render, means that tool cannot be
     * hit.
     */
    private static final int[] hitX = new int[Tool.values().length];
    private static final int[] hitW = new int[Tool.values().length];
    /**
     * Ordinal of the tool under the mouse in the last render, or -1 for none; it picks the
     * tooltip.
     */
    private static int hoveredIdx = -1;

    private static final int COLOR_LABEL_BRIGHT = 0xFFCFE4F5;
    private static final int COLOR_ACCENT_BRIGHT = 0xFFACE9FF;
    private static final int COLOR_DANGER_BRIGHT = 0xFFFF8866;
    private static final int COLOR_DISABLED = 0xFF878FA5;

    private LeiToolbar() {
    }


    public static boolean serverToolsEnabled() {
        return com.brirotra.dondong.client.state.LeiServerState.serverHasLei();
    }

    /**
     * CONFIG always works, DEBUG also needs debug permission, and the rest need only the server
     * side.
     */
    private static boolean toolEnabled(Tool t) {
        return switch (t) {
            case CONFIG -> true;
            case DEBUG -> serverToolsEnabled()
                    && com.brirotra.dondong.client.debug.LeiDebugMode.canDebug();
            default -> serverToolsEnabled();
        };
    }

    private static String disabledKey(Tool t) {
        if (toolEnabled(t)) return null;
        // If the server side is present, the reason shown is missing permission; otherwise the
        // server is reported as missing.
        return serverToolsEnabled()
                ? "gui.lazy_enough_items.need_admin" : "gui.lazy_enough_items.tool.server_missing";
    }

    private record ItemSeg(net.minecraft.world.item.ItemStack icon, float iconScale, String label, int width) {}

    private static java.util.List<ItemSeg> buildSegs(net.minecraft.client.Minecraft mc, float labelScale) {
        java.util.List<ItemSeg> segs = new java.util.ArrayList<>();
        for (Tool t : Tool.values()) {
            // At scale 0.3 the icon is round(4.8) = 5 px; the extra 1 is a gap before the label.
            int iconSize = Math.max(1, Math.round(16 * t.iconScale));
            String label = net.minecraft.client.resources.language.I18n.get(t.labelKey);
            int w = iconSize + 1 + Math.round(mc.font.width(label) * labelScale);
            segs.add(new ItemSeg(t.icon, t.iconScale, label, w));
        }
        return segs;
    }

    private static boolean toolSelected(Tool t) {
        return switch (t) {
            // Organize and fill act at once and never show as selected.
            case ORGANIZE -> false;
            case CONFIG -> com.brirotra.dondong.client.panel.LeiViewStack.is(
                    com.brirotra.dondong.client.panel.LeiView.CONFIG);
            case CLEAN -> com.brirotra.dondong.client.panel.LeiCleanSession.pending();
            case DEBUG -> com.brirotra.dondong.client.debug.LeiDebugMode.on();
            default -> false;
        };
    }

    private static int selectedColor(Tool t, boolean selected, boolean hovered) {
        if (!selected && !hovered) return COLOR_LABEL_BRIGHT;
        if (t == Tool.CLEAN && com.brirotra.dondong.client.panel.LeiCleanSession.pending()) return COLOR_DANGER_BRIGHT;
        return COLOR_ACCENT_BRIGHT;
    }

    public static void render(GuiGraphics graphics, net.minecraft.client.Minecraft mc, int bx, int by,
                              int mouseX, int mouseY) {
        float want = 0.4f;
        // Margins leave (bx + 135) - (bx + 12) = 123 px of usable width.
        int left = bx + 6 + 6;
        int right = bx + 141 - 6;
        int y = by + LeiLayout.bookH() + 3;
        int usable = right - left;

        java.util.List<ItemSeg> segs = buildSegs(mc, want);
        int sepW = Math.round(mc.font.width(" | ") * want);
        int totalW = (segs.size() - 1) * sepW;
        for (ItemSeg s : segs) totalW += s.width();
        float labelScale = want;
        // When the row overflows, the label scale shrinks in proportion, floored at 0.25, and the
        // segments and separator width are rebuilt; a total of 150 px over 123 px gives 0.4 * 123
        // / 150 ≈ 0.33. Icon size does not change, so the row can still be too wide.
        if (totalW > usable && totalW > 0) {
            labelScale = Math.max(0.25f, want * usable / (float) totalW);
            segs = buildSegs(mc, labelScale);
            sepW = Math.round(mc.font.width(" | ") * labelScale);
            totalW = (segs.size() - 1) * sepW;
            for (ItemSeg s : segs) totalW += s.width();
        }
        // Centers the row; if it is still too wide, the row starts left of the margin.
        int cx = left + (usable - totalW) / 2;
        // Hover counts only within a band from 2 px above the row's y to just under 6 px below it.
        final int bandTop = y - 2, bandBot = y + 6;
        final boolean inBand = mouseY >= bandTop && mouseY < bandBot;
        hoveredIdx = -1;

        for (int i = 0; i < segs.size(); i++) {
            ItemSeg s = segs.get(i);
            // Segment i belongs to Tool.values()[i], because buildSegs walks the tools in the same
            // order.
            Tool t = Tool.values()[i];
            hitX[i] = cx;
            hitW[i] = s.width();
            boolean selected = toolSelected(t);
            boolean hovered = inBand && mouseX >= cx && mouseX < cx + s.width();
            if (hovered) hoveredIdx = i;
            boolean enabled = toolEnabled(t);
            // Disabled tools are grey whatever their hover or selection state.
            int textColor = !enabled ? COLOR_DISABLED : selectedColor(t, selected, hovered);
            LeiRenderUtil.renderIconText(graphics, mc, s.icon(), Component.literal(s.label()), cx, y, s.iconScale(),
                    labelScale, textColor, !enabled);
            cx += s.width();
            if (i < segs.size() - 1) {
                LeiRenderUtil.drawScaledText(graphics, mc, Component.literal(" | "), cx, y, COLOR_DISABLED, labelScale);
                cx += sepW;
            }
        }

        if (hoveredIdx >= 0) {
            Tool t = Tool.values()[hoveredIdx];
            java.util.List<Component> tip = new java.util.ArrayList<>();
            tip.add(Component.translatable(t.labelKey));
            // While debug mode is on, the debug tool's tooltip shows only the on hint.
            if (t == Tool.DEBUG && com.brirotra.dondong.client.debug.LeiDebugMode.on()) {
                addTipLines(tip, "gui.lazy_enough_items.tool.debug_on_hint", 0xFF5A9E5A);
            } else {
                // A disabled tool's tooltip shows why it is disabled instead of its normal tip.
                addTipLines(tip, toolEnabled(t) ? t.tipKey : disabledKey(t), 0);
                if (t == Tool.FILL) {
                    addTipLines(tip, "gui.lazy_enough_items.tool.fill_shift_tip", 0xFF5A9E5A);
                }
                boolean serverOk = toolEnabled(t);
                if (serverOk && toolSupportsFilter(t)) {
                    tip.add(Component.translatable(
                            "gui.lazy_enough_items.tool.filter_module_tip").withColor(0xFFDAA520));
                }
            }
            LeiRenderUtil.renderTooltip(graphics, mc, tip, mouseX, mouseY);
        }
    }

    private static boolean toolSupportsFilter(Tool t) {
        return t == Tool.FILL || t == Tool.ORGANIZE || t == Tool.CLEAN;
    }

    private static void addTipLines(java.util.List<Component> dst, String key, int color) {
        for (String line : LeiLang.tipLines(key)) {
            // A color of 0 keeps the default text color.
            dst.add(color == 0 ? Component.literal(line) : Component.literal(line).withColor(color));
        }
    }

    /**
     * Every path consumes the click, and the order of checks matters. Ctrl+left in debug mode
     * cancels any session and clears the backpack at once. Otherwise a click runs a pending
     * session. Only after that is a new session started: it is refused in the creative inventory,
     * and right-click aims it at an open external container, which must exist.
     */
    private static boolean handleClean(int button) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (button == 0 && net.minecraft.client.gui.screens.Screen.hasControlDown()
                && com.brirotra.dondong.client.debug.LeiDebugMode.on()) {
            com.brirotra.dondong.client.panel.LeiCleanSession.cancel();
            int n = com.brirotra.dondong.client.panel.LeiCleanSession.clearBackpackNow(mc.player);
            com.brirotra.dondong.client.panel.LeiHints.show(
                    net.minecraft.network.chat.Component.translatable(n > 0
                            ? "gui.lazy_enough_items.tool.clean_debug_clear"
                            : "gui.lazy_enough_items.tool.clean_none", n));
            return true;
        }
        if (com.brirotra.dondong.client.panel.LeiCleanSession.pending()) {
            int n = com.brirotra.dondong.client.panel.LeiCleanSession.execute(mc.player);
            com.brirotra.dondong.client.panel.LeiHints.show(net.minecraft.network.chat.Component.translatable(n > 0
                    ? "gui.lazy_enough_items.tool.clean_done" : "gui.lazy_enough_items.tool.clean_none", n));
            return true;
        }
        if (mc.screen instanceof net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen) {
            com.brirotra.dondong.client.panel.LeiHints.show("gui.lazy_enough_items.tool.clean_no_creative");
            return true;
        }
        boolean containerSide = (button == 1);
        if (containerSide && !LeiSearch.openMenuHasExternalContainer()) {
            com.brirotra.dondong.client.panel.LeiHints.show("gui.lazy_enough_items.tool.fill_no_container");
            return true;
        }
        com.brirotra.dondong.client.panel.LeiCleanSession.enter(mc.player, containerSide);
        return true;
    }

    public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        double top = by + LeiLayout.bookH() + 3;
        // Same band as render's hover test, but here the bottom edge counts as inside.
        if (my < top - 2 || my > top + 6) return false;
        for (int i = 0; i < Tool.values().length; i++) {
            if (hitW[i] > 0 && mx >= hitX[i] && mx < hitX[i] + hitW[i]) {
                Tool t = Tool.values()[i];
                // A click on a disabled tool shows the reason and is consumed.
                if (!toolEnabled(t)) {
                    com.brirotra.dondong.client.panel.LeiHints.show(disabledKey(t));
                    return true;
                }
                // Clicking any other tool drops a pending clean selection first.
                if (com.brirotra.dondong.client.panel.LeiCleanSession.pending() && t != Tool.CLEAN) {
                    com.brirotra.dondong.client.panel.LeiCleanSession.cancel();
                }
                if (t == Tool.CONFIG) {
                    // Right and middle clicks on config are consumed and do nothing.
                    if (button != 0) return true;
                    if (com.brirotra.dondong.client.panel.LeiViewStack.is(
                            com.brirotra.dondong.client.panel.LeiView.CONFIG)) {
                        com.brirotra.dondong.client.panel.LeiViewStack.escape();
                    } else {
                        com.brirotra.dondong.client.panel.LeiSearch.closeTemplates();
                        com.brirotra.dondong.client.panel.LeiNav.openConfig();
                    }
                    return true;
                }
                if (t == Tool.DEBUG) {
                    // Only a left click toggles debug mode; other buttons are consumed and do
                    // nothing.
                    if (button != 0) return true;
                    com.brirotra.dondong.client.debug.LeiDebugMode.toggle();
                    return true;
                }
                if (t == Tool.ORGANIZE) {
                    boolean ctrl = net.minecraft.client.gui.screens.Screen.hasControlDown();
                    // The Ctrl state and a right click are passed to smartOrganize as its two
                    // flags.
                    boolean vertical = (button == 1);
                    com.brirotra.dondong.client.panel.LeiSearch.smartOrganize(ctrl, vertical);
                    return true;
                }
                if (t == Tool.FILL) {
                    // Shift+left stores everything to the casket page, and Shift with any other
                    // button takes items out to the player; without Shift, left versus other
                    // buttons picks smartFill's mode.
                    if (net.minecraft.client.gui.screens.Screen.hasShiftDown()) {
                        if (button == 0) com.brirotra.dondong.client.storage.LeiStorageTransfer.storeAllToCasketPage();
                        else com.brirotra.dondong.client.storage.LeiStorageTransfer.takeOutToPlayer();
                        return true;
                    }
                    com.brirotra.dondong.client.panel.LeiSearch.smartFill(button == 0);
                    return true;
                }
                if (t == Tool.CLEAN) {
                    return handleClean(button);
                }
                return true;
            }
        }
        // A click inside the band but between tools passes through.
        return false;
    }
}

/*
 * Runs the storage panel as a view on LeiViewStack. open checks for a player, server support and
 * the casket setting, then loads DataBackpack and LeiCasket, pushes the STORAGE view and starts on
 * the items page; exit closes the craft view, force-saves the backpack and pops the view. A static
 * pageIndex chooses between the items page, drawn with a collapsible block of mode switches
 * toggled from the title bar, and the craft and stonecut pages, which LeiCraftView draws. Render,
 * click and scroll are registered with LeiViewRegistry and return early when the storage view is
 * not active.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.client.panel.LeiHints;
import com.brirotra.dondong.client.panel.LeiLayout;
import com.brirotra.dondong.client.panel.LeiRenderUtil;
import com.brirotra.dondong.client.panel.LeiView;
import com.brirotra.dondong.client.panel.LeiViewRegistry;
import com.brirotra.dondong.client.panel.LeiViewStack;
import com.brirotra.dondong.client.state.LeiServerState;
import com.brirotra.dondong.common.cloud.CloudMode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class LeiStorageView {

    public static final int PAGE_CRAFT = 0;
    public static final int PAGE_STONECUT = 1;
    public static final int PAGE_ITEMS = 2;
    /**
     * Shared by render, click, scroll and escape handling to decide which page receives input.
     */
    private static int pageIndex = PAGE_CRAFT;
    private static final int PAGE_MAX = 3;

    public static int page() { return pageIndex; }
    /**
     * Clamps into 0..PAGE_MAX, so -2 becomes 0 and 7 becomes 3.
     */
    public static void setPage(int i) { pageIndex = i < 0 ? 0 : Math.min(i, PAGE_MAX); }

    /**
     * Starts open and is flipped by a left click on the title bar. It decides whether the mode
     * switches are drawn and clicked, and what topOff returns.
     */
    private static boolean modesOpen = true;
    private static final int MODE_BLOCK_H = 50;
    private static final int COUNT_RIGHT_INSET = 6;
    private static final int CENTER_DIV = 2;

    // Vertical shift of the items page when the mode switches are collapsed
    private static int topOff() { return modesOpen ? 0 : -48; }


    private LeiStorageView() {}

    public static void register() {
        LeiViewRegistry.register(LeiView.STORAGE, LeiViewRegistry.ILeiView.of(
                LeiStorageView::render, LeiStorageView::mouseClicked,
                LeiStorageView::mouseScrolled, LeiStorageView::escapeTop));
    }

    /**
     * On a craft or stonecut page, escape pops the whole view when LeiCraftView reports a pending
     * return, and otherwise goes back to the items page. On the items page it exits. It always
     * returns true, so escape is consumed here.
     */
    public static boolean escapeTop() {
        if (pageIndex != PAGE_ITEMS) { if (LeiCraftView.consumeReturnToView()) LeiViewStack.pop(); else setPage(PAGE_ITEMS); }
        else exit();
        return true;
    }

    public static boolean isActive() { return LeiViewStack.is(LeiView.STORAGE); }

    public static boolean open() {
        Player p = Minecraft.getInstance().player;
        if (p == null) {
            return false;
        }
        // The server check comes first, so when both checks fail the server_missing hint is shown.
        if (!LeiServerState.serverHasLei()) {
            LeiHints.show("gui.lazy_enough_items.storage.server_missing");
            return false;
        }
        if (!LeiCloudModesView.isCasketEnabled()) {
            LeiHints.show("gui.lazy_enough_items.storage.disabled");
            return false;
        }
        // Both stores are loaded before the view is pushed and LeiCraftView is opened.
        DataBackpack.load();
        LeiCasket.load();
        LeiViewStack.push(LeiView.STORAGE);
        setPage(PAGE_ITEMS);
        LeiCraftView.open();
        return true;
    }
    public static void exit() {
        // The guard makes a repeated exit a no-op, so forceSave and the pop run only while the
        // storage view is active.
        if (!LeiViewStack.is(LeiView.STORAGE)) return;
        LeiCraftView.exit();
        DataBackpack.forceSave();
        LeiViewStack.pop();
    }

    /**
     * When both conditions fail, this tip shows the disabled message, whereas open shows
     * server_missing first.
     */
    public static Component hubEntryTip() {
        if (LeiCloudModesView.isCasketEnabled() && LeiServerState.serverHasLei()) {
            return Component.translatable("gui.lazy_enough_items.module.desc.cloud");
        }
        return !LeiCloudModesView.isCasketEnabled()
                ? Component.translatable("gui.lazy_enough_items.storage.disabled")
                : Component.translatable("gui.lazy_enough_items.storage.server_missing");
    }

    public static void render(GuiGraphics graphics, Minecraft mc, int bx, int by,
                              int mouseX, int mouseY) {
        if (!isActive()) return;
        // Called every frame so LeiCraftView follows the current pageIndex.
        LeiCraftView.syncPageFamily(pageIndex);
        renderTitleBar(graphics, mc, bx, by, mouseX, mouseY);
        if (pageIndex == PAGE_ITEMS) {
            // off is 0 with the switches shown and -48 with them collapsed, moving the items page
            // up into the freed space.
            int off = topOff();
            if (modesOpen) LeiCloudModesView.renderSwitches(graphics, mc, bx, by, mouseX, mouseY);
            LeiCraftView.renderItemsPage(graphics, mc, bx, by, off, mouseX, mouseY);
            return;
        }
        LeiCraftView.render(graphics, mc, bx, by, mouseX, mouseY);
    }

    private static Component pageTitle() {
        // Every page other than stonecut gets the craft title; the items page uses its own title
        // instead.
        return Component.translatable(pageIndex == PAGE_STONECUT
                ? "gui.lazy_enough_items.storage.page_stonecut"
                : "gui.lazy_enough_items.storage.page_craft");
    }

    private static void renderTitleBar(GuiGraphics graphics, Minecraft mc, int bx, int by,
                                       int mouseX, int mouseY) {
        com.brirotra.dondong.client.panel.LeiRenderUtil.renderTitleBar(graphics, mc, bx, by,
                pageIndex == PAGE_ITEMS
                        ? Component.translatable("gui.lazy_enough_items.storage.title") : pageTitle());
        if (pageIndex != PAGE_ITEMS) return;
        // Same rectangle as inTitleBar: x from bx + 7, y from by + 6, width contentWidth - 2,
        // height 14. Change both together.
        int sx = bx + 6 + 1;
        int sy = by + 6;
        int sw = LeiLayout.contentWidth() - 2;
        int sh = 14;
        boolean hover = inTitleBar(mouseX, mouseY, bx, by);
        if (hover) LeiRenderUtil.drawHoverFrame(graphics, sx + 1, sy + 1, sw - 2, sh - 2);
        LeiRenderUtil.drawZoneToggle(graphics, sx, sy, sh, modesOpen, -12680532);
        String countText = Component.translatable("gui.lazy_enough_items.cloud.section_count",
                CloudMode.values().length).getString();
        // The count is drawn at 0.45 scale, so its width is scaled too. A 40 px string gives cw =
        // 18 and is right-aligned 6 px from the edge. Vertically, 9 * 0.45 rounds to 4, so the
        // text sits (14 - 4) / 2 = 5 px below sy.
        int cw = Math.round(mc.font.width(countText) * 0.45F);
        LeiRenderUtil.drawScaledText(graphics, mc, Component.literal(countText), sx + sw - cw - COUNT_RIGHT_INSET,
                sy + (sh - Math.round(9 * 0.45F)) / CENTER_DIV, -7893083, 0.45F);
        if (hover) {
            List<Component> tip = new ArrayList<>(2);
            tip.add(Component.translatable(modesOpen
                    ? "gui.lazy_enough_items.cloud.section_collapse"
                    : "gui.lazy_enough_items.cloud.section_expand"));
            // The second tooltip line shows how many modes LeiRules reports as enabled, out of all
            // CloudMode values.
            tip.add(Component.translatable("gui.lazy_enough_items.cloud.modes_on",
                    countEnabledModes(), CloudMode.values().length));
            LeiRenderUtil.renderTooltip(graphics, mc, tip, mouseX, mouseY);
        }
    }

    private static int countEnabledModes() {
        int n = 0;
        for (com.brirotra.dondong.common.cloud.CloudMode m : com.brirotra.dondong.common.cloud.CloudMode.values()) if (LeiRules.modeEnabled(m)) n++;
        return n;
    }

    public static boolean mouseClicked(double mx, double my, int button, int bx, int by) {
        if (!isActive()) return false;
        // The title-bar toggle is checked before the mode switches, so a click there never reaches
        // them.
        if (button == 0 && pageIndex == PAGE_ITEMS && inTitleBar(mx, my, bx, by)) {
            modesOpen = !modesOpen;
            return true;
        }
        if (pageIndex == PAGE_ITEMS) {
            int off = topOff();
            // The switches get the click first only while they are shown. The items page then gets
            // the same offset that render used, so hit areas match what is drawn.
            if (modesOpen && LeiCloudModesView.mouseClicked(mx, my, button, bx, by)) return true;
            return LeiCraftView.itemsMouseClicked(mx, my, button, bx, by, off);
        }
        return LeiCraftView.mouseClicked(mx, my, button, bx, by);
    }

    private static boolean inTitleBar(double mx, double my, int bx, int by) {
        // Right and bottom edges are exclusive: x from tx up to but not including tx +
        // contentWidth - 2.
        int tx = bx + 6 + 1, ty = by + 6;
        return mx >= tx && mx < tx + LeiLayout.contentWidth() - 2 && my >= ty && my < ty + 14;
    }

    /**
     * Shift takes one full stack capped by the stored total: with a max stack of 64, a total of 20
     * takes 20 and a total of 500 takes 64. Without shift it takes 1. Math.max keeps the max stack
     * at least 1, and the min with an int keeps the cast in range.
     */
    static void takeFromBackpack(int index, boolean shift) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null) return;
        ItemStack stack = DataBackpack.stackAt(index);
        if (stack.isEmpty()) return;
        long total = DataBackpack.countAt(index);
        // countAt returns a long, and a stored count of zero or less is treated as nothing to
        // take.
        if (total <= 0) return;
        int maxStack = Math.max(1, stack.getMaxStackSize());
        int rawCount = shift ? (int) Math.min(maxStack, total) : 1;
        DataBackpack.takeAt(index, rawCount);
    }

    public static boolean mouseScrolled(double deltaY, boolean ctrl) {
        if (!isActive()) return false;
        // The items page receives the same topOff offset as render and click.
        if (pageIndex == PAGE_ITEMS) return LeiCraftView.itemsMouseScrolled(deltaY, ctrl, topOff());
        return LeiCraftView.mouseScrolled(deltaY, ctrl);
    }

}

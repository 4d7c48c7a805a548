/*
 * Renders the vertical tab rail from LeiItemSource.navEntries. Rows are laid out with LeiLayout
 * sizes and scrolled by tabScrollOffset. Each call first clamps the scroll offset and
 * LeiPanel.tabIndex to the current entry count. It then draws the visible rows, with the selected
 * tab shifted outward, a hover fill and an outline on the tab being dragged. Arrows mark hidden
 * rows above or below. Finally it shows either a tooltip for the hovered tab or a scroll hint over
 * the rail.
 */
package com.brirotra.dondong.client.panel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class LeiTabBar {

    /**
     * Shared static state, re-clamped at the start of every renderTabRail.
     */
    static int tabScrollOffset = 0; // 页签滚动偏移

    private static final ResourceLocation TAB_SPRITE = ResourceLocation.withDefaultNamespace("recipe_book/tab");

    private static final ResourceLocation TAB_SELECTED_SPRITE = ResourceLocation.withDefaultNamespace("recipe_book/tab_selected");

    private static final int TAB_ARROW_SIZE = 4; // 页签栏上下三角指示尺寸

    private static final int TAB_ARROW_BOTTOM_GAP = 5; // 下箭头距框底像素

    private LeiTabBar() {}

    static void renderTabRail(GuiGraphics graphics, Minecraft mc, int bx, int by,
                               int mouseX, int mouseY, int railX) {
        List<LeiItemSource.NavEntry> entries = LeiItemSource.navEntries();
        int tw = LeiLayout.tabW();
        int th = LeiLayout.tabH();
        int tx = railX;

        // 可见行数装不下时按 tabScrollOffset 滚动
        final int visible = LeiLayout.railVisibleCount();
        // For example, 12 entries with 8 visible rows give a maximum offset of 4. If all entries
        // fit, it is 0.
        final int maxOffset = Math.max(0, entries.size() - visible);
        tabScrollOffset = Math.max(0, Math.min(tabScrollOffset, maxOffset));
        // Only the upper bound is clamped. With no entries this becomes -1.
        LeiPanel.tabIndex = Math.min(LeiPanel.tabIndex, entries.size() - 1);

        LeiItemSource.NavEntry hovered = null;
        int selectedIndex = LeiPanel.railSelectedIndex(entries);
        // Draws only rows from the offset up to the visible count or the end of the list,
        // whichever comes first.
        for (int i = tabScrollOffset; i < Math.min(entries.size(), tabScrollOffset + visible); i++) {
            int row = i - tabScrollOffset;
            // The y position is shifted up by one pixel relative to the tab start.
            int ty = by + LeiLayout.tabStartY() + row * LeiLayout.tabSpacing() - 1;
            // 选中 tab 向外凸出 tabSelectShift 像素，指示当前选中
            boolean isSelected = i == selectedIndex;
            // Hover is never shown on the selected tab. It is tested against the unshifted x,
            // while the selected tab is drawn moved left.
            int drawX = isSelected ? tx - LeiLayout.tabSelectShift() : tx;
            boolean isHover = !isSelected && mouseX >= tx && mouseX < tx + tw && mouseY >= ty && mouseY < ty + th;

            if (isSelected) {
                LeiRenderUtil.drawSelectedFrame(graphics, drawX, ty, tw, th);
            } else {
                // 非选中：半透明底 + 内凹边，悬停时底色加深
                int fill = isHover ? 0x44ACE9FF : 0x20E8ECF2;
                LeiRenderUtil.drawDeepButton(graphics, drawX, ty, tw, th, fill, 0xFF2E3B4C);
                LeiRenderUtil.drawInsetBevel(graphics, drawX, ty, tw, th);
            }

            // 图标按 0.55 缩放居中
            int tabIconSize = Math.round(8.8f);
            final LeiItemSource.NavEntry e = entries.get(i);
            LeiRenderUtil.renderItemScaled(graphics, e.icon(), drawX + (tw - tabIconSize) / 2, ty + (th - tabIconSize) / 2 + 1, 0.55f);

            if (isHover) {
                hovered = e;
            }

            // 正在拖动的 tab 描边
            if (LeiItemSource.dragRailIndex == tabScrollOffset + row) {
                graphics.fill(drawX,             ty,            drawX + tw,     ty + 1,      0xFF3E82AC); // 上
                graphics.fill(drawX,             ty + th - 1,   drawX + tw,     ty + th,     0xFF3E82AC); // 下
                graphics.fill(drawX,             ty,            drawX + 1,      ty + th,     0xFF3E82AC); // 左
                graphics.fill(drawX + tw - 1,    ty,            drawX + tw,     ty + th,     0xFF3E82AC); // 右
            }
        }

        // 上/下还有未显示的 tab 时画三角指示
        if (tabScrollOffset > 0) {
            // The up arrow appears whenever rows are scrolled off the top.
            LeiRenderUtil.drawTriangle(graphics, tx + tw / 2, by + 1,
                    TAB_ARROW_SIZE, true, 0xCC2B2B2B);
        }
        // The down arrow appears when rows remain past the last visible one.
        if (tabScrollOffset + visible < entries.size()) {
            LeiRenderUtil.drawTriangle(graphics, tx + tw / 2, by + LeiLayout.bookH() - TAB_ARROW_BOTTOM_GAP,
                    TAB_ARROW_SIZE, false, 0xCC2B2B2B);
        }

        // tab 提示：名称 + 物品数 + 配方数（收藏页另加手势说明）
        if (hovered != null) {
            List<Component> tip = new ArrayList<>();
            tip.add(Component.literal(LeiItemSource.isFavorite(hovered) ? "\u2605 " + hovered.name() : hovered.name()));
            // A negative count suppresses its line, and the same applies to the recipe count
            // below.
            int n = LeiItemSource.navEntryCount(hovered.data());
            if (n >= 0) tip.add(Component.translatable("gui.lazy_enough_items.lei.item_count", n).withColor(0xFF4C4C60));
            int r = LeiItemSource.navEntryRecipeCount(hovered.data());
            if (r >= 0) tip.add(Component.translatable("gui.lazy_enough_items.lei.recipe_count", r).withColor(0xFF4C4C60));
            if (LeiItemSource.isFavoritesNavEntry(hovered)) {
                tip.add(Component.translatable("gui.lazy_enough_items.fav.gesture_fav").withColor(0xFF878FA5));
                tip.add(Component.translatable("gui.lazy_enough_items.fav.gesture_hide").withColor(0xFF878FA5));
            }
            LeiRenderUtil.renderTooltip(graphics, mc, tip, mouseX, mouseY);
        } else {
            // 未悬停 tab 时显示滚动提示
            LeiRenderUtil.renderScrollHint(graphics, mc,
                    tx, by, tw, LeiLayout.bookH(), mouseX, mouseY, "gui.lazy_enough_items.lei.rail_scroll_tip");
        }
    }

}

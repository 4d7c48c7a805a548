/*
 * Handles item-level Ctrl clicks and the tooltip line for hidden items. Ctrl plus left click
 * toggles the pin, Ctrl plus right click toggles hidden when LeiDebugMode.hideAllowed() is true,
 * and each toggle is followed by LeiPanelService.saveState().
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.client.debug.LeiDebugMode;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * 物品级策略：全局修饰键点击与隐藏提示行。
 * <ul>
 *   <li>Ctrl + 左键：切换置顶；</li>
 *   <li>Ctrl + 右键：在允许隐藏时切换隐藏。</li>
 * </ul>
 * 每次切换后保存面板状态。
 */
public final class LeiItemPolicy {

    private LeiItemPolicy() {
    }

    /** 置顶物品不追加提示行。 */
    public static void appendPinnedLine(List<Component> lines, ItemStack stack) {
    }

    /** 对已隐藏的物品追加一行隐藏提示。 */
    public static void appendHiddenLine(List<Component> lines, ItemStack stack) {
        // Null, empty and non-hidden stacks get no line.
        if (stack == null || stack.isEmpty() || !LeiItemSource.isHidden(stack)) {
            return;
        }
        lines.add(Component.translatable("gui.lazy_enough_items.fav.hidden_tip")
                .withColor(0xFFB85C5C));
    }

    /**
     * 处理 Ctrl + 左/右键点击；已处理时返回 true。
     */
    public static boolean handleGlobalModifierClick(ItemStack stack, int button) {
        // Without Ctrl held, the click is left for normal handling.
        if (stack == null || stack.isEmpty() || !Screen.hasControlDown()) {
            return false;
        }
        if (button == 0) {
            LeiItemSource.togglePinned(stack);
            LeiPanelService.saveState();
            return true;
        }
        // Any other button, or a right click when hiding isn't allowed, returns false and saves
        // nothing.
        if (button == 1 && LeiDebugMode.hideAllowed()) {
            LeiItemSource.toggleHidden(stack);
            LeiPanelService.saveState();
            return true;
        }
        return false;
    }
}

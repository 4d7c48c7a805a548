/*
 * Classifies a menu Slot as the player's main bag, an open external container, or any carried
 * slot, using index ranges of the player Inventory. inScope maps a scope constant onto these
 * tests. Each test compares slot.container by identity with the player's Inventory and uses the
 * slot's container index, not its position in the menu.
 */
package com.brirotra.dondong.common.util;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;

/**
 * 容器槽位常量 + "槽是否在某搬运作用域内"判定 + 玩家携带区边界。
 * 所有"是否归区"判定都走 {@link #inScope}。
 */
public final class LeiSlots {
    /** 玩家携带区：背包槽 0-35（快捷栏 0-8 + 主区 9-35，索引与 Inventory 原生槽位一致）。 */
    public static final int CARRIED_COUNT = 36;
    /**
     * BAG_TO works out to 35, so the bag range is 9..35 inclusive and hotbar indices 0..8 fall
     * outside it.
     */
    public static final int BAG_FROM = 9, BAG_TO = CARRIED_COUNT - 1;
    /** 副手槽索引（Inventory 原生槽）。 */
    public static final int OFFHAND = 40;
    /** 副手槽上界（不含）。 */
    public static final int OFFHAND_END = OFFHAND + 1;

    /** 搬运作用域，由 {@link #inScope} 判定。 */
    public static final int SCOPE_ALL = 0;        // 默认：背包主区 ∪ 容器
    public static final int SCOPE_BAG = 1;        // 仅背包主区
    public static final int SCOPE_CONTAINER = 2;  // 仅容器

    private LeiSlots() {}

    public static boolean isBagIndex(int i) { return i >= BAG_FROM && i <= BAG_TO; }
    /** 槽位是玩家背包主区（9-35）。 */
    public static boolean isBag(Slot s, Player p) {
        // For example, a hotbar slot with container index 4 fails isBagIndex, so SCOPE_BAG never
        // includes the hotbar.
        return p != null && s != null && s.container == p.getInventory() && isBagIndex(s.getContainerSlot());
    }
    /** 槽位是打开的容器（排除玩家自身背包 / 合成网格 / 产物槽）。 */
    public static boolean isContainer(Slot s, Player p) {
        if (p == null || s == null || s.container == null) return false;
        if (s.container == p.getInventory()) return false;
        // Any other container type that is not the player's inventory counts as a container.
        return !(s.container instanceof CraftingContainer) && !(s.container instanceof ResultContainer);
    }
    /** 槽 s 是否在 scope 搬运作用域内。 */
    public static boolean inScope(int scope, Slot s, Player p) {
        return switch (scope) {
            case SCOPE_BAG -> isBag(s, p);
            case SCOPE_CONTAINER -> isContainer(s, p);
            // SCOPE_ALL and any unknown scope value both take this union.
            default -> isBag(s, p) || isContainer(s, p);
        };
    }
    /** 玩家背包中索引 < 36 的槽（不含盔甲与副手）。 */
    public static boolean isPlayerCarried(Slot slot, Player p) {
        // Unlike isBag, this includes the hotbar 0..8 but excludes indices 36 and above, such as
        // OFFHAND (40).
        return p != null && slot != null && slot.container == p.getInventory() && slot.getContainerSlot() < CARRIED_COUNT;
    }
}

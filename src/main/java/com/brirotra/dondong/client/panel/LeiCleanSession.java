/*
 * Keeps a static client-side slot selection for clearing items. enter starts the session and may
 * preselect slots that pass the search filters, toggle and toggleWholeSide edit the selection, and
 * execute ends it by sending the selected non-empty slots in clean packets split into bag and
 * container groups; cancel ends it without sending. The selection holds slot indices of the
 * player's current container menu, so it only makes sense while that menu stays open.
 * clearBackpackNow sends directly without touching the session.
 */
package com.brirotra.dondong.client.panel;

import com.brirotra.dondong.common.cloud.CloudPackets;
import com.brirotra.dondong.common.util.LeiSlots;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * 清理选择会话 —— 进态后按槽位选中；提交时背包格与容器格各发一次清理包。
 */
public final class LeiCleanSession {
    private LeiCleanSession() {}

    /** 选框色。 */
    public static final int FRAME_COLOR = 0xFFB85C5C;

    private static boolean pending = false;
    /**
     * Stores slot indices rather than Slot objects; the linked set keeps insertion order and
     * ignores duplicates.
     */
    private static final Set<Integer> selected = new LinkedHashSet<>();

    /** 会话是否活跃。 */
    public static boolean pending() {
        return pending;
    }

    /** 槽位是否入选。 */
    public static boolean isSelected(Slot s) {
        // Returns false whenever the session is inactive, even if indices remain.
        return pending && selected.contains(s.index);
    }

    /** 已选槽位数。 */
    public static int selectedCount() {
        return selected.size();
    }

    /** 退会话并清空选择。 */
    public static void cancel() {
        pending = false;
        selected.clear();
    }

    /** 背包域真实槽。 */
    private static boolean realBackpackSlot(Slot s, Player p) {
        return LeiSlots.isBag(s, p);
    }

    /** 容器域真实槽。 */
    private static boolean realContainerSlot(Slot s, Player p) {
        return LeiSlots.isContainer(s, p);
    }

    /** 可选域真实槽（背包格 ∪ 容器格）。 */
    public static boolean realSlot(Slot s, Player p) {
        return realBackpackSlot(s, p) || realContainerSlot(s, p);
    }

    /** 物品过滤链（检索过滤 + 模组筛选，未选模组=不限）。 */
    private static boolean filterHit(ItemStack st) {
        if (st == null || st.isEmpty()) return false;
        if (!LeiSearchIndex.itemPassesFilters(st)) return false;
        String ns = BuiltInRegistries.ITEM.getKey(st.getItem()).getNamespace();
        // An empty selectedMods means no mod restriction.
        return LeiItemSource.selectedMods.isEmpty() || LeiItemSource.selectedMods.contains(ns);
    }

    /** 进态：containerOnly=true 时预选容器域中命中过滤的格，否则预选背包域中的。 */
    public static void enter(Player player, boolean containerOnly) {
        pending = true;
        selected.clear();
        AbstractContainerMenu menu = player == null ? null : player.containerMenu;
        // With no menu or outside a precise context the session still becomes active, just with
        // nothing preselected.
        if (menu == null || !LeiSearchIndex.preciseContext()) return;
        for (Slot s : menu.slots) {
            if (!(containerOnly ? realContainerSlot(s, player) : realBackpackSlot(s, player))) continue;
            ItemStack st = s.getItem();
            if (filterHit(st)) selected.add(s.index);
        }
    }

    /** 切换单个非空槽的选中状态。 */
    public static void toggle(Slot s, Player p) {
        if (!pending || s == null || p == null || !realSlot(s, p)) return;
        ItemStack st = s.getItem();
        if (st == null || st.isEmpty()) return;
        // remove returns false when the index was absent, in which case it is added, so one call
        // flips the state.
        if (!selected.remove(s.index)) selected.add(s.index);
    }

    /** 整域切选：该域非空格已全选则全部取消，否则全部选中。 */
    public static void toggleWholeSide(boolean containerOnly, Player p) {
        if (!pending || p == null) return;
        AbstractContainerMenu menu = p.containerMenu;
        if (menu == null) return;
        Set<Integer> side = new LinkedHashSet<>();
        for (Slot s : menu.slots) {
            boolean ok = containerOnly ? realContainerSlot(s, p) : realBackpackSlot(s, p);
            ItemStack st = s.getItem();
            if (ok && st != null && !st.isEmpty()) side.add(s.index);
        }
        // E.g. side {3,4,5} with selected {3,4} adds 5; with selected {3,4,5} it removes all
        // three; an empty side is contained trivially and the removal does nothing.
        if (selected.containsAll(side)) selected.removeAll(side);
        else selected.addAll(side);
    }

    /** 直接清理背包域全部非空格，不进选择态。返本次下发格数。 */
    public static int clearBackpackNow(Player player) {
        AbstractContainerMenu menu = player == null ? null : player.containerMenu;
        if (menu == null) return 0;
        List<Integer> bp = new ArrayList<>();
        for (Slot s : menu.slots) {
            if (!realBackpackSlot(s, player)) continue;
            if (s.hasItem() && !s.getItem().isEmpty()) bp.add(s.index);
        }
        // Nothing is sent when the bag has no items, and 0 is returned.
        if (bp.isEmpty()) return 0;
        CloudPackets.sendCleanSlots(menu.containerId, false, true, bp);
        return bp.size();
    }

    /** 提交选择：退出选择态，已选非空格按背包格/容器格分别下发清理。返本次下发格数。 */
    public static int execute(Player player) {
        if (!pending) return 0;
        // pending is cleared before the menu check, so even the early return below leaves the
        // session closed.
        pending = false;
        AbstractContainerMenu menu = player == null ? null : player.containerMenu;
        if (menu == null) {
            selected.clear();
            return 0;
        }
        List<Integer> bp = new ArrayList<>();
        List<Integer> ct = new ArrayList<>();
        for (Slot s : menu.slots) {
            if (!selected.contains(s.index)) continue;
            ItemStack st = s.getItem();
            // Slots that emptied after being selected are skipped and not counted.
            if (st == null || st.isEmpty()) continue;
            // The bag check comes first, so a slot matching both sides goes only into the bag
            // group.
            if (realBackpackSlot(s, player)) bp.add(s.index);
            else if (realContainerSlot(s, player)) ct.add(s.index);
        }
        int n = bp.size() + ct.size();
        if (!bp.isEmpty()) CloudPackets.sendCleanSlots(menu.containerId, false, bp);
        // The second argument is false for the bag group and true for the container group, so each
        // side is sent in its own packet.
        if (!ct.isEmpty()) CloudPackets.sendCleanSlots(menu.containerId, true, ct);
        selected.clear();
        return n;
    }
}

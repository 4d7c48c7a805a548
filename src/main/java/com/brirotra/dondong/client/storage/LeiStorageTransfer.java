/*
 * Client-side helpers that move items between the open container menu and the DataBackpack store,
 * checking the local player and slot state before handing the transfer itself to DataBackpack.
 * Store paths pass the affected stacks to DataBackpack.markChanged before the store call.
 * storeAllToCasketPage also collects distinct item keys, checks the destination page and capacity,
 * registers an expected receipt and assigns the keys to a LeiCasket page before storing scope 0.
 * Wheel steps move one item either way and log each successful move through LeiDiag.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.client.lei.LeiDiag;
import com.brirotra.dondong.common.util.LeiSlots;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class LeiStorageTransfer {

    private LeiStorageTransfer() {}

    /**
     * Returns true once the request is handed to DataBackpack, not when it is confirmed. Returns
     * false when there is no player, the slot is empty or count is not positive. markChanged runs
     * on the slot's stack before the store call.
     */
    public static boolean storeFromSlot(Slot slot, int count) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || !slot.hasItem() || count <= 0) return false;
        DataBackpack.markChanged(slot.getItem());
        DataBackpack.storeFromSlot(slot.index, count);
        return true;
    }

    public static boolean wheelStep(Slot slot, boolean takeOut) {
        if (slot == null || !slot.hasItem()) return false;
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) return false;
        // Items whose max stack size is 1 or less are never moved by the wheel, in either
        // direction.
        if (stack.getMaxStackSize() <= 1) return false;
        boolean changed;
        if (takeOut) {
            // Taking out is refused once the slot is full: at 64 of 64 nothing happens, while at
            // 63 of 64 one matching item is requested through takeByStack.
            if (stack.getCount() >= stack.getMaxStackSize()) return false;
            ItemStack got = DataBackpack.takeByStack(stack, 1);
            changed = !got.isEmpty();
            if (changed) DataBackpack.markChanged(got);
        }
        else {
            changed = storeFromSlot(slot, 1);
        }
        // Logs only when something moved; the logged remainder is DataBackpack.countOf read after
        // the change.
        if (changed) logWheel(takeOut, stack);
        return changed;
    }

    private static void logWheel(boolean takeOut, ItemStack stack) {
        LeiDiag.info("[LEI诊断] 滚轮{}：{} ×1（云匣余 {}）", takeOut ? "取回" : "存入", com.brirotra.dondong.client.panel.LeiItemSource.itemKey(stack), DataBackpack.countOf(stack));
    }

    /**
     * Marks every non-empty in-scope stack, then stores scope 0, with no hint, capacity check or
     * result.
     */
    public static void storeAllFromContainer() {
        markScopeChanged();
        DataBackpack.storeAllFromScope(0);
    }

    public static int storeAllToCasketPage() {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || player.containerMenu == null) return 0;
        if (mc.screen instanceof net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen) {
            com.brirotra.dondong.client.panel.LeiHints.show("gui.lazy_enough_items.storage.creative_slot_hint");
            return 0;
        }
        // Counts the non-empty in-scope stacks and keeps their item keys deduplicated in
        // first-seen order. For example, three stacks of two item kinds give stacks = 3 and two
        // keys.
        int stacks = 0;
        java.util.List<String> keys = new java.util.ArrayList<>();
        java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<>();
        for (net.minecraft.world.inventory.Slot s : player.containerMenu.slots) {
            if (!LeiSlots.inScope(0, s, player)) continue;
            ItemStack it = s.getItem();
            if (it.isEmpty()) continue;
            stacks++;
            DataBackpack.markChanged(it);
            String key = com.brirotra.dondong.client.panel.LeiItemSource.itemKey(it);
            if (seen.add(key)) keys.add(key);
        }
        if (stacks == 0) {
            com.brirotra.dondong.client.panel.LeiHints.show("gui.lazy_enough_items.tool.store_to_casket_none");
            return 0;
        }
        String dest = LeiCasket.storeDestId();
        // A null destination means uncategorized; a non-null id with no matching page aborts
        // before anything is stored.
        if (dest != null && LeiCasket.page(dest) == null) {
            com.brirotra.dondong.client.panel.LeiHints.show("gui.lazy_enough_items.lei.casket_store_fail");
            return 0;
        }
        if (!DataBackpack.canStoreAll()) {
            com.brirotra.dondong.client.panel.LeiHints.show("gui.lazy_enough_items.lei.casket_store_fail");
            return 0;
        }
        // The receipt is registered with the stack count and the destination's display name before
        // the page assignment and the store request. The method returns that stack count, not an
        // item count.
        DataBackpack.expectStoreReceipt(stacks, pageName(dest));
        if (dest != null) LeiCasket.assignAll(keys, dest);
        DataBackpack.storeAllFromScope(0);
        return stacks;
    }

    public static void takeOutToPlayer() {
        DataBackpack.takeOutToPlayer();
    }

    private static void markScopeChanged() {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || player.containerMenu == null) return;
        for (net.minecraft.world.inventory.Slot s : player.containerMenu.slots) {
            if (s.hasItem() && LeiSlots.inScope(0, s, player))
                DataBackpack.markChanged(s.getItem());
        }
    }


    /**
     * A null id and an unknown page id both fall back to the translated uncategorized label.
     */
    private static String pageName(String pageId) {
        if (pageId == null) return net.minecraft.client.resources.language.I18n.get("gui.lazy_enough_items.casket.uncategorized");
        com.brirotra.dondong.common.cloud.CasketPages.Page p = LeiCasket.page(pageId);
        return p == null ? net.minecraft.client.resources.language.I18n.get("gui.lazy_enough_items.casket.uncategorized") : com.brirotra.dondong.client.storage.LeiCasket.displayName(p);
    }

    /**
     * Unlike the store paths, this does not call markChanged. It returns true once the destroy
     * request is handed to DataBackpack.
     */
    public static boolean destroySlot(Slot slot) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || !slot.hasItem() || slot.getItem().isEmpty()) return false;
        DataBackpack.destroySlot(slot.index);
        return true;
    }
}

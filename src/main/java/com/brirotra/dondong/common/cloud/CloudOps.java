/*
 * Moves items between a player's carried slots and that player's cloud casket, keyed by player
 * UUID. takeOutToPlayer measures free room before taking anything, so a casket entry is only drawn
 * down by what can land. moveMaterialsToCloud sums recipe needs per ingredient and hands each
 * total to supplyToCloud. That method tops the casket up from the inventory and then from the open
 * container, or uses debug supply instead. giveOrStore fills the inventory first, stores the
 * overflow in the casket and then notifies the client.
 */
package com.brirotra.dondong.common.cloud;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.util.LeiSlots;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 服务端物品搬运：背包 ↔ 云匣。全部在服务端线程上调用。
 *
 * <p>「玩家一侧」= 菜单里属于玩家背包、索引 &lt; 36 的槽（快捷栏 + 主背包，见
 * {@link LeiSlots#isPlayerCarried}），不含盔甲与副手。
 */
public final class CloudOps {

    private CloudOps() {}

    /** 菜单中玩家一侧的槽，按菜单顺序。 */
    private static List<Slot> carriedSlots(AbstractContainerMenu menu, ServerPlayer sp) {
        List<Slot> out = new ArrayList<>();
        // Rebuilt on every call, so it always follows the menu that is passed in.
        for (Slot s : menu.slots) {
            if (LeiSlots.isPlayerCarried(s, sp)) out.add(s);
        }
        return out;
    }

    /**
     * 把 stack 放进菜单里玩家一侧的槽（先叠同类再开空位）。stack 本身不被修改。
     *
     * @return 放不下的个数（0 = 全部放入），由调用方退回云匣或放弃
     */
    public static int putToInventory(AbstractContainerMenu menu, ServerPlayer sp, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        return CloudPackets.moveInto(stack, carriedSlots(menu, sp));
    }

    /** 玩家一侧还能再放多少个与 proto 同物同组件的物品。 */
    private static long roomFor(ItemStack proto, List<Slot> slots) {
        // Room is counted as if every empty slot took a full stack of proto. One empty slot plus
        // one holding 40 of the same 64-stack item gives 64 + 24 = 88; slots holding other items
        // add nothing.
        long room = 0;
        for (Slot s : slots) {
            ItemStack it = s.getItem();
            if (it.isEmpty()) room += proto.getMaxStackSize();
            else if (ItemStack.isSameItemSameComponents(it, proto))
                room += Math.max(0, it.getMaxStackSize() - it.getCount());
        }
        return room;
    }

    /**
     * 一键取出：按云匣条目顺序，把云匣物品取回玩家一侧，直到放满为止。
     * 每条只从云匣取出放得下的数量，放不下的留在云匣。
     *
     * @param cs 云匣；null 时什么都不做
     * @return 实际取回的件数（&gt;0 时调用方同步云匣）
     */
    public static int takeOutToPlayer(AbstractContainerMenu menu, ServerPlayer sp, CloudStorage cs) {
        if (cs == null || menu == null || sp == null) return 0;
        List<Slot> carried = carriedSlots(menu, sp);
        if (carried.isEmpty()) return 0;
        UUID id = sp.getUUID();
        int moved = 0;
        // entries() is a copy, so taking from the casket inside the loop does not disturb it.
        for (CloudData.Entry e : cs.get(id).entries()) {
            ItemStack proto = CloudData.decodeEntry(e);
            if (proto.isEmpty()) continue;
            long room = roomFor(proto, carried);
            if (room <= 0) continue;
            // Takes no more than both the room and the entry's count, capped to int range: room 88
            // with 200 stored gives want 88.
            int want = (int) Math.min(Math.min(room, e.count()), Integer.MAX_VALUE);
            ItemStack taken = cs.takeByStack(id, proto, want);
            if (taken.isEmpty()) continue;
            int left = CloudPackets.moveInto(taken, carried);
            // Only what fitted was taken, so left is normally 0; anything else goes back.
            if (left > 0) {
                ItemStack rest = taken.copy();
                rest.setCount(left);
                cs.store(id, rest);
            }
            // Counts only the items that ended up in the slots, not those returned to the casket.
            moved += taken.getCount() - left;
        }
        if (moved > 0) {
            menu.broadcastChanges();
            LazyEnoughItems.LOGGER.info("[LEI] 一键取出: {} 件 → {}", moved, sp.getGameProfile().getName());
        }
        return moved;
    }

    /**
     * 补齐缺料：每种原料（相同 Ingredient 的槽合并）让云匣至少持有 Σ need·ops 件，
     * 差额从玩家背包、再从打开的容器里移进云匣。调试模式下按需求量凭空补料。
     *
     * @param ingSlots 9 槽原料，条目可为 null
     * @param need     9 槽单份所需件数（0 = 不需要）
     * @param ops      份数
     */
    public static void moveMaterialsToCloud(ServerPlayer sp, CloudStorage cs, Ingredient[] ingSlots, int[] need, int ops) {
        if (sp == null || cs == null || ingSlots == null || need == null || ops <= 0) return;
        // A LinkedHashMap keeps ingredients in first-seen slot order, so supplies are gathered in
        // grid order.
        Map<Ingredient, Long> wanted = new LinkedHashMap<>();
        int n = Math.min(ingSlots.length, need.length);
        for (int i = 0; i < n; i++) {
            Ingredient ing = ingSlots[i];
            if (ing == null || ing.isEmpty() || need[i] <= 0) continue;
            // Slots sharing one ingredient add up, e.g. 3 plank slots x 1 x ops 4 want 12 planks.
            wanted.merge(ing, (long) need[i] * ops, Long::sum);
        }
        for (Map.Entry<Ingredient, Long> e : wanted.entrySet()) {
            // Totals are built as long so need times ops cannot overflow before this clamp to int.
            supplyToCloud(sp, cs, e.getKey(), (int) Math.min(e.getValue(), Integer.MAX_VALUE));
        }
        // Broadcast once here, after all ingredients, because supplyToCloud itself does not
        // broadcast.
        sp.containerMenu.broadcastChanges();
    }

    /**
     * 让云匣备好 n 件匹配 ing 的物品，供随后按槽取出。
     * 调试模式（有权限且已开启）：经 {@link LeiDebugOps#supply} 凭空生成 n 件，不动真材料；
     * 否则把云匣里不足 n 的差额从玩家背包、再从打开的容器移入云匣，能移多少移多少。
     */
    public static void supplyToCloud(ServerPlayer sp, CloudStorage cs, Ingredient ing, int n) {
        if (sp == null || cs == null || ing == null || ing.isEmpty() || n <= 0) return;
        if (LeiDebugOps.allowed(sp) && LeiDebugOps.enabled(sp)) {
            LeiDebugOps.supply(sp, cs, ing, n);
            return;
        }
        UUID id = sp.getUUID();
        // Only the shortfall is moved: asking for 12 with 5 already in the casket leaves missing
        // at 7.
        long missing = n - cs.get(id).countOf(ing);
        if (missing <= 0) return;
        // 先背包（快捷栏 + 主背包）
        for (ItemStack s : sp.getInventory().items) {
            if (missing <= 0) break;
            missing -= moveToCloud(cs, id, s, ing, missing);
        }
        // 再打开的容器（不含合成网格 / 产物槽）
        if (missing > 0) {
            for (Slot slot : sp.containerMenu.slots) {
                if (missing <= 0) break;
                if (!LeiSlots.isContainer(slot, sp)) continue;
                missing -= moveToCloud(cs, id, slot.getItem(), ing, missing);
                // Marked changed on every container slot visited, even when nothing moved from it.
                slot.setChanged();
            }
        }
    }

    /** 从 s 中取至多 max 件匹配 ing 的物品存进云匣；存入成功才扣减 s。返回移动件数。 */
    private static int moveToCloud(CloudStorage cs, UUID id, ItemStack s, Ingredient ing, long max) {
        if (s.isEmpty() || !ing.test(s)) return 0;
        // Bounded by both the stack and the remaining need: a stack of 64 with 7 missing moves 7.
        int take = (int) Math.min(s.getCount(), max);
        if (take <= 0) return 0;
        ItemStack part = s.copy();
        part.setCount(take);
        // Storing a copy first means a refused store leaves the source stack whole and reports 0
        // moved.
        if (!cs.store(id, part)) return 0;
        s.shrink(take);
        return take;
    }

    /**
     * 直接给玩家背包，放不下的存进云匣并以 fullToastKey 提示剩余件数。
     * 调用方负责 broadcastChanges。
     */
    public static void giveOrStore(ServerPlayer sp, CloudStorage cs, ItemStack give, String fullToastKey) {
        if (give == null || give.isEmpty()) return;
        int left = putToInventory(sp.containerMenu, sp, give);
        // Without a casket the method returns here, so the leftover is neither stored nor
        // announced.
        if (left <= 0 || cs == null) return;
        ItemStack rest = give.copy();
        rest.setCount(left);
        cs.store(sp.getUUID(), rest);
        PacketDistributor.sendToPlayer(sp, new CloudPackets.ToastPayload(fullToastKey, left));
        CloudPackets.sendSync(sp);
    }
}

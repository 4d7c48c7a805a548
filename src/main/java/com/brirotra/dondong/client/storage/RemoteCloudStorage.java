/*
 * Runs the cloud storage for multiplayer, where the server is authoritative. Stores and takes
 * change the client mirror straight away so the screen responds at once, and send a packet
 * describing the same change. Slot, crafting, fill and take-out operations change nothing locally;
 * they only send a packet, tagged with the open container id where a menu is involved. Saving is a
 * no-op here, and loads of rules and casket pages return null, while their saves are sent as
 * packets.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.common.cloud.AutoStoreRules;
import com.brirotra.dondong.common.cloud.CloudPackets;
import com.brirotra.dondong.common.cloud.RulesPackets;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * 联机模式：服务端权威。
 *
 * 客户端镜像做乐观预扣以便界面即时响应，所有写操作经发包交由服务端执行。
 */
final class RemoteCloudStorage extends AbstractCloudStorage {

    @Override
    public void attach() {
        // 联机模式无需在此绑定镜像
    }

    @Override
    public boolean store(ItemStack stack) {
        boolean ok = mirror.store(stack);
        // A packet is sent only when the mirror accepted the stack, and it carries a copy.
        if (ok) CloudPackets.sendStore(stack.copy());
        return ok;
    }

    /** 从镜像乐观预扣，成功则把取出的份额发给服务端 */
    @Override
    public ItemStack takeByStack(ItemStack template, int maxCount) {
        ItemStack taken = mirror.takeByStack(template, maxCount);
        if (!taken.isEmpty()) {
            // The server is told the exact count removed from the mirror, so both sides take the
            // same amount.
            CloudPackets.sendTake(taken.copy(), taken.getCount());
        }
        return taken;
    }

    /** 按索引取出：本地镜像乐观预扣，权威经包 */
    @Override
    public ItemStack takeAt(int index, int maxCount) {
        ItemStack taken = mirror.takeAt(index, maxCount);
        if (!taken.isEmpty()) {
            CloudPackets.sendTake(taken.copy(), taken.getCount());
        }
        return taken;
    }

    /** 同 takeByStack，按配料成分逐份取出，每份单独发包 */
    @Override
    public ItemStack takeByStack(net.minecraft.world.item.crafting.Ingredient ingredient, int maxCount,
                                  java.util.function.Predicate<net.minecraft.world.item.ItemStack> skip) {
        // A one-element array lets the lambda replace the merged stack.
        ItemStack[] merged = {net.minecraft.world.item.ItemStack.EMPTY};
        // Each portion the mirror yields is added to the merged result and sent as its own packet.
        // For example, portions of 3 and 5 return a stack of 8 and send two packets.
        mirror.takeByIngredient(ingredient, maxCount, one -> {
            if (merged[0].isEmpty()) merged[0] = one.copy();
            else merged[0].grow(one.getCount());
            CloudPackets.sendTake(one.copy(), one.getCount());
        }, skip);
        return merged[0];
    }

    /** 虚拟取出：同样扣镜像，改发 sendTakeVirtual */
    @Override
    public ItemStack takeVirtualByStack(net.minecraft.world.item.crafting.Ingredient ingredient, int maxCount,
                                         java.util.function.Predicate<net.minecraft.world.item.ItemStack> skip) {
        ItemStack[] merged = {net.minecraft.world.item.ItemStack.EMPTY};
        mirror.takeByIngredient(ingredient, maxCount, one -> {
            if (merged[0].isEmpty()) merged[0] = one.copy();
            else merged[0].grow(one.getCount());
            // Same merging as above, but each portion goes out as a virtual take.
            CloudPackets.sendTakeVirtual(one.copy(), one.getCount());
        }, skip);
        return merged[0];
    }

    @Override
    public boolean craftResult(ItemStack total) {
        // Without a connection nothing is sent and false is returned.
        if (total == null || total.isEmpty()
            || Minecraft.getInstance().getConnection() == null) return false;
        // Rollback is disarmed before sending, without waiting for the server to confirm delivery.
        DataBackpack.disarmCraftRollback(); // 成品交由服务端交付，解除合成回滚
        CloudPackets.sendCraftResult(total);
        return true;
    }

    @Override
    public void quickFill(ResourceLocation recipeId, boolean whole) {
        CloudPackets.sendFillRequest(recipeId, whole);
    }

    @Override
    public void refillMoveToCloud(net.minecraft.world.item.crafting.Ingredient[] ingSlots,
                                  int[] need, int ops, Runnable onDone) {
        // 交由服务端执行
        CloudPackets.sendRefillIngredients(ingSlots, need, ops);
    }

    @Override
    public void storeFromSlot(int javaSlotIndex, int count) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;
        // The container id lets the server check that the same menu is open.
        CloudPackets.sendStoreSlot(player.containerMenu.containerId, javaSlotIndex, count);
    }

    @Override
    public void storeAllFromScope(int scope) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;
        CloudPackets.sendStoreAll(player.containerMenu.containerId, scope);
    }

    @Override
    public void takeOutToPlayer() {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;
        CloudPackets.sendTakeOut(player.containerMenu.containerId);
    }

    @Override
    public void destroySlot(int javaSlotIndex) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;
        CloudPackets.sendDestroySlot(player.containerMenu.containerId, javaSlotIndex);
    }

    @Override
    public void save() {
        // 服务端持久化，客户端无需维护
    }

    @Override
    public void forceSave() {
        // 服务端持久化，客户端无需维护
    }

    @Override
    public boolean isSaveDirty() {
        // Always false, since nothing is held for a local save.
        return false; // 服务端持久化，客户端无需维护
    }

    // ── 规则 ──

    @Override
    public AutoStoreRules.RuleSet loadRules() {
        // Rules are not loaded locally, so callers get null.
        return null; // 服务端持久化
    }

    @Override
    public void saveRules(AutoStoreRules.RuleSet rs) {
        RulesPackets.sendRules(rs);
    }

    // ── 百宝箱页 ──

    @Override
    public com.brirotra.dondong.common.cloud.CasketPages.Snapshot loadCasketPages() {
        return null; // 服务端持久化
    }

    @Override
    public void saveCasketPages(com.brirotra.dondong.common.cloud.CasketPages.Snapshot s) {
        com.brirotra.dondong.common.cloud.CasketPackets.sendCasketPages(s);
    }
}

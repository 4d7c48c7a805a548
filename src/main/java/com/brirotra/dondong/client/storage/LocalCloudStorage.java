/*
 * Runs the cloud storage for single-player: the client mirror is the authoritative copy, so each
 * operation changes it directly. Any world-side effect (delivering items, emptying or filling
 * slots, crafting delivery, quick fill) is queued onto the integrated server thread with
 * `server.execute`. That queued work finds the player again by UUID and checks the container id
 * captured on the client. Writes go through `scheduleSave`, which marks the store dirty and writes
 * `CloudStorage` to disk at most once per `SAVE_INTERVAL_MS`; `forceSave` writes at once. Rules
 * and casket pages are read and written straight on `CloudStorage` for the current player, and
 * `loadRules` first migrates a legacy settings file.
 */
package com.brirotra.dondong.client.storage;

import com.brirotra.dondong.common.cloud.AutoStoreRules;
import com.brirotra.dondong.common.cloud.CloudStorage;
import com.brirotra.dondong.common.util.LeiSlots;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * 本地模式：镜像即真相，写操作会安排一次带防抖的落盘（在集成服务端线程上执行，
 * 不阻塞帧循环，每 1.5 秒最多落一次）。
 */
final class LocalCloudStorage extends AbstractCloudStorage {

    /** 落盘最小间隔（毫秒） */
    private static final long SAVE_INTERVAL_MS = 1500;

    /**
     * Set by every `scheduleSave` and cleared only in `forceSave`; the off-thread flush in
     * `flushOffThread` leaves it set.
     */
    private boolean saveDirty = false;
    /**
     * Time in milliseconds when the last save was started. It starts at 0, so the first
     * `scheduleSave` always flushes.
     */
    private long lastSaveTime = 0;

    @Override
    public void attach() {
        Minecraft mc = Minecraft.getInstance();
        UUID uuid = mc.player != null ? mc.player.getUUID() : null;
        CloudStorage cs = CloudStorage.get();
        // With no player or no `CloudStorage`, the mirror is left as it was.
        if (cs != null && uuid != null) {
            this.mirror = cs.get(uuid);
        }
    }

    @Override
    protected boolean mirrorAuthoritative() {
        return true;
    }

    @Override
    public boolean store(ItemStack stack) {
        // 仅放行台账中登记过的份额（CraftLedger 兑销），只存入兑销出的数量
        int released = com.brirotra.dondong.common.cloud.CraftLedger.release(
                playerUuid(), stack, stack == null ? 0 : stack.getCount());
        // Only the amount the ledger releases is stored. For example, a stack of 10 with 4
        // released stores a copy of count 4. Zero or less refuses the store and schedules no save.
        if (released <= 0) return false;
        // Works on a copy, so the caller's stack keeps its count.
        ItemStack back = stack.copy(); back.setCount(released);
        boolean ok = mirror.store(back);
        if (ok) scheduleSave();
        return ok;
    }

    /** 客户端当前玩家 uuid；无角色时 null */
    private static java.util.UUID playerUuid() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? null : mc.player.getUUID();
    }

    @Override
    public ItemStack takeByStack(ItemStack stack, int maxCount) {
        ItemStack taken = mirror.takeByStack(stack, maxCount);
        // An empty take returns early, so nothing is delivered and no save is scheduled.
        if (taken.isEmpty()) return taken;
        deliverToInventory(taken); // 取出的材料补发到玩家背包
        scheduleSave();
        return taken;
    }

    /** 按索引取出：与 takeByStack 同样补发到背包 */
    @Override
    public ItemStack takeAt(int index, int maxCount) {
        ItemStack taken = mirror.takeAt(index, maxCount);
        if (taken.isEmpty()) return taken;
        deliverToInventory(taken);
        scheduleSave();
        return taken;
    }

    /** 同 takeByStack，按配料成分取出 */
    @Override
    public ItemStack takeByStack(net.minecraft.world.item.crafting.Ingredient ing, int maxCount,
                                  java.util.function.Predicate<ItemStack> skip) {
        ItemStack taken = mirror.takeByStack(ing, maxCount, skip);
        if (taken.isEmpty()) return taken;
        deliverToInventory(taken);
        scheduleSave();
        return taken;
    }

    /** 虚拟取出：只扣镜像并记入台账，不补发实物 */
    @Override
    public ItemStack takeVirtualByStack(net.minecraft.world.item.crafting.Ingredient ing, int maxCount,
                                         java.util.function.Predicate<ItemStack> skip) {
        // Records what was taken in `CraftLedger`, the same ledger that `store` releases from. A
        // later `store` can therefore put back only the share recorded here.
        ItemStack taken = mirror.takeByStack(ing, maxCount, skip);
        if (!taken.isEmpty()) {
            com.brirotra.dondong.common.cloud.CraftLedger.add(playerUuid(), taken);
            scheduleSave();
        }
        return taken;
    }

    @Override
    public boolean craftResult(ItemStack total) {
        if (total == null || total.isEmpty()) return false;
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        // With no player there is nowhere to deliver, so the result goes back into the mirror and
        // counts as handled.
        if (player == null) {
            // 无角色上下文：降级为回库
            mirror.store(total);
            scheduleSave();
            return true;
        }
        MinecraftServer server = mc.getSingleplayerServer();
        // With no integrated server nothing is stored and false is returned.
        if (server == null) return false;
        // 在服务端线程上直接交付成品
        java.util.UUID u = player.getUUID();
        // The player is looked up again on the server thread by UUID, because they may have left
        // by the time the task runs.
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(u);
            CloudStorage cs = CloudStorage.get();
            if (sp == null || cs == null) return;
            // Rollback is disarmed only when delivery succeeds; a save is scheduled either way.
            if (com.brirotra.dondong.common.cloud.CloudPackets.deliverCraftedResult(sp, cs, total)) {
                // 成品已交付，解除合成回滚
                DataBackpack.disarmCraftRollback();
            }
            scheduleSave();
        });
        // Returns true as soon as the task is queued, before the delivery result is known.
        return true;
    }

    /** 单机：在集成服务端线程上直接调用 {@link com.brirotra.dondong.common.cloud.QuickFillOps#fillOnServer} */
    @Override
    public void quickFill(net.minecraft.resources.ResourceLocation recipeId, boolean whole) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        MinecraftServer server = mc.getSingleplayerServer();
        if (player == null || server == null) return;
        java.util.UUID u = player.getUUID();
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(u);
            if (sp == null) return;
            java.util.Optional<net.minecraft.world.item.crafting.RecipeHolder<?>> h =
                    sp.server.getRecipeManager().byKey(recipeId);
            // An unknown recipe id does nothing.
            if (h.isEmpty()) return;
            com.brirotra.dondong.common.cloud.QuickFillOps.fillOnServer(
                    sp.server, sp.getUUID(), h.get().value(), whole);
        });
    }

    @Override
    public void refillMoveToCloud(net.minecraft.world.item.crafting.Ingredient[] ingSlots, int[] need,
                                  int ops, Runnable onDone) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        MinecraftServer server = mc.getSingleplayerServer();
        if (player == null || server == null) return;
        // 在服务端线程上完成搬运，之后回到客户端线程执行 onDone
        java.util.UUID u = player.getUUID();
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(u);
            if (sp == null) return;
            com.brirotra.dondong.common.cloud.CloudStorage cs = com.brirotra.dondong.common.cloud.CloudStorage.get();
            if (cs == null) return;
            com.brirotra.dondong.common.cloud.CloudOps.moveMaterialsToCloud(sp, cs, ingSlots, need, ops);
            // `onDone` is posted back to the client thread only after the move. If the player or
            // `CloudStorage` is gone, it is never run.
            Minecraft.getInstance().execute(onDone);
        });
    }

    @Override
    public void storeFromSlot(int javaSlotIndex, int count) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        MinecraftServer server = mc.getSingleplayerServer();
        if (player == null || server == null || count <= 0) return;
        // The container id is captured on the client so the server acts only if the same menu is
        // still open.
        int cid = player.containerMenu.containerId;
        java.util.UUID u = player.getUUID();
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(u);
            if (sp == null) return;
            AbstractContainerMenu menu = sp.containerMenu;
            // An out-of-range slot index or a different open menu drops the request.
            if (menu.containerId != cid || javaSlotIndex < 0 || javaSlotIndex >= menu.slots.size()) return;
            Slot slot = menu.slots.get(javaSlotIndex);
            if (!slot.hasItem() || slot.getItem().isEmpty()) return;
            ItemStack from = slot.getItem();
            // Clamps to what the slot holds. For example, a request of 64 on a slot of 10 stores
            // 10.
            int n = Math.min(count, from.getCount());
            if (n <= 0) return;
            ItemStack storeStack = from.copy();
            storeStack.setCount(n);
            // The slot shrinks only after the mirror accepts the copy, so a refused store leaves
            // the slot as it was.
            if (mirror.store(storeStack)) {
                from.shrink(n);
                menu.broadcastChanges();
            }
        });
        // Runs on the client thread right away. Any save it queues goes onto the server queue
        // behind the store task.
        scheduleSave();
    }

    @Override
    public void storeAllFromScope(int scope) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        MinecraftServer server = mc.getSingleplayerServer();
        if (player == null || server == null) return;
        int cid = player.containerMenu.containerId;
        java.util.UUID u = player.getUUID();
        // 在服务端线程上顺序处理
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(u);
            if (sp == null) return;
            AbstractContainerMenu menu = sp.containerMenu;
            if (menu.containerId != cid) return;
            boolean changed = false;
            // Each slot in scope that has an item is stored whole and emptied only if the mirror
            // accepts it. Refused slots keep their items.
            for (Slot slot : menu.slots) {
                if (LeiSlots.inScope(scope, slot, sp)
                        && slot.hasItem() && !slot.getItem().isEmpty() && mirror.store(slot.getItem().copy())) {
                    slot.set(ItemStack.EMPTY);
                    changed = true;
                }
            }
            // Changes are broadcast once after the loop instead of once per slot.
            if (changed) menu.broadcastChanges();
            // 所有槽处理完后再通知镜像变更并结清存入回执
            DataBackpack.onMirrorMutated();
            DataBackpack.resolveStoreReceipt();
        });
        scheduleSave();
    }

    @Override
    public void takeOutToPlayer() {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        MinecraftServer server = mc.getSingleplayerServer();
        if (player == null || server == null) return;
        int cid = player.containerMenu.containerId;
        java.util.UUID u = player.getUUID();
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(u);
            if (sp == null) return;
            AbstractContainerMenu menu = sp.containerMenu;
            if (menu.containerId != cid) return;
            // Unlike the store paths, this schedules no save.
            com.brirotra.dondong.common.cloud.CloudOps.takeOutToPlayer(menu, sp, CloudStorage.get());
            DataBackpack.onMirrorMutated();
        });
    }

    @Override
    public void destroySlot(int javaSlotIndex) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        MinecraftServer server = mc.getSingleplayerServer();
        if (player == null || server == null) return;
        int cid = player.containerMenu.containerId;
        java.util.UUID u = player.getUUID();
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(u);
            if (sp == null) return;
            AbstractContainerMenu menu = sp.containerMenu;
            if (menu.containerId != cid || javaSlotIndex < 0 || javaSlotIndex >= menu.slots.size()) return;
            Slot slot = menu.slots.get(javaSlotIndex);
            // Clears the slot without storing anything in the mirror, and schedules no save.
            if (slot.hasItem()) {
                slot.set(ItemStack.EMPTY);
                menu.broadcastChanges();
            }
        });
    }

    @Override
    public void save() {
        // Debounced, so it may only mark the store dirty.
        scheduleSave();
    }

    @Override
    public void forceSave() {
        // The flag and timestamp are reset before writing. With no player or `CloudStorage` they
        // are still reset, but nothing is written.
        saveDirty = false;
        lastSaveTime = System.currentTimeMillis();
        Minecraft mc = Minecraft.getInstance();
        java.util.UUID uuid = mc.player != null ? mc.player.getUUID() : null;
        CloudStorage cs = CloudStorage.get();
        // Writes synchronously on the calling thread.
        if (cs != null && uuid != null) cs.save(uuid);
    }

    @Override
    public boolean isSaveDirty() {
        return saveDirty;
    }

    // ── 规则 ──

    @Override
    public AutoStoreRules.RuleSet loadRules() {
        Minecraft mc = Minecraft.getInstance();
        java.util.UUID uuid = mc.player != null ? mc.player.getUUID() : null;
        CloudStorage cs = CloudStorage.get();
        // Returns null when there is no player or no `CloudStorage`.
        if (cs == null || uuid == null) return null;
        migrateLegacyRules(cs, uuid); // 沿用老用户的旧开关与名单
        return cs.getRules(uuid);
    }

    @Override
    public void saveRules(AutoStoreRules.RuleSet rs) {
        Minecraft mc = Minecraft.getInstance();
        java.util.UUID uuid = mc.player != null ? mc.player.getUUID() : null;
        CloudStorage cs = CloudStorage.get();
        if (cs == null || uuid == null) return;
        cs.setRules(uuid, rs);
        // Reads the rules back after setting them, so the local cache holds what `CloudStorage`
        // now stores.
        LeiRules.confirmLocal(cs.getRules(uuid)); // 同步到本地规则缓存
    }

    // ── 百宝箱页 ──

    @Override
    public com.brirotra.dondong.common.cloud.CasketPages.Snapshot loadCasketPages() {
        Minecraft mc = Minecraft.getInstance();
        java.util.UUID uuid = mc.player != null ? mc.player.getUUID() : null;
        CloudStorage cs = CloudStorage.get();
        return cs == null || uuid == null ? null : cs.getCasketPages(uuid);
    }

    @Override
    public void saveCasketPages(com.brirotra.dondong.common.cloud.CasketPages.Snapshot s) {
        Minecraft mc = Minecraft.getInstance();
        java.util.UUID uuid = mc.player != null ? mc.player.getUUID() : null;
        CloudStorage cs = CloudStorage.get();
        if (cs != null && uuid != null) cs.setCasketPages(uuid, s);
    }

    /** 一次性迁移：旧 config/lazy_enough_items/cloud_settings.json → CloudStorage 规则域 */
    private void migrateLegacyRules(CloudStorage cs, java.util.UUID uuid) {
        if (!cs.getRules(uuid).isBlank()) return; // 已有规则则不迁移
        java.nio.file.Path f = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get()
                .resolve("lazy_enough_items").resolve("cloud_settings.json");
        // Without a legacy file there is nothing to migrate.
        if (!java.nio.file.Files.exists(f)) return;
        try {
            String json = java.nio.file.Files.readString(f, java.nio.charset.StandardCharsets.UTF_8);
            LegacyRules lr = com.brirotra.dondong.common.io.LeiJsonIo.GSON.fromJson(json, LegacyRules.class);
            if (lr != null) {
                // Missing lists in the legacy JSON are replaced with empty lists before building
                // the rule set.
                cs.setRules(uuid, AutoStoreRules.RuleSet.fromStoreDestroy(lr.autoStore, lr.autoDestroy,
                        lr.storeWhite != null ? lr.storeWhite : java.util.List.of(),
                        lr.storeBlack != null ? lr.storeBlack : java.util.List.of(),
                        lr.destroyWhite != null ? lr.destroyWhite : java.util.List.of(),
                        lr.destroyBlack != null ? lr.destroyBlack : java.util.List.of()));
            }
            // The file is deleted once parsed, even when it parses to null, so the migration runs
            // only once per install; on an IOException or malformed JSON it stays and the
            // migration is tried again later.
            java.nio.file.Files.deleteIfExists(f);
        } catch (java.io.IOException | com.google.gson.JsonParseException ignored) {}
    }

    /**
     * Gson fills these fields by name. Missing booleans stay false and missing lists stay null.
     */
    private static class LegacyRules {
        boolean autoStore, autoDestroy;
        java.util.List<AutoStoreRules.Rule> storeWhite, storeBlack, destroyWhite, destroyBlack;
    }

    // ── 内部：异步保存 ──

    private void scheduleSave() {
        saveDirty = true;
        long now = System.currentTimeMillis();
        // For example, with the last save at t=1000, a call at 2000 only sets the flag (1000 <
        // 1500), while a call at 2600 flushes.
        if (now - lastSaveTime >= SAVE_INTERVAL_MS) {
            flushOffThread();
        }
        // 未到间隔：保留 dirty 标记
    }

    /** 在集成服务端线程上落盘；无服务端时同步保存 */
    private void flushOffThread() {
        Minecraft mc = Minecraft.getInstance();
        java.util.UUID uuid = mc.player != null ? mc.player.getUUID() : null;
        CloudStorage cs = CloudStorage.get();
        // Returns without touching `lastSaveTime`, so the next `scheduleSave` tries again.
        if (cs == null || uuid == null) return;
        MinecraftServer server = mc.getSingleplayerServer();
        if (server == null) {
            forceSave(); // 无服务端上下文则同步降级
            return;
        }
        // The timestamp is taken when the save is queued, not when it finishes.
        lastSaveTime = System.currentTimeMillis();
        server.execute(() -> cs.save(uuid));
    }

    /** 把从云库取出的材料放进玩家背包，放不下的部分退回镜像 */
    private void deliverToInventory(ItemStack taken) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        MinecraftServer server = mc.getSingleplayerServer();
        // Without a player or server the taken items go back into the mirror, so they are not
        // lost.
        if (player == null || server == null) {
            // 无上下文：退回镜像以防丢失
            mirror.store(taken);
            return;
        }
        java.util.UUID u = player.getUUID();
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(u);
            if (sp == null) {
                mirror.store(taken);
                return;
            }
            // `left` is the count that did not fit. For example, 64 taken with 20 left over puts a
            // copy of 20 back into the mirror.
            int left = com.brirotra.dondong.common.cloud.CloudOps.putToInventory(sp.containerMenu, sp, taken);
            if (left > 0) {
                ItemStack rest = taken.copy();
                rest.setCount(left);
                mirror.store(rest);
            }
            // Runs after the calling take has already returned the full taken stack.
            sp.containerMenu.broadcastChanges();
        });
    }
}

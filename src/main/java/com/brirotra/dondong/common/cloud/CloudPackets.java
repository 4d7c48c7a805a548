/*
 * Implements the network side of a per-player cloud storage and its inventory tools. The client
 * send helpers wrap arguments in payload records, and each record's StreamCodec carries them
 * across. The handlers registered in register run that work on the game thread through
 * ctx.enqueueWork. Server handlers resolve the player, apply the config gates that action uses,
 * match the open menu's containerId against the packet, then change slots or storage, and usually
 * finish with sendSync so the client list matches server state. Virtual takes tie into crafting:
 * stock pulled into CraftLedger is later given back by StorePayload, or consumed by
 * deliverCraftedResult only when a recipe result matches, and otherwise refunded. The topup,
 * organize and moveInto helpers rearrange bag and container slots directly on the server.
 */
package com.brirotra.dondong.common.cloud;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.util.LeiSlots;
import com.brirotra.dondong.core.config.LeiServerConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class CloudPackets {
    /**
     * Holds only static members, so the private constructor blocks any instance.
     */
    private CloudPackets() {}

    /**
     * Each id is given to exactly one payload record's Type below. Client and server must register
     * the same set, because NeoForge routes a custom payload to its handler by this id.
     */
    public static final ResourceLocation SYNC_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "cloud_sync");
    public static final ResourceLocation STORE_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "cloud_store");
    public static final ResourceLocation TAKE_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "cloud_take");
    public static final ResourceLocation TAKE_VIRTUAL_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "cloud_take_virtual");
    public static final ResourceLocation FILL_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "quick_fill");
    public static final ResourceLocation STORE_SLOT_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "cloud_store_slot");
    public static final ResourceLocation SMART_ORGANIZE_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "smart_organize");
    public static final ResourceLocation CONTAINER_TOPUP_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "container_topup");
    public static final ResourceLocation CLEAN_SLOTS_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "clean_slots");
    public static final ResourceLocation STORE_ALL_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "cloud_store_all");
    public static final ResourceLocation TAKE_OUT_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "cloud_take_out");
    public static final ResourceLocation DESTROY_SLOT_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "cloud_destroy_slot");
    public static final ResourceLocation REFILL_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "cloud_refill");
    public static final ResourceLocation CRAFT_RESULT_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "craft_result");
    public static final ResourceLocation TOAST_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "toast");

    // —— 网络载荷体积上限：解码时截断列表长度与件数
    private static final int MAX_LIST_ENTRIES = 4096;
    /**
     * Applies on decode of RefillIngredientsPayload, to each need entry and to ops. A client value
     * above it becomes 65536, and a negative one becomes 0.
     */
    private static final int MAX_REFILL_UNITS = 65536;

    // —— 自动放合成产物：配方结果类型（服务端遍历时只看这些）
    private static final List<RecipeType<?>> CRAFT_RESULT_TYPES = List.of(
            RecipeType.CRAFTING, RecipeType.SMELTING, RecipeType.BLASTING,
            RecipeType.SMOKING, RecipeType.STONECUTTING, RecipeType.SMITHING);

    /**
     * Hands the registrar to five grouping helpers, which between them register all fifteen
     * payload types: two client-bound and thirteen server-bound.
     */
    public static void register(PayloadRegistrar registrar) {
        registerSyncPackets(registrar);
        registerStorePackets(registrar);
        registerSlotPackets(registrar);
        registerOrganizePackets(registrar);
        registerCraftPackets(registrar);
    }

    /**
     * Both handlers here are client-bound. They forward to whatever sink the bridge holds, and
     * when no sink is installed the packet is dropped without error.
     */
    private static void registerSyncPackets(PayloadRegistrar registrar) {
        registrar.playToClient(SyncPayload.TYPE, SyncPayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    var sink = CloudSyncClientBridge.get();
                    if (sink != null) sink.onCloudSync(p.entries());
                }));
        registrar.playToClient(ToastPayload.TYPE, ToastPayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    var sink = CloudSyncClientBridge.get();
                    if (sink != null) sink.onToast(p.langKey(), p.count());
                }));
    }

    /**
     * Groups the four storage handlers. Two of them, plain take and quick fill, put stock into
     * real slots. The virtual pair only moves stock between storage and the reservation ledger.
     */
    private static void registerStorePackets(PayloadRegistrar registrar) {
        // —— 存入：只接受预留账本里有的数量，归还云匣
        registrar.playToServer(StorePayload.TYPE, StorePayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    // A null player ends the handler before storage or the ledger is read. Every
                    // server handler in this file starts the same way.
                    ServerPlayer sp = CloudNetworking.player(ctx);
                    if (sp == null) return;
                    if (!LeiServerConfig.get().casketEnabled()) return;
                    CloudStorage cs = CloudStorage.get();
                    if (cs == null) return;
                    // 预留账本：按数量支取预留
                    int want = p.stack().getCount();
                    // The client's count is only an upper bound. release reports how many of that
                    // stack the ledger actually held, so a request for 10 with 4 reserved restores
                    // just 4. A return of 0 or less means nothing was reserved, and the request is
                    // refused.
                    int released = CraftLedger.release(sp.getUUID(), p.stack(), want);
                    if (released <= 0) {
                        LazyEnoughItems.LOGGER.warn("[LEI] 拒绝无来源的存入请求（预留账本里没有）: {} x{} ← {}",
                                p.stack(), want, sp.getGameProfile().getName());
                        // The refusal still syncs, so a client that optimistically showed the item
                        // back in storage is corrected.
                        sendSync(sp); // 把客户端拉回一致状态
                        return;
                    }
                    // A copy leaves the decoded payload stack untouched. Its count is then
                    // overwritten with the released amount, never the requested one.
                    ItemStack back = p.stack().copy();
                    back.setCount(released);
                    cs.store(sp.getUUID(), back);
                    LazyEnoughItems.LOGGER.info("[LEI] 虚拟材料归还: {} x{}", back, released);
                    sendSync(sp);
                }));

        // —— 取出
        registrar.playToServer(TakePayload.TYPE, TakePayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(ctx);
                    if (sp == null) return;
                    if (!LeiServerConfig.get().casketEnabled()) return;
                    CloudStorage cs = CloudStorage.get();
                    if (cs == null) return;
                    // Only the stack takeByStack returns is placed; the client's count is never
                    // used to create items. An empty result skips placement but still triggers the
                    // sync below.
                    ItemStack taken = cs.takeByStack(sp.getUUID(), p.stack(), p.count());
                    if (!taken.isEmpty()) {
                        // putToInventory returns the overflow it could not place. That remainder
                        // is stored straight back, so with room for 40, taking 64 keeps 40 in
                        // slots and returns 24 to storage.
                        int left = CloudOps.putToInventory(sp.containerMenu, sp, taken);
                        if (left > 0) {
                            ItemStack rest = taken.copy();
                            rest.setCount(left);
                            cs.store(sp.getUUID(), rest);
                        }
                        // broadcastChanges pushes the changed slots to the client menu. The
                        // sendSync that follows refreshes the cloud list separately.
                        sp.containerMenu.broadcastChanges();
                    }
                    sendSync(sp);
                }));

        // —— 按配方装填（whole=完全，否=精细），由 QuickFillOps 在服务端执行
        registrar.playToServer(FillRequestPayload.TYPE, FillRequestPayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(ctx);
                    if (sp == null) return;
                    if (!LeiServerConfig.get().casketEnabled()) return;
                    CloudStorage cs = CloudStorage.get();
                    if (cs == null) return;
                    // The recipe is resolved on the server from its id. An unknown id ends the
                    // request with no sync and no change.
                    java.util.Optional<RecipeHolder<?>> holderOpt = sp.server.getRecipeManager().byKey(p.recipeId());
                    if (holderOpt.isEmpty()) return;
                    // fillOnServer gets the server, UUID, recipe and mode rather than the open
                    // menu. The sync that follows reflects whatever it took from storage.
                    QuickFillOps.fillOnServer(sp.server, sp.getUUID(), holderOpt.get().value(), p.whole());
                    sendSync(sp);
                }));

        // —— 虚拟取出：从云匣扣除后只登记到预留账本，不进背包
        registrar.playToServer(TakeVirtualPayload.TYPE, TakeVirtualPayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(ctx);
                    if (sp == null) return;
                    if (!LeiServerConfig.get().casketEnabled()) return;
                    CloudStorage cs = CloudStorage.get();
                    if (cs == null) return;
                    // Stock leaves storage but enters no slot. The ledger entry is what later lets
                    // StorePayload give it back or deliverCraftedResult consume it. An empty
                    // result adds nothing to the ledger.
                    ItemStack vtaken = cs.takeByStack(sp.getUUID(), p.stack(), p.count());
                    if (!vtaken.isEmpty())
                        CraftLedger.add(sp.getUUID(), vtaken); // 登记账本：交付产物时据此核对原料
                    // The log line reports the requested stack and count, which can differ from
                    // what takeByStack actually returned.
                    LazyEnoughItems.LOGGER.info("[LEI] 虚拟取出: {} x{}", p.stack(), p.count());
                    sendSync(sp);
                }));
    }

    /**
     * Groups the three handlers that move stacks between menu slots and storage in bulk or one
     * slot at a time. Each one is gated on the casket flag and a matching containerId.
     */
    private static void registerSlotPackets(PayloadRegistrar registrar) {
        // —— 单槽存入
        registrar.playToServer(StoreSlotPayload.TYPE, StoreSlotPayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(ctx);
                    if (sp == null) return;
                    if (!LeiServerConfig.get().casketEnabled()) return;
                    CloudStorage cs = CloudStorage.get();
                    if (cs == null) return;

                    // Packets name a menu by containerId. If the player has since closed or
                    // switched menus the ids differ and the request is ignored, so an index cannot
                    // land in the wrong menu.
                    AbstractContainerMenu menu = sp.containerMenu;
                    if (menu == null || menu.containerId != p.containerId()) return;
                    // The index comes off the wire, so it is bounds-checked before menu.slots.get.
                    if (p.slotIndex() < 0 || p.slotIndex() >= menu.slots.size()) return;
                    Slot slot = menu.slots.get(p.slotIndex());

                    // Only slots that LeiSlots classes as carried by the player, or as the
                    // container side, are eligible. Any other slot in the menu is refused.
                    if (!LeiSlots.isPlayerCarried(slot, sp) && !LeiSlots.isContainer(slot, sp)) return;
                    if (!slot.hasItem() || slot.getItem().isEmpty()) return;

                    ItemStack from = slot.getItem();
                    // The count is clamped to what the slot holds. Asking 64 from a stack of 20
                    // stores 20, and a zero or negative request stops at the next check.
                    int n = Math.min(p.count(), from.getCount());
                    if (n <= 0) return;
                    ItemStack storeStack = from.copy();
                    storeStack.setCount(n);
                    // The slot shrinks only after store reports success, so a refusal leaves the
                    // items in place. Because store received a copy, shrinking the slot's stack
                    // does not touch storeStack.
                    if (cs.store(sp.getUUID(), storeStack)) {
                        from.shrink(n);
                        slot.setChanged();
                        menu.broadcastChanges();
                        sendSync(sp);
                    }
                }));

        // —— 一键存入：按 scope 把范围内的物品存入云匣，存入成功的格清空
        registrar.playToServer(StoreAllPayload.TYPE, StoreAllPayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(ctx);
                    if (sp == null) return;
                    if (!LeiServerConfig.get().casketEnabled()) return;
                    CloudStorage cs = CloudStorage.get();
                    if (cs == null) return;
                    AbstractContainerMenu menu = sp.containerMenu;
                    if (menu == null || menu.containerId != p.containerId()) return;
                    boolean changed = false;
                    // Each in-scope slot is stored whole and cleared only if store accepted it. A
                    // rejected stack stays in its slot and the loop carries on with the next.
                    for (Slot slot : menu.slots) {
                        if (!LeiSlots.inScope(p.scope(), slot, sp)) continue;
                        if (!slot.hasItem() || slot.getItem().isEmpty()) continue;
                        if (cs.store(sp.getUUID(), slot.getItem().copy())) {
                            slot.set(ItemStack.EMPTY);
                            changed = true;
                        }
                    }
                    // When nothing was stored, the handler sends neither a broadcast nor a sync.
                    if (changed) {
                        menu.broadcastChanges();
                        sendSync(sp);
                    }
                }));

        // —— 一键取出：由 CloudOps 把云匣物品取回玩家一侧
        registrar.playToServer(TakeOutPayload.TYPE, TakeOutPayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(ctx);
                    if (sp == null) return;
                    if (!LeiServerConfig.get().casketEnabled()) return;
                    CloudStorage cs = CloudStorage.get();
                    if (cs == null) return;
                    AbstractContainerMenu menu = sp.containerMenu;
                    if (menu == null || menu.containerId != p.containerId()) return;
                    // A positive return from takeOutToPlayer is taken as "something moved" and
                    // triggers a sync. Otherwise the client is left as it is.
                    if (CloudOps.takeOutToPlayer(menu, sp, cs) > 0) sendSync(sp);
                }));
    }

    /**
     * Groups the handlers that delete or reorder slot contents. Only destroy needs the casket
     * flag. Organize has no config gate, and clean uses its own flag.
     */
    private static void registerOrganizePackets(PayloadRegistrar registrar) {
        // —— 仅销毁（casketEnabled 与 destroyEnabled 门控）：按索引只清空指定格，不入云仓库
        registrar.playToServer(DestroySlotPayload.TYPE, DestroySlotPayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(ctx);
                    if (sp == null) return;
                    if (!LeiServerConfig.get().casketEnabled()) return;
                    if (!LeiServerConfig.get().destroyEnabled()) return; // 服主规则关闭：静默忽略
                    AbstractContainerMenu menu = sp.containerMenu;
                    if (menu == null || menu.containerId != p.containerId()) return;
                    if (p.slotIndex() < 0 || p.slotIndex() >= menu.slots.size()) return;
                    // The item is discarded outright, with nothing stored or recorded, unlike the
                    // clean handler, which logs each stack to destroy history first.
                    Slot slot = menu.slots.get(p.slotIndex());
                    if (slot.hasItem()) { slot.set(ItemStack.EMPTY); menu.broadcastChanges(); }
                }));

        // —— 智能整理：按客户端给的样本顺序重排，vertical 时按 9 列竖向填
        registrar.playToServer(SmartOrganizePayload.TYPE, SmartOrganizePayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(ctx);
                    if (sp == null) return;
                    // 只改格内顺序，不依赖 casketEnabled
                    AbstractContainerMenu menu = sp.containerMenu;
                    if (menu == null || menu.containerId != p.containerId()) return;
                    // handleSmartOrganize returns true whenever its scope held an item. Only then
                    // is the menu broadcast.
                    boolean changed = handleSmartOrganize(sp, menu, p.containerOnly(), p.vertical(), p.order());
                    if (changed) menu.broadcastChanges();
                }));

        // —— 一键清理：受 clean_enabled 开关约束，整格清空并记入销毁历史；调试清理另需管理员 + 调试模式
        registrar.playToServer(CleanSlotsPayload.TYPE, CleanSlotsPayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(ctx);
                    if (sp == null) return;
                    if (!LeiServerConfig.get().cleanEnabled()) { // 服主关闭清理：拒绝并提示
                        PacketDistributor.sendToPlayer(sp, new ToastPayload("gui.lazy_enough_items.tool.clean_disabled", 0));
                        return;
                    }
                    // 调试模式：需管理员 + 调试双重白名单；普通模式：仅受上面 clean_enabled 开关约束
                    if (p.debug() && (!LeiDebugOps.allowed(sp) || !LeiDebugOps.enabled(sp))) {
                        PacketDistributor.sendToPlayer(sp, new ToastPayload("gui.lazy_enough_items.need_admin", 0));
                        return;
                    }
                    CloudStorage cs = CloudStorage.get();
                    if (cs == null) return;
                    AbstractContainerMenu menu = sp.containerMenu;
                    if (menu == null || menu.containerId != p.containerId()) return;
                    // An empty index list returns before any broadcast or history push.
                    if (p.slotIndexes().isEmpty()) return;
                    // containerOnly 为真只清容器格，否则只清背包格
                    Set<Integer> done = new HashSet<>(); // 去重：同一槽只清/记录一次
                    for (int idx : p.slotIndexes()) {
                        // Out-of-range indexes and repeats are skipped; done.add is false for an
                        // index already seen. So [3, 3, 7] clears slot 3 once, records it once,
                        // then handles 7.
                        if (idx < 0 || idx >= menu.slots.size() || !done.add(idx)) continue;
                        Slot slot = menu.slots.get(idx);
                        // A slot is cleared only on the chosen side: a container slot when
                        // containerOnly is set, otherwise a bag slot. An index on the other side
                        // is passed over.
                        boolean isPlayer = LeiSlots.isBag(slot, sp);
                        boolean external = LeiSlots.isContainer(slot, sp);
                        boolean inSide = p.containerOnly() ? external : isPlayer;
                        if (!inSide) continue; // 模式选侧外一律不清
                        ItemStack st = slot.getItem();
                        if (st == null || st.isEmpty()) continue;
                        cs.recordDestroy(sp.getUUID(), st.copy()); // 清空前记入销毁历史
                        slot.set(ItemStack.EMPTY);
                    }
                    // The broadcast and the history push run even when every index was skipped, so
                    // the client always gets a fresh destroy history after a valid request.
                    menu.broadcastChanges();
                    RulesPackets.sendDestroyHistoryToPlayer(sp); // 推送最新销毁历史
                }));
    }

    /**
     * Groups the three handlers for crafting and restocking. Topup works only on menu slots.
     * Refill and delivery also touch cloud storage and the ledger.
     */
    private static void registerCraftPackets(PayloadRegistrar registrar) {
        // —— 容器补货：背包与容器之间按类型批量补齐，缺来源的类型跳过
        registrar.playToServer(ContainerTopupPayload.TYPE, ContainerTopupPayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(ctx);
                    if (sp == null) return;
                    AbstractContainerMenu menu = sp.containerMenu;
                    if (menu == null || menu.containerId != p.containerId()) return;
                    // 档位裁到 0..2
                    int level = Math.max(0, Math.min(2, p.level()));
                    // level is clamped here, and capFor clamps it again, so either call path stays
                    // within 0 to 2.
                    TopupResult r = topupContainer(sp, menu, p.toContainer(), p.sample(), level, p.allowNewStack());
                    // Nothing moved and no merge happened. The message tells the two causes apart:
                    // either no source held any requested type, or a source did but the target had
                    // no room.
                    if (r.moved() <= 0 && !r.merged()) {
                        String reasonKey = !r.foundSource()
                                ? "gui.lazy_enough_items.cloud.fill_no_source"
                                : "gui.lazy_enough_items.cloud.fill_no_room";
                        sp.displayClientMessage(Component.translatable(reasonKey), true);
                        return;
                    }
                    // A merge alone still counts as a change and is broadcast. The message then
                    // only says stacks were merged, since moved is 0.
                    menu.broadcastChanges();
                    if (r.moved() > 0) {
                        String doneKey = p.toContainer() ? "gui.lazy_enough_items.cloud.fill_result_in"
                                : "gui.lazy_enough_items.cloud.fill_result_out";
                        sp.displayClientMessage(Component.translatable(doneKey, r.moved()), true);
                    } else {
                        sp.displayClientMessage(Component.translatable("gui.lazy_enough_items.cloud.fill_result_merged"), true);
                    }
                }));

        // —— 补齐缺料：按各槽所需件数与份数，由 CloudOps 把材料移进云匣
        registrar.playToServer(RefillIngredientsPayload.TYPE, RefillIngredientsPayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(ctx);
                    if (sp == null) return;
                    if (!LeiServerConfig.get().casketEnabled()) return;
                    CloudStorage cs = CloudStorage.get();
                    if (cs == null) return;
                    // The list becomes an array for CloudOps. Entries can be null where the client
                    // sent no ingredient for that slot, as the decoder produces nulls rather than
                    // empty ingredients.
                    CloudOps.moveMaterialsToCloud(sp, cs,
                            p.ingredients().toArray(new Ingredient[0]), p.need(), p.ops());
                    sendSync(sp); // 移动后刷新客户端
                }));

        // —— 合成产物交付：由 deliverCraftedResult 校验后交付
        registrar.playToServer(CraftResultPayload.TYPE, CraftResultPayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(ctx);
                    if (sp == null) return;
                    if (!LeiServerConfig.get().casketEnabled()) return;
                    CloudStorage cs = CloudStorage.get();
                    if (cs == null) return;
                    // A null or empty total is dropped here with no refund and no sync. Only a
                    // non-empty stack reaches deliverCraftedResult, which does its own recipe
                    // lookup.
                    ItemStack total = p.total();
                    if (total == null || total.isEmpty()) return;
                    deliverCraftedResult(sp, cs, total);
                }));
    }

    /** 产物是否匹配：同物同数据组件；锻造配方只要求同一物品。 */
    private static boolean resultMatches(Recipe<?> r, ItemStack unit, ItemStack total) {
        if (ItemStack.isSameItemSameComponents(unit, total)) return true;
        // For SMITHING, a total whose components differ still matches when the item is the same.
        // deliverCraftedResult then rebuilds the stack from the ledger rather than keeping the
        // client's components.
        return r.getType() == RecipeType.SMITHING && unit.is(total.getItem());
    }

    /** 单份配方的原料需求：同一原料多槽累加，空原料跳过。 */
    private static java.util.Map<Ingredient, Integer> perUnitNeeds(Recipe<?> r) {
        // The LinkedHashMap keeps first-seen order, and merge counts repeats. A recipe using the
        // same Ingredient in three slots yields {ing=3}, but repeats collapse only when Ingredient
        // equality treats them as equal.
        java.util.Map<Ingredient, Integer> needs = new java.util.LinkedHashMap<>();
        for (Ingredient ing : QuickFillOps.recipeIngredients(r)) {
            if (ing == null || ing.isEmpty()) continue;
            needs.merge(ing, 1, Integer::sum);
        }
        return needs;
    }

    /** 用预留账本里各槽第一个匹配的物品组装锻造产物。 */
    private static ItemStack smithingResult(ServerPlayer sp, SmithingRecipe smith, RegistryAccess ra) {
        List<ItemStack> in = new ArrayList<>();
        // One ledger stack is taken per ingredient, in the order recipeIngredients lists them.
        for (Ingredient ing : QuickFillOps.recipeIngredients(smith)) in.add(CraftLedger.first(sp.getUUID(), ing));
        // With fewer than three inputs no SmithingRecipeInput can be built. EMPTY tells the caller
        // to try the next recipe.
        if (in.size() < 3) return ItemStack.EMPTY;
        // Positions 0, 1 and 2 go to SmithingRecipeInput's template, base and addition arguments,
        // so recipeIngredients must list them in that order.
        return smith.assemble(new SmithingRecipeInput(in.get(0), in.get(1), in.get(2)), ra);
    }

    /** 找结果与 total 匹配的配方，整批原料都在预留账本里才扣除并交付；否则把预留整份退回云匣。返回是否已交付。 */
    public static boolean deliverCraftedResult(ServerPlayer sp, CloudStorage cs, ItemStack total) {
        // Registry access is needed both to read each recipe's result and to assemble smithing
        // output.
        RegistryAccess.Frozen ra = sp.server.registryAccess();
        int totalN = total.getCount();
        if (totalN <= 0) return false;
        // Every recipe in the manager is scanned in its iteration order, and the first that passes
        // all checks is delivered. Nothing is indexed by result, so the cost grows with the recipe
        // count.
        for (RecipeHolder<?> holder : sp.server.getRecipeManager().getRecipes()) {
            Recipe<?> r = holder.value();
            if (!CRAFT_RESULT_TYPES.contains(r.getType())) continue; // 只认这些配方类型
            ItemStack unit = r.getResultItem(ra);
            if (unit.isEmpty() || !resultMatches(r, unit, total)) continue;
            int unitN = unit.getCount();
            // A recipe giving 4 per craft accepts a total of 12 as three crafts but skips a total
            // of 10, because 10 % 4 is 2.
            if (unitN <= 0 || totalN % unitN != 0) continue; // 堆叠产物须整倍数，余数非法
            int ops = totalN / unitN;                        // 本次放出 ops 份
            java.util.Map<Ingredient, Integer> needs = perUnitNeeds(r);
            if (needs.isEmpty()) continue; // 无原料的配方不认
            boolean enough = true;
            for (var e : needs.entrySet()) { // 校验：整批原料是否都在预留账本里
                // Each per-unit count is multiplied by ops. With needs {planks=4} and ops 3, the
                // ledger must hold 12 items matching that ingredient. One shortfall breaks out and
                // marks the recipe as failed.
                if (!CraftLedger.has(sp.getUUID(), e.getKey(), e.getValue() * ops)) { enough = false; break; }
            }
            // A shortfall moves on to the next candidate recipe instead of rejecting. The refund
            // path runs only after every recipe has failed.
            if (!enough) continue;
            // Smithing matched on the item alone, so the result is assembled here from the reserved
            // template, base and addition instead of taking the client's components.
            if (!ItemStack.isSameItemSameComponents(unit, total) && r instanceof SmithingRecipe smith) {
                ItemStack made = smithingResult(sp, smith, ra);
                if (made.isEmpty()) continue;
                // copyWithCount keeps the assembled components and sets the full batch size back
                // on the stack.
                total = made.copyWithCount(totalN);
            }
            // 校验通过：扣除预留，再把产物放进背包
            for (var e : needs.entrySet())
                CraftLedger.consume(sp.getUUID(), e.getKey(), e.getValue() * ops);
            // The ledger is consumed before placement. Any overflow goes to cloud storage, so the
            // reserved materials are gone whether or not everything fits in the inventory.
            int left = CloudOps.putToInventory(sp.containerMenu, sp, total);
            LazyEnoughItems.LOGGER.info("[LEI] 产物交付: {} x{} → putToInventory 剩余 {}", total, total.getCount(), left);
            // The toast below carries the stored-back count, so the player sees how many items
            // went to storage instead of the inventory.
            if (left > 0) { // 背包放不下的存回云匣并提示
                ItemStack rest = total.copy();
                rest.setCount(left);
                cs.store(sp.getUUID(), rest);
                PacketDistributor.sendToPlayer(sp, new ToastPayload(
                        "gui.lazy_enough_items.storage.craft_backpack_full", left));
            }
            // Broadcast and sync both follow delivery, one for the slots the stack landed in and
            // one for storage, which may have received the remainder.
            sp.containerMenu.broadcastChanges();
            sendSync(sp);
            return true;
        }
        // 无匹配配方或预留材料不足：不交付，并把预留整份退回云匣
        LazyEnoughItems.LOGGER.warn("[LEI] 产物交付被拒（无匹配配方或预留材料不足）: {} x{}；已把预留材料整份退回云匣", total, total.getCount());
        // refundAll clears this player's whole reservation, not only the items tied to this total,
        // so any pending virtual takes return to storage.
        CraftLedger.refundAll(sp.getUUID(), cs);
        sp.displayClientMessage(Component.translatable("gui.lazy_enough_items.storage.craft_rejected"), true);
        sendSync(sp);
        return false;
    }

    // —— 客户端发包
    public static void sendStore(ItemStack stack) { PacketDistributor.sendToServer(new StorePayload(stack)); }
    /**
     * Client-side senders each wrap their arguments in the matching record and send it to the
     * server. No validation happens here; the handlers above re-check everything.
     */
    public static void sendTake(ItemStack stack, int count) { PacketDistributor.sendToServer(new TakePayload(stack, count)); }
    /** 按配方装填：whole=完全，否则精细。 */
    public static void sendFillRequest(ResourceLocation recipeId, boolean whole) {
        PacketDistributor.sendToServer(new FillRequestPayload(recipeId, whole));
    }
    /** 虚拟取出：扣云匣库存并登记预留账本。 */
    public static void sendTakeVirtual(ItemStack stack, int count) { PacketDistributor.sendToServer(new TakeVirtualPayload(stack, count)); }
    /**
     * slotIndex indexes menu.slots of the menu whose id is containerId when the packet is sent. A
     * later menu change makes the server ignore it.
     */
    public static void sendStoreSlot(int containerId, int slotIndex, int count) { PacketDistributor.sendToServer(new StoreSlotPayload(containerId, slotIndex, count)); }
    /** 智能整理：orderedStacks 为排序参照，由服务端重排。 */
    public static void sendSmartOrganize(int containerId, boolean containerOnly, boolean vertical, java.util.List<ItemStack> orderedStacks) {
        PacketDistributor.sendToServer(new SmartOrganizePayload(containerId, containerOnly, vertical, orderedStacks));
    }
    /** 一键清理：按 index 只清空（不入库）；containerOnly 真=容器格/假=自身格。普通玩法入口，走 clean_enabled。 */
    public static void sendCleanSlots(int containerId, boolean containerOnly, java.util.List<Integer> slotIndexes) {
        sendCleanSlots(containerId, containerOnly, false, slotIndexes); // 普通入口
    }
    /** 清理显式模式：debug=真 → 调试清理（需管理员+调试开关）；假 → 普通玩法清理。服务端校验。 */
    public static void sendCleanSlots(int containerId, boolean containerOnly, boolean debug, java.util.List<Integer> slotIndexes) {
        PacketDistributor.sendToServer(new CleanSlotsPayload(containerId, containerOnly, debug, slotIndexes));
    }
    /** 容器补货：toContainer=背包→容器，否则容器→背包；sample=指定类型，空=按目标侧已有的各类型；
     *  allowNewStack=允许在空槽开新堆。 */
    public static void sendContainerTopup(int containerId, boolean toContainer, ItemStack sample, int level, boolean allowNewStack) {
        PacketDistributor.sendToServer(new ContainerTopupPayload(containerId, toContainer, sample, level, allowNewStack));
    }
    /** 补齐缺料：把各槽原料、所需件数与份数发给服务端。 */
    public static void sendRefillIngredients(Ingredient[] ingredients, int[] need, int ops) {
        // Arrays.asList wraps the array without copying. The encoder reads exactly nine entries
        // from both ingredients and need, so callers must supply at least nine of each.
        PacketDistributor.sendToServer(
                new RefillIngredientsPayload(java.util.Arrays.asList(ingredients), need, ops));
    }
    /** 通知服务端把合成产物放进背包（它会校验）。total=整批结果。 */
    public static void sendCraftResult(ItemStack total) {
        PacketDistributor.sendToServer(new CraftResultPayload(total));
    }
    /** 一键存入：scope 决定范围。 */
    public static void sendStoreAll(int containerId, int scope) { PacketDistributor.sendToServer(new StoreAllPayload(containerId, scope)); }
    /** 一键取出：从云仓库取回物品。 */
    public static void sendTakeOut(int containerId) { PacketDistributor.sendToServer(new TakeOutPayload(containerId)); }
    /** 仅销毁指定格：按 index 删除、不入云仓库。 */
    public static void sendDestroySlot(int containerId, int slotIndex) { PacketDistributor.sendToServer(new DestroySlotPayload(containerId, slotIndex)); }

    /**
     * Sends the player's full entry list from storage, not a diff.
     */
    public static void sendSync(ServerPlayer sp) {
        // Without a CloudStorage instance no packet is sent, and the client keeps its last list.
        CloudStorage cs = CloudStorage.get();
        if (cs == null) return;
        PacketDistributor.sendToPlayer(sp, new SyncPayload(cs.get(sp.getUUID()).entries()));
    }

    // —— S2C 同步
    public record SyncPayload(java.util.List<CloudData.Entry> entries) implements CustomPacketPayload {
        public static final Type<SyncPayload> TYPE = new Type<>(SYNC_ID);
        /**
         * Single-field composite. How the entry list is written lives in
         * CloudData.ENTRY_LIST_STREAM.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncPayload> CODEC =
                StreamCodec.composite(CloudData.ENTRY_LIST_STREAM, SyncPayload::entries, SyncPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 服务端 → 客户端气泡（Toast）：语言键与数量。 */
    public record ToastPayload(String langKey, int count) implements CustomPacketPayload {
        public static final Type<ToastPayload> TYPE = new Type<>(TOAST_ID);
        /**
         * The key is written as UTF-8 and the count as a VarInt. Server calls pass 0 where only
         * the key matters, and the craft overflow toast passes the stored-back count.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ToastPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, ToastPayload::langKey,
                        ByteBufCodecs.VAR_INT, ToastPayload::count,
                        ToastPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // —— C2S 操作：物品用 OPTIONAL_STREAM_CODEC，允许空栈
    public record StorePayload(ItemStack stack) implements CustomPacketPayload {
        public static final Type<StorePayload> TYPE = new Type<>(STORE_ID);
        /**
         * OPTIONAL_STREAM_CODEC lets an empty stack go across the wire, so every handler that
         * reads a stack has to cope with an empty one.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StorePayload> CODEC =
                StreamCodec.composite(ItemStack.OPTIONAL_STREAM_CODEC, StorePayload::stack, StorePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record TakePayload(ItemStack stack, int count) implements CustomPacketPayload {
        public static final Type<TakePayload> TYPE = new Type<>(TAKE_ID);
        /**
         * The stack says which entry to take and the VarInt how many. The handler passes both to
         * takeByStack without checking the count.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TakePayload> CODEC =
                StreamCodec.composite(ItemStack.OPTIONAL_STREAM_CODEC, TakePayload::stack, ByteBufCodecs.VAR_INT, TakePayload::count, TakePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 按合成配方自动装填：recipeId=配方 id，whole=完全/否=精细。 */
    public record FillRequestPayload(ResourceLocation recipeId, boolean whole) implements CustomPacketPayload {
        public static final Type<FillRequestPayload> TYPE = new Type<>(FILL_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, FillRequestPayload> CODEC =
                StreamCodec.composite(ResourceLocation.STREAM_CODEC, FillRequestPayload::recipeId,
                        ByteBufCodecs.BOOL, FillRequestPayload::whole, FillRequestPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 虚拟取出：扣云匣库存，登记到预留账本。 */
    public record TakeVirtualPayload(ItemStack stack, int count) implements CustomPacketPayload {
        public static final Type<TakeVirtualPayload> TYPE = new Type<>(TAKE_VIRTUAL_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, TakeVirtualPayload> CODEC =
                StreamCodec.composite(ItemStack.OPTIONAL_STREAM_CODEC, TakeVirtualPayload::stack, ByteBufCodecs.VAR_INT, TakeVirtualPayload::count, TakeVirtualPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 智能整理：containerOnly 为真作用于容器格，否则作用于背包格；vertical 时按 9 列竖向填；order 为排序参照。 */
    public record SmartOrganizePayload(int containerId, boolean containerOnly, boolean vertical, java.util.List<ItemStack> order) implements CustomPacketPayload {
        public static final Type<SmartOrganizePayload> TYPE = new Type<>(SMART_ORGANIZE_ID);
        /**
         * Hand-written codec: the encoder writes id, two flags, a VarInt size, then each stack.
         * The decoder must read the same fields in the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SmartOrganizePayload> CODEC =
                StreamCodec.of((buf, p) -> {
                    buf.writeVarInt(p.containerId());
                    buf.writeBoolean(p.containerOnly());
                    buf.writeBoolean(p.vertical());
                    buf.writeVarInt(p.order().size());
                    for (ItemStack s : p.order()) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, s);
                }, buf -> {
                    int cid = buf.readVarInt();
                    boolean co = buf.readBoolean();
                    boolean vt = buf.readBoolean();
                    // The declared size is clamped to 0..4096 before the list is sized, so a huge
                    // or negative length cannot drive allocation. A sent size of 10000 reads 4096
                    // stacks.
                    int n = Math.max(0, Math.min(buf.readVarInt(), MAX_LIST_ENTRIES));
                    java.util.List<ItemStack> o = new java.util.ArrayList<>(n);
                    for (int i = 0; i < n; i++) o.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                    return new SmartOrganizePayload(cid, co, vt, o);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 容器补货：toContainer=真 背包→容器，否则容器→背包，按类型批量。
     *  sample=指定类型（空=按目标侧已有类型），level 0=整堆、1=32、2=16 封顶。 */
    public record ContainerTopupPayload(int containerId, boolean toContainer, ItemStack sample, int level, boolean allowNewStack) implements CustomPacketPayload {
        public static final Type<ContainerTopupPayload> TYPE = new Type<>(CONTAINER_TOPUP_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, ContainerTopupPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, ContainerTopupPayload::containerId,
                        ByteBufCodecs.BOOL, ContainerTopupPayload::toContainer,
                        ItemStack.OPTIONAL_STREAM_CODEC, ContainerTopupPayload::sample,
                        ByteBufCodecs.VAR_INT, ContainerTopupPayload::level,
                        ByteBufCodecs.BOOL, ContainerTopupPayload::allowNewStack,
                        ContainerTopupPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 一键清理：containerOnly=真 只清容器格，否 只清自身格；slotIndexes 为要清空的槽（不入库）。debug=真 为调试清理（需调试模式+管理员）。 */
    public record CleanSlotsPayload(int containerId, boolean containerOnly, boolean debug, java.util.List<Integer> slotIndexes) implements CustomPacketPayload {
        public static final Type<CleanSlotsPayload> TYPE = new Type<>(CLEAN_SLOTS_ID);
        /**
         * Same layout style as the organize codec: id, two flags, a VarInt size, then one VarInt
         * per index.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CleanSlotsPayload> CODEC =
                StreamCodec.of((buf, p) -> {
                    buf.writeVarInt(p.containerId());
                    buf.writeBoolean(p.containerOnly());
                    buf.writeBoolean(p.debug());
                    buf.writeVarInt(p.slotIndexes().size());
                    for (int idx : p.slotIndexes()) buf.writeVarInt(idx);
                }, buf -> {
                    int cid = buf.readVarInt();
                    boolean co = buf.readBoolean();
                    boolean dbg = buf.readBoolean();
                    // The length is clamped like the organize list, to 0..4096, before any index
                    // is read.
                    int n = Math.max(0, Math.min(buf.readVarInt(), MAX_LIST_ENTRIES));
                    java.util.List<Integer> idx = new java.util.ArrayList<>(n);
                    // Indexes are not range-checked here. The handler drops any outside
                    // menu.slots.
                    for (int i = 0; i < n; i++) idx.add(buf.readVarInt());
                    return new CleanSlotsPayload(cid, co, dbg, idx);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record StoreSlotPayload(int containerId, int slotIndex, int count) implements CustomPacketPayload {
        public static final Type<StoreSlotPayload> TYPE = new Type<>(STORE_SLOT_ID);
        /**
         * Three VarInts in declaration order. count is clamped against the slot in the handler,
         * not here.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StoreSlotPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, StoreSlotPayload::containerId,
                        ByteBufCodecs.VAR_INT, StoreSlotPayload::slotIndex,
                        ByteBufCodecs.VAR_INT, StoreSlotPayload::count,
                        StoreSlotPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record StoreAllPayload(int containerId, int scope) implements CustomPacketPayload {
        public static final Type<StoreAllPayload> TYPE = new Type<>(STORE_ALL_ID);
        /**
         * scope is passed through unchanged, and LeiSlots.inScope gives it meaning on the server.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StoreAllPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, StoreAllPayload::containerId,
                        ByteBufCodecs.VAR_INT, StoreAllPayload::scope,
                        StoreAllPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record TakeOutPayload(int containerId) implements CustomPacketPayload {
        public static final Type<TakeOutPayload> TYPE = new Type<>(TAKE_OUT_ID);
        /**
         * Carries only the menu id. What gets taken out is decided entirely by CloudOps on the
         * server.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TakeOutPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, TakeOutPayload::containerId, TakeOutPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record DestroySlotPayload(int containerId, int slotIndex) implements CustomPacketPayload {
        public static final Type<DestroySlotPayload> TYPE = new Type<>(DESTROY_SLOT_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, DestroySlotPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, DestroySlotPayload::containerId,
                        ByteBufCodecs.VAR_INT, DestroySlotPayload::slotIndex,
                        DestroySlotPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 合成放产物请求：total=整批结果物品。服务端自己查配方、自己校验。 */
    public record CraftResultPayload(ItemStack total) implements CustomPacketPayload {
        public static final Type<CraftResultPayload> TYPE = new Type<>(CRAFT_RESULT_ID);
        /**
         * total is decoded with OPTIONAL_STREAM_CODEC. The handler drops an empty one before any
         * recipe lookup.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CraftResultPayload> CODEC =
                StreamCodec.composite(ItemStack.OPTIONAL_STREAM_CODEC, CraftResultPayload::total, CraftResultPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 补齐缺料：9 个槽的原料（可空）、各槽所需件数（0=不需要）与份数 ops。 */
    public record RefillIngredientsPayload(java.util.List<Ingredient> ingredients, int[] need, int ops) implements CustomPacketPayload {
        public static final Type<RefillIngredientsPayload> TYPE = new Type<>(REFILL_ID);
        /**
         * Fixed layout: nine presence-flagged ingredients, nine need VarInts, then ops. The count
         * of nine is hard-coded on both sides.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RefillIngredientsPayload> CODEC =
                StreamCodec.of((buf, p) -> {
                    // A false flag is written for a null ingredient and nothing follows it, so the
                    // decoder knows whether to read ingredient contents.
                    for (int i = 0; i < 9; i++) {
                        var ing = p.ingredients().get(i);
                        buf.writeBoolean(ing != null);
                        if (ing != null) Ingredient.CONTENTS_STREAM_CODEC.encode(buf, ing);
                    }
                    for (int i = 0; i < 9; i++) buf.writeVarInt(p.need()[i]);
                    buf.writeVarInt(p.ops());
                }, buf -> {
                    var ings = new Ingredient[9];
                    // A false flag decodes to null rather than an empty Ingredient, so consumers
                    // must check each entry for null.
                    for (int i = 0; i < 9; i++) ings[i] = buf.readBoolean() ? Ingredient.CONTENTS_STREAM_CODEC.decode(buf) : null;
                    int[] need = new int[9];
                    // Each need is clamped to 0..65536. -5 decodes as 0 and 100000 as 65536.
                    for (int i = 0; i < 9; i++) need[i] = Math.max(0, Math.min(buf.readVarInt(), MAX_REFILL_UNITS));
                    // ops uses the same clamp, so a multiplier sent from the client can never
                    // exceed 65536.
                    int ops = Math.max(0, Math.min(buf.readVarInt(), MAX_REFILL_UNITS));
                    return new RefillIngredientsPayload(java.util.Arrays.asList(ings), need, ops);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ================================================================
    // 容器补货：按类型在背包与容器之间批量移动
    // ================================================================

    /** 补货结果：moved=真实移动件数；foundSource=来源侧有无请求的类型；merged=做过同类合并。 */
    private record TopupResult(int moved, boolean foundSource, boolean merged) {}

    /** 背包↔容器按类型补齐（toContainer 真=补进容器）：先合并同类堆，再补满目标已有的堆，
     *  allowNewStack 时再在空槽开新堆。 */
    private static TopupResult topupContainer(ServerPlayer sp, AbstractContainerMenu menu, boolean toContainer, ItemStack sample, int level, boolean allowNewStack) {
        // Slots are split into bag and container lists by LeiSlots. A slot in neither class, such
        // as armor or a result slot if LeiSlots excludes it, is ignored.
        List<Slot> player = new ArrayList<>(), container = new ArrayList<>();
        for (Slot s : menu.slots) {
            if (LeiSlots.isBag(s, sp)) player.add(s);
            else if (LeiSlots.isContainer(s, sp)) container.add(s);
        }
        // A menu missing either side returns zero with foundSource false, and the handler then
        // reports that no source was found.
        if (player.isEmpty() || container.isEmpty()) return new TopupResult(0, false, false);
        // dst and src are the same two lists, swapped according to direction.
        List<Slot> dst = toContainer ? container : player, src = toContainer ? player : container;

        // 有样本只补样本类型，否则取目标侧已有的各类型
        java.util.List<ItemStack> types = new ArrayList<>();
        // A non-empty sample limits the run to that single type.
        if (sample != null && !sample.isEmpty()) types.add(sample);
        else {
            for (Slot d : dst) {
                ItemStack it = d.getItem();
                if (it.isEmpty()) continue;
                boolean dup = false;
                // Deduplication compares item and components, so two enchanted variants of one
                // item count as separate types.
                for (ItemStack t : types) if (ItemStack.isSameItemSameComponents(t, it)) { dup = true; break; }
                // Copies are kept so the later shrink, grow and set calls on slots cannot change
                // the reference stacks used for matching.
                if (!dup) types.add(it.copy());
            }
        }
        // With no sample and an empty destination there is no type to top up.
        if (types.isEmpty()) return new TopupResult(0, false, false);

        boolean foundSource = false, merged = false;
        int moved = 0;
        for (ItemStack t : types) {
            boolean srcHas = false;
            for (Slot s : src) if (!s.getItem().isEmpty() && ItemStack.isSameItemSameComponents(s.getItem(), t)) { srcHas = true; break; }
            // foundSource turns true as soon as any type has stock in the source, which decides
            // the failure message the handler shows.
            if (!srcHas) continue; // 该类型在来源缺席 → 静默跳过
            foundSource = true;
            // Both sides are consolidated before filling, so the fill loop sees full stacks at the
            // front. A merge is reported even if nothing then moves.
            merged |= mergeSameType(src, t); // 来源合并
            merged |= mergeSameType(dst, t); // 目标合并

            // capForType is the target count for each destination stack of this type.
            int capForType = capFor(level, t);
            // 补满目标里已有的同类堆，至多到档位上限
            for (Slot d : dst) {
                if (d.getItem().isEmpty() || !ItemStack.isSameItemSameComponents(d.getItem(), t)) continue;
                // A stack already at or above the cap needs nothing. A stack of 40 with cap 32 is
                // skipped, not trimmed.
                int need = capForType - d.getItem().getCount();
                if (need <= 0) continue;
                // Source stacks are drained in slot order until this destination reaches the cap.
                // Needing 20 from sources of 5 and 30 takes 5, then 15.
                for (Slot s : src) {
                    if (need <= 0) break;
                    if (s.getItem().isEmpty() || !ItemStack.isSameItemSameComponents(s.getItem(), t)) continue;
                    // setChanged on both slots below marks them dirty so the broadcast picks them
                    // up.
                    int take = Math.min(need, s.getItem().getCount());
                    if (take <= 0) continue;
                    s.getItem().shrink(take);
                    d.getItem().grow(take);
                    s.setChanged();
                    d.setChanged();
                    need -= take; moved += take;
                }
            }
            // 允许时在目标空槽开新堆
            if (allowNewStack) moved += fillNewStacks(dst, src, t, capForType);
        }
        // moved counts only transferred items. Merges within one side are reported through the
        // merged flag instead.
        return new TopupResult(moved, foundSource, merged);
    }

    /** 在目标空槽逐个开新堆，每堆至多 capForType，取自第一个有该类型的来源槽；来源取尽即停。 */
    private static int fillNewStacks(List<Slot> dst, List<Slot> src, ItemStack t, int capForType) {
        // Each empty destination slot gets at most one new stack from a single source slot. The
        // loop stops at the first empty slot no source can fill.
        int moved = 0;
        for (Slot d : dst) {
            if (!d.getItem().isEmpty()) continue;
            int put = 0;
            for (Slot s : src) {
                if (s.getItem().isEmpty() || !ItemStack.isSameItemSameComponents(s.getItem(), t)) continue;
                // The take is capped at capForType. With cap 16 and a merged 64-stack as source,
                // the new stack holds 16 and the source keeps 48.
                int take = Math.min(capForType, s.getItem().getCount());
                if (take <= 0) continue;
                // The new stack is a copy of the type reference, so it carries that type's
                // components.
                ItemStack nw = t.copy(); nw.setCount(take);
                d.set(nw);
                s.getItem().shrink(take);
                s.setChanged();
                put = take; moved += take;
                break;
            }
            if (put == 0) break; // 来源没存货 → 更多空槽也填不出
        }
        return moved;
    }

    /** 把 slots 中所有同类型物品合并成最少的整堆，按槽原顺序放在靠前的格；有两格以上才动。 */
    private static boolean mergeSameType(List<Slot> slots, ItemStack type) {
        // Holders collect every slot of this type in slot order, and their counts are summed in a
        // long.
        List<Slot> holders = new ArrayList<>();
        // The stack limit comes from the type reference, not from each slot.
        long total = 0; int max = type.getMaxStackSize();
        for (Slot s : slots) {
            if (s.getItem().isEmpty() || !ItemStack.isSameItemSameComponents(s.getItem(), type)) continue;
            holders.add(s); total += s.getItem().getCount();
        }
        // A single holder is left untouched, so a lone partial stack is not rewritten.
        if (holders.size() <= 1 || total <= 0) return false;
        // Holders are emptied first, then refilled front to back in chunks of at most max. 20, 30
        // and 40 with max 64 become 64, 26 and empty. Any run with two or more holders returns
        // true, even if the layout ends up unchanged.
        for (Slot s : holders) s.set(ItemStack.EMPTY);
        int idx = 0;
        while (total > 0 && idx < holders.size()) {
            // The cast is safe because the chunk never exceeds max, an int.
            int put = (int) Math.min(total, max);
            ItemStack st = type.copy(); st.setCount(put);
            holders.get(idx++).set(st); total -= put;
        }
        return true;
    }

    /** 档位→目标堆叠上限：0=整堆，1=32，2=16（均不超过物品自身堆叠上限）。 */
    private static int capFor(int level, ItemStack type) {
        // Level 1 on an item that stacks to 16 gives 16, and on a 64-stack item 32. An unstackable
        // item gives 1 at every level.
        int max = type.getMaxStackSize();
        // Out-of-range levels fold into 0..2, so 5 behaves as 2 and -1 as a full stack.
        return switch (Math.max(0, Math.min(2, level))) {
            case 1 -> Math.min(32, max);
            case 2 -> Math.min(16, max);
            default -> max;
        };
    }

    /** 智能整理：作用域内物品按在 orderedStacks 中的先后排序，未列出的排到后面并按物品 id 排；
     *  横向按收集顺序填，纵向按 9 列逐列填。作用域内有物品即返回 true。 */
    public static boolean handleSmartOrganize(ServerPlayer sp, AbstractContainerMenu menu, boolean containerOnly, boolean vertical, java.util.List<ItemStack> orderedStacks) {
        // Picks one side only. A slot in neither class is never read or rewritten.
        java.util.function.Predicate<Slot> pick = s ->
                containerOnly ? LeiSlots.isContainer(s, sp) : LeiSlots.isBag(s, sp);

        // 收集作用域内的槽与物品
        List<Slot> picked = new ArrayList<>();
        List<ItemStack> items = new ArrayList<>();
        // Empty slots in scope are still collected, so the rewrite below can fill them or clear
        // them.
        for (Slot s : menu.slots) {
            if (!pick.test(s)) continue;
            picked.add(s);
            if (!s.getItem().isEmpty()) items.add(s.getItem().copy());
        }
        // With no items there is nothing to sort, so the slots are left alone and false is
        // returned.
        if (items.isEmpty()) return false;

        // 不在 orderedStacks 中的排到最后，同位次再按物品 id 排
        java.util.List<ItemStack> orderRef = (orderedStacks == null) ? java.util.List.of() : orderedStacks;
        // The rank is the first reference index whose item and components match, or
        // Integer.MAX_VALUE when none does. Ties break on the registry id string, so unlisted
        // minecraft:apple sorts before minecraft:stone.
        items.sort(java.util.Comparator
                .comparingInt((ItemStack a) -> {
                    for (int i = 0; i < orderRef.size(); i++)
                        if (ItemStack.isSameItemSameComponents(orderRef.get(i), a)) return i;
                    return Integer.MAX_VALUE;
                })
                .thenComparing(a -> BuiltInRegistries.ITEM.getKey(a.getItem()).toString()));

        // 槽位次序：横向=收集顺序；纵向=按 9 列转置
        List<Slot> order = picked;
        if (vertical) {
            // The vertical path walks columns. With 27 slots, rows is 3 and the order is 0, 9, 18,
            // 1, 10, 19 and so on, and the idx check skips gaps in a short last row.
            order = new ArrayList<>(); int cols = 9, rows = (picked.size() + cols - 1) / cols;
            for (int col = 0; col < cols; col++)
                for (int row = 0; row < rows; row++) {
                    int idx = row * cols + col;
                    if (idx < picked.size()) order.add(picked.get(idx));
                }
        }
        int idx = 0;
        // Every slot in scope is overwritten: the sorted copies fill from the start and the rest
        // become EMPTY. Stacks keep their sizes and are not merged, only moved.
        for (Slot s : order) s.set(idx < items.size() ? items.get(idx++) : ItemStack.EMPTY);
        return true;
    }

    /** 把 item 合并/塞进 dst 槽列表（先叠同类再填空）；返回进不去的个数，外部自行退回。 */
    static int moveInto(ItemStack item, List<Slot> dst) {
        // The first pass only tops up matching stacks that are not full, growing each slot's stack
        // in place.
        int left = item.getCount();
        for (Slot d : dst) {
            if (left <= 0) break;
            ItemStack di = d.getItem();
            // Empty, mismatched or full slots are passed over, so nothing lands in a slot of
            // another type.
            if (di.isEmpty() || !ItemStack.isSameItemSameComponents(di, item) || di.getCount() >= di.getMaxStackSize()) continue;
            int add = Math.min(left, di.getMaxStackSize() - di.getCount());
            di.grow(add); left -= add;
        }
        // The second pass places copies into empty slots, at most one max stack each. 100 of a
        // 64-stack item into two empty slots gives 64 and 36.
        for (Slot d : dst) {
            if (left <= 0) break;
            if (d.getItem().isEmpty()) {
                ItemStack put = item.copy(); put.setCount(Math.min(left, put.getMaxStackSize()));
                d.set(put); left -= put.getCount();
            }
        }
        // item itself is never shrunk. The caller must act on this remainder, or the items it
        // stands for are lost.
        return left;
    }
}

/*
 * Registers one server-to-client payload carrying the debug state and two client-to-server
 * requests, one to toggle debug mode and one to take items. Each handler runs on the game thread
 * via enqueueWork. The toggle handler changes the player's flag in LeiDebugOps, then always echoes
 * the resulting state and a toast. The take handler re-checks both permission and flag before
 * creating a copy of the requested item, capped at 64, and giving it to the player. Clients call
 * sendToggle and sendTake; the server pushes state with sendStateTo.
 */
package com.brirotra.dondong.common.cloud;

import com.brirotra.dondong.LazyEnoughItems;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * 调试工具网络通道：集中注册与收发。
 *
 * <ul>
 *   <li>S→C {@code debug_state} · 同步调试开关 + canDebug</li>
 *   <li>C→S {@code debug_toggle} · 切换调试模式</li>
 *   <li>C→S {@code debug_take} · 调试窗口取物</li>
 * </ul>
 */
public final class DebugPackets {
    private static final ResourceLocation TOGGLE_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "debug_toggle");
    private static final ResourceLocation TAKE_ID   = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "debug_take");
    private static final ResourceLocation STATE_ID  = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "debug_state");
    /**
     * Upper bound for one take request; handleTake clamps the count to 1..64.
     */
    private static final int TAKE_MAX = 64;

    private DebugPackets() {}

    public static void register(PayloadRegistrar registrar) {
        // The client handler reaches the UI through the bridge; if no sink is set, the state
        // update is dropped.
        registrar.playToClient(DebugStatePayload.TYPE, DebugStatePayload.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    CloudSyncClientBridge.ICloudSyncClientSink sink = CloudSyncClientBridge.get();
                    if (sink != null) sink.onDebugState(payload.enabled(), payload.canDebug());
                }));

        registrar.playToServer(DebugTogglePayload.TYPE, DebugTogglePayload.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> handleToggle(payload, ctx)));

        registrar.playToServer(DebugTakePayload.TYPE, DebugTakePayload.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> handleTake(payload, ctx)));
    }

    /** 推送调试状态（canDebug=lei.debug 权限，enabled=调试开关）。 */
    public static void sendStateTo(ServerPlayer sp) {
        // A null player sends nothing.
        if (sp == null) return;
        PacketDistributor.sendToPlayer(sp,
                new DebugStatePayload(LeiDebugOps.enabled(sp), LeiDebugOps.allowed(sp)));
    }

    private static void handleToggle(DebugTogglePayload p, IPayloadContext ctx) {
        // Requests without a resolvable server player are ignored.
        ServerPlayer sp = CloudNetworking.player(ctx); if (sp == null) return;
        // setEnabled returns false only when enabling is refused; disabling always succeeds.
        boolean ok = LeiDebugOps.setEnabled(sp, p.want());
        boolean on = LeiDebugOps.enabled(sp);
        sendStateTo(sp); // 始终同步最终状态（开/关都跟手）
        // A refused enable shows need_admin; every other case shows a toast chosen from the actual
        // resulting state, not the requested one.
        if (!ok && p.want()) {
            PacketDistributor.sendToPlayer(sp,
                    new CloudPackets.ToastPayload("gui.lazy_enough_items.need_admin", 0));
            LazyEnoughItems.LOGGER.info("[LEI] 调试模式开启被拒（非管理员）: {}", sp.getGameProfile().getName());
        } else {
            PacketDistributor.sendToPlayer(sp,
                    new CloudPackets.ToastPayload(on
                            ? "gui.lazy_enough_items.tool.debug_on_hint"
                            : "gui.lazy_enough_items.tool.debug_off", 0));
        }
    }

    private static void handleTake(DebugTakePayload p, IPayloadContext ctx) {
        ServerPlayer sp = CloudNetworking.player(ctx); if (sp == null) return;
        // Both the permission and the player's own switch are required; if either is missing, only
        // the need_admin toast is sent and nothing is given.
        if (!LeiDebugOps.allowed(sp) || !LeiDebugOps.enabled(sp)) {
            PacketDistributor.sendToPlayer(sp,
                    new CloudPackets.ToastPayload("gui.lazy_enough_items.need_admin", 0));
            return;
        }
        // An empty or absent stack is ignored without a toast.
        ItemStack want = p.stack(); if (want == null || want.isEmpty()) return;
        // 直接给背包，满再进库
        ItemStack give = want.copy();
        // Clamps the client-sent count: 0 or negative becomes 1, 200 becomes 64.
        give.setCount(Math.max(1, Math.min(TAKE_MAX, p.count())));
        CloudOps.giveOrStore(sp, CloudStorage.get(), give, "gui.lazy_enough_items.tool.debug_backpack_full");
        // Pushes the changed inventory slots to the client's open menu.
        sp.containerMenu.broadcastChanges();
        LazyEnoughItems.LOGGER.info("[LEI] 调试取物: {} x{} → {}", give, give.getCount(),
                sp.getGameProfile().getName());
    }

    // ---- C→S 发送 ----
    public static void sendToggle(boolean want) {
        PacketDistributor.sendToServer(new DebugTogglePayload(want));
    }

    public static void sendTake(ItemStack stack, int count) {
        // Sends a copy, so the caller's stack is not shared with the payload object.
        PacketDistributor.sendToServer(new DebugTakePayload(stack.copy(), count));
    }

    // ---- payload ----

    /** 调试状态同步。 */
    public record DebugStatePayload(boolean enabled, boolean canDebug) implements CustomPacketPayload {
        public static final Type<DebugStatePayload> TYPE = new Type<>(STATE_ID);
        /**
         * Encodes the two booleans in the order enabled then canDebug, matching the record's
         * constructor order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DebugStatePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, DebugStatePayload::enabled,
                ByteBufCodecs.BOOL, DebugStatePayload::canDebug,
                DebugStatePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 切换调试模式（want=true 开启 / false 关闭）。 */
    public record DebugTogglePayload(boolean want) implements CustomPacketPayload {
        public static final Type<DebugTogglePayload> TYPE = new Type<>(TOGGLE_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, DebugTogglePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, DebugTogglePayload::want,
                DebugTogglePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 调试取物。 */
    public record DebugTakePayload(ItemStack stack, int count) implements CustomPacketPayload {
        public static final Type<DebugTakePayload> TYPE = new Type<>(TAKE_ID);
        /**
         * The optional codec lets an empty stack cross the wire, and the count arrives unchecked
         * as a var-int; both are checked in handleTake.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DebugTakePayload> CODEC = StreamCodec.composite(
                ItemStack.OPTIONAL_STREAM_CODEC, DebugTakePayload::stack,
                ByteBufCodecs.VAR_INT, DebugTakePayload::count,
                DebugTakePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}

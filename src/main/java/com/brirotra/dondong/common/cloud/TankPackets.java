/*
 * Defines the five tank payloads with their wire codecs, registers their handlers and offers send
 * helpers for both directions. Every handler defers its work with enqueueWork, so it runs on the
 * game thread rather than the network thread. Client-bound payloads go to whatever sink
 * CloudSyncClientBridge holds. Server-bound ones resolve the sending server player and forward the
 * decoded fields to CloudModeTicker.
 */
package com.brirotra.dondong.common.cloud;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * 流体灵枢·灵魂罐网络通道：集中注册与收发。
 *
 * <ul>
 *   <li>C→S {@code tank_request} · 请求罐快照</li>
 *   <li>C→S {@code tank_carried} · 光标物品 ↔ 罐（流体 / 能量）</li>
 *   <li>C→S {@code tank_xp} · 经验 ↔ 罐</li>
 *   <li>S→C {@code tank_snapshot} · 罐快照</li>
 *   <li>S→C {@code tank_carried_sync} · 操作后的光标物品</li>
 * </ul>
 */
public final class TankPackets {
    /**
     * All ids share the lazy_enough_items namespace, the same mod id the event subscriber uses;
     * each payload type is keyed by one of them.
     */
    private static final ResourceLocation REQUEST_ID  = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "tank_request");
    private static final ResourceLocation CARRIED_ID  = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "tank_carried");
    private static final ResourceLocation XP_ID       = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "tank_xp");
    private static final ResourceLocation SNAPSHOT_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "tank_snapshot");
    private static final ResourceLocation CARRIED_SYNC_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "tank_carried_sync");

    private TankPackets() {}

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(TankSnapshotPayload.TYPE, TankSnapshotPayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // The sink is looked up per packet, not cached at registration, so a sink
                    // registered later still receives later snapshots.
                    CloudSyncClientBridge.ICloudSyncClientSink sink = CloudSyncClientBridge.get();
                    // With no sink registered, the snapshot is dropped.
                    if (sink != null) sink.onTankSnapshot(p.snapshot());
                }));
        registrar.playToClient(TankCarriedSyncPayload.TYPE, TankCarriedSyncPayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    CloudSyncClientBridge.ICloudSyncClientSink sink = CloudSyncClientBridge.get();
                    // As with the snapshot, a carried-stack update is dropped when no sink is
                    // registered.
                    if (sink != null) sink.onTankCarried(p.stack());
                }));

        // 服务端：门控（lei.tank、tankEnabled、冷却）都在 CloudModeTicker / CloudTankOps 里
        registrar.playToServer(TankRequestPayload.TYPE, TankRequestPayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // A null player means the payload did not come from a server player, and it is
                    // ignored.
                    ServerPlayer sp = CloudNetworking.player(ctx);
                    if (sp != null) CloudModeTicker.handleTankRequest(sp);
                }));
        registrar.playToServer(TankCarriedPayload.TYPE, TankCarriedPayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(ctx);
                    // bar, dir and fluidId are forwarded exactly as decoded; no range check
                    // happens at this layer.
                    if (sp != null) CloudModeTicker.handleTankCarried(sp, p.bar(), p.dir(), p.fluidId());
                }));
        registrar.playToServer(TankXpPayload.TYPE, TankXpPayload.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(ctx);
                    // As with the carried request, dir and all reach the ticker exactly as
                    // decoded.
                    if (sp != null) CloudModeTicker.handleTankXp(sp, p.dir(), p.all());
                }));
    }

    // ---- C→S 发送 ----

    /** 请求罐快照（服务端回 {@link #sendTankToPlayer}）。 */
    public static void requestTank() {
        // Client-side only, like the other C→S helpers, since sendToServer goes through the
        // client's connection; the payload's arrival is itself the request.
        PacketDistributor.sendToServer(new TankRequestPayload());
    }

    /** bar: 0 流体 / 1 能量；dir: 0 光标→罐，1 罐→光标，2 批量装满（仅流体）；fluidId 可为 null。 */
    public static void sendTankCarried(int bar, int dir, String fluidId) {
        PacketDistributor.sendToServer(new TankCarriedPayload(bar, dir, fluidId));
    }

    /** dir: 0 玩家→罐，1 罐→玩家；all=true 全部，否则一级。 */
    public static void sendTankXp(int dir, boolean all) {
        PacketDistributor.sendToServer(new TankXpPayload(dir, all));
    }

    // ---- S→C 发送 ----

    public static void sendTankToPlayer(ServerPlayer sp, CloudData.TankSnapshot snapshot) {
        // The snapshot's wire form is defined by CloudData.TANK_SNAPSHOT_STREAM, used by the
        // payload codec below.
        PacketDistributor.sendToPlayer(sp, new TankSnapshotPayload(snapshot));
    }

    public static void sendCarriedSync(ServerPlayer sp, ItemStack carried) {
        // A copy is sent so the payload never shares the stack that the server menu keeps.
        PacketDistributor.sendToPlayer(sp, new TankCarriedSyncPayload(carried.copy()));
    }

    // ---- payload ----

    /** 请求罐快照：无数据，只看到达。 */
    public record TankRequestPayload() implements CustomPacketPayload {
        public static final Type<TankRequestPayload> TYPE = new Type<>(REQUEST_ID);
        /**
         * The unit codec writes no bytes and decodes to this one shared instance, which works
         * because the record has no fields.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TankRequestPayload> CODEC = StreamCodec.unit(new TankRequestPayload());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 光标物品 ↔ 罐。fluidId 可为 null（线上先写一个 boolean 标记）。 */
    public record TankCarriedPayload(int bar, int dir, String fluidId) implements CustomPacketPayload {
        public static final Type<TankCarriedPayload> TYPE = new Type<>(CARRIED_ID);
        /**
         * Hand-written so that fluidId may be null. The layout is bar as VarInt, then dir as
         * VarInt, then a presence boolean, then the string only when present: (0, 1, null) goes
         * out as two VarInts and false.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TankCarriedPayload> CODEC =
                StreamCodec.of((buf, p) -> {
                    buf.writeVarInt(p.bar());
                    buf.writeVarInt(p.dir());
                    buf.writeBoolean(p.fluidId() != null);
                    if (p.fluidId() != null) buf.writeUtf(p.fluidId());
                }, buf -> {
                    // Reads must mirror the write order exactly; reading the boolean before the
                    // ints would misparse every packet.
                    int bar = buf.readVarInt();
                    int dir = buf.readVarInt();
                    String fluidId = buf.readBoolean() ? buf.readUtf() : null;
                    return new TankCarriedPayload(bar, dir, fluidId);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 经验 ↔ 罐。 */
    public record TankXpPayload(int dir, boolean all) implements CustomPacketPayload {
        public static final Type<TankXpPayload> TYPE = new Type<>(XP_ID);
        /**
         * Wire order is dir as VarInt, then all as one boolean.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TankXpPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, TankXpPayload::dir,
                ByteBufCodecs.BOOL, TankXpPayload::all,
                TankXpPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 罐快照：流体列表 + 能量 + 经验。 */
    public record TankSnapshotPayload(CloudData.TankSnapshot snapshot) implements CustomPacketPayload {
        public static final Type<TankSnapshotPayload> TYPE = new Type<>(SNAPSHOT_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, TankSnapshotPayload> CODEC = StreamCodec.composite(
                CloudData.TANK_SNAPSHOT_STREAM, TankSnapshotPayload::snapshot,
                TankSnapshotPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 操作后的光标物品（可为空栈）。 */
    public record TankCarriedSyncPayload(ItemStack stack) implements CustomPacketPayload {
        public static final Type<TankCarriedSyncPayload> TYPE = new Type<>(CARRIED_SYNC_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, TankCarriedSyncPayload> CODEC = StreamCodec.composite(
                ItemStack.OPTIONAL_STREAM_CODEC, TankCarriedSyncPayload::stack,
                TankCarriedSyncPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}

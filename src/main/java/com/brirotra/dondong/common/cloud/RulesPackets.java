package com.brirotra.dondong.common.cloud;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.core.config.LeiServerConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Custom payloads: rule/pref/magnet/config sync plus destroy-history, server-config and
 * cloud-side scan packets.
 */
public final class RulesPackets {

    private RulesPackets() {}

    public static final ResourceLocation RULES_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "cloud_rules");
    public static final ResourceLocation DESTROY_HISTORY_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "destroy_history");
    public static final ResourceLocation DESTROY_REFUND_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "destroy_refund");
    public static final ResourceLocation DESTROY_REFUND_ALL_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "destroy_refund_all");
    public static final ResourceLocation DESTROY_CLEAR_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "destroy_clear");
    public static final ResourceLocation DESTROY_HISTORY_REQ_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "destroy_history_req");
    public static final ResourceLocation MAGNET_CIRCLE_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "magnet_circle");
    public static final ResourceLocation PREF_SET_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "pref_set");
    public static final ResourceLocation PREFS_SYNC_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "prefs_sync");
    public static final ResourceLocation SERVER_CONFIG_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "server_config_snapshot");

    /** C↔S: the full rule set. Client sends its rules; server stores them sanitized and answers with the player's saved rules. */
    public record RulesPayload(AutoStoreRules.RuleSet rules) implements CustomPacketPayload {
        public static final Type<RulesPayload> TYPE = new Type<>(RULES_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, RulesPayload> CODEC =
                StreamCodec.composite(AutoStoreRules.RULESET_STREAM, RulesPayload::rules, RulesPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** S→C: destroy-history snapshot + the server-side history capacity. */
    public record DestroyHistorySyncPayload(List<CloudData.Entry> entries, int capacity) implements CustomPacketPayload {
        public static final Type<DestroyHistorySyncPayload> TYPE = new Type<>(DESTROY_HISTORY_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, DestroyHistorySyncPayload> CODEC =
                StreamCodec.composite(CloudData.ENTRY_LIST_STREAM, DestroyHistorySyncPayload::entries,
                        ByteBufCodecs.VAR_INT, DestroyHistorySyncPayload::capacity, DestroyHistorySyncPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C→S: refund one destroy-history entry by index.
     *  {@code toBackpack=false} → back into the cloud.
     *  {@code toBackpack=true}  → directly into the player's inventory. */
    public record DestroyRefundPayload(int index, boolean toBackpack) implements CustomPacketPayload {
        public static final Type<DestroyRefundPayload> TYPE = new Type<>(DESTROY_REFUND_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, DestroyRefundPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, DestroyRefundPayload::index
                        , ByteBufCodecs.BOOL, DestroyRefundPayload::toBackpack, DestroyRefundPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C→S: refund ALL destroy-history entries into the player's inventory. */
    public record DestroyRefundAllPayload() implements CustomPacketPayload {
        public static final Type<DestroyRefundAllPayload> TYPE = new Type<>(DESTROY_REFUND_ALL_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, DestroyRefundAllPayload> CODEC =
                StreamCodec.unit(new DestroyRefundAllPayload());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C→S: clear destroy history (one-way write). Server replies with a fresh {@link DestroyHistorySyncPayload}. */
    public record DestroyClearPayload() implements CustomPacketPayload {
        public static final Type<DestroyClearPayload> TYPE = new Type<>(DESTROY_CLEAR_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, DestroyClearPayload> CODEC =
                StreamCodec.unit(new DestroyClearPayload());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C→S: request the current destroy-history snapshot. */
    public record DestroyHistoryRequestPayload() implements CustomPacketPayload {
        public static final Type<DestroyHistoryRequestPayload> TYPE = new Type<>(DESTROY_HISTORY_REQ_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, DestroyHistoryRequestPayload> CODEC =
                StreamCodec.unit(new DestroyHistoryRequestPayload());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C→S: toggle the cloud magnet's "circle mode".
     *  Kept OUT of the cloud rules — it's a runtime working mode, not a pickup rule. */
    public record MagnetCirclePayload(boolean on) implements CustomPacketPayload {
        public static final Type<MagnetCirclePayload> TYPE = new Type<>(MAGNET_CIRCLE_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, MagnetCirclePayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.BOOL, MagnetCirclePayload::on, MagnetCirclePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * C→S: set one machine-UI preference.
     * Server writes it into the player's runtime prefs.
     * {@code key} is the pref token. If {@code isBool} is true, apply {@code boolVal}; otherwise apply
     * {@code intVal}. Server replies with {@link PrefsSyncPayload} (S→C) carrying the full prefs snapshot.
     */
    public record PrefSetPayload(String key, boolean isBool, int intVal, boolean boolVal) implements CustomPacketPayload {
        public static final Type<PrefSetPayload> TYPE = new Type<>(PREF_SET_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, PrefSetPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, PrefSetPayload::key,
                ByteBufCodecs.BOOL, PrefSetPayload::isBool,
                ByteBufCodecs.VAR_INT, PrefSetPayload::intVal,
                ByteBufCodecs.BOOL, PrefSetPayload::boolVal,
                PrefSetPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * S→C: current machine-UI preference snapshot for the player.
     * Sent after a {@link PrefSetPayload} change and whenever the server pushes prefs.
     */
    public record PrefsSyncPayload(List<PrefsSyncPayload.Entry> entries) implements CustomPacketPayload {
        /** A single pref token's current value; for bool only {@code boolVal} is valid, for int only {@code intVal}. */
        public record Entry(String token, boolean isBool, int intVal, boolean boolVal) {}
        public static final Type<PrefsSyncPayload> TYPE = new Type<>(PREFS_SYNC_ID);
        private static final int MAX_ENTRIES = 64;
        public static final StreamCodec<RegistryFriendlyByteBuf, PrefsSyncPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.entries().size());
                    for (Entry e : p.entries()) {
                        buf.writeUtf(e.token());
                        buf.writeBoolean(e.isBool());
                        buf.writeVarInt(e.intVal());
                        buf.writeBoolean(e.boolVal());
                    }
                },
                buf -> {
                    // The declared count is clamped to [0, 64] before allocating, so a negative or
                    // huge count can neither throw nor size a large list. A sender with more than
                    // 64 entries is not trimmed by the encoder, so the extra entries stay unread
                    // in the buffer; keep the pref set under this bound.
                    int n = Math.max(0, Math.min(buf.readVarInt(), MAX_ENTRIES));
                    List<Entry> list = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        String token = buf.readUtf();
                        boolean isBool = buf.readBoolean();
                        int intVal = buf.readVarInt();
                        boolean boolVal = buf.readBoolean();
                        list.add(new Entry(token, isBool, intVal, boolVal));
                    }
                    return new PrefsSyncPayload(list);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** S→C: server config snapshot.
     *  Carries the server-side effective values (snapshotValues()) that the client GUI needs; the server sends it
     *  from sendConfigToPlayer().
     *  keys/values are parallel lists, capped at MAX_ENTRIES pairs on the wire. */
    public record ServerConfigSnapshotPayload(List<String> keys, List<Long> values) implements CustomPacketPayload {
        public static final Type<ServerConfigSnapshotPayload> TYPE = new Type<>(SERVER_CONFIG_ID);
        private static final int MAX_ENTRIES = 128;
        public static final StreamCodec<RegistryFriendlyByteBuf, ServerConfigSnapshotPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    List<String> keys = p.keys();
                    List<Long> values = p.values();
                    // Writes only as many pairs as both lists hold, capped at MAX_ENTRIES. For
                    // example, 5 keys and 4 values send 4 pairs, and 200 of each send 128. Pairs
                    // past the cap never reach the client.
                    int n = Math.min(Math.min(keys.size(), values.size()), MAX_ENTRIES);
                    buf.writeVarInt(n);
                    for (int i = 0; i < n; i++) {
                        buf.writeUtf(keys.get(i));
                        buf.writeVarLong(values.get(i));
                    }
                },
                buf -> {
                    // Same clamp as the encoder: the count is kept in [0, 128], so a negative
                    // value reads zero pairs and a larger one stops at 128.
                    int n = Math.max(0, Math.min(buf.readVarInt(), MAX_ENTRIES));
                    List<String> keys = new ArrayList<>(n);
                    List<Long> values = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        keys.add(buf.readUtf());
                        values.add(buf.readVarLong());
                    }
                    return new ServerConfigSnapshotPayload(keys, values);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- cloud-mode GUI sync: per-mode switch mask + casket config + magnet scan radius ----
    public static final ResourceLocation CONFIG_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "cloud_config");

    /** S→C: current server-side per-mode "enabled" mask + casket capacity + magnet scan radius.
     *  bit i of mask corresponds to {@code CloudMode.values()[i]}. */
    public record ConfigSyncPayload(int mask, boolean casketEnabled, int casketMaxPages, int magnetRadius) implements CustomPacketPayload {
        public static final Type<ConfigSyncPayload> TYPE = new Type<>(CONFIG_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, ConfigSyncPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ConfigSyncPayload::mask,
                ByteBufCodecs.BOOL, ConfigSyncPayload::casketEnabled,
                ByteBufCodecs.VAR_INT, ConfigSyncPayload::casketMaxPages,
                ByteBufCodecs.VAR_INT, ConfigSyncPayload::magnetRadius,
                ConfigSyncPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ============= cloud scan/store GUI packets =============

    public static final ResourceLocation SCAN_DATA_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "scan_data");
    public static final ResourceLocation SCAN_REQUEST_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "scan_request");
    public static final ResourceLocation SCAN_TAKE_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "scan_take");
    public static final ResourceLocation SCAN_PUT_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "scan_put");
    public static final ResourceLocation SCAN_OPEN_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "scan_open");

    /** S→C: render the cloud scan panel with the detected containers and machines. */
    public record ScanDataPayload(CloudData.ScanSnapshot snapshot) implements CustomPacketPayload {
        public static final Type<ScanDataPayload> TYPE = new Type<>(SCAN_DATA_ID);
        /** Upper bound applied to the radius read from the packet. */
        private static final int MAX_SCAN_RADIUS = 64;
        public static final StreamCodec<RegistryFriendlyByteBuf, ScanDataPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    CloudData.SCAN_CONTAINER_LIST_STREAM.encode(buf, p.snapshot().containers());
                    CloudData.SCAN_MACHINE_LIST_STREAM.encode(buf, p.snapshot().machines());
                    buf.writeVarInt(p.snapshot().radius());
                },
                buf -> new ScanDataPayload(new CloudData.ScanSnapshot(
                        CloudData.SCAN_CONTAINER_LIST_STREAM.decode(buf),
                        CloudData.SCAN_MACHINE_LIST_STREAM.decode(buf),
                        // clip the radius read from the packet to [0, MAX_SCAN_RADIUS]
                        Math.max(0, Math.min(buf.readVarInt(), MAX_SCAN_RADIUS))
                )));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C→S: request a fresh scan; the payload carries no radius. */
    public record ScanRequestPayload() implements CustomPacketPayload {
        public static final Type<ScanRequestPayload> TYPE = new Type<>(SCAN_REQUEST_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, ScanRequestPayload> CODEC = StreamCodec.unit(new ScanRequestPayload());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C→S: remote-withdraw from the container at (x, y, z). */
    public record ScanTakePayload(int x, int y, int z, int slot, int count) implements CustomPacketPayload {
        public static final Type<ScanTakePayload> TYPE = new Type<>(SCAN_TAKE_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, ScanTakePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ScanTakePayload::x,
                ByteBufCodecs.VAR_INT, ScanTakePayload::y,
                ByteBufCodecs.VAR_INT, ScanTakePayload::z,
                ByteBufCodecs.VAR_INT, ScanTakePayload::slot,
                ByteBufCodecs.VAR_INT, ScanTakePayload::count,
                ScanTakePayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C→S: remote-put into the container at (x, y, z) by (slot, count, fromCloud).
     *  fromCloud=true means the cloud is the source (cloud direct store, gated by directStoreEnabled);
     *  false means take from the player inv slot. */
    public record ScanPutPayload(int x, int y, int z, int slot, int count, boolean fromCloud) implements CustomPacketPayload {
        public static final Type<ScanPutPayload> TYPE = new Type<>(SCAN_PUT_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, ScanPutPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ScanPutPayload::x,
                ByteBufCodecs.VAR_INT, ScanPutPayload::y,
                ByteBufCodecs.VAR_INT, ScanPutPayload::z,
                ByteBufCodecs.VAR_INT, ScanPutPayload::slot,
                ByteBufCodecs.VAR_INT, ScanPutPayload::count,
                ByteBufCodecs.BOOL, ScanPutPayload::fromCloud,
                ScanPutPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C→S: right-clicking a container entry in the scan panel — asks the server to open that container for the player. */
    public record ScanOpenPayload(int x, int y, int z) implements CustomPacketPayload {
        public static final Type<ScanOpenPayload> TYPE = new Type<>(SCAN_OPEN_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, ScanOpenPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ScanOpenPayload::x,
                ByteBufCodecs.VAR_INT, ScanOpenPayload::y,
                ByteBufCodecs.VAR_INT, ScanOpenPayload::z,
                ScanOpenPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- Registration & send ----

    /** Registers the rule-sync and destroy/scan packets. */
    public static void register(PayloadRegistrar registrar) {
        registerRuleSyncPackets(registrar);
        registerDestroyScanPackets(registrar);
    }

    /** Rule/pref/magnet C↔S packets + destroy history/refund packets. */
    private static void registerRuleSyncPackets(PayloadRegistrar registrar) {
        registrar.playBidirectional(RulesPayload.TYPE, RulesPayload.CODEC,
                (RulesPayload p, IPayloadContext ctx) -> {
                    // One payload type serves both directions. Flow decides whether this runs as
                    // the client sink update or as the server store-and-echo.
                    if (ctx.flow() == PacketFlow.CLIENTBOUND) {
                        // Handlers hand their work to enqueueWork, so sink and storage calls run
                        // on the main thread and not on the network thread.
                        ctx.enqueueWork(() -> {
                            CloudSyncClientBridge.ICloudSyncClientSink sink = CloudSyncClientBridge.get();
                            if (sink != null) sink.onRuleSet(p.rules());
                        });
                    } else {
                        ctx.enqueueWork(() -> {
                            ServerPlayer sp = CloudNetworking.player(ctx);
                            // A null player or storage ends the work silently, with no reply to
                            // the client.
                            if (sp == null) return;
                            CloudStorage cs = CloudStorage.get();
                            if (cs == null) return;
                            // Stores the sanitized copy, but the log line below prints the flags
                            // from the unsanitized payload. The reply then reads back what was
                            // stored, so the client ends up with the sanitized rules.
                            cs.setRules(sp.getUUID(), p.rules().sanitize());
                            LazyEnoughItems.LOGGER.info("[LEI] 规则已同步 {}: autoStore={} autoDestroy={}",
                                    sp.getGameProfile().getName(), p.rules().autoStore(), p.rules().autoDestroy());
                            // The reply goes to the sender, so the client's view becomes whatever
                            // the server stored rather than what it sent.
                            sendRulesToPlayer(sp);
                        });
                    }
                });

        // Magnet circle-mode switch: toggle directly on the server (no reply).
        registrar.playToServer(MagnetCirclePayload.TYPE, MagnetCirclePayload.CODEC,
                (MagnetCirclePayload p, IPayloadContext ctx) ->
                        ctx.enqueueWork(() -> {
                            ServerPlayer sp = CloudNetworking.player(ctx);
                            // Fire-and-forget: no packet confirms the new mode back to the client.
                            if (sp != null) CloudModeTicker.setMagnetCircleServer(sp, p.on());
                        }));

        // Machine UI: client changes a pref → server writes it → replies with a full PrefsSyncPayload snapshot.
        registrar.playToServer(PrefSetPayload.TYPE, PrefSetPayload.CODEC,
                (PrefSetPayload p, IPayloadContext ctx) ->
                        ctx.enqueueWork(() -> {
                            ServerPlayer sp = CloudNetworking.player(ctx);
                            if (sp == null) return;
                            CloudModeTicker.setPlayerPref(sp.getUUID(), p.key(), p.isBool(), p.intVal(), p.boolVal());
                            // Reads back the whole stored pref map rather than echoing the
                            // request, so the client sees any value the server rejected or
                            // adjusted.
                            sendPrefsToPlayer(sp);   // read back the stored values and sync them to the client
                        }));

        // Machine UI: server → client push pref snapshot.
        registrar.playToClient(PrefsSyncPayload.TYPE, PrefsSyncPayload.CODEC,
                (PrefsSyncPayload p, IPayloadContext ctx) ->
                        ctx.enqueueWork(() -> {
                            CloudSyncClientBridge.ICloudSyncClientSink sink = CloudSyncClientBridge.get();
                            if (sink != null) sink.onPrefs(p.entries());
                        }));

        // Destroy history: server → client push full snapshot.
        registrar.playToClient(DestroyHistorySyncPayload.TYPE, DestroyHistorySyncPayload.CODEC,
                (DestroyHistorySyncPayload p, IPayloadContext ctx) ->
                        ctx.enqueueWork(() -> {
                            CloudSyncClientBridge.ICloudSyncClientSink sink = CloudSyncClientBridge.get();
                            if (sink != null) sink.onDestroyHistory(p.entries(), p.capacity());
                        }));

        // Destroy history: client requests → server pushes snapshot.
        registrar.playToServer(DestroyHistoryRequestPayload.TYPE, DestroyHistoryRequestPayload.CODEC,
                (DestroyHistoryRequestPayload p, IPayloadContext ctx) ->
                        ctx.enqueueWork(() -> {
                            ServerPlayer sp = CloudNetworking.player(ctx);
                            if (sp != null) sendDestroyHistoryToPlayer(sp);
                        }));

        // Destroy history: refund a single entry → server refund + reply with fresh history + cloud snapshot.
        registrar.playToServer(DestroyRefundPayload.TYPE, DestroyRefundPayload.CODEC,
                (DestroyRefundPayload p, IPayloadContext ctx) ->
                        ctx.enqueueWork(() -> {
                            ServerPlayer sp = CloudNetworking.player(ctx);
                            if (sp == null) return;
                            CloudStorage cs = CloudStorage.get();
                            if (cs != null) {
                                // toBackpack=true → give directly to the player; false → return to the cloud.
                                if (p.toBackpack()) {
                                    cs.refundDestroyToInv(sp.getUUID(), p.index(), sp.getInventory());
                                } else {
                                    cs.refundDestroy(sp.getUUID(), p.index());
                                }
                                // History is resent even when the refund moved nothing, so the
                                // client list stays in step with the server. sendSync follows
                                // because a refund changes cloud or inventory contents.
                                sendDestroyHistoryToPlayer(sp);
                                CloudPackets.sendSync(sp);
                            }
                        }));
    }

    /** Bulk-refund / clear destroy history + config snapshot + cloud-side scan/take/put/open packets. */
    private static void registerDestroyScanPackets(PayloadRegistrar registrar) {
        // Destroy history: bulk refund ALL into the inventory, then resync.
        registrar.playToServer(DestroyRefundAllPayload.TYPE, DestroyRefundAllPayload.CODEC,
                (DestroyRefundAllPayload p, IPayloadContext ctx) ->
                        ctx.enqueueWork(() -> {
                            ServerPlayer sp = CloudNetworking.player(ctx);
                            if (sp == null) return;
                            CloudStorage cs = CloudStorage.get();
                            if (cs != null) {
                                int n = cs.refundAllDestroyToInv(sp.getUUID(), sp.getInventory());
                                // The toast is shown only when something was refunded. The history
                                // and cloud resync below still run when n is zero.
                                if (n > 0) {
                                    sp.displayClientMessage(Component.translatable("gui.lazy_enough_items.cloud.destroy_refund_all", n), true);
                                }
                                sendDestroyHistoryToPlayer(sp);
                                CloudPackets.sendSync(sp);
                            }
                        }));

        // Destroy history: clear — one-way write; server replies with a fresh DestroyHistorySyncPayload.
        registrar.playToServer(DestroyClearPayload.TYPE, DestroyClearPayload.CODEC,
                (DestroyClearPayload p, IPayloadContext ctx) ->
                        ctx.enqueueWork(() -> {
                            ServerPlayer sp = CloudNetworking.player(ctx);
                            if (sp == null) return;
                            CloudStorage cs = CloudStorage.get();
                            if (cs != null) {
                                // Only the history is resent after clearing. Clearing does not
                                // touch cloud contents, so no cloud sync is sent.
                                cs.clearDestroyHistory(sp.getUUID());
                                sendDestroyHistoryToPlayer(sp);
                            }
                        }));

        // Server → client: per-mode enabled mask + casket capacity + magnet scan radius.
        registrar.playToClient(ConfigSyncPayload.TYPE, ConfigSyncPayload.CODEC,
                (ConfigSyncPayload p, IPayloadContext ctx) ->
                        ctx.enqueueWork(() -> {
                            CloudSyncClientBridge.ICloudSyncClientSink sink = CloudSyncClientBridge.get();
                            if (sink != null) sink.onCloudModesConfig(p.mask(), p.casketEnabled(), p.casketMaxPages(), p.magnetRadius());
                        }));

        // Server → client: server config snapshot for the client GUI to read server-side effective values.
        registrar.playToClient(ServerConfigSnapshotPayload.TYPE, ServerConfigSnapshotPayload.CODEC,
                (ServerConfigSnapshotPayload p, IPayloadContext ctx) ->
                        ctx.enqueueWork(() -> {
                            CloudSyncClientBridge.ICloudSyncClientSink sink = CloudSyncClientBridge.get();
                            if (sink != null) sink.onServerConfigSnapshot(snapshotMap(p));
                        }));

        // ---- cloud scan/store GUI C↔S/S→C packets ----
        // S→C: push cloud-side scan result for client panel rendering.
        registrar.playToClient(ScanDataPayload.TYPE, ScanDataPayload.CODEC,
                (ScanDataPayload p, IPayloadContext ctx) ->
                        ctx.enqueueWork(() -> {
                            CloudSyncClientBridge.ICloudSyncClientSink sink = CloudSyncClientBridge.get();
                            if (sink != null) sink.onScanSnapshot(p.snapshot());
                        }));
        // C→S: request a scan.
        registrar.playToServer(ScanRequestPayload.TYPE, ScanRequestPayload.CODEC,
                (ScanRequestPayload p, IPayloadContext ctx) ->
                        ctx.enqueueWork(() -> {
                            ServerPlayer sp = CloudNetworking.player(ctx);
                            if (sp == null) return;
                            CloudModeTicker.handleScanRequest(sp);
                        }));
        // C→S: remote-withdraw from a container.
        registrar.playToServer(ScanTakePayload.TYPE, ScanTakePayload.CODEC,
                (ScanTakePayload p, IPayloadContext ctx) ->
                        ctx.enqueueWork(() -> {
                            ServerPlayer sp = CloudNetworking.player(ctx);
                            if (sp == null) return;
                            CloudModeTicker.handleScanTake(sp, p.x(), p.y(), p.z(), p.slot(), p.count());
                        }));
        // C→S: remote-put a stack into a container.
        // fromCloud (cloud direct store) is additionally gated by directStoreEnabled.
        registrar.playToServer(ScanPutPayload.TYPE, ScanPutPayload.CODEC,
                (ScanPutPayload p, IPayloadContext ctx) ->
                        ctx.enqueueWork(() -> {
                            ServerPlayer sp = CloudNetworking.player(ctx);
                            if (sp == null) return;
                            // Cloud direct store disabled → refuse.
                            if (p.fromCloud() && !LeiServerConfig.get().directStoreEnabled()) {
                                // Give the reason as a toast so the client doesn't appear silently broken.
                                PacketDistributor.sendToPlayer(sp,
                                        new CloudPackets.ToastPayload("gui.lazy_enough_items.scan.direct_store_off", 0));
                                // Return after the toast so handleScanPut never runs for a refused
                                // cloud store.
                                return;
                            }
                            CloudModeTicker.handleScanPut(sp, p.x(), p.y(), p.z(), p.slot(), p.count(), p.fromCloud());
                        }));
        // C→S: right-clicking a container in the panel — server opens it for the player.
        registrar.playToServer(ScanOpenPayload.TYPE, ScanOpenPayload.CODEC,
                (ScanOpenPayload p, IPayloadContext ctx) ->
                        ctx.enqueueWork(() -> {
                            ServerPlayer sp = CloudNetworking.player(ctx);
                            if (sp == null) return;
                            CloudModeTicker.handleScanOpen(sp, p.x(), p.y(), p.z());
                        }));
    }

    /** Client → server: send the full rule set. */
    public static void sendRules(AutoStoreRules.RuleSet rules) {
        PacketDistributor.sendToServer(new RulesPayload(rules));
    }

    /** (server side) push the player's saved rules to the client. */
    public static void sendRulesToPlayer(ServerPlayer sp) {
        CloudStorage cs = CloudStorage.get();
        if (cs == null) return;
        // Sends nothing when storage is not available, so callers get no rules packet in that
        // case.
        PacketDistributor.sendToPlayer(sp, new RulesPayload(cs.getRules(sp.getUUID())));
    }

    /**
     * (server side) push destroy-history snapshot to the client + current server-side history capacity.
     */
    public static void sendDestroyHistoryToPlayer(ServerPlayer sp) {
        CloudStorage cs = CloudStorage.get();
        if (cs == null) return;
        // The history is copied into a new list so the payload does not hold the storage's own
        // collection while it is being encoded.
        PacketDistributor.sendToPlayer(sp,
                new DestroyHistorySyncPayload(new ArrayList<>(cs.destroyHistory(sp.getUUID())),
                        LeiServerConfig.get().destroyHistorySize()));
    }

    /** Client → server: request a refund of one destroy-history entry.
     *  toBackpack=false → back into the cloud; true → into the player's inventory. */
    public static void sendRefund(int index, boolean toBackpack) {
        PacketDistributor.sendToServer(new DestroyRefundPayload(index, toBackpack));
    }

    /** Client → server: refund all current history into the inventory. */
    public static void sendRefundAll() {
        PacketDistributor.sendToServer(new DestroyRefundAllPayload());
    }

    /** Client → server: clear destroy history (one-way write; server replies through sendDestroyHistoryToPlayer). */
    public static void sendClearDestroyHistory() {
        PacketDistributor.sendToServer(new DestroyClearPayload());
    }

    /** Client → server: request destroy-history snapshot. */
    public static void requestDestroyHistory() {
        PacketDistributor.sendToServer(new DestroyHistoryRequestPayload());
    }

    /** Client → server: toggle magnet circle mode (runtime working mode, not part of cloud rules). */
    public static void sendMagnetCircle(boolean on) {
        PacketDistributor.sendToServer(new MagnetCirclePayload(on));
    }

    /** Client → server: change one machine-UI pref token (server replies with PrefsSyncPayload). */
    public static void sendPrefSet(String key, boolean isBool, int intVal, boolean boolVal) {
        PacketDistributor.sendToServer(new PrefSetPayload(key, isBool, intVal, boolVal));
    }

    /**
     * (server side) push a full machine-UI pref snapshot to the player.
     * Converts the in-memory map entry-by-entry into a list; values that are neither Boolean nor Integer are skipped.
     */
    public static void sendPrefsToPlayer(ServerPlayer sp) {
        // A null player is a no-op here. The other send helpers don't check sp.
        if (sp == null) return;
        Map<String, Object> prefs = CloudModeTicker.prefsOf(sp.getUUID());
        List<PrefsSyncPayload.Entry> entries = new ArrayList<>(prefs.size());
        for (Map.Entry<String, Object> e : prefs.entrySet()) {
            Object v = e.getValue();
            // Bool entries send intVal 0 and int entries send boolVal false. The receiver must
            // look at isBool to pick the meaningful field. Values of any other type are dropped
            // silently.
            if (v instanceof Boolean b) {
                entries.add(new PrefsSyncPayload.Entry(e.getKey(), true, 0, b));
            } else if (v instanceof Integer i) {
                entries.add(new PrefsSyncPayload.Entry(e.getKey(), false, i, false));
            }
        }
        PacketDistributor.sendToPlayer(sp, new PrefsSyncPayload(entries));
    }

    /**
     * Send the server config snapshot to all online players, so server-side effective-value changes reach clients
     * that are already logged in.
     */
    public static void broadcastConfig(MinecraftServer server) {
        // A null server is a no-op. Otherwise every online player gets both config packets.
        if (server == null) return;
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            sendConfigToPlayer(sp);
        }
    }

    /** (server side) push server config to a player: both ConfigSync (mode mask + casket/magnet cfg)
     *  and ServerConfigSnapshotPayload (full snapshotValues, for the GUI to show server-side effective values). */
    public static void sendConfigToPlayer(ServerPlayer sp) {
        // mode mask: each mode is gated by its server config switch; interact is always on.
        int mask = 0;
        LeiServerConfig cfg = LeiServerConfig.get();
        for (CloudMode m : CloudMode.values()) {
            // The switch has no default, so adding a CloudMode constant makes it fail to compile
            // until the new mode is given a gate here.
            boolean en = switch (m) {
                case PICKUP -> cfg.pickupEnabled();
                case MAGNET -> cfg.magnetEnabled();
                case DESTROY -> cfg.destroyEnabled();
                case FILL -> cfg.fillEnabled();
                case RESTOCK -> cfg.restockEnabled();
                case TANK -> cfg.tankEnabled();
                case SCAN -> cfg.scanEnabled();
                case CAPTURE -> cfg.captureEnabled();
                case FEED -> cfg.feedEnabled();
                case INTERACT -> true;   // no global switch for interact
            };
            // Bit position is the enum ordinal, so reordering or inserting CloudMode constants
            // changes the meaning of the mask on the client. For example, if SCAN has ordinal 6,
            // it sets 1 << 6 = 64. An int holds 32 bits, so more than 32 modes would wrap the
            // shift.
            if (en) mask |= (1 << m.ordinal());
        }
        // Sent before the snapshot packet, so the client gets the mode mask first and then the
        // full value map.
        PacketDistributor.sendToPlayer(sp, new ConfigSyncPayload(mask, cfg.casketEnabled(), cfg.casketMaxPages(), cfg.magnetRadius()));
        // full server config snapshot as parallel key/value lists
        Map<String, Long> snapshot = LeiServerConfig.get().snapshotValues();
        // Keys and values are copied from the same map without changes in between, so index i of
        // each list belongs to the same entry. The receiver relies on this pairing in snapshotMap.
        List<String> keys = new ArrayList<>(snapshot.keySet());
        List<Long> values = new ArrayList<>(snapshot.values());
        PacketDistributor.sendToPlayer(sp, new ServerConfigSnapshotPayload(keys, values));
    }

    /** S→C: build key→value map from snapshot payload parallel lists (client-side). */
    private static Map<String, Long> snapshotMap(ServerConfigSnapshotPayload p) {
        List<String> keys = p.keys();
        List<Long> values = p.values();
        // Pairs by index and ignores any trailing items in the longer list. A duplicate key keeps
        // the later value, and insertion order follows the wire order.
        int n = Math.min(keys.size(), values.size());
        Map<String, Long> out = new LinkedHashMap<>(n);
        for (int i = 0; i < n; i++) {
            out.put(keys.get(i), values.get(i));
        }
        return out;
    }

    /** (server side) push the cloud-side scan result to the client for panel rendering. */
    public static void sendScanDataToPlayer(ServerPlayer sp, CloudData.ScanSnapshot snapshot) {
        PacketDistributor.sendToPlayer(sp, new ScanDataPayload(snapshot));
    }

    /** Client → server: request a cloud-side scan. */
    public static void requestScan() {
        PacketDistributor.sendToServer(new ScanRequestPayload());
    }

    /** Client → server: remote-withdraw from a container. */
    public static void sendScanTake(int x, int y, int z, int slot, int count) {
        PacketDistributor.sendToServer(new ScanTakePayload(x, y, z, slot, count));
    }

    /** Client → server: remote-put a stack into a container. fromCloud=true means the cloud is the source (cloud direct store);
     *  fromCloud=false means take from the player inv slot. */
    public static void sendScanPut(int x, int y, int z, int slot, int count, boolean fromCloud) {
        PacketDistributor.sendToServer(new ScanPutPayload(x, y, z, slot, count, fromCloud));
    }

    /** Client → server: right-clicking a container entry in the panel — server opens it for the player. */
    public static void sendScanOpen(int x, int y, int z) {
        PacketDistributor.sendToServer(new ScanOpenPayload(x, y, z));
    }
}

/*
 * Defines the custom network payloads for captured-entity management and registers their handlers:
 * two server-to-client payloads carry the capture list, and nine client-to-server payloads carry
 * player requests. Incoming requests are queued onto the main thread and passed to
 * CloudModeTicker, and capture-list updates are passed to the client sink from
 * CloudSyncClientBridge. On the server, sendCaptureSync remembers the last list sent to each
 * player, keyed by UUID, with a version counter. It uses that record to skip unchanged resends, to
 * send add/remove deltas when the client supports them, or to fall back to a full list. Integers
 * sent by clients are clamped as they are decoded, so server handlers only see values inside fixed
 * ranges.
 */
package com.brirotra.dondong.common.cloud;

import com.brirotra.dondong.core.config.LeiServerConfig;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntUnaryOperator;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class CapturePackets {
    public static final ResourceLocation CAPTURE_SYNC_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "capture_sync");
    public static final ResourceLocation CAPTURE_REQUEST_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "capture_request");
    public static final ResourceLocation CAPTURE_RELEASE_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "capture_release");
    public static final ResourceLocation CAPTURE_LIST_REQUEST_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "capture_list_request");
    // Delta-first capture sync: prefer sending only add/remove changes.
    // Requires matching client handler. Safe fallback to full CAPTURE_SYNC is handled server-side.
    public static final ResourceLocation CAPTURE_DELTA_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "capture_delta");
    public static final ResourceLocation CAPTURE_DELETE_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "capture_delete");
    public static final ResourceLocation CAPTURE_SUMMON_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "capture_summon");
    public static final ResourceLocation CAPTURE_RECALL_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "capture_recall");
    public static final ResourceLocation PET_DESCEND_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "pet_descend");
    public static final ResourceLocation PET_FOLLOW_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "pet_follow");
    public static final ResourceLocation PET_STANCE_ID = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "pet_stance");
    /**
     * Upper bound for every capture index decoded from a client, applied by clampIndex.
     */
    private static final int MAX_INDEX = 1048576;
    /**
     * Symmetric bound for the release coordinates decoded from a client; clampCoord keeps each
     * axis within plus or minus this value.
     */
    private static final int MAX_COORD = 30000000;
    // Remember what was last shipped to each client so capture-list resyncs can
    // collapse into minimal add/remove deltas.
    private static final Map<UUID, SentCapture> lastSentCapture = new ConcurrentHashMap<>();

    private CapturePackets() {
    }

    /**
     * Builds a VAR_INT codec that clamps only when decoding; encoding writes the value unchanged.
     * A client may send any int, but the receiving side sees the clamped value. For example, -5
     * read through clampIndex becomes 0.
     */
    private static StreamCodec<ByteBuf, Integer> clampedInt(IntUnaryOperator clamp) {
        return ByteBufCodecs.VAR_INT.map(clamp::applyAsInt, value -> value);
    }

    /**
     * Negative values become 0 and large ones are capped, so 2000000 decodes as 1048576 and -3 as
     * 0.
     */
    private static int clampIndex(int value) {
        return value < 0 ? 0 : Math.min(value, MAX_INDEX);
    }

    /**
     * Only the lower bound is enforced, so -7 becomes 0 while any positive id passes unchanged.
     */
    private static int clampEntityId(int value) {
        return Math.max(value, 0);
    }

    /**
     * Clamps into [-MAX_COORD, MAX_COORD], so 40000000 becomes 30000000 and -40000000 becomes
     * -30000000.
     */
    private static int clampCoord(int value) {
        return Math.max(-MAX_COORD, Math.min(value, MAX_COORD));
    }

    /**
     * Restricts the stance to 0, 1 or 2, so 5 becomes 2 and -1 becomes 0.
     */
    private static int clampStance(int value) {
        return value < 0 ? 0 : Math.min(value, 2);
    }

    /**
     * Registers 2 client-bound and 9 server-bound payloads. Each handler wraps its work in
     * enqueueWork so it runs on the main game thread rather than the network thread. Client
     * handlers do nothing when no sink is installed. Server handlers do nothing when
     * CloudNetworking cannot resolve a ServerPlayer from the context.
     */
    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(CaptureSyncPayload.TYPE, CaptureSyncPayload.CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    // A null sink means no client-side receiver is registered, so the list update
                    // is dropped rather than failing.
                    CloudSyncClientBridge.ICloudSyncClientSink s = CloudSyncClientBridge.get();
                    if (s != null)
                        s.onCaptureSync(payload.entries(), payload.maxEntries(), payload.range(), payload.summoned());
                }));
        // Delta updates pass the version and the removed keys along with the upserts, so the
        // client sink can apply them on top of its previous list.
        registrar.playToClient(CaptureDeltaCodec.CaptureDeltaPayload.TYPE, CaptureDeltaCodec.CaptureDeltaPayload.CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    CloudSyncClientBridge.ICloudSyncClientSink s = CloudSyncClientBridge.get();
                    if (s != null)
                        s.onCaptureDelta(payload.version(), payload.upserts(), payload.removedKeys(), payload.maxEntries(), payload.range(), payload.summoned());
                }));
        registrar.playToServer(CaptureRequestPayload.TYPE, CaptureRequestPayload.CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    // The request is ignored when no player can be resolved from the packet
                    // context.
                    ServerPlayer sp = CloudNetworking.player(context);
                    if (sp != null)
                        CloudModeTicker.handleCaptureRequest(sp, payload.targetId());
                }));
        registrar.playToServer(CaptureReleasePayload.TYPE, CaptureReleasePayload.CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(context);
                    if (sp != null)
                        CloudModeTicker.handleReleaseRequest(sp, payload.index(), payload.x(), payload.y(), payload.z());
                }));
        // The list request carries no data and only asks the ticker to resend this player's
        // capture list.
        registrar.playToServer(CaptureListRequestPayload.TYPE, CaptureListRequestPayload.CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(context);
                    if (sp != null)
                        CloudModeTicker.sendCaptureList(sp);
                }));
        registrar.playToServer(CaptureDeletePayload.TYPE, CaptureDeletePayload.CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(context);
                    if (sp != null)
                        CloudModeTicker.handleDeleteRequest(sp, payload.index());
                }));
        registrar.playToServer(CaptureSummonPayload.TYPE, CaptureSummonPayload.CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(context);
                    if (sp != null)
                        CloudModeTicker.handleSummonRequest(sp, payload.index());
                }));
        registrar.playToServer(CaptureRecallPayload.TYPE, CaptureRecallPayload.CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(context);
                    if (sp != null)
                        CloudModeTicker.handleRecallRequest(sp, payload.index());
                }));
        registrar.playToServer(PetDescendPayload.TYPE, PetDescendPayload.CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(context);
                    if (sp != null)
                        CloudModeTicker.handlePetDescend(sp, payload.down());
                }));
        registrar.playToServer(PetFollowPayload.TYPE, PetFollowPayload.CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(context);
                    if (sp != null)
                        CloudModeTicker.handlePetFollowToggle(sp, payload.index(), payload.follow());
                }));
        registrar.playToServer(PetStancePayload.TYPE, PetStancePayload.CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    ServerPlayer sp = CloudNetworking.player(context);
                    if (sp != null)
                        CloudModeTicker.handlePetStance(sp, payload.index(), payload.stance());
                }));
    }

    /**
     * Dropping the record makes the next sendCaptureSync for this player see no previous state, so
     * it sends a full sync with version 1. A null id is skipped because ConcurrentHashMap rejects
     * null keys.
     */
    public static void forgetLastSent(UUID id) {
        if (id != null)
            lastSentCapture.remove(id);
    }

    /**
     * Asks NeoForge whether the player's connection negotiated the delta channel in the PLAY
     * protocol. Any throwable during the check counts as unsupported, which makes sendCaptureSync
     * fall back to the full payload.
     */
    private static boolean clientHasDelta(ServerPlayer sp) {
        try {
            return NetworkRegistry.hasChannel(
                    sp.connection.getConnection(),
                    ConnectionProtocol.PLAY,
                    CAPTURE_DELTA_ID
            );
        } catch (Throwable ignored) {
            return false;
        }
    }

    // 把服务端捕获缓存同步到客户端指定玩家。
    public static void sendCaptureSync(ServerPlayer sp, List<CloudData.CaptureEntry> entries) {
        // Non-forced send, so unchanged lists are skipped and deltas are used where possible.
        sendCaptureSync(sp, entries, false);
    }

    /**
     * With force set, both the unchanged check and the delta path are bypassed, and a full
     * CaptureSyncPayload always goes out and advances the version.
     */
    public static void sendCaptureSync(ServerPlayer sp, List<CloudData.CaptureEntry> entries, boolean force) {
        LeiServerConfig cfg = LeiServerConfig.get();
        // The immutable copy is what gets stored and sent, so later changes to the caller's list
        // cannot alter the remembered state used by the next comparison.
        List<CloudData.CaptureEntry> snapshot = List.copyOf(entries);
        int maxEntries = cfg.captureMaxEntries();
        int range = cfg.captureRange();
        // 附带已召唤索引
        List<Integer> summoned = CloudModeTicker.summonedIndicesFor(sp, snapshot);
        UUID id = sp.getUUID();
        SentCapture prev = lastSentCapture.get(id);
        // Without a previous record there is nothing to diff against, so the first send to a
        // player is always a full sync.
        if (!force && prev != null) {
            // When the entries, limits and summoned indices all equal the last send, nothing is
            // sent and the version stays the same.
            if (prev.sameContent(snapshot, maxEntries, range, summoned))
                return;
            // The delta path is taken only when the client registered the delta channel and the
            // kept entries stay in their old order ahead of any new ones, since a delta carries no
            // order; otherwise the full sync below goes out and the version still advances.
            if (clientHasDelta(sp) && keyOrderKept(prev, snapshot)) {
                sendCaptureDelta(sp, id, prev, snapshot, maxEntries, range, summoned);
                return;
            }
        }
        // The version continues from the previous record, so a player at version 4 receives 5. A
        // player with no record starts at 1.
        long version = prev == null ? 1L : prev.version() + 1L;
        // The record is stored before the packet is sent, marked as a full sync.
        lastSentCapture.put(id, new SentCapture(snapshot, maxEntries, range, summoned, version, false));
        PacketDistributor.sendToPlayer(sp, new CaptureSyncPayload(snapshot, maxEntries, range, summoned));
    }

    /**
     * Returns true when the keys that survive from the previous list appear first in the new list,
     * in their previous order. For prev a,b,c and new a,c,d, kept is a,c and the first two new
     * keys are a,c, so the result is true. For new b,a,d, kept is a,b but the new list starts b,a,
     * so the result is false.
     */
    private static boolean keyOrderKept(SentCapture prev, List<CloudData.CaptureEntry> snapshot) {
        // A LinkedHashSet keeps the first occurrence of a repeated key in snapshot order.
        Set<String> now = new LinkedHashSet<>();
        for (CloudData.CaptureEntry e : snapshot)
            now.add(e.key());
        List<String> kept = new ArrayList<>(prev.byKey().keySet());
        kept.retainAll(now);
        // Every kept key is also in now, so kept.size() never exceeds now.size() and subList
        // cannot go out of range. When no key survives, both sides are empty and the result is
        // true.
        return new ArrayList<>(now).subList(0, kept.size()).equals(kept);
    }

    /**
     * Computes the change set between the stored record and the new snapshot. Upserts are entries
     * whose key is new or whose entry no longer equals the stored one. Removed keys are those in
     * the old list that are absent from the new one. For old a,b and new a(changed),c, the upserts
     * are a and c and the removed key is b.
     */
    private static void sendCaptureDelta(ServerPlayer sp, UUID id, SentCapture prev, List<CloudData.CaptureEntry> snapshot,
            int maxEntries, int range, List<Integer> summoned) {
        Map<String, CloudData.CaptureEntry> before = prev.byKey();
        // The after map is used only for membership when finding removed keys.
        Map<String, CloudData.CaptureEntry> after = new LinkedHashMap<>();
        List<CloudData.CaptureEntry> upserts = new ArrayList<>();
        for (CloudData.CaptureEntry e : snapshot) {
            after.put(e.key(), e);
            CloudData.CaptureEntry old = before.get(e.key());
            // Unchanged entries are left out, so an edit to a single entry sends only that entry.
            if (old == null || !old.equals(e))
                upserts.add(e);
        }
        List<String> removed = new ArrayList<>();
        // Removed keys are collected in their previous list order.
        for (String k : before.keySet())
            if (!after.containsKey(k))
                removed.add(k);
        // A delta advances the version by exactly one over the record it was diffed against,
        // matching the full-sync path.
        long version = prev.version() + 1L;
        // The full snapshot is stored, not the delta, so the next comparison and the next diff run
        // against the complete list the client should now hold.
        lastSentCapture.put(id, new SentCapture(snapshot, maxEntries, range, summoned, version, true));
        // The limits and summoned indices are always sent in full; only the entries are reduced to
        // changes.
        PacketDistributor.sendToPlayer(sp, new CaptureDeltaCodec.CaptureDeltaPayload(version, upserts, removed, maxEntries, range, summoned));
    }

    // 客户端请求把目标实体捕获为云灵。
    public static void requestCapture(int targetId) {
        // The id is sent as given; the server decodes negative ids as 0.
        PacketDistributor.sendToServer(new CaptureRequestPayload(targetId));
    }

    // 客户端请求把某个云灵释放到指定坐标。
    public static void requestRelease(int index, int x, int y, int z) {
        // The server clamps the index to [0, MAX_INDEX] and each coordinate to plus or minus
        // MAX_COORD while decoding.
        PacketDistributor.sendToServer(new CaptureReleasePayload(index, x, y, z));
    }

    // 客户端请求强制刷新自己的捕获缓存。
    public static void requestList() {
        PacketDistributor.sendToServer(new CaptureListRequestPayload());
    }

    // 客户端请求删除一条捕获。
    public static void requestDelete(int index) {
        // Indices are sent raw; out-of-range values are clamped by the server codec before the
        // handler sees them.
        PacketDistributor.sendToServer(new CaptureDeletePayload(index));
    }

    // 客户端请求召唤一个云灵实体。
    public static void requestSummon(int index) {
        PacketDistributor.sendToServer(new CaptureSummonPayload(index));
    }

    // 客户端请求召回/收回一个云灵实体。
    public static void requestRecall(int index) {
        PacketDistributor.sendToServer(new CaptureRecallPayload(index));
    }

    // 降落（true）/ 起飞（false）。
    public static void sendPetDescend(boolean down) {
        // The flag goes to handlePetDescend without any index, so it does not name a particular
        // entry.
        PacketDistributor.sendToServer(new PetDescendPayload(down));
    }

    // 切换坐骑跟随/原地待命。
    public static void sendPetFollow(int index, boolean follow) {
        // Both the index and the flag reach handlePetFollowToggle; only the index is clamped on
        // decode.
        PacketDistributor.sendToServer(new PetFollowPayload(index, follow));
    }

    // 切换坐骑战斗姿态。
    public static void sendPetStance(int index, int stance) {
        // A stance outside 0..2 is not rejected but clamped on decode, so 3 arrives as 2.
        PacketDistributor.sendToServer(new PetStancePayload(index, stance));
    }

    /**
     * A full capture-list snapshot together with the server limits and the summoned indices. Its
     * ints are not clamped because this payload only travels from server to client.
     */
    public record CaptureSyncPayload(List<CloudData.CaptureEntry> entries, int maxEntries, int range,
                                     List<Integer> summoned) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CaptureSyncPayload> TYPE = new CustomPacketPayload.Type<>(CAPTURE_SYNC_ID);
        /**
         * The order of codec pairs fixes the wire layout: the entry list, maxEntries, range, then
         * the summoned indices as a VAR_INT list.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CaptureSyncPayload> CODEC = StreamCodec.composite(
                CloudData.CAPTURE_LIST_STREAM, CaptureSyncPayload::entries,
                ByteBufCodecs.VAR_INT, CaptureSyncPayload::maxEntries,
                ByteBufCodecs.VAR_INT, CaptureSyncPayload::range,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), CaptureSyncPayload::summoned,
                CaptureSyncPayload::new
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The target id is clamped to zero or above when decoded on the server.
     */
    public record CaptureRequestPayload(int targetId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CaptureRequestPayload> TYPE = new CustomPacketPayload.Type<>(CAPTURE_REQUEST_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, CaptureRequestPayload> CODEC = StreamCodec.composite(
                clampedInt(CapturePackets::clampEntityId), CaptureRequestPayload::targetId,
                CaptureRequestPayload::new
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CaptureListRequestPayload() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CaptureListRequestPayload> TYPE = new CustomPacketPayload.Type<>(CAPTURE_LIST_REQUEST_ID);
        /**
         * The unit codec writes no bytes and decodes to this same shared instance, since the
         * payload has no fields.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CaptureListRequestPayload> CODEC = StreamCodec.unit(new CaptureListRequestPayload());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CaptureDeletePayload(int index) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CaptureDeletePayload> TYPE = new CustomPacketPayload.Type<>(CAPTURE_DELETE_ID);
        /**
         * The index is clamped on decode into [0, MAX_INDEX].
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CaptureDeletePayload> CODEC = StreamCodec.composite(
                clampedInt(CapturePackets::clampIndex), CaptureDeletePayload::index,
                CaptureDeletePayload::new
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CaptureSummonPayload(int index) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CaptureSummonPayload> TYPE = new CustomPacketPayload.Type<>(CAPTURE_SUMMON_ID);
        /**
         * The same index clamp as delete, so the summon handler never sees a negative index.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CaptureSummonPayload> CODEC = StreamCodec.composite(
                clampedInt(CapturePackets::clampIndex), CaptureSummonPayload::index,
                CaptureSummonPayload::new
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CaptureRecallPayload(int index) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CaptureRecallPayload> TYPE = new CustomPacketPayload.Type<>(CAPTURE_RECALL_ID);
        /**
         * The recall index passes through the same clamp before handleRecallRequest runs.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CaptureRecallPayload> CODEC = StreamCodec.composite(
                clampedInt(CapturePackets::clampIndex), CaptureRecallPayload::index,
                CaptureRecallPayload::new
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // 降落/起飞。
    public record PetDescendPayload(boolean down) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PetDescendPayload> TYPE = new CustomPacketPayload.Type<>(PET_DESCEND_ID);
        /**
         * A single boolean encoded with the vanilla BOOL codec, with no clamping needed.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PetDescendPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, PetDescendPayload::down,
                PetDescendPayload::new
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // 跟随/待命切换。
    public record PetFollowPayload(int index, boolean follow) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PetFollowPayload> TYPE = new CustomPacketPayload.Type<>(PET_FOLLOW_ID);
        /**
         * The wire order is the clamped index followed by the boolean.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PetFollowPayload> CODEC = StreamCodec.composite(
                clampedInt(CapturePackets::clampIndex), PetFollowPayload::index,
                ByteBufCodecs.BOOL, PetFollowPayload::follow,
                PetFollowPayload::new
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // 战斗姿态切换，取值 0..2。
    public record PetStancePayload(int index, int stance) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PetStancePayload> TYPE = new CustomPacketPayload.Type<>(PET_STANCE_ID);
        /**
         * The index and the stance are clamped separately, so index -1 and stance 9 decode as 0
         * and 2.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PetStancePayload> CODEC = StreamCodec.composite(
                clampedInt(CapturePackets::clampIndex), PetStancePayload::index,
                clampedInt(CapturePackets::clampStance), PetStancePayload::stance,
                PetStancePayload::new
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record CaptureReleasePayload(int index, int x, int y, int z) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CaptureReleasePayload> TYPE = new CustomPacketPayload.Type<>(CAPTURE_RELEASE_ID);
        /**
         * The wire order is index, x, y, z, each clamped independently, so one out-of-range axis
         * does not affect the others.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CaptureReleasePayload> CODEC = StreamCodec.composite(
                clampedInt(CapturePackets::clampIndex), CaptureReleasePayload::index,
                clampedInt(CapturePackets::clampCoord), CaptureReleasePayload::x,
                clampedInt(CapturePackets::clampCoord), CaptureReleasePayload::y,
                clampedInt(CapturePackets::clampCoord), CaptureReleasePayload::z,
                CaptureReleasePayload::new
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Per-player record of the last capture list shipped, with the limits, summoned indices and
     * version that went with it. It is the base for both the unchanged check and delta
     * computation.
     */
    private record SentCapture(List<CloudData.CaptureEntry> entries, int maxEntries, int range,
            List<Integer> summoned, long version, boolean delta) {
        /**
         * List equality is element-wise and order-sensitive, so reordering the same entries counts
         * as a change and triggers a send.
         */
        boolean sameContent(List<CloudData.CaptureEntry> otherEntries, int otherMaxEntries, int otherRange, List<Integer> otherSummoned) {
            return entries.equals(otherEntries)
                    && maxEntries == otherMaxEntries
                    && range == otherRange
                    && summoned.equals(otherSummoned);
        }

        /**
         * Rebuilds an insertion-ordered key map on every call. If a key repeats, the later entry's
         * value wins but its position stays where the key first appeared.
         */
        Map<String, CloudData.CaptureEntry> byKey() {
            Map<String, CloudData.CaptureEntry> m = new LinkedHashMap<>();
            for (CloudData.CaptureEntry e : entries)
                m.put(e.key(), e);
            return m;
        }
    }
}

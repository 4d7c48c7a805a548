/*
 * Carries a player's whole casket page snapshot between client and server as one payload type, and
 * each upload replaces the stored pages rather than merging with them. Clients upload with
 * sendCasketPages and the server pushes its stored copy with sendCasketPagesToPlayer; both wrap
 * the data in CasketPagesPayload, whose codec delegates to CasketPages.STREAM. The shared handler
 * branches on packet direction: client-bound data goes to the registered client sink, and
 * server-bound data is clamped and saved under the sender's UUID. Both branches defer their work
 * through enqueueWork instead of running it directly inside the handler.
 */
package com.brirotra.dondong.common.cloud;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.core.config.LeiServerConfig;

import java.util.ArrayList;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * 「匣藏」分页（完整替换式）的网络包。
 */
public final class CasketPackets {

    public static final ResourceLocation CASKET_PAGES_ID =
            ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "casket_pages");

    private CasketPackets() {}

    public static void register(PayloadRegistrar registrar) {
        registrar.playBidirectional(
                CasketPagesPayload.TYPE, CasketPagesPayload.CODEC,
                (p, ctx) -> {
                    if (ctx.flow() == PacketFlow.CLIENTBOUND) {
                        ctx.enqueueWork(() -> {
                            CloudSyncClientBridge.ICloudSyncClientSink sink = CloudSyncClientBridge.get();
                            // When no client sink has been registered, the received pages are
                            // dropped.
                            if (sink != null) sink.onCasketPages(p.data());
                        });
                    } else {
                        ctx.enqueueWork(() -> {
                            ServerPlayer sp = CloudNetworking.player(ctx);
                            // A payload whose sender cannot be resolved to a server player is
                            // ignored.
                            if (sp == null) return;
                            CloudStorage cs = CloudStorage.get();
                            // With casket storage disabled in the server config, the upload is
                            // received but discarded.
                            if (cs != null && LeiServerConfig.get().casketEnabled()) {
                                // The key comes from the connection's player, not from the
                                // payload, so the data is stored for whoever sent it.
                                cs.setCasketPages(sp.getUUID(), clampPages(p.data()));
                            }
                        });
                    }
                });
    }

    /** 服务端入库截断：超上限保留前 max 页，防脏数据 / 超大包。 */
    private static CasketPages.Snapshot clampPages(CasketPages.Snapshot s) {
        if (s == null || s.pages() == null) return s;
        int max = LeiServerConfig.get().casketMaxPages();
        // A configured max of zero or below disables this cap. For example, with max 100 and 250
        // incoming pages, the first 100 pages are kept and nextNumber passes through unchanged.
        if (max > 0 && s.pages().size() > max) {
            com.brirotra.dondong.LazyEnoughItems.LOGGER.info(
                    "[LEI] 匣藏分页超上限，服务端截断: {} → {}", s.pages().size(), max);
            return new CasketPages.Snapshot(s.nextNumber(),
                    new java.util.ArrayList<>(s.pages().subList(0, max)));
        }
        return s;
    }

    /** 客户端：上报匣藏分页（完整替换式）。 */
    public static void sendCasketPages(CasketPages.Snapshot data) {
        PacketDistributor.sendToServer(new CasketPagesPayload(data));
    }

    /** 服务端：把玩家的匣藏分页推给其客户端。 */
    public static void sendCasketPagesToPlayer(ServerPlayer sp) {
        CloudStorage cs = CloudStorage.get();
        if (cs == null) return;
        PacketDistributor.sendToPlayer(sp, new CasketPagesPayload(cs.getCasketPages(sp.getUUID())));
    }

    public record CasketPagesPayload(CasketPages.Snapshot data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<CasketPagesPayload> TYPE = new CustomPacketPayload.Type<>(CASKET_PAGES_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, CasketPagesPayload> CODEC = StreamCodec.composite(
                CasketPages.STREAM, CasketPagesPayload::data, CasketPagesPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}

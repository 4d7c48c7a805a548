/*
 * Carries metadata-edit requests from the client to the server over one custom payload channel.
 * send wraps anchor, op and value in a MetaEditPayload, and the codec writes them as three UTF-8
 * strings. On the server, onServerReceive queues the work and passes the edit to
 * LeiAuthorityCommands.applyEdit together with the sending player. The handler is registered only
 * for the play-to-server direction, under registrar version "1", and marked optional.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.cloud.CloudNetworking;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "lazy_enough_items")
public final class LeiMetaEditSync {
    private static final ResourceLocation CHANNEL = ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "meta_edit");

    public record MetaEditPayload(String anchor, String op, String value) implements CustomPacketPayload {
        public static final Type<MetaEditPayload> TYPE = new Type<>(CHANNEL);
        /**
         * Fields are written and read in the order anchor, op, value, so both sides must use this
         * same order and field count.
         */
        public static final StreamCodec<FriendlyByteBuf, MetaEditPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, MetaEditPayload::anchor,
                ByteBufCodecs.STRING_UTF8, MetaEditPayload::op,
                ByteBufCodecs.STRING_UTF8, MetaEditPayload::value,
                MetaEditPayload::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private LeiMetaEditSync() {
    }

    @SubscribeEvent
    public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // optional() keeps a connection from being refused when the other side has not registered
        // this channel.
        event.registrar("1").optional()
                .playToServer(MetaEditPayload.TYPE, MetaEditPayload.CODEC, LeiMetaEditSync::onServerReceive);
    }

    /**
     * A null value is sent as "" because the STRING_UTF8 codec needs a non-null string. Anything
     * thrown while building or sending the payload is caught and logged, so callers never get an
     * exception from here.
     */
    public static void send(String anchor, String op, String value) {
        try {
            PacketDistributor.sendToServer(
                    new MetaEditPayload(anchor, op, value == null ? "" : value));
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 元数据编辑请求发送失败：{}", t.toString());
        }
    }

    private static void onServerReceive(MetaEditPayload payload, IPayloadContext context) {
        // enqueueWork runs the edit on the server's main thread rather than the network thread.
        context.enqueueWork(() -> {
            ServerPlayer sp = CloudNetworking.player(context);
            // If no player can be resolved from the context, the edit is logged and dropped
            // instead of being applied without an owner.
            if (sp == null) {
                LazyEnoughItems.LOGGER.warn("[LEI] meta edit dropped: no player context");
                return;
            }
            LeiAuthorityCommands.applyEdit(sp, payload.anchor(), payload.op(), payload.value());
        });
    }
}

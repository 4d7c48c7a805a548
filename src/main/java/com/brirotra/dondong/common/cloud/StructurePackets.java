/*
 * Declares the custom network payloads for the client–server exchange of structure data, five
 * request/response pairs, and wires each to its handler. The client calls one of the send methods,
 * and the server handler reads the request on the server thread. It asks StructureLootResolver or
 * the structure registry for the answer and sends the matching response only to the requesting
 * player. On the client, each response is handed to whatever sink StructureClientBridge currently
 * holds. Request and response records share nothing but their ids, so each wire layout must stay
 * the same in encoder and decoder.
 */
package com.brirotra.dondong.common.cloud;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.common.StructureLootResolver;
import com.brirotra.dondong.core.environment.LeiEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class StructurePackets {
    /**
     * Holds only static members and nested payload records, so it is never instantiated.
     */
    private StructurePackets() {}

    /**
     * Every channel id lives in the "lazy_enough_items" namespace. Client and server must register
     * the same id for a payload type, or the packet cannot be routed.
     */
    public static final ResourceLocation STRUCTURE_ITEMS_REQUEST_ID =
            ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "structure_items_request");
    public static final ResourceLocation STRUCTURE_ITEMS_RESPONSE_ID =
            ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "structure_items_response");
    public static final ResourceLocation STRUCTURE_VOXELS_REQUEST_ID =
            ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "structure_voxels_request");
    public static final ResourceLocation STRUCTURE_VOXELS_RESPONSE_ID =
            ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "structure_voxels_response");

    public static final ResourceLocation STRUCTURE_LIST_REQUEST_ID =
            ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "structure_list_request");
    public static final ResourceLocation STRUCTURE_LIST_RESPONSE_ID =
            ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "structure_list_response");

    public static final ResourceLocation STRUCTURE_TEMPLATES_REQUEST_ID =
            ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "structure_templates_request");
    public static final ResourceLocation STRUCTURE_TEMPLATES_RESPONSE_ID =
            ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "structure_templates_response");
    public static final ResourceLocation STRUCTURE_TEMPLATE_VOXELS_REQUEST_ID =
            ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "structure_template_voxels_request");
    public static final ResourceLocation STRUCTURE_TEMPLATE_VOXELS_RESPONSE_ID =
            ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "structure_template_voxels_response");

    // ====== 结构含义、全方块 voxels、结构清单、部件清单 ======

    public record StructureItemsRequestPayload(String structureKey) implements CustomPacketPayload {
        /**
         * The TYPE wraps the channel id, and type() returns it so the registrar can match an
         * incoming packet to this CODEC.
         */
        public static final Type<StructureItemsRequestPayload> TYPE = new Type<>(STRUCTURE_ITEMS_REQUEST_ID);
        /**
         * The wire form is the single structure key as one UTF-8 string. There is no length prefix
         * beyond the one the string codec writes itself.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StructureItemsRequestPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, StructureItemsRequestPayload::structureKey,
                        StructureItemsRequestPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * 结构含义回传：key 是请求的结构 key，值为该结构解析出的物品 id 列表。
     */
    public record StructureItemsResponsePayload(Map<String, List<String>> items) implements CustomPacketPayload {
        public static final Type<StructureItemsResponsePayload> TYPE = new Type<>(STRUCTURE_ITEMS_RESPONSE_ID);
        /**
         * The layout is an entry count, then for each entry the key, an id count and that many id
         * strings. The decoder must read fields in exactly this order, so a change on one side
         * needs the same change on the other.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StructureItemsResponsePayload> CODEC =
                StreamCodec.of(
                        (buf, p) -> {
                            // The count is written first so the decoder knows how many key/list
                            // groups follow. The server handler currently sends a single entry, so
                            // n is 1 there.
                            buf.writeVarInt(p.items.size());
                            for (var e : p.items.entrySet()) {
                                buf.writeUtf(e.getKey());
                                List<String> list = e.getValue();
                                buf.writeVarInt(list.size());
                                for (String id : list) buf.writeUtf(id);
                            }
                        },
                        (buf) -> {
                            int n = buf.readVarInt();
                            // A LinkedHashMap keeps entries in the order they were read, which is
                            // the sender's iteration order.
                            Map<String, List<String>> m = new LinkedHashMap<>();
                            for (int i = 0; i < n; i++) {
                                String k = buf.readUtf();
                                int c = buf.readVarInt();
                                // The declared count is passed through CloudData.prealloc before
                                // sizing the list. The loop that follows still reads exactly c
                                // strings, so the capacity hint does not change the result.
                                List<String> list = new ArrayList<>(CloudData.prealloc(c));
                                for (int j = 0; j < c; j++) list.add(buf.readUtf());
                                m.put(k, list);
                            }
                            return new StructureItemsResponsePayload(m);
                        }
                );
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * 结构全方块轮廓请求：服务端异步提取结构的三维方块图后回传。
     */
    public record StructureVoxelsRequestPayload(String structureKey) implements CustomPacketPayload {
        public static final Type<StructureVoxelsRequestPayload> TYPE = new Type<>(STRUCTURE_VOXELS_REQUEST_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, StructureVoxelsRequestPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, StructureVoxelsRequestPayload::structureKey,
                        StructureVoxelsRequestPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 回传：voxels 每项 4 个 int，前三项为坐标（VarInt），第四项为定长 int */
    public record StructureVoxelsResponsePayload(String structureKey, List<int[]> voxels) implements CustomPacketPayload {
        /**
         * Each voxel is four ints. The first three, the coordinates, go out as VarInts, and the
         * fourth as a fixed four-byte int.
         */
        public static final Type<StructureVoxelsResponsePayload> TYPE = new Type<>(STRUCTURE_VOXELS_RESPONSE_ID);
        /**
         * Worked size for the voxel {1, 64, -3, v}: 1 and 64 take one VarInt byte each. -3 takes
         * five, because a VarInt encodes the unsigned bit pattern. The fixed int adds four, so the
         * voxel costs 11 bytes after the key and count.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StructureVoxelsResponsePayload> CODEC =
                StreamCodec.of(
                        (buf, p) -> {
                            buf.writeUtf(p.structureKey);
                            buf.writeVarInt(p.voxels.size());
                            for (int[] v : p.voxels) {
                                // Only indices 0 to 3 are read. An array with more elements loses
                                // the extras on the wire, and a shorter one throws during
                                // encoding.
                                buf.writeVarInt(v[0]); buf.writeVarInt(v[1]); buf.writeVarInt(v[2]); buf.writeInt(v[3]);
                            }
                        },
                        buf -> {
                            String key = buf.readUtf();
                            int n = buf.readVarInt();
                            List<int[]> list = new ArrayList<>(CloudData.prealloc(n));
                            for (int i = 0; i < n; i++) {
                                // Java evaluates array initializer elements left to right, so the
                                // three VarInts and the int are read in the order they were
                                // written.
                                list.add(new int[]{buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readInt()});
                            }
                            // The structure key is echoed back so the client can tell which
                            // request this voxel list answers.
                            return new StructureVoxelsResponsePayload(key, list);
                        }
                );
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 结构清单请求：服务端从 RegistryAccess 的结构注册表取全部结构 id */
    public record StructureListRequestPayload() implements CustomPacketPayload {
        public static final Type<StructureListRequestPayload> TYPE = new Type<>(STRUCTURE_LIST_REQUEST_ID);
        /**
         * The unit codec writes no bytes. Decoding always yields the one instance given here,
         * since the request carries no fields.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StructureListRequestPayload> CODEC =
                StreamCodec.unit(new StructureListRequestPayload());
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The response holds the full list of structure ids, written as a count followed by one UTF-8
     * string per id.
     */
    public record StructureListResponsePayload(List<String> structureIds) implements CustomPacketPayload {
        public static final Type<StructureListResponsePayload> TYPE = new Type<>(STRUCTURE_LIST_RESPONSE_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, StructureListResponsePayload> CODEC =
                StreamCodec.of(
                        (buf, p) -> {
                            buf.writeVarInt(p.structureIds.size());
                            for (String id : p.structureIds) buf.writeUtf(id);
                        },
                        buf -> {
                            int n = buf.readVarInt();
                            // As with the other lists, the decoder reads exactly n strings
                            // whatever capacity prealloc returns.
                            List<String> list = new ArrayList<>(CloudData.prealloc(n));
                            for (int i = 0; i < n; i++) list.add(buf.readUtf());
                            return new StructureListResponsePayload(list);
                        }
                );
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 结构部件清单请求 */
    public record StructureTemplatesRequestPayload(String structureKey) implements CustomPacketPayload {
        public static final Type<StructureTemplatesRequestPayload> TYPE = new Type<>(STRUCTURE_TEMPLATES_REQUEST_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, StructureTemplatesRequestPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, StructureTemplatesRequestPayload::structureKey,
                        StructureTemplatesRequestPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Carries the requested structure key plus the template ids found for it. The key lets the
     * client route the list to the right structure.
     */
    public record StructureTemplatesResponsePayload(String structureKey, List<String> templateIds) implements CustomPacketPayload {
        public static final Type<StructureTemplatesResponsePayload> TYPE = new Type<>(STRUCTURE_TEMPLATES_RESPONSE_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, StructureTemplatesResponsePayload> CODEC =
                StreamCodec.of(
                        (buf, p) -> {
                            buf.writeUtf(p.structureKey);
                            buf.writeVarInt(p.templateIds.size());
                            for (String id : p.templateIds) buf.writeUtf(id);
                        },
                        buf -> {
                            String key = buf.readUtf();
                            int n = buf.readVarInt();
                            List<String> list = new ArrayList<>(CloudData.prealloc(n));
                            for (int i = 0; i < n; i++) list.add(buf.readUtf());
                            return new StructureTemplatesResponsePayload(key, list);
                        }
                );
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** 结构部件全方块轮廓请求 */
    public record StructureTemplateVoxelsRequestPayload(String templateId) implements CustomPacketPayload {
        public static final Type<StructureTemplateVoxelsRequestPayload> TYPE = new Type<>(STRUCTURE_TEMPLATE_VOXELS_REQUEST_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, StructureTemplateVoxelsRequestPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.STRING_UTF8, StructureTemplateVoxelsRequestPayload::templateId,
                        StructureTemplateVoxelsRequestPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Uses the same four-int voxel layout as StructureVoxelsResponsePayload, but is keyed by a
     * template id instead of a structure key.
     */
    public record StructureTemplateVoxelsResponsePayload(String templateId, List<int[]> voxels) implements CustomPacketPayload {
        public static final Type<StructureTemplateVoxelsResponsePayload> TYPE = new Type<>(STRUCTURE_TEMPLATE_VOXELS_RESPONSE_ID);
        public static final StreamCodec<RegistryFriendlyByteBuf, StructureTemplateVoxelsResponsePayload> CODEC =
                StreamCodec.of(
                        (buf, p) -> {
                            buf.writeUtf(p.templateId);
                            buf.writeVarInt(p.voxels.size());
                            for (int[] v : p.voxels) {
                                buf.writeVarInt(v[0]); buf.writeVarInt(v[1]); buf.writeVarInt(v[2]); buf.writeInt(v[3]);
                            }
                        },
                        buf -> {
                            String key = buf.readUtf();
                            int n = buf.readVarInt();
                            List<int[]> list = new ArrayList<>(CloudData.prealloc(n));
                            for (int i = 0; i < n; i++) {
                                list.add(new int[]{buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readInt()});
                            }
                            return new StructureTemplateVoxelsResponsePayload(key, list);
                        }
                );
        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ====== 注册 / 发请求入口 ======

    public static void register(PayloadRegistrar registrar) {
        // ---- ClientBound：交给客户端 Bridge ----
        registrar.playToClient(StructureItemsResponsePayload.TYPE, StructureItemsResponsePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // enqueueWork moves handling onto the client main thread. If StructureClientBridge has
            // no sink registered, the response is dropped without error.
            var sink = StructureClientBridge.get();
            if (sink != null) sink.onStructureItems(p.items());
        }));
        // Voxel responses may arrive well after the request, because the server builds them
        // asynchronously. The bridge receives the key with the list to match them up.
        registrar.playToClient(StructureVoxelsResponsePayload.TYPE, StructureVoxelsResponsePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            var sink = StructureClientBridge.get();
            if (sink != null) sink.onVoxels(p.structureKey(), p.voxels());
        }));
        registrar.playToClient(StructureListResponsePayload.TYPE, StructureListResponsePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            var sink = StructureClientBridge.get();
            if (sink != null) sink.onStructureList(p.structureIds());
        }));
        registrar.playToClient(StructureTemplatesResponsePayload.TYPE, StructureTemplatesResponsePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            var sink = StructureClientBridge.get();
            if (sink != null) sink.onTemplates(p.structureKey(), p.templateIds());
        }));
        registrar.playToClient(StructureTemplateVoxelsResponsePayload.TYPE, StructureTemplateVoxelsResponsePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            var sink = StructureClientBridge.get();
            if (sink != null) sink.onTemplateVoxels(p.templateId(), p.voxels());
        }));

        // ---- ServerBound ----
        registrar.playToServer(StructureItemsRequestPayload.TYPE, StructureItemsRequestPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Without a resolvable player there is nobody to answer. A null or empty key is also
            // ignored, so the client gets no response at all in that case.
            ServerPlayer sp = CloudNetworking.player(ctx); if (sp == null) return;
            String key = p.structureKey(); if (key == null || key.isEmpty()) return;
            // The resolver returns a Set, which is copied into an ArrayList to fit the payload's
            // List type. Map.of builds a one-entry map, which is why the key had to be non-null.
            Set<String> items = StructureLootResolver.resolve(sp.server, key);
            PacketDistributor.sendToPlayer(sp, new StructureItemsResponsePayload(Map.of(key, new ArrayList<>(items))));
        }));
        registrar.playToServer(StructureVoxelsRequestPayload.TYPE, StructureVoxelsRequestPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            ServerPlayer sp = CloudNetworking.player(ctx); if (sp == null) return;
            String key = p.structureKey(); if (key == null || key.isEmpty()) return;
            // Extraction runs through StructureLootResolver's async path, and the callback sends
            // the response when voxels are ready. The key and player are captured by the lambda,
            // so the reply still goes to the requester.
            StructureLootResolver.extractFullStructureVoxelsAsync(sp.server, key,
                    voxels -> PacketDistributor.sendToPlayer(sp, new StructureVoxelsResponsePayload(key, voxels)));
        }));
        // Unlike the other requests this one has no input to validate. Only the player check
        // applies.
        registrar.playToServer(StructureListRequestPayload.TYPE, StructureListRequestPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            ServerPlayer sp = CloudNetworking.player(ctx); if (sp == null) return;
            List<String> ids = new ArrayList<>();
            // lookupOrThrow throws if the server's registry access has no structure registry.
            var reg = sp.server.registryAccess().lookupOrThrow(Registries.STRUCTURE);
            // Holders without a resource key are skipped. Each id is the location's string form,
            // for example "minecraft:village_plains" as namespace and path joined by a colon.
            for (var holder : reg.listElements().toList()) holder.unwrapKey().ifPresent(k -> ids.add(k.location().toString()));
            // The count is logged only in the development environment, so normal servers stay
            // quiet on every list request.
            if (LeiEnvironment.isDev()) {
                LazyEnoughItems.LOGGER.info("[LEI索引] 收到结构清单请求，回传 {} 个结构", ids.size());
            }
            PacketDistributor.sendToPlayer(sp, new StructureListResponsePayload(ids));
        }));
        registrar.playToServer(StructureTemplatesRequestPayload.TYPE, StructureTemplatesRequestPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            ServerPlayer sp = CloudNetworking.player(ctx); if (sp == null) return;
            String key = p.structureKey(); if (key == null || key.isEmpty()) return;
            // The template ids come straight from StructureLootResolver, and their size is what
            // the dev log reports.
            List<String> ids = StructureLootResolver.listStructureTemplates(sp.server, key);
            if (LeiEnvironment.isDev()) {
                LazyEnoughItems.LOGGER.info("[LEI索引] 结构 {} 部件清单 {} 个", key, ids.size());
            }
            PacketDistributor.sendToPlayer(sp, new StructureTemplatesResponsePayload(key, ids));
        }));
        registrar.playToServer(StructureTemplateVoxelsRequestPayload.TYPE, StructureTemplateVoxelsRequestPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // The same validation as the structure requests applies: no player or an empty
            // template id means no reply.
            ServerPlayer sp = CloudNetworking.player(ctx); if (sp == null) return;
            String tid = p.templateId(); if (tid == null || tid.isEmpty()) return;
            // This mirrors the structure voxel flow. The response reuses the validated id so the
            // client can key the result by template.
            StructureLootResolver.extractTemplateVoxelsAsync(sp.server, tid,
                    voxels -> PacketDistributor.sendToPlayer(sp, new StructureTemplateVoxelsResponsePayload(tid, voxels)));
        }));
    }

    /**
     * This is called on the client side. The answer arrives later through
     * StructureClientBridge.onStructureItems, not as a return value.
     */
    public static void sendStructureItemsRequest(String structureKey) {
        PacketDistributor.sendToServer(new StructureItemsRequestPayload(structureKey));
    }

    /**
     * The reply comes through onVoxels once the server's async extraction finishes. An empty key
     * gets no reply.
     */
    public static void sendStructureVoxelsRequest(String structureKey) {
        PacketDistributor.sendToServer(new StructureVoxelsRequestPayload(structureKey));
    }

    /**
     * This takes no arguments because the server returns every registered structure. The reply
     * arrives through onStructureList.
     */
    public static void sendStructureListRequest() {
        PacketDistributor.sendToServer(new StructureListRequestPayload());
    }

    /**
     * The template id list for this key comes back through onTemplates.
     */
    public static void sendStructureTemplatesRequest(String structureKey) {
        PacketDistributor.sendToServer(new StructureTemplatesRequestPayload(structureKey));
    }

    /**
     * The voxels for one template come back through onTemplateVoxels. An empty template id is
     * ignored by the server.
     */
    public static void sendStructureTemplateVoxelsRequest(String templateId) {
        PacketDistributor.sendToServer(new StructureTemplateVoxelsRequestPayload(templateId));
    }
}

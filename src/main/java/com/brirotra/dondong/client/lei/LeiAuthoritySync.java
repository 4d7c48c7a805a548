/*
 * Carries the server's base authority to clients over two optional server-to-client payload types:
 * one JSON string for documents up to MAX_AUTHORITY_JSON_CHARS, and numbered fragments for larger
 * documents. On the server side it sends LeiAuthorityStore.current(), the base layer without the
 * datapack layer, when a player logs in, to one player through sendTo, or to everyone through
 * broadcast. On the client, both handlers defer to the main thread, reject input that arrives
 * outside a client process or is blank or too large, and skip sessions that have an integrated
 * server. They then share one path that parses the JSON, stores it, rebuilds the meta engine and
 * invalidates the recipe index cache. Failures on either side are logged and shown in the action
 * bar through a translation key.
 */
package com.brirotra.dondong.client.lei;

import com.brirotra.dondong.LazyEnoughItems;
import com.brirotra.dondong.core.environment.LeiEnvironment;
import com.brirotra.dondong.lei.authority.LeiAuthority;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * LEI 权威声明同步通道。
 *
 * <p>玩家登录时（{@link #onPlayerLoggedIn}）及广播时下发服务端权威声明；收端
 * （{@link #onClientReceive}）应用后重建 meta 引擎并使缓存失效。过大的声明改走分片通道。
 */
@EventBusSubscriber(modid = "lazy_enough_items")
public final class LeiAuthoritySync {

    /** 整段载荷通道。 */
    private static final ResourceLocation CHANNEL =
            ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "authority");

    /**
     * 服务端 → 客户端：服务端权威声明 JSON。
     */
    public record AuthorityPayload(String json) implements CustomPacketPayload {

        /**
         * Binds the whole-document payload to CHANNEL; the registrar uses this type to route
         * incoming packets to onClientReceive.
         */
        public static final Type<AuthorityPayload> TYPE = new Type<>(CHANNEL);

        /**
         * The string codec is capped at MAX_AUTHORITY_JSON_CHARS, so the decoder itself refuses
         * longer strings; the length check in onClientReceive repeats the same limit.
         */
        public static final StreamCodec<FriendlyByteBuf, AuthorityPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.stringUtf8(MAX_AUTHORITY_JSON_CHARS), AuthorityPayload::json,
                        AuthorityPayload::new);

        /**
         * Returns the shared TYPE so the network layer can find this payload's codec and handler.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** 分片通道（大权威声明用）。 */
    private static final ResourceLocation FRAGMENT_CHANNEL =
            ResourceLocation.fromNamespaceAndPath("lazy_enough_items", "authority_fragment");

    /**
     * 整段载荷上限（字符）；超过时发送端改走分片，收端拒收。
     */
    private static final int MAX_AUTHORITY_JSON_CHARS = 524288;

    /** 单个分片最大字符数。 */
    static final int MAX_FRAGMENT_CHARS = 8 * 1024;

    /** 单个重组消息最大分片数。 */
    static final int MAX_FRAGMENT_COUNT = 256;

    /** 单个重组消息最大字符数。 */
    static final int MAX_FRAGMENTED_CHARS = MAX_FRAGMENT_CHARS * MAX_FRAGMENT_COUNT;

    /**
     * 服务端 → 客户端：权威声明分片。
     *
     * <p>仅在权威 JSON 超过 {@link #MAX_AUTHORITY_JSON_CHARS} 时启用。{@code msgId} 区分消息，
     * {@code total}/{@code index} 驱动重组。
     */
    public record FragmentPayload(String msgId, int total, int index, String piece)
            implements CustomPacketPayload {

        /**
         * Bound to the separate fragment channel so fragments never reach the whole-document
         * handler.
         */
        public static final Type<FragmentPayload> TYPE = new Type<>(FRAGMENT_CHANNEL);

        /**
         * msgId and piece use the default string codec; pieces stay within its length limit
         * because the sender cuts them at MAX_FRAGMENT_CHARS.
         */
        public static final StreamCodec<FriendlyByteBuf, FragmentPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, FragmentPayload::msgId,
                        ByteBufCodecs.VAR_INT, FragmentPayload::total,
                        ByteBufCodecs.VAR_INT, FragmentPayload::index,
                        ByteBufCodecs.STRING_UTF8, FragmentPayload::piece,
                        FragmentPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Only static members exist; the class is never instantiated.
     */
    private LeiAuthoritySync() {}

    /**
     * Both payloads are registered as play-to-client only, so packets on these channels are
     * handled on the client side and never on the server.
     */
    @SubscribeEvent
    public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // 可选通道：对端未注册此通道时不阻断连接
        event.registrar("1")
                .optional()
                .playToClient(AuthorityPayload.TYPE, AuthorityPayload.CODEC,
                        LeiAuthoritySync::onClientReceive)
                .playToClient(FragmentPayload.TYPE, FragmentPayload.CODEC,
                        LeiAuthoritySync::onFragmentReceive);
    }

    /**
     * 客户端收整段载荷：校验后应用服务端权威。
     *
     * <p>守卫：只在客户端执行；空载荷 / 超上限不应用，保留上一份镜像；单人世界跳过。
     */
    private static void onClientReceive(AuthorityPayload payload, IPayloadContext context) {
        // enqueueWork moves the checks and the store update onto the main thread, so the rebuild
        // does not run on the network thread.
        context.enqueueWork(() -> {
            String json = payload.json();
            // The checks run in a fixed order: process side first, then a blank payload, then
            // size, then the singleplayer skip. Each rejection leaves the previous mirror in
            // place.
            if (!LeiEnvironment.isClient()) {
                LazyEnoughItems.LOGGER.warn("[LEI] 权威声明同步被拒（非客户端进程）");
                notifyActionBar("gui.lazy_enough_items.lei.sync.reject_client");
                return;
            }
            if (json == null || json.isBlank()) {
                LazyEnoughItems.LOGGER.warn("[LEI] 权威声明同步被拒（空载荷）");
                notifyActionBar("gui.lazy_enough_items.lei.sync.reject_blank");
                return;
            }
            // This can only trigger if the codec limit and this constant ever diverge; a longer
            // payload is expected to arrive as fragments.
            if (json.length() > MAX_AUTHORITY_JSON_CHARS) {
                LazyEnoughItems.LOGGER.warn("[LEI] 权威声明同步被拒（超过 {} 字且未走分片）",
                        MAX_AUTHORITY_JSON_CHARS);
                notifyActionBar("gui.lazy_enough_items.lei.sync.reject_oversize");
                return;
            }
            // 单人本机：权威声明以本机世界文件为准，不应用网络副本
            if (skippedBySingleplayer()) {
                return;
            }
            applySyncedAuthority(json);
        });
    }

    /**
     * 客户端收分片：交给 {@link LeiAuthorityFragmentBuffer} 重组，收齐后经体积与单人判定再
     * 复用 {@link #applySyncedAuthority} 应用。
     */
    private static void onFragmentReceive(FragmentPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!LeiEnvironment.isClient()) {
                LazyEnoughItems.LOGGER.warn("[LEI] 权威声明分片被拒（非客户端进程）");
                return;
            }
            // accept returns null until every index of this msgId has arrived, and the reassembled
            // JSON once the set is complete.
            String json = LeiAuthorityFragmentBuffer.accept(
                    payload.msgId(), payload.total(), payload.index(), payload.piece());
            if (json == null) {
                return; // 尚未收齐
            }
            // The reassembly cap is 8192 × 256 = 2,097,152 characters, matching the largest
            // document sendFragmented will send.
            if (json.length() > MAX_FRAGMENTED_CHARS) {
                LazyEnoughItems.LOGGER.warn("[LEI] 权威声明分片重组结果超过 {} 字，已丢弃", MAX_FRAGMENTED_CHARS);
                notifyActionBar("gui.lazy_enough_items.lei.sync.reject_oversize");
                return;
            }
            if (skippedBySingleplayer()) {
                return; // 与整段路径一致：单人世界文件为准，跳过网络副本
            }
            applySyncedAuthority(json);
        });
    }

    /**
     * 单人本机判定：有内嵌服务器即跳过同步应用。判定失败时按多人继续应用。
     */
    private static boolean skippedBySingleplayer() {
        // Any throwable from looking up the client instance counts as multiplayer, so the mirror
        // is still applied.
        try {
            var mc = net.minecraft.client.Minecraft.getInstance();
            if (mc != null && mc.hasSingleplayerServer()) {
                LeiDiag.info("[LEI] 单人世界：权威声明以本机世界文件为准，跳过镜像同步");
                return true;
            }
        } catch (Throwable t) {
            LeiDiag.info("[LEI] 单人判定失败，按多人继续应用");
        }
        return false;
    }

    /** 应用已收齐的权威 JSON：解析 → 换源 → 重建 → 日志；失败时回执。 */
    private static void applySyncedAuthority(String json) {
            // parse runs before applySynced, so malformed JSON throws before the store changes and
            // the previous mirror stays active.
            try {
                LeiAuthority auth = LeiAuthority.parse(json);
                LeiAuthorityStore.applySynced(auth);
                // meta 引擎重建 + 配方索引缓存失效
                LeiMetaEngine.rebuild();
                LeiClientCaches.invalidateRecipeIndex();
                LazyEnoughItems.LOGGER.info("[LEI] 已同步服务端权威声明：{}", auth.summary());
            } catch (Throwable t) {
                LazyEnoughItems.LOGGER.warn("[LEI] 权威声明同步应用失败：{}",
                        t.toString());
                notifyActionBar("gui.lazy_enough_items.lei.sync.apply_failed");
            }
    }

    /** 同步回执（动作栏）；无玩家或不可用时退回日志。 */
    private static void notifyActionBar(String langKey) {
        try {
            var mc = net.minecraft.client.Minecraft.getInstance();
            // The true argument sends the message to the action bar rather than to chat; with no
            // player yet, for example while joining, it falls back to the log.
            if (mc != null && mc.player != null) {
                mc.player.displayClientMessage(net.minecraft.network.chat.Component.translatable(langKey), true);
                return;
            }
        } catch (Throwable t) {
            LeiDiag.info("[LEI] 动作栏回执不可用，退回日志");
        }
        LeiDiag.info("[LEI] 权威声明同步回执：{}", langKey);
    }

    /**
     * 登录即刻推送当前权威。
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer instances trigger a send, which restricts this to the logical server.
        if (event.getEntity() instanceof ServerPlayer sp) {
            sendTo(sp);
        }
    }

    /**
     * 向单个玩家发送当前生效权威；超过整段上限时改走分片。
     *
     * <p>序列化或发送失败不中断调用方，只记日志并回执发送目标。
     *
     * @param player 目标玩家（null 跳过）
     */
    public static void sendTo(ServerPlayer player) {
        if (player == null) {
            return;
        }
        final String json;
        try {
            // Serializes the base authority only, without the datapack layer, so clients receive
            // what the world save holds.
            json = LeiAuthorityStore.current().toJson();
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 权威声明同步发送失败：{}", t.toString());
            notifySender(player, "gui.lazy_enough_items.lei.sync.send_failed");
            return;
        }
        if (json == null) {
            LazyEnoughItems.LOGGER.warn("[LEI] 权威声明为空，已跳过本次同步（接收端保留上一份镜像）");
            notifySender(player, "gui.lazy_enough_items.lei.sync.send_failed");
            return;
        }
        // A document of exactly 524,288 characters still goes as one payload; one more character
        // switches to fragments.
        if (json.length() <= MAX_AUTHORITY_JSON_CHARS) {
            try {
                PacketDistributor.sendToPlayer(player, new AuthorityPayload(json));
            } catch (Throwable t) {
                LazyEnoughItems.LOGGER.warn("[LEI] 权威声明同步发送失败：{}", t.toString());
                notifySender(player, "gui.lazy_enough_items.lei.sync.send_failed");
            }
        } else {
            sendFragmented(player, json);
        }
    }

    /**
     * 分片发送：按 {@link #MAX_FRAGMENT_CHARS} 切片下发；分片数超 {@link #MAX_FRAGMENT_COUNT} 时拒发。
     */
    private static void sendFragmented(ServerPlayer player, String json) {
        int len = json.length();
        // Ceiling division: 524,289 characters give (524,289 + 8,191) / 8,192 = 65 fragments.
        int total = (len + MAX_FRAGMENT_CHARS - 1) / MAX_FRAGMENT_CHARS;
        // Above 256 fragments (2,097,152 characters) nothing is sent, and the client keeps its
        // last mirror.
        if (total > MAX_FRAGMENT_COUNT) {
            LazyEnoughItems.LOGGER.warn("[LEI] 权威声明 {} 字超过分片上限 {} 片，已跳过本次同步（接收端保留上一份镜像）",
                    len, MAX_FRAGMENT_COUNT);
            notifySender(player, "gui.lazy_enough_items.lei.sync.reject_oversize");
            return;
        }
        // The id joins the hex nanoTime with the hex length; for example, length 524,289
        // contributes "80001". This lets the client tell apart overlapping messages.
        String msgId = Long.toHexString(System.nanoTime()) + "-" + Integer.toHexString(len);
        int chunkIndex = 0;
        try {
            for (int i = 0; i < total; i++) {
                chunkIndex = i; // 记录当前片：异常时日志可定位到第几片
                int from = i * MAX_FRAGMENT_CHARS;
                // Only the last piece can be shorter; in the 65-fragment example, index 64 covers
                // the single character at offset 524,288.
                int to = Math.min(len, from + MAX_FRAGMENT_CHARS);
                PacketDistributor.sendToPlayer(player,
                        new FragmentPayload(msgId, total, i, json.substring(from, to)));
            }
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 权威声明分片发送失败（第 {} / {} 片）：{}",
                    chunkIndex, total, t.toString());
            notifySender(player, "gui.lazy_enough_items.lei.sync.send_failed");
        }
    }

    /**
     * 向发送目标玩家显示动作栏回执；失败时仅留日志。
     */
    private static void notifySender(ServerPlayer player, String langKey) {
        try {
            // The true argument shows the key in the target player's action bar; any failure here
            // is logged and never reaches the caller.
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable(langKey), true);
        } catch (Throwable t) {
            LeiDiag.info("[LEI] 发送侧回执失败，仅留日志");
        }
    }

    /**
     * 把当前权威转发给所有在线玩家。
     *
     * @param server 服务端实例（取其 PlayerList 广播）
     */
    public static void broadcast(MinecraftServer server) {
        if (server == null) {
            return;
        }
        try {
            // sendTo catches its own serialization and send failures, so one player's failure does
            // not stop the loop; the outer catch covers failures while reading the player list.
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                sendTo(p);
            }
        } catch (Throwable t) {
            LazyEnoughItems.LOGGER.warn("[LEI] 权威声明广播失败：{}", t.toString());
        }
    }
}

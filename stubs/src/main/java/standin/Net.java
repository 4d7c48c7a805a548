// Stand-in host part: the in-process network; the registered payload types, and delivery of payloads between the one client and the server.
package standin;

import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Both sides live in this process. A payload sent to the other side is encoded with the codec
 * registered for its type into a fresh RegistryFriendlyByteBuf, decoded from it, and queued; the
 * launcher hands the queued payloads to the handler registered for their direction after the
 * sender's code has returned ({@link #deliverQueued}). The launcher sets the players and the registry access.
 */
public final class Net {
    private static final Logger LOGGER = LoggerFactory.getLogger("standin.Net");

    /** The client's player (the LocalPlayer), or null while no client is connected. */
    public static Supplier<? extends Player> clientPlayer;
    /** The server's player with the given UUID, or null when that player is not logged in. */
    public static Function<UUID, ? extends ServerPlayer> serverPlayer;
    /** Told of every payload as it is handled (direction and id), for the launcher's log. */
    public static java.util.function.BiConsumer<PacketFlow, ResourceLocation> trace = (f, id) -> {};
    /** Given to every RegistryFriendlyByteBuf made for a payload. */
    public static RegistryAccess registryAccess;

    /** One registered payload type: its codec and the handler for each direction (null: may not be sent that way). */
    public record Registration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            ConnectionProtocol protocol,
            IPayloadHandler<T> serverHandler,
            IPayloadHandler<T> clientHandler,
            String version,
            boolean optional) {
    }

    private static final Map<ResourceLocation, Registration<?>> REGISTRY = new LinkedHashMap<>();
    /** The payloads sent and not yet handled, both directions, oldest first. */
    private static final Queue<Runnable> QUEUE = new ArrayDeque<>();

    private Net() {}

    public static <T extends CustomPacketPayload> void register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            ConnectionProtocol protocol, IPayloadHandler<T> serverHandler, IPayloadHandler<T> clientHandler,
            String version, boolean optional) {
        ResourceLocation id = type.id();
        if (REGISTRY.containsKey(id)) {
            throw new IllegalArgumentException("Payload " + id + " is already registered");
        }
        REGISTRY.put(id, new Registration<>(type, codec, protocol, serverHandler, clientHandler, version, optional));
    }

    /** Whether a payload type with this id is registered for the protocol (any protocol if null). */
    public static boolean hasChannel(ConnectionProtocol protocol, ResourceLocation id) {
        Registration<?> reg = REGISTRY.get(id);
        return reg != null && (protocol == null || reg.protocol() == protocol);
    }

    /** The ids of all registered payload types, in registration order. */
    public static Set<ResourceLocation> channels() {
        return Collections.unmodifiableSet(REGISTRY.keySet());
    }

    /** Client to server: handled on the server with the sending ServerPlayer as the context's player. */
    public static void sendToServer(CustomPacketPayload payload) {
        Registration<?> reg = lookup(payload, PacketFlow.SERVERBOUND);
        Player client = clientPlayer == null ? null : clientPlayer.get();
        if (client == null) {
            throw new IllegalStateException("Cannot send payload " + reg.type().id() + " to the server: no client connection");
        }
        ServerPlayer sender = serverPlayer == null ? null : serverPlayer.apply(client.getUUID());
        if (sender == null) {
            throw new IllegalStateException("Cannot send payload " + reg.type().id() + " to the server: the player is not on the server");
        }
        deliver(reg, payload, PacketFlow.SERVERBOUND, sender);
    }

    /** Server to one player's client: handled with the LocalPlayer as the context's player. */
    public static void sendToPlayer(ServerPlayer target, CustomPacketPayload payload) {
        Registration<?> reg = lookup(payload, PacketFlow.CLIENTBOUND);
        Player client = clientPlayer == null ? null : clientPlayer.get();
        // Only one client runs here; a payload for any other player has no client to reach.
        if (client == null || !client.getUUID().equals(target.getUUID())) return;
        deliver(reg, payload, PacketFlow.CLIENTBOUND, client);
    }

    private static Registration<?> lookup(CustomPacketPayload payload, PacketFlow flow) {
        ResourceLocation id = payload.type().id();
        Registration<?> reg = REGISTRY.get(id);
        if (reg == null) {
            throw new UnsupportedOperationException("Payload " + id + " is not registered");
        }
        if ((flow == PacketFlow.SERVERBOUND ? reg.serverHandler() : reg.clientHandler()) == null) {
            throw new UnsupportedOperationException("Payload " + id + " may not be sent to the "
                    + (flow == PacketFlow.SERVERBOUND ? "server" : "client"));
        }
        return reg;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Registration<T> reg, CustomPacketPayload payload, PacketFlow flow, Player receiver) {
        ResourceLocation id = reg.type().id();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
        T received;
        try {
            try {
                reg.codec().encode(buf, (T) payload);
            } catch (RuntimeException e) {
                throw new IllegalStateException("Failed to encode payload " + id, e);
            }
            try {
                received = reg.codec().decode(buf);
            } catch (RuntimeException e) {
                throw new IllegalStateException("Failed to decode payload " + id, e);
            }
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + id + " was larger than expected, found "
                        + buf.readableBytes() + " bytes extra");
            }
        } finally {
            buf.release();
        }
        IPayloadHandler<T> handler = flow == PacketFlow.SERVERBOUND ? reg.serverHandler() : reg.clientHandler();
        QUEUE.add(() -> {
            trace.accept(flow, id);
            try {
                handler.handle(received, new Context(id, receiver, flow));
            } catch (RuntimeException e) {
                // The sender never sees the receiver's failure; the receiving side logs it.
                LOGGER.error("Failed to handle payload {} ({})", id, flow, e);
            }
        });
    }

    /** Hands each queued payload to its receiving side, oldest first, with those the handlers send meanwhile, until none is left. */
    public static void deliverQueued() {
        for (Runnable r; (r = QUEUE.poll()) != null;) {
            // With no client connected (the world stopped) the payloads still on their way are lost.
            if (clientPlayer != null) r.run();
        }
    }

    /** The handler runs on the receiving side's main thread, so its work runs at once there, as the game's does. */
    private record Context(ResourceLocation id, Player player, PacketFlow flow) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                LOGGER.error("Failed to process a queued task of payload {} ({})", id, flow, e);
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}

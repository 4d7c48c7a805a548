// Stand-in for NeoForge's IPayloadContext: what a payload handler knows about the delivery (receiving player, direction) and its main-thread queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server: the player who sent the payload. On the client: the local player. */
    Player player();

    PacketFlow flow();

    /** Runs the task on the main thread of the receiving side; in this single-threaded host, at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}

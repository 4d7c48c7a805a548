// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's end of a player's connection; the vanilla packets it sends reach the client in-process.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final Connection connection = new Connection(PacketFlow.SERVERBOUND);

    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public Connection getConnection() { return connection; }

    /** Delivers a vanilla packet to this player's client, handled on the client's next tick: the advancements update is the one packet modelled. */
    public void send(Packet<?> packet) {
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener client = mc == null || mc.player == null || !mc.player.getUUID().equals(player.getUUID()) ? null : mc.getConnection();
        // Dropped when this player is not the local client's; Minecraft sends it over the network.
        if (client == null) return;
        if (packet instanceof ClientboundUpdateAdvancementsPacket p) mc.tell(() -> client.getAdvancements().update(p));
        else throw new UnsupportedOperationException("The stand-in does not deliver " + packet.getClass().getSimpleName());
    }
}

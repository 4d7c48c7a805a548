// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's end of a player's connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final Connection connection = new Connection(PacketFlow.SERVERBOUND);

    public ServerGamePacketListenerImpl(ServerPlayer player) { }

    public Connection getConnection() { return connection; }
}

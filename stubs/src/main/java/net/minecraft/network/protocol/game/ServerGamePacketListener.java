// Stand-in for Minecraft's ServerGamePacketListener: the server side that handles play-phase packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
}

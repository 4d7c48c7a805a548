// Stand-in for Minecraft's Packet: the type of vanilla packets that a connection sends.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}

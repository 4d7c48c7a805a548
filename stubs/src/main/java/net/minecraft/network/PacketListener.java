// Stand-in for Minecraft's PacketListener: the marker for what handles vanilla packets.
package net.minecraft.network;

public interface PacketListener {
}

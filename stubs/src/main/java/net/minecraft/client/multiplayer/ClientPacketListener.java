// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}

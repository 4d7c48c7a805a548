// Stand-in for NeoForge's PacketDistributor: sends payloads between the in-process client and server through standin.Net.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import standin.Net;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** From the client to the server; handled there with the sending player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Net.sendToServer(payload);
        for (CustomPacketPayload p : payloads) Net.sendToServer(p);
    }

    /** From the server to one player's client. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Net.sendToPlayer(player, payload);
        for (CustomPacketPayload p : payloads) Net.sendToPlayer(player, p);
    }
}

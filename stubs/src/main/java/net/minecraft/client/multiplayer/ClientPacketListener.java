// Stand-in for Minecraft's ClientPacketListener: the client end of the in-process connection; vanilla packets it sends act on the server player directly.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import standin.ClientHost;
import standin.Net;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection = new Connection(PacketFlow.CLIENTBOUND);
    private final ClientAdvancements advancements;

    public ClientPacketListener(Minecraft minecraft, ClientAdvancements advancements) {
        this.minecraft = minecraft;
        this.advancements = advancements;
    }

    public Connection getConnection() { return connection; }
    public ClientAdvancements getAdvancements() { return advancements; }
    /**
     * Always the default flags, unlike Minecraft, which returns the set the server sent.
     */
    public FeatureFlagSet enabledFeatures() { return FeatureFlags.DEFAULT_FLAGS; }

    /** Delivers a vanilla packet to the server player: the selected hotbar slot is the one packet modelled. */
    public void send(Packet<?> packet) {
        ServerPlayer sp = Net.serverPlayer == null ? null : Net.serverPlayer.apply(minecraft.player.getUUID());
        if (sp == null) return;
        if (packet instanceof ServerboundSetCarriedItemPacket p) {
            if (p.getSlot() >= 0 && p.getSlot() < 9) sp.getInventory().selected = p.getSlot();
        } else {
            throw new UnsupportedOperationException("The stand-in does not deliver " + packet.getClass().getSimpleName());
        }
    }

    public void sendCommand(String command) { ClientHost.events().chat("/" + command); }

    public void sendChat(String message) { ClientHost.events().chat(message); }
}

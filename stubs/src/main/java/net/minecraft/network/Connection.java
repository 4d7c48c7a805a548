// Stand-in for Minecraft's Connection: one end of the in-process link between client and server; carries no bytes (payloads go through standin.Net).
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    /**
     * The flow is dropped, unlike Minecraft's Connection, which keeps it as its receiving side.
     */
    public Connection(PacketFlow receiving) {
    }
}

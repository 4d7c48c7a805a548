// Stand-in for NeoForge's NetworkRegistry: answers channel queries from the payload types registered in standin.Net.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.resources.ResourceLocation;
import standin.Net;

public class NetworkRegistry {
    private NetworkRegistry() {}

    /**
     * Whether the channel is open on the connection. Both ends run this same mod in one process,
     * so a channel is open exactly when it is registered (for the protocol, or any if null).
     */
    public static boolean hasChannel(Connection connection, ConnectionProtocol protocol, ResourceLocation payloadId) {
        return Net.hasChannel(protocol, payloadId);
    }
}

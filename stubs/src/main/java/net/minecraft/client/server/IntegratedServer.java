// Stand-in for net.minecraft.client.server.IntegratedServer.
package net.minecraft.client.server;

public class IntegratedServer {
}

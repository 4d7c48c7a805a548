// Stand-in for Minecraft's ServerData: a multiplayer server entry (its name).
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;

    public ServerData(String name) { this.name = name; }
}

// Stand-in for Minecraft's ConnectionProtocol: only the play phase, the one the mod's channels live in.
package net.minecraft.network;

public enum ConnectionProtocol {
    PLAY
}

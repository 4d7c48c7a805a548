// Stand-in for net.minecraft.client.multiplayer.ClientAdvancements.
package net.minecraft.client.multiplayer;

public class ClientAdvancements {
}

// Stand-in for net.minecraft.client.Minecraft.
package net.minecraft.client;

public class Minecraft {
}

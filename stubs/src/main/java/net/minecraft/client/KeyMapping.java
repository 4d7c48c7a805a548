// Stand-in for net.minecraft.client.KeyMapping.
package net.minecraft.client;

public class KeyMapping {
}

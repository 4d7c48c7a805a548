// Stand-in for net.minecraft.client.OptionInstance.
package net.minecraft.client;

public class OptionInstance {
}

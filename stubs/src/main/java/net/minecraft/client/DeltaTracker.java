// Stand-in for net.minecraft.client.DeltaTracker.
package net.minecraft.client;

public class DeltaTracker {
}

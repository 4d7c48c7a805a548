// Stand-in for Minecraft's RandomState: world-generation noise state (none is kept here).
package net.minecraft.world.level.levelgen;

public class RandomState {
}

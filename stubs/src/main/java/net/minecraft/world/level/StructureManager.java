// Stand-in for Minecraft's StructureManager: structure starts in a level (none are placed here).
package net.minecraft.world.level;

public class StructureManager {
}

// Stand-in for net.minecraft.server.packs.PathPackResources.
package net.minecraft.server.packs;

public class PathPackResources {
}

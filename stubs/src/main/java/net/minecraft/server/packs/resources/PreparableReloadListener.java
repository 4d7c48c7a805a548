// Stand-in for Minecraft's PreparableReloadListener (reload runs at once here, with no preparation stage).
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}

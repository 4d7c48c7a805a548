// Stand-in for Minecraft's PackSource: where a pack comes from (built in, world, server ...).
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource BUILT_IN = () -> true;

    /** Whether packs from this source are enabled when first found. */
    boolean shouldAddAutomatically();
}

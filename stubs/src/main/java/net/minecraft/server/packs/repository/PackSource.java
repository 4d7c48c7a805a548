// Stand-in for Minecraft's PackSource: where a pack comes from (built in, world, server ...).
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource DEFAULT = () -> false;
    PackSource BUILT_IN = () -> true;
    PackSource FEATURE = () -> false;
    PackSource WORLD = () -> false;
    PackSource SERVER = () -> true;

    /** Whether packs from this source are enabled when first found. */
    boolean shouldAddAutomatically();
}

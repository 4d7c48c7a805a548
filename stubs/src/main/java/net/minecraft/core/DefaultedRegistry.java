// Stand-in for Minecraft's DefaultedRegistry: a registry answering a default value for unknown ids.
package net.minecraft.core;

/**
 * Declares nothing beyond Registry; Minecraft's adds getDefaultKey.
 */
public interface DefaultedRegistry<T> extends Registry<T> {
}
